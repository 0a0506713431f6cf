// Stand-in for the Google Maps Android API's Polygon (com.google.android.gms.maps.model): a polygon kept in memory on
// its GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final GoogleMap mMap;
    private final List<LatLng> mPoints;
    private final List<List<LatLng>> mHoles;
    private boolean mVisible;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(GoogleMap map, PolygonOptions options) {
        mMap = map;
        mPoints = new ArrayList<>(options.getPoints());
        mHoles = new ArrayList<>(options.getHoles());
        mVisible = options.isVisible();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public List<List<LatLng>> getHoles() {
        return new ArrayList<>(mHoles);
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void remove() {
        mMap.remove(this);
    }
}
