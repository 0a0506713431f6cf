package com.alsanix.android.map.tileprovider;

import com.alsanix.android.server.MYTServerRequestUtil;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.URL;

/**
 * Tile provider for the online map tiles, used when no tour supplies its own tiles. Tiles are
 * addressed as tiles/{zoom}/{x}/{y}.png on the content server.
 */
public class MYTUrlTileProvider extends UrlTileProvider
{
    /**
     * Constructor
     * @param width Tile width in pixels
     * @param height Tile height in pixels
     */
    public MYTUrlTileProvider(int width, int height)
    {
        super(width, height);
    }


    /**
     * Get the URL of a tile
     * @param x Tile x
     * @param y Tile y
     * @param zoom Zoom
     * @return The tile URL, or null where the zoom level has no such tile
     */
    @Override
    public URL getTileUrl(int x, int y, int zoom)
    {
        // At zoom z there are 2^z tiles in each direction.
        int tileCount = 1 << zoom;
        // Example: at zoom 3, tileCount is 8, so x and y run from 0 to 7. Zoom is capped at 30
        // because 1 << 31 no longer fits a positive int. Returning null tells the map there is no
        // tile here.
        if (zoom < 0 || zoom > 30 || x < 0 || y < 0 || x >= tileCount || y >= tileCount)
        {
            return null;
        }

        // Example: zoom 3, x 5, y 2 gives tiles/3/5/2.png under the server's base URL.
        return MYTServerRequestUtil.serverUrl("https://service.example").newBuilder()
                .addPathSegment("tiles")
                .addPathSegment(String.valueOf(zoom))
                .addPathSegment(String.valueOf(x))
                .addPathSegment(y + ".png")
                .build()
                .url();
    }
}
