/*
 * Fragment that shows the collections stored on the device in a grid and reports taps to a
 * listener. onCreateView finds the grid and container; onActivityCreated picks the listener,
 * attaches an adapter over the fragment's own mCollections list, marks the views ready and applies
 * the palette. Each onStart registers for application-model events and starts an async database
 * query whose onPostExecute refills mCollections and refreshes the adapter. A colours-loaded event
 * recolours the background, a Wi-Fi-connected event rebinds the rows, and onStop unregisters.
 */
package com.alsanix.android.ui.collectionlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;

public class MYTCollectionsGridFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener {

    public static final String TAG = "MYTCollectionsGridFragment";
    private View mParentContainer;
    private GridView mGridView;
    private FragmentListener mFragmentListener;

    /**
     * Final and filled in place: it is cleared and refilled, never reassigned, and is the list the
     * adapter was constructed with.
     */
    private final List<MYTDbCollection> mCollections = new ArrayList<>();
    /**
     * Set at the end of onActivityCreated; recolorViews and updateView return early while it is
     * false.
     */
    private boolean mViewsInitialised;
    private JSACustomArrayAdapter mAdapter;




    // ======================================================
    // PUBLIC INTERFACE
    // ======================================================

    /**
     * Return a new CollectionsGridFragment
     */
    public static MYTCollectionsGridFragment newInstance() {
        // setup the fragment arguments here if needed

        Bundle args = new Bundle();
        MYTCollectionsGridFragment fragment = new MYTCollectionsGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.collections_grid_fragment, container, false);

        mGridView = (GridView) rootView.findViewById(R.id.grid);
        mParentContainer = rootView.findViewById(R.id.parent_container);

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

        // Built with the application context rather than the activity.
        mAdapter = new MYTCollectionsGridAdapter(MYTApplication.getContext(), mCollections);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(this);

        // Must be set before recolorViews, or its guard would return without colouring.
        mViewsInitialised = true;

        recolorViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events arrive only while the
        // fragment is started.
        MYTApplication.getApplicationModel().registerListener(this);

        // The query runs again on every start, so the grid reloads after the user comes back to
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

    /**
     * Re-assign the colours of the views in the fragment.
     */
    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // The palette may not be loaded yet; in that case the event_app_colors_loaded event calls
        // this again later.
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
            case "EVENT_WIFI_CONNECTED":
                // The adapter is null until onActivityCreated has run, so the event is dropped
                // before then.
                if (mCollections == null || mAdapter == null) {
                    return;
                }
                // Rebinding makes updateRow run again for visible rows, which requests each image
                // anew.
                mAdapter.notifyDataSetChanged();
                break;
        }
    }




    // ======================================================
    // ON ITEM CLICK LISTENER IMPLEMENTATION
    // ======================================================

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MYTDbCollection clickedItem = (MYTDbCollection) parent.getItemAtPosition(position);
        // Passes the item found at the tapped position to the listener chosen in
        // onActivityCreated.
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
        // The Bundle varargs parameter is filled with an empty array, so the task gets no
        // arguments.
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

            // Clearing first means a null or empty result leaves the grid empty; a list of 3
            // collections leaves exactly those 3.
            mCollections.clear();
            if (JSAArrayUtil.isEmpty(collections) == false) {

                // add all the collections received from the database query
                mCollections.addAll(collections);
            }

            // Tells the grid to re-read mCollections after it changed.
            mAdapter.notifyDataSetChanged();
        }
    }
}
