// Stand-in for the Google Maps Android API's GroundOverlay (com.google.android.gms.maps.model): an image over a box,
// kept in memory on its GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {

    private final GoogleMap mMap;
    private final BitmapDescriptor mImage;
    private final LatLngBounds mBounds;
    private boolean mVisible;

    /** Made by GoogleMap.addGroundOverlay. */
    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        if (options.getImage() == null || options.getBounds() == null) {
            throw new IllegalArgumentException("a ground overlay needs an image and a position");
        }
        mMap = map;
        mImage = options.getImage();
        mBounds = options.getBounds();
        mVisible = options.isVisible();
    }

    public BitmapDescriptor getImage() {
        return mImage;
    }

    public LatLngBounds getBounds() {
        return mBounds;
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
