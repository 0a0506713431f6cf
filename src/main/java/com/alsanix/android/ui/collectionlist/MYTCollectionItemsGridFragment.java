/*
 * Shows one collection's items in a grid and reloads them in the background whenever the host
 * reports a new category or search query. onActivityCreated reads the collection id from the host,
 * attaches an adapter built over the shared mItems list and starts the first load. Every load
 * cancels the one before it, runs a database job with the filters current at that moment, and then
 * refills mItems in onPostExecute before notifying the adapter. Clicks and getCollectionItemIndex
 * both read that same list, so a grid position and a list index refer to the same item. Palette
 * changes arrive as property change events, but only while the fragment is started.
 */
package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.job.MYTGetCollectionItemsDbJob;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;

/**
 * Grid of one collection's items, sorted by name and filtered by the host's category and search
 * query, the same filters the map fragment beside it uses. The host activity implements
 * FragmentListener.
 */
public class MYTCollectionItemsGridFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener {

    private View mParentContainer;
    private GridView mGridView;
    private ProgressBar mProgressBar;
    /**
     * Taken from the host activity in onActivityCreated; it stays null if the activity does not
     * implement FragmentListener, and getCollectionItems then does nothing.
     */
    private FragmentListener mFragmentListener;

    /**
     * Final, so the list handed to the adapter is the same object each load clears and refills in
     * place.
     */
    private final List<MYTDbCollectionItem> mItems = new ArrayList<>();
    private CollectionItemsGridAdapter mAdapter;
    private int mCollectionId;
    /**
     * Guards recolorViews so it does nothing until onActivityCreated has wired the views.
     */
    private boolean mViewsInitialised;
    /**
     * The most recent load, or null once it is cancelled; each new load replaces it.
     */
    private GetCollectionItemsAsyncTask mTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.collection_items_grid_fragment, container, false);

        mParentContainer = rootView.findViewById(R.id.parent_container);
        mGridView = (GridView) rootView.findViewById(R.id.grid);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
        // Like the map fragment, the collection id is read once here.
        mCollectionId = mFragmentListener.getCollectionId();

        // Built over mItems, so the grid shows whatever the latest finished load left in that
        // list.
        mAdapter = new CollectionItemsGridAdapter(MYTApplication.getContext(), mItems);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        // Marked before recolouring, so a palette that is already loaded is applied at once.
        mViewsInitialised = true;
        recolorViews();

        // First load, using the host's current category and search query.
        getCollectionItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Palette events are received only between onStart and onStop.
        MYTApplication.getApplicationModel().registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running would otherwise update the grid after its view is gone.
        cancelGetCollectionItems();
    }

    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // Returns quietly while no palette is loaded; the event_app_colors_loaded event calls this
        // again once one is.
        if (colorPalette == null || !mViewsInitialised) {
            return;
        }
        mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only the app palette event is handled; any other property name falls through the switch
        // and is ignored.
        switch (event.getPropertyName()) {
            case "event_app_colors_loaded":
                recolorViews();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the item's index in the name order, which is also the pager's order.
        MYTDbCollectionItem item = (MYTDbCollectionItem) parent.getItemAtPosition(position);
        // The host receives the index into the current filtered list, not into the whole
        // collection.
        mFragmentListener.viewCollectionItem(item, position);
    }

    /*****************************************************************
     * PUBLIC METHODS
     *****************************************************************/

    public void onCategoryChanged() {
        // Reloads with the host's new filters; the collection id read in onActivityCreated is kept
        // as it is.
        getCollectionItems();
    }

    public void onSearchChanged() {
        getCollectionItems();
    }

    /**
     * @return the index of the item with this id in the grid, or -1 when it is not shown
     */
    public int getCollectionItemIndex(int collectionItemId) {
        for (int i = 0; i < mItems.size(); i++) {
            // Ids are boxed: a null id never matches, and the comparison with an int unboxes, so
            // values are compared rather than references. For example, an item with id 7 at index
            // 2 gives 2.
            if (mItems.get(i).getId() != null && mItems.get(i).getId() == collectionItemId) {
                return i;
            }
        }
        return -1;
    }

    /*****************************************************************
     * PRIVATE METHODS
     *****************************************************************/

    private void getCollectionItems() {
        // Nothing can be loaded before onActivityCreated has found a listener to supply the
        // filters.
        if (mFragmentListener == null) {
            return;
        }
        // Cancels the previous load, so a slower, older query cannot overwrite the grid after a
        // newer one has started.
        cancelGetCollectionItems();
        mTask = new GetCollectionItemsAsyncTask(mCollectionId, mFragmentListener.getFilteredCategory(), mFragmentListener.getSearchQuery());
        // Runs with an empty argument array, because the filters travel in the job's bundle.
        mTask.execute(new Bundle[0]);
    }

    private void cancelGetCollectionItems() {
        // Only a running task needs cancelling, since a finished one has nothing left to stop. The
        // field is cleared in either case.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        mTask = null;
    }

    /**
     * Runs MYTGetCollectionItemsDbJob with the collection id and the filters captured when the
     * task was created, so changing the filters later does not affect a load already started.
     */
    public class GetCollectionItemsAsyncTask extends JSABackgroundJobAsyncTask<List<MYTDbCollectionItem>> {

        public GetCollectionItemsAsyncTask(int collectionId, @Nullable MYTDbCategory category, @Nullable String searchQuery) {
            super(new MYTGetCollectionItemsDbJob(), MYTApplication.getContext(),
                    MYTGetCollectionItemsDbJob.buildBundle(collectionId, category, searchQuery));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown at the start of every load and hidden again in onPostExecute.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<MYTDbCollectionItem> items) {
            super.onPostExecute(items);
            if (MYTApplication.isDebugging()) Log.d("MYT", "GetCollectionItemsAsyncTask: " + (items != null ? items.size() : null));
            // The fragment may have been detached while the job ran; in that case no views or
            // lists are touched.
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);

            // A null or empty result empties the grid.
            mItems.clear();
            if (!JSAArrayUtil.isEmpty(items)) {
                mItems.addAll(items);
            }
            // Called once, after the list is completely refilled, so the grid redraws a single
            // time per load.
            mAdapter.notifyDataSetChanged();
        }
    }

    /*****************************************************************
     * INNER PUBLIC INTERFACE
     *****************************************************************/

    public interface FragmentListener {
        /**
         * Called once in onActivityCreated.
         */
        int getCollectionId();

        /**
         * itemIndex is the item's position in the grid's current filtered, name-sorted list.
         */
        void viewCollectionItem(MYTDbCollectionItem item, int itemIndex);

        @Nullable
        MYTDbCategory getFilteredCategory();

        @Nullable
        String getSearchQuery();
    }

    /**
     * Cards of the collections grid (its collections_row and RowWrapper): the item's list image and its
     * name.
     */
    private static class CollectionItemsGridAdapter extends JSACustomArrayAdapter<MYTDbCollectionItem, MYTCollectionsGridAdapter.RowWrapper> {

        private final ImageLoader mImageLoader;
        private final DisplayImageOptions mFadeInOptions;

        CollectionItemsGridAdapter(Context context, List<MYTDbCollectionItem> items) {
            super(MYTCollectionsGridAdapter.RowWrapper.class, context, R.layout.collections_row, items);
            mImageLoader = MYTApplication.getImageLoader();
            mFadeInOptions = MYTApplication.getFadeInImageLoaderOptions();
        }

        @Override
        protected void updateRow(MYTCollectionsGridAdapter.RowWrapper rowWrapper, MYTDbCollectionItem item) {
            rowWrapper.getTourNameTextView().setText(item.getName());

            // Recycled rows are cleared first so a row without an image does not keep another's.
            rowWrapper.getTourImageView().setImageBitmap(null);
            rowWrapper.getTourImageView().setBackgroundColor(Color.TRANSPARENT);
            rowWrapper.getTourFrameLayout().setForeground(null);
            // With a URL, the image loads with the fade-in options and the palette's selector is
            // laid over it as a foreground; if no palette is loaded, the foreground stays null.
            String imageUrl = item.getCollectionListImageUrl();
            if (imageUrl != null) {
                mImageLoader.displayImage(imageUrl, rowWrapper.getTourImageView(), mFadeInOptions);
                MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
                if (colorPalette != null) {
                    rowWrapper.getTourFrameLayout().setForeground(colorPalette.getImageViewForegroundSelector());
                }
            } else {
                // Stops any image request still bound to this recycled view, so it cannot land in
                // a row that now has no image, and then shows the default image colour.
                mImageLoader.cancelDisplayTask(rowWrapper.getTourImageView());
                rowWrapper.getTourImageView().setBackgroundColor(getContext().getResources().getColor(R.color.default_image_color));
            }
        }
    }
}
