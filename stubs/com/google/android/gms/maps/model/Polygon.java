// Stand-in for the Google Maps Android API's Polygon (com.google.android.gms.maps.model): a polygon kept in memory on
// its GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polygon {

    private final GoogleMap mMap;
    private boolean mVisible;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(GoogleMap map, PolygonOptions options) {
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
