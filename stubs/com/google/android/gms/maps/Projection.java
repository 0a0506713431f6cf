// Stand-in for the Google Maps Android API's Projection (com.google.android.gms.maps): converts between the earth
// and a map view's pixels with the web Mercator projection (a world 256 dp wide at zoom 0, doubling per zoom
// level). A Projection is a snapshot of the camera and view size when GoogleMap.getProjection was called.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    /**
     * Tilt and bearing are not applied, unlike the library's Projection, which takes both into
     * account.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        mWorldSize = worldSize(camera.zoom, density);
        mCenterX = x(camera.target.longitude);
        mCenterY = y(camera.target.latitude);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - mCenterX;
        // Take the nearer copy of the world.
        dx -= Math.floor(dx + 0.5);
        double dy = y(location.latitude) - mCenterY;
        return new Point((int) Math.round(mWidth / 2.0 + dx * mWorldSize), (int) Math.round(mHeight / 2.0 + dy * mWorldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double worldX = mCenterX + (point.x - mWidth / 2.0) / mWorldSize;
        double worldY = mCenterY + (point.y - mHeight / 2.0) / mWorldSize;
        return new LatLng(latitude(worldY), worldX * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, mHeight));
        LatLng northeast = fromScreenLocation(new Point(mWidth, 0));
        if (mWidth >= mWorldSize) {
            // The whole width of the world is in view.
            southwest = new LatLng(southwest.latitude, -180.0);
            northeast = new LatLng(northeast.latitude, 180.0 - 1e-9);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Longitude to a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to a fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }
}
