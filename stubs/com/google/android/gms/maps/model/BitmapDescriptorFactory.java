// Stand-in for the Google Maps Android API's BitmapDescriptorFactory (com.google.android.gms.maps.model). As in
// Play services, it works only once the maps API is initialised (MapsInitializer, or creating a MapView).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.MapsInitializer;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        checkInitialized();
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        // The bitmap is not kept, unlike the library's descriptor, which carries the image.
        return new BitmapDescriptor();
    }

    /** An image read from an absolute file path. */
    public static BitmapDescriptor fromPath(String absolutePath) {
        checkInitialized();
        Bitmap image = BitmapFactory.decodeFile(absolutePath);
        if (image == null) {
            throw new IllegalArgumentException("cannot read an image from " + absolutePath);
        }
        return new BitmapDescriptor();
    }

    /** The default pin in a hue from 0 (red) up to, not including, 360. */
    public static BitmapDescriptor defaultMarker(float hue) {
        checkInitialized();
        if (hue < 0 || hue >= 360) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor();
    }

    private static void checkInitialized() {
        if (!MapsInitializer.isInitialized()) {
            throw new NullPointerException("IBitmapDescriptorFactory is not initialized");
        }
    }
}
