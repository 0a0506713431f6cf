package com.alsanix.android.ui.geofences;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * List of triggered geofences
 */
public class MYTGeoFenceListFragment extends ListFragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener, JSABroadcastReceiver {
    //
    // Constants
    //
    public static final String TAG = MYTGeoFenceListFragment.class.getSimpleName();

    //
    // Fragment listener
    //
    public interface FragmentListener {
        void viewGeoFence(MYTGeoFence geoFence);
    }

    private FragmentListener mFragmentListener;


    private boolean mViewsInitialised;

    // The parent view
    private View mParentContainer;

    // Geofences
    private List<MYTGeoFence> mGeoFences = new ArrayList<>();

    // Adapter
    private MYTGeoFencesAdapter mAdapter;

    // Empty view
    private TextView mEmptyView;

    // Broadcast handler
    private JSABroadcastHandler mBroadcastHandler;

    // Should the first item be set as selected on the next update?
    private boolean mSetFirstPage;

    // Query the database
    private GetGeofencesTask mGetGeofencesTask;

    public static MYTGeoFenceListFragment newInstance() {

        Bundle args = new Bundle();
        MYTGeoFenceListFragment fragment = new MYTGeoFenceListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    //
    // Lifecycle
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.geofence_list_fragment, parent, false);
        mParentContainer = rootView.findViewById(R.id.parent_container);

        mEmptyView = (TextView) rootView.findViewById(android.R.id.empty);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onActivityCreated(savedInstanceState);

        // See if the parent fragment implements the fragment listener
        if (getParentFragment() instanceof FragmentListener) {
            // A parent fragment takes priority over the activity as the click listener.
            mFragmentListener = (FragmentListener) getParentFragment();

        } else {

            // See if the parent activity implements the fragment listener
            if (getActivity() instanceof FragmentListener) {
                // If neither one implements the listener, mFragmentListener stays null and
                // onItemClick will throw.
                mFragmentListener = (FragmentListener) getActivity();
            }
        }

        // Instantiate adapter
        mAdapter = new MYTGeoFencesAdapter(getActivity(), mGeoFences);

        // Set adapter
        getListView().setAdapter(mAdapter);

        // Listen for list item clicks
        getListView().setOnItemClickListener(this);

        // if in tablet mode, set up single choice
        if (MYTUtil.isTablet()) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // Handle broadcasts
        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        // Handle geofence updated event
        mBroadcastHandler.addAction("EVENT_GEOFENCE_UPDATED");

        // Update views
        mViewsInitialised = true;

        // Send GA screen
        sendGAScreen();

        // Called before the load starts, so the colours are already set when the first results
        // arrive.
        recolorViews();

        // Start loading geofences from the database
        startGetGeofencesTask();
    }

    @Override
    public void onStart() {

        super.onStart();

        // Start handling broadcasts
        mBroadcastHandler.startHandling();

        // Register listener
        MYTApplication.getApplicationModel().registerListener(this);

        // Collect the events logged while stopped
        Set<String> loggedActions = MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);

        // If we have logged events
        if (loggedActions.size() != 0) {

            // Notify adapter of these events
            notifyAdapterDataSetChanged(loggedActions);
        }

        updateView();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Unregister listener
        MYTApplication.getApplicationModel().unregisterListener(this);

        // Log events while stopped
        MYTApplication.getApplication().startBridgeLogging(mBroadcastHandler);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancel task
        cancelGetGeofencesTask();

        // Ends logging so that no broadcasts pile up for a handler whose view has been destroyed.
        MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
    }

    /**
     * Broadcast received
     */
    @Override
    public void onReceiveBroadcast(String action, Intent intent) {

        // Add event to set and notify adapter
        notifyAdapterDataSetChanged(new HashSet<>(Arrays.asList(action)));
    }

    //
    // Internal methods
    //

    /**
     * Notify the adapter of a data set changed based on events sent from the service
     *
     * @param events the received event names
     */
    private void notifyAdapterDataSetChanged(Set<String> events) {
        // Is a reload required?
        boolean reloadRequired = false;

        // Check events from service
        Iterator<String> iterator = events.iterator();

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("Logged events: " + events.size());
        }

        // Cycle through interesting ones
        while (iterator.hasNext()) {
            String event = iterator.next();

            switch (event) {

                // Trigger reload?
                case "EVENT_GEOFENCE_UPDATED":
                    // Any number of update events still leads to only one reload.
                    reloadRequired = true;
                    break;

            }
        }

        // If reload is required, then send query to get geofences from database
        if (reloadRequired) {
            startGetGeofencesTask();
        }
    }

    /**
     * Send a screen name to the Google Analytics tracker
     */
    private void sendGAScreen() {
        MYTGoogleAnalyticsUtil.sendScreen(getActivity(), String.format("/app/%s/geofence_list", getString(R.string.app_id)));
    }

    //
    // UI
    //

    private void updateView() {
        if (isAdded() && mViewsInitialised) {

            // If the first item must be selected at the start
            if (mSetFirstPage) {

                // The flag is cleared before selecting, so later updates do not override the
                // user's choice.
                mSetFirstPage = false;

                // Select first item
                getListView().setItemChecked(0, true);
            }

            mAdapter.notifyDataSetChanged();
        }
        // Cannot update the view if views are not yet initialised or not attached to parent activity
    }

    private void recolorViews() {

        // Get color palette
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        // Checking mViewsInitialised keeps the palette event from using the views before they
        // exist.
        if (colorPalette != null && mViewsInitialised) {

            // Update list divider
            getListView().setDivider(colorPalette.getDividerStyle());
            // Set divider height
            getListView().setDividerHeight(1);

            // Update parent view
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());

            // Update empty text view
            mEmptyView.setTextColor(colorPalette.getTextColor());
        }
    }

    // Event received
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {

        // Which event is this?
        switch (event.getPropertyName()) {
            case "event_app_colors_loaded":
                recolorViews();
                break;

            // Reload geofences
            case "EVENT_GEOFENCE_UPDATED":
                startGetGeofencesTask();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        MYTGeoFence geoFence = (MYTGeoFence) parent.getItemAtPosition(position);
        mFragmentListener.viewGeoFence(geoFence);
    }

    //
    // Public methods
    //

    /**
     * Select the first item in the list view on the next view update
     */
    public void setInitialSelection() {

        mSetFirstPage = true;
    }

    //
    // Queries
    //

    private void startGetGeofencesTask() {

        // Only the newest query posts results; an earlier running task is cancelled first.
        cancelGetGeofencesTask();

        // Get new task
        mGetGeofencesTask = new GetGeofencesTask();

        mGetGeofencesTask.execute();
    }

    private void cancelGetGeofencesTask() {

        // Cancel the task if it is still running
        if (mGetGeofencesTask != null && mGetGeofencesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mGetGeofencesTask.cancel(true);
        }

        mGetGeofencesTask = null;
    }

    //
    // Inner classes
    //

    /**
     * Query the database for geofences
     */
    private class GetGeofencesTask extends MYTDatabaseUtil.GetGeofencesAsyncTask {

        @Override
        protected void onPostExecute(List<MYTDbGeoFence> mytDbGeoFences) {
            super.onPostExecute(mytDbGeoFences);

            // Clear old list
            mGeoFences.clear();

            // Add geofences, if any
            if (!JSAArrayUtil.isEmpty(mytDbGeoFences)) {

                // Filter out geofences where a notification has not been triggered
                ArrayList triggeredGeoFences = JSAArrayUtil.filter(mytDbGeoFences, new JSAArrayUtil.FilterFunction<MYTDbGeoFence>() {
                    @Override
                    public boolean filter(MYTDbGeoFence mytDbGeoFence) {
                        return mytDbGeoFence.isTriggered();
                    }
                });

                // The fragment and adapter share this list, so it is changed in place rather than
                // replaced.
                mGeoFences.addAll(triggeredGeoFences);
            }

            updateView();
        }
    }
}
