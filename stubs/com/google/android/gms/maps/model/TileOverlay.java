// Stand-in for the Google Maps Android API's TileOverlay (com.google.android.gms.maps.model): a tile layer kept in
// memory on its GoogleMap. Nothing is drawn here, so tiles are fetched only when asked for (getTile), and kept
// until clearTileCache, as the map keeps the tiles it has drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.HashMap;
import java.util.Map;

public final class TileOverlay {

    private final GoogleMap mMap;
    private final TileProvider mTileProvider;
    private final float mZIndex;
    private final Map<String, Tile> mTiles = new HashMap<>();

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("a tile overlay needs a tile provider");
        }
        mMap = map;
        mTileProvider = options.getTileProvider();
        mZIndex = options.getZIndex();
    }

    public float getZIndex() {
        return mZIndex;
    }

    /**
     * Stand-in hook (not in the real API): the tile the overlay draws at x, y, zoom, or null while the provider has
     * none yet (that answer is not kept, so it is asked again).
     */
    public synchronized Tile getTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        Tile tile = mTiles.get(key);
        if (tile == null) {
            tile = mTileProvider.getTile(x, y, zoom);
            if (tile != null) {
                mTiles.put(key, tile);
            }
        }
        return tile;
    }

    public synchronized void clearTileCache() {
        mTiles.clear();
    }

    public void remove() {
        mMap.remove(this);
    }
}
