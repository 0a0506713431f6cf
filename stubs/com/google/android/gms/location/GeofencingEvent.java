// Stand-in for Google Play services' GeofencingEvent (com.google.android.gms.location), which no registry serves
// for the support-library era this code is built on. GeofencingClient sends a registered PendingIntent with a
// fill-in Intent built by newTransitionIntent / newErrorIntent; fromIntent reads it back from the EXTRA_* extras
// below (a test can build the same Intent to drive a geofence receiver directly).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    /**
     * These extra keys belong to this stub; Intents sent by Play services use other keys, so
     * fromIntent reads back only Intents built by this class.
     */
    private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.GeofencingEvent.ERROR_CODE";
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.GeofencingEvent.TRANSITION";
    private static final String EXTRA_GEOFENCES = "com.google.android.gms.location.GeofencingEvent.GEOFENCES";
    private static final String EXTRA_LOCATION = "com.google.android.gms.location.GeofencingEvent.LOCATION";

    private static final int NONE = -1;

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mGeofences;
    private final Location mLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences, Location location) {
        mErrorCode = errorCode;
        mTransition = transition;
        mGeofences = geofences;
        mLocation = location;
    }

    /** Null for a null Intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        ArrayList<Geofence.Circle> geofences = intent.getParcelableArrayListExtra(EXTRA_GEOFENCES);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, NONE),
                intent.getIntExtra(EXTRA_TRANSITION, NONE),
                geofences == null ? null : new ArrayList<Geofence>(geofences),
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    /** The fill-in Intent for geofences (built by Geofence.Builder) that the device entered or left at location. */
    public static Intent newTransitionIntent(int transition, List<Geofence> geofences, Location location) {
        ArrayList<Geofence.Circle> circles = new ArrayList<>();
        for (Geofence geofence : geofences) {
            circles.add((Geofence.Circle) geofence);
        }
        return new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putParcelableArrayListExtra(EXTRA_GEOFENCES, circles)
                .putExtra(EXTRA_LOCATION, location);
    }

    /** The fill-in Intent for an error, one of GeofenceStatusCodes. */
    public static Intent newErrorIntent(int errorCode) {
        return new Intent().putExtra(EXTRA_ERROR_CODE, errorCode);
    }

    public boolean hasError() {
        return mErrorCode != NONE;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** GEOFENCE_TRANSITION_ENTER or _EXIT, or -1 for an error event. */
    public int getGeofenceTransition() {
        return mTransition;
    }

    /** Null for an error event. */
    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }

    /** Null for an error event. */
    public Location getTriggeringLocation() {
        return mLocation;
    }
}
