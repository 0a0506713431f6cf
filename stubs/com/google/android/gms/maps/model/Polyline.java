// Stand-in for the Google Maps Android API's Polyline (com.google.android.gms.maps.model): a line kept in memory on
// its GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polyline {

    private final GoogleMap mMap;
    private boolean mVisible;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        mMap = map;
        mVisible = options.isVisible();
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void remove() {
        mMap.remove(this);
    }
}
