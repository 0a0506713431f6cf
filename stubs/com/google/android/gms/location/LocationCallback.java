// Stand-in for Google Play services' LocationCallback (com.google.android.gms.location): receives fixes requested
// through FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * This is abstract here, so every subclass must override it; in Play services it has an empty
     * body and overriding it is optional.
     */
    public abstract void onLocationResult(LocationResult result);
}
