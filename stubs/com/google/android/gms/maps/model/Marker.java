// Stand-in for the Google Maps Android API's Marker (com.google.android.gms.maps.model): a marker kept in memory on
// its GoogleMap. Its info window is rendered by the map's InfoWindowAdapter; at most one is shown per map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /**
     * Visibility is not kept, unlike the library's Marker: hiding only closes the info window, and
     * showing does nothing.
     */
    public void setVisible(boolean visible) {
        if (!visible) {
            hideInfoWindow();
        }
    }

    public void remove() {
        hideInfoWindow();
        mMap.remove(this);
    }

    /** Shows the info window, or renders it again when it is already shown (the adapter sees it as shown then). */
    public void showInfoWindow() {
        mMap.renderInfoWindow(this);
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
