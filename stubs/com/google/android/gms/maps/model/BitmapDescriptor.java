// Stand-in for the Google Maps Android API's BitmapDescriptor (com.google.android.gms.maps.model): the image of a
// marker or ground overlay, either a bitmap or the default pin in a hue. Built by BitmapDescriptorFactory; nothing
// is drawn here, so it keeps no pixels.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
