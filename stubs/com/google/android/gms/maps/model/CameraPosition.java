// Stand-in for the Google Maps Android API's CameraPosition (com.google.android.gms.maps.model): where a map's
// camera points and how far it is zoomed (tilt and bearing stay 0 here).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
