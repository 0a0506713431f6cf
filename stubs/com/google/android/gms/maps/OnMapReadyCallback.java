// Stand-in for the Google Maps Android API's OnMapReadyCallback (com.google.android.gms.maps): receives the map of
// a MapView or SupportMapFragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
