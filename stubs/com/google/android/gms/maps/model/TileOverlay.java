// Stand-in for the Google Maps Android API's TileOverlay (com.google.android.gms.maps.model): a tile layer kept in
// memory on its GoogleMap. Nothing is drawn here, so no tile is ever asked for.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("a tile overlay needs a tile provider");
        }
    }
}
