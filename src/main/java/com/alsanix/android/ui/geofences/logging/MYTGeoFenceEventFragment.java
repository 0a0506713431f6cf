/*
 * Shows a running log of geofence and location events, newest at the top. It also defines
 * GeofenceEvent, the record handed to every MYTGeofenceLogListener. The fragment registers with
 * the application model after its adapter exists and unregisters in onDestroy. Each event received
 * is inserted at the head of mEvents on the UI thread and the adapter is notified, so the log
 * lives only in this fragment instance and is never reloaded from the model. GeofenceEvent objects
 * are built through static factories that fill the fields each event kind uses and leave the rest
 * null.
 */
package com.alsanix.android.ui.geofences.logging;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.alsanix.android.core.MYTApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists received geofence events, newest first.
 */
public class MYTGeoFenceEventFragment extends MYTGeoFenceLogFragment implements MYTGeofenceLogListener {
    public static final  String TAG            = "MYTGeoFenceEventFragment";
    //~ Instance fields --------------------------------------------------------------------------------------------------------------------------- //

    private List<GeofenceEvent> mEvents;

    //~ Constructors ------------------------------------------------------------------------------------------------------------------------------ //

    public MYTGeoFenceEventFragment() {

        // This same list object is given to the adapter in createAdapter, so it must be changed in
        // place and never reassigned.
        mEvents = new ArrayList<>();
    }

    public static MYTGeoFenceLogFragment newInstance() {
        Bundle args = new Bundle();

        MYTGeoFenceLogFragment fragment = new MYTGeoFenceEventFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    @NonNull
    ArrayAdapter createAdapter() {

        // Called once from the base class's onActivityCreated; rows mirror mEvents in its current
        // order.
        return new MYTGeofenceEventAdapter(getContext(), mEvents);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Registered after super.onActivityCreated has set mAdapter, so the posted runnable in
        // onGeofenceEvent finds an adapter.
        MYTApplication.getApplicationModel().addGeofenceLogListener(this);
    }

    @Override
    public void onStart() {

        super.onStart();

        updateView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Stops further events from being appended to this instance's log.
        MYTApplication.getApplicationModel().removeGeofenceLogListener(this);
    }

    //~ Other ------------------------------------------------------------------------------------------------------------------------------------- //

    private void updateView() {

        if (isAdded() && !mViewsInitialised) {

        }
    }

    @Override
    public void onLocationListenerUpdated(boolean isActive) {

        // Ignore
    }

    @Override
    public void onGeofenceEvent(@NonNull GeofenceEvent event) {

        MYTApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Index 0 keeps the newest event at the top. The insert and the notify both run on
                // the UI thread, where list adapter changes belong.
                mEvents.add(0, event);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Immutable-by-convention record of one logged event: each field is set once in a constructor
     * and only read afterwards.
     */
    public static class GeofenceEvent {

        @NonNull
        private Event    mEvent;
        @NonNull
        private String   mTitle;
        @NonNull
        private LatLng   mEventLatLng;
        /**
         * Shown by the event adapter with a trailing "m".
         */
        private double   mEventAltitude;
        @NonNull
        private Type     mType;
        /**
         * Among the factories, only createForFailedAltitude sets this and mMaxAltitude; for other
         * events both stay null.
         */
        @Nullable
        private Integer  mMinAltitude;
        @Nullable
        private Integer  mMaxAltitude;
        /**
         * Set only by createForFailedLine; the adapter appends it to the status as " [A]" or "
         * [B]".
         */
        @Nullable
        private Box      mBox;
        /**
         * Set only by createForTriggered, together with mLineEnabled; null elsewhere, which the
         * adapter treats as off.
         */
        @Nullable
        private Boolean  mAltitudeEnabled;
        @Nullable
        private Boolean  mLineEnabled;
        /**
         * Selects which of two fixed background colours the adapter gives the row.
         */
        private boolean  mWasFenceEvent;
        @NonNull
        private Date     mCurrentTime;


        /**
         * Full constructor used by factories that need the type or any optional field.
         */
        private GeofenceEvent(@NonNull Event event, @NonNull String title, @NonNull LatLng eventLatLng, double eventAltitude, @NonNull Type type, @Nullable Integer minAltitude, @Nullable Integer maxAltitude, @Nullable Box box, @Nullable Boolean altitudeEnabled, @Nullable Boolean lineEnabled, boolean wasFenceEvent) {
            mEvent = event;
            mTitle = title;
            mEventLatLng = eventLatLng;
            mEventAltitude = eventAltitude;
            mType = type;
            mMinAltitude = minAltitude;
            mMaxAltitude = maxAltitude;
            mBox = box;
            mAltitudeEnabled = altitudeEnabled;
            mLineEnabled = lineEnabled;
            mWasFenceEvent = wasFenceEvent;
            // The timestamp is taken when the object is built, so the row shows when the event was
            // logged, not when it was drawn.
            mCurrentTime = new Date();
        }

        /**
         * Short form for plain fence events: the type is fixed to GEOFENCE and every optional
         * field is null.
         */
        private GeofenceEvent(@NonNull Event event, @NonNull String title, @NonNull LatLng eventLatLng, double eventAltitude, boolean wasFenceEvent) {
            mEvent = event;
            mTitle = title;
            mEventLatLng = eventLatLng;
            mEventAltitude = eventAltitude;
            mType = Type.GEOFENCE;
            mMinAltitude = null;
            mMaxAltitude = null;
            mBox = null;
            mAltitudeEnabled = null;
            mLineEnabled = null;
            mWasFenceEvent = wasFenceEvent;
            mCurrentTime = new Date();
        }

        @NonNull
        public static GeofenceEvent createForFailedAltitude(@NonNull String title, @NonNull LatLng latLng, double altitude, @Nullable Integer minAltitude, @Nullable Integer maxAltitude, boolean wasFenceEvent) {
            // Carries the altitude bounds the check used, so the log can show the limits next to
            // the measured altitude.
            return new GeofenceEvent(Event.FAILED_ALTITUDE, title, latLng, altitude, Type.GEOFENCE, minAltitude, maxAltitude, null, null, null, wasFenceEvent);
        }

        @NonNull
        public static GeofenceEvent createForFailedLineOutside(@NonNull String title, @NonNull LatLng latLng, double altitude, boolean wasFenceEvent) {

            // A line failure with no box; the adapter shows plain "Fail: Line".
            return new GeofenceEvent(Event.FAILED_LINE, title, latLng, altitude, wasFenceEvent);
        }

        @NonNull
        public static GeofenceEvent createForFailedLine(@NonNull String title, @NonNull LatLng latLng, double altitude, boolean isBoxA, boolean wasFenceEvent) {

            // Maps the flag to a box: true gives A and false gives B, so the status reads "Fail:
            // Line [A]" or "Fail: Line [B]".
            return new GeofenceEvent(Event.FAILED_LINE, title, latLng, altitude, Type.GEOFENCE, null, null, isBoxA ? Box.A : Box.B, null, null, wasFenceEvent);
        }

        @NonNull
        public static GeofenceEvent createForTriggered(@NonNull String title, @NonNull LatLng latLng, double altitude, boolean isAltitudeEnabled, boolean isLineEnabled, boolean wasFenceEvent) {

            // Records which extra checks were enabled; the adapter shows a marker for each flag
            // that is true.
            return new GeofenceEvent(Event.TRIGGERED, title, latLng, altitude, Type.GEOFENCE, null, null, null, isAltitudeEnabled, isLineEnabled, wasFenceEvent);
        }

        @NonNull
        public static GeofenceEvent createForExitedFence(@NonNull String title, @NonNull LatLng latLng, double altitude, boolean wasFenceEvent) {

            return new GeofenceEvent(Event.EXIT, title, latLng, altitude, wasFenceEvent);
        }

        @NonNull
        public static GeofenceEvent createBasicLocationEvent(@NonNull LatLng eventLatLng, double eventAltitude) {

            // Uses a fixed title, the LOCATION type and wasFenceEvent false, so the row gets the
            // non-fence colour and an empty status.
            return new GeofenceEvent(Event.BASIC_LOCATION, "(Location Event)", eventLatLng, eventAltitude, Type.LOCATION, null, null, null, null, null, false);
        }

        /**
         * The event adapter maps each constant to a status string and throws for any constant it
         * does not handle.
         */
        enum Event {
            FAILED_ALTITUDE,
            FAILED_LINE,
            TRIGGERED,
            EXIT,
            BASIC_LOCATION
        }

        enum Type {
            BEACON,
            GEOFENCE,
            LOCATION
        }

        /**
         * A separate enum from GeofenceInfo.Box; the two are not interchangeable.
         */
        enum Box {
            A,
            B
        }

        @NonNull
        public Event getEvent() {

            return mEvent;
        }

        @NonNull
        public String getTitle() {

            return mTitle;
        }

        @NonNull
        public LatLng getEventLatLng() {

            return mEventLatLng;
        }

        public double getEventAltitude() {

            return mEventAltitude;
        }

        @NonNull
        public Type getType() {

            return mType;
        }

        @Nullable
        public Integer getMinAltitude() {

            return mMinAltitude;
        }

        @Nullable
        public Integer getMaxAltitude() {

            return mMaxAltitude;
        }

        @Nullable
        public Box getBox() {

            return mBox;
        }

        @Nullable
        public Boolean getAltitudeEnabled() {

            return mAltitudeEnabled;
        }

        @Nullable
        public Boolean getLineEnabled() {

            return mLineEnabled;
        }

        /**
         * Formatted by the event adapter as HH:mm:ss.
         */
        @NonNull
        public Date getCurrentTime() {

            return mCurrentTime;
        }

        public boolean wasFenceEvent() {

            return mWasFenceEvent;
        }
    }
}
