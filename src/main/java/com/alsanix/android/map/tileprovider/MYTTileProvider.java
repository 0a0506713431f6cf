package com.alsanix.android.map.tileprovider;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTMapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nz.co.meldavia.android.util.JSALogUtil;

import org.osmdroid.ResourceProxy;

/**
 * Tile provider for local or remote tile files
 */
public class MYTTileProvider implements TileProvider
{
    private static final int BUFFER_SIZE = 16 * 1024;

    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;

    private MYTUrlTileProvider mUrlTileProvider;
    private MYTTour mTour;
    private boolean mMapWasDestroyed = false;


    /**
     * Constructor
     * @param tour The tour
     */
    public MYTTileProvider(MYTTour tour)
    {
        mTour = tour;
    }


    /**
     * Get a tile
     * @param x Tile x
     * @param y Tile y
     * @param zoom Tile zoom
     * @return A tile
     */
    @Override
    public Tile getTile(int x, int y, int zoom)
    {
        final Tile tile;
        // Starts from the app setting; a missing tour later overrides it so online fetching is
        // still possible.
        boolean useLocalTilesOnly = !MYTApplication.getApplicationModel().useMapsOnline();
        byte[] tileData;


        // Once the map is gone, no tile is read or fetched; returning null here ends the request
        // for this tile.
        if (mMapWasDestroyed)
        {
            if (MYTApplication.isDebugging())
            {
                JSALogUtil.currentMethod("mMapWasDestroyed, not fetching tile");
            }

            return null;
        }

        // Without a tour there are no local tiles to read, so the offline-only flag is dropped.
        if (mTour == null)
        {
            useLocalTilesOnly = false;
        }

        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod("offlineMode: " + useLocalTilesOnly);
        }


        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod("x: " + x + " y: " + y);
        }

        // Storage is read only when there is a tour, because the tile path is built from the
        // tour's folder and zoom range.
        tileData = (mTour != null) ? readTileImageFromStorage(x, y, zoom) : null;


        // Offline with no file for this tile yields null rather than NO_TILE.
        if (useLocalTilesOnly)
        {
            tile = tileData != null ? new Tile(TILE_WIDTH, TILE_HEIGHT, tileData) : null;
        }
        else if (mTour != null)
        {
            // Tiles of a tour are never fetched online.
            tile = tileData != null ? new Tile(TILE_WIDTH, TILE_HEIGHT, tileData) : NO_TILE;
        }
        else
        {
            // The URL provider is created lazily on the first online request and then reused for
            // later tiles.
            if (mUrlTileProvider == null)
            {
                mUrlTileProvider = new MYTUrlTileProvider(TILE_WIDTH, TILE_HEIGHT);
            }

            tile = mUrlTileProvider.getTile(x, y, zoom);
        }

        return tile;
    }


    /**
     * Read the tile image from storage
     * @param x Tile x
     * @param y Tile y
     * @param zoom Zoom
     * @return The tile image data
     */
    private byte[] readTileImageFromStorage(int x, int y, int zoom)
    {
        // Both streams start as null so the finally block closes only what was actually opened.
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try
        {
            String tileFilename = getTileFilename(x, y, zoom);
            if (tileFilename == null)
            {
                return null;
            }
            inputStream = new FileInputStream(new File(tileFilename));
            byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int readBytes;

            // Reads in chunks of BUFFER_SIZE (16 KB) until end of stream; only readBytes of each
            // chunk are copied, so a short last read adds no stale bytes.
            while ((readBytes = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1)
            {
                byteArrayOutputStream.write(buffer, 0, readBytes);
            }
            byteArrayOutputStream.flush();

            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException e)
        {
            if (MYTApplication.isDebugging()) Log.e(MYTTileProvider.class.getSimpleName(), e.getMessage());
            return null;
        }
        catch (OutOfMemoryError e)
        {
            if (MYTApplication.isDebugging()) Log.e(MYTTileProvider.class.getSimpleName(), e.getMessage());
            return null;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception ignored)
                {
                }
            }

            if (byteArrayOutputStream != null)
            {
                try
                {
                    byteArrayOutputStream.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }


    /**
     * Get the filename for a tile
     * @param x Tile x
     * @param y Tile Y
     * @param zoom Zoom
     * @return The tile filename
     */
    private String getTileFilename(int x, int y, int zoom)
    {
        String filenameString;
        String extension;

        try
        {
            // An empty or null extension on the tour falls back to ".png".
            extension = (TextUtils.isEmpty(mTour.mTileFileExtension)) ? ".png" : mTour.mTileFileExtension;

            String folder = MYTFileUtil.getTourStorageFolder(mTour.mVersionGroupID).getPath();
            folder = folder + File.separator + "tiles";

            // The tile source is used only to build the relative file name for zoom, x and y under
            // the tour's tiles folder.
            MYTMapUtil.MyTileSource tileSource = new MYTMapUtil.MyTileSource(folder, ResourceProxy.string.offline_mode, mTour.mZoomMin, mTour.mZoomMax, TILE_WIDTH, extension);
            filenameString = tileSource.getTileRelativeFilenameString(zoom, x, y);
        }
        catch (IOException e)
        {
            if (MYTApplication.isDebugging()) Log.e(MYTTileProvider.class.getSimpleName(), e.getMessage());
            return null;
        }

        return filenameString;
    }


    /**
     * Convert coordinates to a tile number
     * @param lat Latitude
     * @param lon Longitude
     * @param zoom The zoom value
     * @return The tile number String
     */
    public String getTileNumber(final double lat, final double lon, final int zoom)
    {
        // Each axis has 1 << zoom tiles; for example, at zoom 2, lon 0 gives (180 / 360) * 4 = 2.
        int xtile = (int)Math.floor( (lon + 180) / 360 * (1 << zoom) );
        // Web Mercator row; lat 0 at zoom 2 gives (1 - 0) / 2 * 4 = 2.
        int ytile = (int)Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 <<zoom) );

        // Clamping keeps both indices in 0..(1 << zoom) - 1, since latitudes near the poles or
        // longitude 180 fall outside that range.
        if (xtile < 0)
        {
            xtile=0;
        }

        if (xtile >= (1 << zoom))
        {
            xtile = ((1 << zoom) - 1);
        }

        if (ytile < 0) ytile=0;

        if (ytile >= (1 << zoom))
        {
            ytile = ((1 << zoom) - 1);
        }

        // Format is "zoom/x/y", for example "2/2/2".
        return "" + zoom + "/" + xtile + "/" + ytile;
    }


    /**
     * Does nothing
     * @param bbox The bounds
     * @param zoom_level The zoom level
     */
    public void saveTitlesForZoomLevel(LatLngBounds bbox, int zoom_level)
    {
    }


    /**
     * Log the names of the files in the tour's tiles folder
     */
    public void saveTitlesForZoomLevel()
    {
        // Lists the tour's tiles folder; a folder that does not exist ends the method silently.
        try
        {
            String folder = MYTFileUtil.getTourStorageFolder(mTour.mVersionGroupID).getPath();
            folder = folder + File.separator + "tiles";

            File directoryFile = new File(folder);
            if (!directoryFile.exists())
            {
                return;
            }

            File[] childFiles = directoryFile.listFiles();

            for (File childFile : childFiles)
            {
                JSALogUtil.i("file: " + childFile.getName());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Tell the tile provider that the map was destroyed.  When this is true, stop fetching tiles.
     * @param mapWasDestroyed Whether the map was destroyed
     */
    public void mapWasDestroyed(boolean mapWasDestroyed)
    {
        if (MYTApplication.isDebugging())
        {
            // The message always says true, even when false is passed in.
            JSALogUtil.currentMethod("mMapWasDestroyed = true");
        }

        mMapWasDestroyed = mapWasDestroyed;
    }


    /**
     * Convert a tile number to a latitude for a zoom level
     * @param y Tile y
     * @param zoom The zoom level
     * @return The latitude
     */
    public static double tile2lat (double y, int zoom)
    {
        // Inverse of the Mercator row formula; y 0 gives about 85.05 degrees, the top edge of the
        // map.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - (2 * Math.PI * y) / Math.pow(2, zoom))));
    }

    /**
     * Convert a tile number to a longitude for a zoom level
     * @param x Tile x
     * @param zoom The zoom level
     * @return The longitude
     */
    public static double tile2lon(double x, int zoom)
    {
        // x 0 gives -180 and x equal to 2^zoom gives 180; fractional x gives points inside a tile.
        return x / Math.pow(2,  zoom) * 360.0 - 180.0;
    }
}
