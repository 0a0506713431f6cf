// Stand-in for the Google Maps Android API's CameraUpdate (com.google.android.gms.maps): a camera move made by
// CameraUpdateFactory, worked out against the map's current camera and size when GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /**
     * Zoom is clamped to fixed bounds of 2 and 21 in this stub, whereas the real map's minimum and
     * maximum zoom depend on the map type and the camera position.
     */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng mTarget;
    private final Float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, clampZoom(mZoom != null ? mZoom : current.zoom));
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
        }
        int usableWidth = width - 2 * mPadding;
        int usableHeight = height - 2 * mPadding;
        if (usableWidth <= 0 || usableHeight <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = Projection.x(mBounds.southwest.longitude);
        double spanX = Projection.x(mBounds.northeast.longitude) - west;
        if (spanX < 0) {
            spanX += 1;
        }
        double north = Projection.y(mBounds.northeast.latitude);
        double south = Projection.y(mBounds.southwest.latitude);
        double worldAtZoom0 = Projection.worldSize(0, density);
        double zoom = Math.min(Math.log(usableWidth / (spanX * worldAtZoom0)), Math.log(usableHeight / ((south - north) * worldAtZoom0))) / Math.log(2);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), (west + spanX / 2) * 360.0 - 180.0);
        return new CameraPosition(center, clampZoom((float) Math.min(zoom, MAX_ZOOM)));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
