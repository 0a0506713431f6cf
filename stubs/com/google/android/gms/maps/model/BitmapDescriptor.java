// Stand-in for the Google Maps Android API's BitmapDescriptor (com.google.android.gms.maps.model): the image of a
// marker or ground overlay, either a bitmap or the default pin in a hue. Built by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final float mHue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        mBitmap = bitmap;
        mHue = hue;
    }

    @Override
    public String toString() {
        return mBitmap != null ? "BitmapDescriptor{" + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "}" : "BitmapDescriptor{defaultMarker hue=" + mHue + "}";
    }
}
