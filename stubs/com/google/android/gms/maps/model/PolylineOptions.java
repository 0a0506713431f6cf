// Stand-in for the Google Maps Android API's PolylineOptions (com.google.android.gms.maps.model): how a polyline
// added with GoogleMap.addPolyline starts out.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    /**
     * Nothing here reads the points back, and the Polyline made from these options keeps only its
     * visibility, so the line's path, colour and width go unused.
     */
    private final List<LatLng> mPoints = new ArrayList<>();
    private int mColor = 0xff000000;
    private float mWidth = 10f;
    private float mZIndex;
    private boolean mClickable;
    private boolean mGeodesic;
    private boolean mVisible = true;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public boolean isGeodesic() {
        return mGeodesic;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
