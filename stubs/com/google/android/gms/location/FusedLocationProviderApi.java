// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location), the
// GoogleApiClient form of the fused provider (LocationServices.FusedLocationApi). Every call needs a connected
// client.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * These calls return nothing here, unlike Play services, where the update calls return a
 * PendingResult<Status>.
 */
public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
