// Stand-in for Google Play services' GeofenceStatusCodes (com.google.android.gms.location): the error codes that
// GeofencingClient fails with and that a GeofencingEvent can carry.
package com.google.android.gms.location;

/**
 * Only three of Play services' geofencing status codes are defined here.
 */
public final class GeofenceStatusCodes {

    /** Location is off on the device. */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    /** More than 100 geofences would be registered for the app. */
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    /** More than 5 PendingIntents would be registered for the app. */
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    private GeofenceStatusCodes() {
    }
}
