/*
 * Fragment that shows the stored collections in a vertical list, with a banner header on phones,
 * and reports taps to a listener. It follows the grid fragment's flow: onActivityCreated picks the
 * listener, builds the adapter over mCollections, marks the views ready and recolours them;
 * onStart registers for events and runs the async query that refills the list. On phones a blank
 * header view, sized to the screen width, is placed above the rows by wrapping the adapter in a
 * HeaderViewListAdapter, and the banner image is shown through MYTImageUtil. Data-loaded and Wi-Fi
 * events reload the banner; Wi-Fi also rebinds the rows.
 */
package com.alsanix.android.ui.collectionlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTImageUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;

public class MYTCollectionsListFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener {

    private View mParentContainer;
    private ListView mListView;
    private FragmentListener mFragmentListener;

    /**
     * Filled in place by the async task and never reassigned; it is the list the adapter was
     * constructed with.
     */
    private final List<MYTDbCollection> mCollections = new ArrayList<>();
    private boolean mViewsInitialised;
    private JSACustomArrayAdapter mAdapter;
    /**
     * Only created on phones; it stays null on tablets, which is what makes addPhoneListViewHeader
     * do nothing there.
     */
    private View mHeaderView;
    private ImageView mBannerImageView;




    // ======================================================
    // PUBLIC INTERFACE
    // ======================================================

    /**
     * Return a new CollectionsListFragment
     */
    public static MYTCollectionsListFragment newInstance() {
        // setup the fragment arguments here if needed

        Bundle args = new Bundle();
        MYTCollectionsListFragment fragment = new MYTCollectionsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.collections_list_fragment, container, false);

        mListView = (ListView) rootView.findViewById(R.id.list);
        mParentContainer = rootView.findViewById(R.id.parent_container);
        mBannerImageView = (ImageView) rootView.findViewById(R.id.banner_imageview);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A containing fragment takes priority over the activity when both implement
        // FragmentListener.
        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getParentFragment();
        } else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        // On phones the header spans the display width and takes its height from the header
        // image's height-to-width ratio; for example a width of 1080 px and a ratio of 0.5 give a
        // 540 px header.
        if (MYTUtil.isTablet() == false) {
            mHeaderView = new View(getActivity());
            Pair<Float, Float> imageHeaderDimensions = MYTConstants.IMAGE_HEADER_TABLET_PORTRAIT;
            // height to width ratio of the header image
            float ratio = imageHeaderDimensions.second / imageHeaderDimensions.first;
            int displayWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
            // Children of a ListView need AbsListView.LayoutParams; the int cast drops any
            // fraction of the computed height.
            mHeaderView.setLayoutParams(new AbsListView.LayoutParams(displayWidth, (int) (displayWidth * ratio)));
            setupHeaderImageView();
        }

        mAdapter = new MYTCollectionsGridAdapter(MYTApplication.getContext(), mCollections);
        // On phones this plain adapter is replaced by the header-wrapping one in the next step;
        // mAdapter keeps pointing at the inner adapter so notifyDataSetChanged still reaches it.
        mListView.setAdapter(mAdapter);

        addPhoneListViewHeader();

        mListView.setOnItemClickListener(this);

        // Set before recolorViews, or its guard would return without colouring.
        mViewsInitialised = true;

        recolorViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop.
        MYTApplication.getApplicationModel().registerListener(this);

        // The query runs again on every start, so the list reloads after the user comes back to
        // it.
        getCollections();
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    private void updateView() {
        if (isAdded() == false || mViewsInitialised == false) {
            return;
        }
    }

    private void setupHeaderImageView() {
        // Tablets get no banner, matching the header view being created only on phones.
        if (MYTUtil.isTablet()) {
            return;
        } // for the phone listview adapter
        MYTImageUtil.displayHeaderImage(mBannerImageView);
    }

    private void addPhoneListViewHeader() {
        // FixedViewInfo is an inner class of ListView, so it has to be created through a ListView
        // instance.
        ListView.FixedViewInfo viewInfo = mListView.new FixedViewInfo();
        if (mHeaderView != null) {
            viewInfo.view = mHeaderView;
            // Marking the header non-selectable keeps it from being treated as a selectable row.
            viewInfo.isSelectable = false;
            ArrayList<ListView.FixedViewInfo> headerInfoList = new ArrayList<>(1);
            headerInfoList.add(viewInfo);
            ArrayList<ListView.FixedViewInfo> footerInfoList = new ArrayList<>(0);
            // Wraps the collection adapter with one header and no footers, so list positions after
            // the header map onto collections.
            HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(headerInfoList, footerInfoList, mAdapter) {
                @Override
                public boolean areAllItemsEnabled() {
                    return true;
                }
            };

            // Replaces the adapter set in onActivityCreated; this is why the header step runs
            // after that assignment.
            mListView.setAdapter(headerViewListAdapter);
        }
    }

    /**
     * Re-assign the colours of the views in the fragment.
     */
    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // The palette may not be loaded yet; the event_app_colors_loaded event calls this again
        // later.
        if (colorPalette == null || mViewsInitialised == false) {
            return;
        }

        if (mParentContainer != null) {
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
        }

    }

    // ======================================================
    // EVENT LISTENER IMPLEMENTATION
    // ======================================================

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        String propertyName = event.getPropertyName();
        // Any property name not listed is ignored; a null name would throw NullPointerException
        // because the switch is on a String.
        switch (propertyName) {
            case "event_app_colors_loaded":
                recolorViews();
                break;
            // Once app data has loaded, the banner is shown again so it uses the new data.
            case "event_app_data_loaded":
                setupHeaderImageView();
                break;
            case "EVENT_WIFI_CONNECTED":
                // The banner is reloaded before the adapter check, so it runs even when the
                // adapter is not yet built.
                setupHeaderImageView();
                // The adapter is null until onActivityCreated has run, so the row refresh is
                // skipped before then.
                if (mCollections == null || mAdapter == null) {
                    return;
                }
                // Rebinding runs updateRow again for visible rows, which requests each image anew.
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    // ======================================================
    // ON ITEM CLICK LISTENER IMPLEMENTATION
    // ======================================================

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The lookup goes through the adapter the list currently holds, which on phones is the
        // header-wrapping one, so positions include the header.
        MYTDbCollection clickedItem = (MYTDbCollection) parent.getItemAtPosition(position);
        mFragmentListener.viewCollection(clickedItem);
    }

    // ======================================================
    // ABSTRACT METHODS
    // ======================================================

    /**
     * FragmentListener can be implemented by either the containing activity,
     * or the containing fragment if it exists
     */
    public interface FragmentListener {
        void viewCollection(MYTDbCollection clickedCollection);
    }

    // ======================================================
    // GET ALL COLLECTIONS LOCALLY
    // ======================================================

    private void getCollections() {
        new GetAllCollectionsAsyncTask().execute(new Bundle[0]);
    }

    /**
     * A non-static inner class, so onPostExecute, which AsyncTask runs on the main thread, can
     * reach this fragment's list and adapter.
     */
    public class GetAllCollectionsAsyncTask extends MYTLocalJobUtil.GetAllCollectionsAsyncTask {
        @Override
        protected void onPostExecute(List<MYTDbCollection> collections) {
            super.onPostExecute(collections);
            // The fragment may have been detached while the query ran; the result is then
            // discarded.
            if (isAdded() == false) {
                return;
            }
            // A null result is logged as a count of null rather than zero.
            Integer collectionCount = (collections != null ? collections.size() : null);
            if (MYTApplication.isDebugging()) {
                Log.d("MYT", "my collections: " + collectionCount);
            }

            // Clearing first means a null or empty result leaves only the phone header visible.
            mCollections.clear();
            if (JSAArrayUtil.isEmpty(collections) == false) {

                // add all the collections received from the database query
                mCollections.addAll(collections);
            }

            // The header-wrapping adapter forwards this change to the list, so the rows are
            // redrawn below the header.
            mAdapter.notifyDataSetChanged();
        }
    }
}
