// Stand-in for the Google Maps Android API's MapsInitializer (com.google.android.gms.maps); the served Play services
// maps library is AndroidX-based and this code uses the support library. BitmapDescriptorFactory works only after
// initialize, which creating a MapView also does.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private static boolean sInitialized;

    private MapsInitializer() {
    }

    /**
     * Returns void here; the library returns a ConnectionResult code.
     */
    public static synchronized void initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        sInitialized = true;
    }

    /** Stand-in hook (not in the real API), read by BitmapDescriptorFactory. */
    public static synchronized boolean isInitialized() {
        return sInitialized;
    }
}
