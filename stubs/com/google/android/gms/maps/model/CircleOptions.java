// Stand-in for the Google Maps Android API's CircleOptions (com.google.android.gms.maps.model): how a circle added
// with GoogleMap.addCircle starts out.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private LatLng mCenter;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }
}
