// Stand-in for the Google Maps Android API's TileProvider (com.google.android.gms.maps.model): supplies the tiles of
// a tile overlay. NO_TILE means "there is no tile here"; null means "none yet, ask again later".
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
