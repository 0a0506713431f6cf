/*
 * Callback contract for the geofence log screens, which register with the application model to
 * receive each event and changes in location-listener activity.
 */
package com.alsanix.android.ui.geofences.logging;

import android.support.annotation.NonNull;

import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment.GeofenceEvent;

public interface MYTGeofenceLogListener {

    void onGeofenceEvent(@NonNull GeofenceEvent geofenceEvent);

    void onLocationListenerUpdated(boolean isActive);
}
