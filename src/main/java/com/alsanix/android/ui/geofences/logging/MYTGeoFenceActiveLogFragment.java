/*
 * Builds a debug list of the current tour's geofences, shown through MYTGeoFencesActiveAdapter.
 * Each geofence becomes a GeofenceInfo holding its title, its kind and its trigger state. The
 * fragment registers itself with the application model as a geofence log listener once its
 * activity is created, and unregisters in onDestroy. The list is rebuilt from the model on start
 * and again, on the UI thread, after every geofence event. Each rebuild refills the same list
 * object the adapter holds and then notifies the adapter.
 */
package com.alsanix.android.ui.geofences.logging;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTGeoFence;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the geofences of the current tour with their type and trigger state.
 */
public class MYTGeoFenceActiveLogFragment extends MYTGeoFenceLogFragment implements MYTGeofenceLogListener {
    public static final String TAG = "MYTGeoFenceActiveLogFragment";
    //~ Instance fields --------------------------------------------------------------------------------------------------------------------------- //

    private List<GeofenceInfo> mGeoFences;

    //~ Constructors ------------------------------------------------------------------------------------------------------------------------------ //

    public MYTGeoFenceActiveLogFragment() {

        // Created once and never replaced, because createAdapter hands this same list to the
        // adapter; updateView clears and refills it in place so the adapter sees each rebuild.
        mGeoFences = new ArrayList<>();
    }

    /**
     * Returns the base type so callers can treat both log screens alike; the arguments bundle
     * carries no entries.
     */
    public static MYTGeoFenceLogFragment newInstance() {

        Bundle args = new Bundle();

        MYTGeoFenceLogFragment fragment = new MYTGeoFenceActiveLogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    @NonNull
    ArrayAdapter createAdapter() {

        // Called by the base class from onActivityCreated; the adapter shows whatever updateView
        // last put into mGeoFences.
        return new MYTGeoFencesActiveAdapter(getContext(), mGeoFences);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Registered only after super.onActivityCreated has created mAdapter, so a rebuild
        // triggered by an event always has an adapter to notify; paired with the removal in
        // onDestroy.
        MYTApplication.getApplicationModel().addGeofenceLogListener(this);
    }

    /**
     * Rows have no click action; this replaces the base handler that the base class sets on the
     * list view.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onStart() {

        super.onStart();

        // super.onStart runs the base class's own private updateView, which is a separate method;
        // this call does the real rebuild each time the fragment starts.
        updateView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // After this, events no longer post rebuilds for this fragment.
        MYTApplication.getApplicationModel().removeGeofenceLogListener(this);
    }

    //~ Other ------------------------------------------------------------------------------------------------------------------------------------- //

    private void updateView() {

        // Skips the rebuild until the fragment is attached and the base class has created the
        // adapter.
        if (isAdded() && mViewsInitialised) {

            // Cleared first so each rebuild reflects the model alone and never duplicates rows
            // from an earlier run.
            mGeoFences.clear();

            List<MYTGeoFence> geofences = MYTApplication.getApplicationModel().getCurrentTourGeofences();
            List<MYTApplicationModel.TriggeredTourStopGeofence> triggeredTourStopGeofences = MYTApplication.getApplicationModel()
                    .getTriggeredTourStopGeofences();

            for (MYTGeoFence geoFence : geofences) {
                boolean isTriggered = false;

                // Linear search for a triggered entry whose stop id equals this geofence's unique
                // id.
                for (MYTApplicationModel.TriggeredTourStopGeofence triggeredTourStopGeofence : triggeredTourStopGeofences) {
                    if (triggeredTourStopGeofence.getStopId() == geoFence.getUniqueId()) {
                        isTriggered = true;
                        // The match is removed from the list that getTriggeredTourStopGeofences
                        // returned, so it cannot mark a later geofence as well. The loop breaks at
                        // once, so the for-each iterator is never advanced after the removal.
                        triggeredTourStopGeofences.remove(triggeredTourStopGeofence);
                        break;
                    }
                }

                GeofenceInfo.Type type;

                // The kind is chosen in order: the beacon flag wins, then a non-empty beacon
                // attribute string means LINE, and anything else is POINT. Example: a non-beacon
                // fence with attributes set becomes LINE.
                if (geoFence.isBeacon()) {
                    type = GeofenceInfo.Type.BEACON;
                } else if (!TextUtils.isEmpty(geoFence.getBeaconAttributes())) {
                    type = GeofenceInfo.Type.LINE;
                } else {
                    type = GeofenceInfo.Type.POINT;
                }

                GeofenceInfo.Box box = null;
                // A box is looked up only for untriggered lines and only Box.A is ever assigned,
                // so beacons, points and triggered lines keep a null box.
                if (type.equals(GeofenceInfo.Type.LINE) && !isTriggered) {

                    if (MYTApplication.getApplicationModel().hasGeofenceLineEventForBoxA(geoFence.getUniqueId())) {
                        box = GeofenceInfo.Box.A;
                    }
                }

                // Example: an untriggered line with a box-A event gives (title, LINE, false, A),
                // which the adapter shows as "L" and "A".
                mGeoFences.add(new GeofenceInfo(geoFence.getTitle(), type, isTriggered, box));
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLocationListenerUpdated(boolean isActive) {

        // Ignore
    }

    @Override
    public void onGeofenceEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent event) {

        // The rebuild is posted to the UI thread because it changes the adapter's list and
        // notifies the adapter. The event's contents are not used; the whole list is re-read from
        // the model.
        MYTApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                updateView();
            }
        });
    }

    public interface FragmentListener {

    }

    /**
     * Row value for the active list; fields are set only in the constructor and read by
     * MYTGeoFencesActiveAdapter.
     */
    public static class GeofenceInfo {

        @NonNull
        private String mTitle;
        @NonNull
        private Type mType;
        private boolean mTriggered;
        /**
         * Null when no box applies; updateView sets it only for untriggered lines.
         */
        @Nullable
        private Box mBox;

        public GeofenceInfo(@NonNull String title, @NonNull Type type, boolean triggered, @Nullable Box box) {

            mTitle = title;
            mType = type;
            mTriggered = triggered;
            mBox = box;
        }

        @NonNull
        public String getTitle() {

            return mTitle;
        }

        @NonNull
        public Type getType() {

            return mType;
        }

        public boolean isTriggered() {

            return mTriggered;
        }

        @Nullable
        public Box getBox() {

            return mBox;
        }

        enum Type {
            BEACON,
            POINT,
            LINE
        }

        enum Box {
            A,
            B
        }
    }
}
