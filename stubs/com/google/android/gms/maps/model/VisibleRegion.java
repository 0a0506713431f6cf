// Stand-in for the Google Maps Android API's VisibleRegion (com.google.android.gms.maps.model): the part of the
// earth a map shows, as its bounding box (the camera is never tilted here).
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
