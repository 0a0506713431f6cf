// Stand-in for the Google Maps Android API's TileOverlay (com.google.android.gms.maps.model): a tile layer kept in
// memory on its GoogleMap. Nothing is drawn here, so a tile is asked for only through the stand-in hook getTile.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final TileProvider mTileProvider;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("a tile overlay needs a tile provider");
        }
        mTileProvider = options.getTileProvider();
    }

    /** Stand-in hook (not in the real API): the tile the overlay would draw at x, y, zoom, from its provider. */
    public Tile getTile(int x, int y, int zoom) {
        return mTileProvider.getTile(x, y, zoom);
    }
}
