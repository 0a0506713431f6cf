// Stand-in for the Google Maps Android API's Circle (com.google.android.gms.maps.model): a circle kept in memory on
// its GoogleMap, with a radius of 0 until one is set.
package com.google.android.gms.maps.model;

public final class Circle {

    private double mRadius;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        // Unlike the library's Circle, the center is dropped.
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("center must not be null");
        }
    }

    public double getRadius() {
        return mRadius;
    }

    /** In metres; must not be negative. */
    public void setRadius(double radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must not be negative: " + radius);
        }
        mRadius = radius;
    }
}
