/*
 * Static map helpers for three jobs: measuring geographic extents of points, tour stops and
 * on-disk tile images; naming slippy-map tiles; and building Google Maps info-window views for
 * tapped markers. The tile pieces fit together as a chain. MyTileSource names tile files
 * map_image_z{zoom}x{x}y{y}, createBoundsForTiles parses names of that form back into zoom, x and
 * y, and tile2boundingBox turns each into latitude and longitude edges through tile2lat and
 * tile2lon. MyItem is the cluster item read by the home and tour-stop adapters. Each adapter keeps
 * the last marker and view it handed out, and relies on the map calling getInfoWindow again when
 * an image finishes loading.
 */
package com.alsanix.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.collectionmap.MYTCollectionMapFragment;
import com.alsanix.android.ui.home.MYTMapFragment;
import com.alsanix.android.ui.tourstopmap.MYTTourStopMapFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAIntentUtil;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.GeoPoint;

/**
 * A class to handle static map helper methods
 */
public class MYTMapUtil {

    /**
     * Cap on item rows listed in a cluster's info window; any remaining items are summarised by a
     * single "more" line.
     */
    public static final int INFO_WINDOW_MAX_ROWS = 3;

    /**
     * Find the center of the bounding box around a set of GeoPoints
     * @param geopoints
     * @return
     */
    public static GeoPoint findCenter(final List<GeoPoint> geopoints){

        // Min and max start at the opposite extremes in microdegrees (±90° and ±180° times 1e6),
        // so the first point replaces them. With an empty list they never change, and the result
        // is (0, 0). Example: latitudes 10° and 20° (E6 10000000 and 20000000) give a centre of
        // 15000000, which is 15°.
        int maxLat = -90000000;
        int minLat = 90000000;
        int maxLon = -180000000;
        int minLon = 180000000;

        for (final GeoPoint gp : geopoints) {

            maxLat = Math.max(maxLat, gp.getLatitudeE6());
            minLat = Math.min(minLat, gp.getLatitudeE6());

            maxLon = Math.max(maxLon, gp.getLongitudeE6());
            minLon = Math.min(minLon, gp.getLongitudeE6());
        }

        // This is the midpoint of the box, not the mean of the points. Integer division truncates
        // toward zero, losing at most one microdegree. The sums stay within int range: at most
        // 180000000 for latitude and 360000000 for longitude.
        final int centerLat = (maxLat + minLat) / 2;
        final int centerLon = (maxLon + minLon) / 2;

        return new GeoPoint(centerLat, centerLon);
    }

    /**
     * Determine if a point is within a defined bounding box.
     * @param location
     * @param stops
     * @return
     */
    public static boolean isLocationInTourBounds(Location location, List<MYTTourStop> stops) {

        // Only stops flagged as on the map are included. LatLngBounds.Builder.build() throws
        // IllegalStateException when no point was included, so a list with no on-map stops ends in
        // that exception rather than false.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (MYTTourStop stop : stops) {
            if (stop.isPointOnMap()) {
                builder.include(new LatLng(stop.getLatitude(), stop.getLongitude()));
            }
        }

        // Check if the location is in bounds
        LatLngBounds bounds = builder.build();
        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        return bounds.contains(locationLatLng);
    }

    /**
     * Returns a LatLngBounds object representing the bounding box of a collection of GeoPoints
     */
    public static LatLngBounds getMapBoundsForPoints(List<GeoPoint> points) {

        // Null or empty input returns null before any building happens, because an empty builder
        // would throw.
        if (points == null || points.size() == 0) {
            return null;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (GeoPoint point : points) {
            // A point at exactly (0, 0) is treated as unset and skipped. If every point is (0, 0),
            // nothing is included and build() throws.
            if (point.getLatitudeE6() != 0 || point.getLongitudeE6() != 0) {
                // E6 integers are microdegrees, and dividing by the double 1E6 gives degrees. For
                // example, 51500000 becomes 51.5.
                LatLng latLng = new LatLng(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
                builder.include(latLng);
            }
        }

        return builder.build();
    }

    /**
     * Edges of one map tile, in degrees. As filled by tile2boundingBox, north is above south and
     * east is right of west.
     */
    static class BoundingBox {
        double north;
        double east;
        double south;
        double west;
    }

    /**
     * Tile source whose file names follow the map_image_z{zoom}x{x}y{y} pattern under pathBase().
     * createBoundsForTiles parses the same pattern back.
     */
    public static class MyTileSource extends BitmapTileSourceBase {

        public MyTileSource(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel,
                            final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding) {
            super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding);
        }

        @Override
        public String getTileRelativeFilenameString(final MapTile tile) {
            // Delegates to the numeric overload, so a tile's name can also be built from plain
            // zoom, x and y values without a MapTile.
            return getTileRelativeFilenameString(tile.getZoomLevel(), tile.getX(), tile.getY());
        }

        public String getTileRelativeFilenameString(int zoom, int tilex, int tiley) {
            // Example: zoom 15, x 32000, y 21000 with an ending of ".png" gives pathBase() +
            // separator + "map_image_z15x32000y21000.png".
            return pathBase() + File.separator + String.format("map_image_z%1$dx%2$dy%3$d", zoom, tilex, tiley) + imageFilenameEnding();
        }
    }

    /**
     * Tile rows grow southward, so the north edge comes from y and the south edge from y + 1. In
     * the same way, the west edge comes from x and the east edge from x + 1.
     */
    public static BoundingBox tile2boundingBox(final int x, final int y, final int zoom) {
        BoundingBox bb = new BoundingBox();
        bb.north = tile2lat(y, zoom);
        bb.south = tile2lat(y + 1, zoom);
        bb.west = tile2lon(x, zoom);
        bb.east = tile2lon(x + 1, zoom);
        return bb;
    }

    public static double tile2lon(int x, int z) {
        // Converts a Web Mercator tile column to the longitude of its west edge, with the 2^z
        // columns splitting 360° evenly. Example: z 1, x 1 gives 1/2 * 360 - 180 = 0°, and x 2,
        // the far right edge, gives 180°.
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    public static double tile2lat(int y, int z) {
        // Inverse Mercator for a tile row's north edge. n runs from π at y 0 down to -π at y 2^z,
        // and atan(sinh(n)) maps that range to about 85.05° down to -85.05°. Example: z 1, y 1
        // gives n = 0, so the latitude is 0°.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * @brief Create a LatLngBounds that represents the combined bounding box of the tile images of this tour's map, so that we can check if a point is within a tour's map tiles.
     * @param tour
     * @return
     */
    public static LatLngBounds createBoundsForTiles(MYTTour tour) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        try {

            // Tiles sit in a "tiles" subfolder of the tour's storage folder, keyed by its version
            // group id. The IOException caught below can only come from this folder lookup.
            final String tilesPath = MYTFileUtil.getTourStorageFolder(tour.mVersionGroupID) + File.separator + "tiles";
            File tilesDir = new File(tilesPath);
            // A missing or empty folder means there are no tiles to bound, and this is reported as
            // null.
            if (!tilesDir.exists() || tilesDir.listFiles().length == 0) {
                return null;
            }

            for (File tileFile : tilesDir.listFiles()) {
                String tileName = tileFile.getName();
                // Each name is parsed at its first 'z', 'x', 'y' and '.'; for example,
                // "map_image_z15x32000y21000.png" yields z 15, x 32000 and y 21000. A name outside
                // that pattern makes substring or valueOf throw an unchecked exception, which is
                // not caught here.
                String zStr = tileName.substring(tileName.indexOf("z") + 1, tileName.indexOf("x"));
                String xStr = tileName.substring(tileName.indexOf("x") + 1, tileName.indexOf("y"));
                String yStr = tileName.substring(tileName.indexOf("y") + 1, tileName.indexOf("."));
                Integer z = Integer.valueOf(zStr);
                Integer x = Integer.valueOf(xStr);
                Integer y = Integer.valueOf(yStr);
                BoundingBox bb = tile2boundingBox(x, y, z);
                // Including each tile's north-east and south-west corners is enough for the
                // builder to cover the whole tile. The result is therefore the box around every
                // tile on disk.
                builder.include(new LatLng(bb.north, bb.east));
                builder.include(new LatLng(bb.south, bb.west));
            }

            return builder.build();

        } catch (IOException e) {
            // On a storage failure, the exception is logged and reported through MYTRaygunUtil,
            // and null is returned as in the no-tiles case.
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return null;
        }
    }

    /**
     * @brief Determine if a point is within the tile boundaries of a tour (we check this as the tour's stops aren't always contained by the tiles due to padding of the bounds).
     * @param location The location we are checking
     * @param tour The tour whos tiles we want to check against
     * @return True if the location is within the bounds
     */
    public static boolean isLocationInTourBounds(Location location, MYTTour tour) {

        // These bounds come from the tile images, not from the stops, and are rebuilt from disk on
        // every call. No tiles, or a storage failure, gives null, which is answered as false.
        LatLngBounds bounds = MYTMapUtil.createBoundsForTiles(tour);

        if (bounds == null) {
            return false;
        }

        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        return bounds.contains(locationLatLng);
    }

    /**
     * The same position is passed as both the start and the end of the maps intent, labelled with
     * endItemName.
     */
    public static void openInGoogleMaps(Context context, final Double currentLat, final Double currentLng, final String endItemName) {

        // Open Google Maps to show the given position
        Intent googleMapsIntent = JSAIntentUtil.getMapsIntent(context, currentLat, currentLng, currentLat, currentLng, endItemName);

        // Check if google maps is installed (intent);
        if (JSAIntentUtil.isIntentAvailable(context, googleMapsIntent)) {
            context.startActivity(googleMapsIntent);

        } else {

            // Fall back to opening the position in the browser
            String uriStr = String.format("http://maps.google.com/?ll=%f,%f&q=%f,%f(%s)", currentLat, currentLng, currentLat, currentLng, endItemName);
            // The fallback URL passes the position as both ll and q, with endItemName in
            // parentheses after q.
            Intent browserIntent = JSAIntentUtil.getBrowserIntent(context, uriStr);
            context.startActivity(browserIntent);
        }
    }

    /**
     * Cluster item used by the home and tour-stop maps. A tour item is built with a tour and
     * copies its id. A stop item carries the stop's position and number instead and leaves mTour
     * null, which is what isTourItem tests.
     */
    public static class MyItem implements ClusterItem, Parcelable {

        private LatLng mPosition;
        public String mName;
        public String mImageURL;
        public MYTTour mTour;
        public int mTourId;
        public int mStopNumber;
        public int mStopPosition;

        public MyItem(double lat, double lng, String name) {
            mPosition = new LatLng(lat, lng);
            mName = name;
        }

        public MyItem(double lat, double lng, String name, MYTTour tour, String imageURL) {
            this(lat, lng, name);
            mTour = tour;
            // The tour must be non-null here, because its id is read at once.
            mTourId = tour.mID;
            mImageURL = imageURL;
        }

        public MyItem(double lat, double lng, String name, int stopPosition, int stopNumber, String imageURL) {
            this(lat, lng, name);
            mStopPosition = stopPosition;
            mStopNumber = stopNumber;
            mImageURL = imageURL;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        public boolean isTourItem() {
            return mTour != null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // The field order here is the wire format. The Parcel constructor must read the same
            // fields in the same order, or values shift into the wrong fields.
            dest.writeParcelable(mPosition, flags);
            dest.writeString(mName);
            dest.writeString(mImageURL);
            // mTour is null for stop items. Parcel records a null Parcelable, and readParcelable
            // returns it as null.
            dest.writeParcelable(mTour,0);
            dest.writeInt(mTourId);
            dest.writeInt(mStopPosition);
            dest.writeInt(mStopNumber);

        }

        /**
         * Private, so items are rebuilt from a Parcel only through CREATOR.
         */
        private MyItem(Parcel parcel) {

            mPosition = parcel.readParcelable(LatLng.class.getClassLoader());
            mName = parcel.readString();
            mImageURL = parcel.readString();
            mTour = parcel.readParcelable(MYTTour.class.getClassLoader());
            mTourId = parcel.readInt();
            mStopPosition = parcel.readInt();
            mStopNumber = parcel.readInt();
        }

        /**
         * Parcelable requires this exact field name, and the framework uses it to rebuild items
         * and arrays of items.
         */
        public static final Parcelable.Creator<MyItem> CREATOR = new Parcelable.Creator<MyItem>() {

            @Override
            public MyItem createFromParcel(Parcel source) {
                return new MyItem(source);
            }

            @Override
            public MyItem[] newArray(int size) {
                return new MyItem[size];
            }
        };
    }

    /**
     * Info window for the collection map. It resolves the tapped marker to a cluster or a single
     * item through the cluster renderer, then builds a vertical list of rows.
     */
    public static class MYTCollectionsInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final LayoutInflater mLayoutInflater;
        private final MYTCollectionMapFragment.ClusterRenderer mClusterRenderer;
        private final ImageLoader mImageLoader;
        /**
         * The last marker and view handed out, kept so image callbacks can refresh the window and
         * repeat calls can return the same view.
         */
        private Marker mCurrentMarker;
        private View mCurrentMarkerView;

        public MYTCollectionsInfoWindowAdapter(MYTCollectionMapFragment.ClusterRenderer clusterRenderer, LayoutInflater layoutInflater) {
            this.mLayoutInflater = layoutInflater;
            mClusterRenderer = clusterRenderer;
            mImageLoader = MYTApplication.getImageLoader();
        }

        @Override
        public View getInfoWindow(Marker m) {

            mCurrentMarker = m;

            // The map draws the returned view as a still image, so a loaded image only appears
            // after showInfoWindow runs again. That call comes back here while the window is open
            // and gets the cached view, which now holds the image, instead of a rebuilt view with
            // empty images.
            if (mCurrentMarker.isInfoWindowShown()) {
                return mCurrentMarkerView;
            }

            // The renderer maps the marker to a cluster or to a single item. A cluster, if
            // present, is handled first.
            final Cluster<MYTCollectionMapFragment.MyClusterItem> cluster = mClusterRenderer.getCluster(mCurrentMarker);
            final MYTCollectionMapFragment.MyClusterItem clusterItem = mClusterRenderer.getClusterItem(mCurrentMarker);

            MYTColorPalette mCollectionColorPalette = MYTApplication.getApplicationModel().getColorPalette();

            LinearLayout rootView = new LinearLayout(MYTApplication.getContext());
            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rootView.setLayoutParams(rootParams);
            rootView.setOrientation(LinearLayout.VERTICAL);
            rootView.setBackgroundResource(R.drawable.balloon_overlay_bg_selector);

            if (cluster != null) {

                int numRows = 0;
                for (MYTCollectionMapFragment.MyClusterItem collectionItem : cluster.getItems()) {

                    View v = mLayoutInflater.inflate(R.layout.map_home_popup_row, null);
                    final TextView textView = (TextView) v.findViewById(R.id.title);
                    textView.setText(collectionItem.mName);
                    textView.setTextColor(mCollectionColorPalette.getMapInfoWindowTextColor());
                    final ImageView imageView = (ImageView) v.findViewById(R.id.imageview);

                    if (collectionItem.mImageUrl != null) {
                        // When the image arrives, the window is redrawn only if the current
                        // marker's window is still open. This checks the latest marker handed to
                        // the adapter, not necessarily the one this row was built for.
                        mImageLoader.displayImage(collectionItem.mImageUrl,
                                imageView,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                                        if (mCurrentMarker != null) {
                                            if (mCurrentMarker.isInfoWindowShown()) {
                                                mCurrentMarker.showInfoWindow();
                                            }
                                        }
                                    }
                                });
                    }

                    rootView.addView(v);

                    // The pre-increment counts this row before comparing, so the loop stops after
                    // INFO_WINDOW_MAX_ROWS rows.
                    if (++numRows == INFO_WINDOW_MAX_ROWS) {
                        break;
                    }
                }

                // Show more text
                if (cluster.getSize() > INFO_WINDOW_MAX_ROWS) {

                    // Example: a cluster of 5 shows 3 rows, and this line reports 5 - 3 = 2 more
                    // through the and_x_more_tours format string.
                    View mv = mLayoutInflater.inflate(R.layout.map_popup_more_textview, null);
                    TextView moreTextView = (TextView) mv.findViewById(R.id.more_textview);

                    moreTextView.setText(String.format(MYTApplication.getContext().getResources().getString(R.string.and_x_more_tours), cluster.getSize() - numRows));
                    moreTextView.setTextColor(mCollectionColorPalette.getMapInfoWindowTextColor());

                    rootView.addView(mv);
                }

            } else if (clusterItem != null) {

                View v = mLayoutInflater.inflate(R.layout.map_home_popup_row, null);

                final TextView textView = (TextView) v.findViewById(R.id.title);
                textView.setText(clusterItem.mName);
                textView.setTextColor(mCollectionColorPalette.getMapInfoWindowTextColor());
                final ImageView imageView = (ImageView) v.findViewById(R.id.imageview);

                if (clusterItem.mImageUrl != null) {
                    mImageLoader.displayImage(clusterItem.mImageUrl,
                            imageView,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                                    if (mCurrentMarker != null) {
                                        if (mCurrentMarker.isInfoWindowShown()) {
                                            mCurrentMarker.showInfoWindow();
                                        }
                                    }
                                }
                            });
                }

                rootView.addView(v);

            } else {
                // A marker that resolves to neither a cluster nor an item has nothing to show.
                throw new IllegalStateException("Cannot display info window with no cluster");
            }

            mCurrentMarkerView = rootView;
            return rootView;
        }

        @Override
        public View getInfoContents(Marker m) {
            // The map only asks for contents when getInfoWindow returns null, so this is not used
            // while getInfoWindow builds a view.
            return null;
        }
    }

    /**
     * Uses the same row layout as the collection adapter. Here the tapped cluster or item is read
     * from fields on the home map fragment, which must hold the tapped cluster or item when the
     * window opens.
     */
    public static class MYTHomeInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final MYTMapFragment mMapFragment;
        private final ImageLoader mImageLoader;
        private LayoutInflater mLayoutInflater;
        private Marker mCurrentMarker;
        private View mCurrentMarkerView;

        public MYTHomeInfoWindowAdapter(MYTMapFragment mapFragment, LayoutInflater layoutInflater) {
            this.mLayoutInflater = layoutInflater;
            mMapFragment = mapFragment;
            mImageLoader = MYTApplication.getImageLoader();
        }

        @Override
        public View getInfoWindow(Marker m) {

            mCurrentMarker = m;

            if (mCurrentMarker.isInfoWindowShown()) {
                // The same refresh path as the collection adapter: a showInfoWindow call after an
                // image load gets this cached view back.
                return mCurrentMarkerView;
            }

            // These are read when the window is built. A non-null cluster wins over an item.
            final Cluster<MyItem> cluster = mMapFragment.mClickedCluster;
            final MyItem clusterItem = mMapFragment.mClickedClusterItem;

            MYTColorPalette mColorPalette = MYTApplication.getApplicationModel().getColorPalette();

            LinearLayout rootView = new LinearLayout(MYTApplication.getContext());
            JSADimensionUtil.getPixelsForDips(MYTApplication.getContext().getResources().getDimension(R.dimen.content_margin), MYTApplication.getContext());
            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rootView.setLayoutParams(rootParams);
            rootView.setOrientation(LinearLayout.VERTICAL);
            rootView.setBackgroundResource(R.drawable.balloon_overlay_bg_selector);

            if (cluster != null) {

                int numRows = 0;
                for (MyItem myItem : cluster.getItems()) {

                    View v = mLayoutInflater.inflate(R.layout.map_home_popup_row, null);
                    final TextView textView = (TextView) v.findViewById(R.id.title);
                    textView.setText(myItem.mName);
                    textView.setTextColor(mColorPalette.getMapInfoWindowTextColor());
                    final ImageView imageView = (ImageView) v.findViewById(R.id.imageview);

                    if (myItem.mImageURL != null) {
                        mImageLoader.displayImage(myItem.mImageURL,
                                imageView,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                                        if (mCurrentMarker != null) {
                                            if (mCurrentMarker.isInfoWindowShown()) {
                                                mCurrentMarker.showInfoWindow();
                                            }
                                        }
                                    }
                                });
                    }

                    rootView.addView(v);

                    // This stops after INFO_WINDOW_MAX_ROWS rows, so numRows below is the number
                    // of rows actually shown.
                    if (++numRows == INFO_WINDOW_MAX_ROWS) {
                        break;
                    }
                }

                // Show more text
                if (cluster.getSize() > INFO_WINDOW_MAX_ROWS) {

                    View mv = mLayoutInflater.inflate(R.layout.map_popup_more_textview, null);
                    TextView moreTextView = (TextView) mv.findViewById(R.id.more_textview);

                    // The count is the cluster size minus the rows shown; for example, 7 items
                    // give 3 rows and "4 more".
                    moreTextView.setText(String.format(MYTApplication.getContext().getResources().getString(R.string.and_x_more_tours), cluster.getSize() - numRows));
                    moreTextView.setTextColor(mColorPalette.getMapInfoWindowTextColor());

                    rootView.addView(mv);
                }

            } else if (clusterItem != null) {

                View v = mLayoutInflater.inflate(R.layout.map_home_popup_row, null);

                final TextView textView = (TextView) v.findViewById(R.id.title);
                textView.setText(clusterItem.mName);
                textView.setTextColor(mColorPalette.getMapInfoWindowTextColor());
                final ImageView imageView = (ImageView) v.findViewById(R.id.imageview);

                if (clusterItem.mImageURL != null) {
                    mImageLoader.displayImage(clusterItem.mImageURL,
                            imageView,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                                    if (mCurrentMarker != null) {
                                        if (mCurrentMarker.isInfoWindowShown()) {
                                            mCurrentMarker.showInfoWindow();
                                        }
                                    }
                                }
                            });
                }

                rootView.addView(v);

            } else {
                throw new IllegalStateException("Cannot display info window with no cluster");
            }

            mCurrentMarkerView = rootView;

            return rootView;
        }

        @Override
        public View getInfoContents(Marker m) {
            return null;
        }
    }

    /**
     * Info window for the tour-stop map that reuses one inflated popup for every marker. The title
     * comes from the marker itself, and an image is shown only for a single stop, not for a
     * cluster.
     */
    public static class MYTTourStopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final MYTTourStopMapFragment mMapFragment;
        private final ImageLoader mImageLoader;
        private final LayoutInflater mLayoutInflater;
        private final DisplayImageOptions mDefaultOptions;
        private final TextView mTextView;
        private final ImageView mImageView;
        private final MYTColorPalette mColorPalette;
        private View mPopup;
        private Marker mCurrentMarker;

        public MYTTourStopInfoWindowAdapter(MYTTourStopMapFragment mapFragment, LayoutInflater layoutInflater) {
            this.mLayoutInflater = layoutInflater;
            mMapFragment = mapFragment;
            mImageLoader = MYTApplication.getImageLoader();
            mDefaultOptions = new DisplayImageOptions.Builder()
                    .build();
            mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
            // Inflated once, in the constructor. Every call fills in and returns this same view.
            mPopup = mLayoutInflater.inflate(R.layout.map_tourstop_popup, null);
            mTextView = (TextView)mPopup.findViewById(R.id.title);
            mTextView.setTextColor(mColorPalette.getMapInfoWindowTextColor());
            mImageView = (ImageView)mPopup.findViewById(R.id.imageview);
        }

        @Override
        public View getInfoWindow(Marker m) {

            mCurrentMarker = m;

            if (mCurrentMarker.isInfoWindowShown()) {
                // After an image load calls showInfoWindow, the shared popup is returned as it is,
                // now holding the image.
                return mPopup;
            }

            final Cluster<MyItem> cluster = mMapFragment.mClickedCluster;
            final MyItem clusterItem = mMapFragment.mClickedClusterItem;

            MYTColorPalette mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);

            // The title text comes from the marker, not from the clicked item.
            mTextView.setText(m.getTitle());
            mTextView.setTextColor(mColorPalette.getMapInfoWindowTextColor());
            // Clears the previous marker's image and background, because the popup is shared
            // between markers.
            mImageView.setImageBitmap(null);
            mImageView.setBackgroundColor(Color.TRANSPARENT);

            // Unlike the other adapters, a single item is checked before a cluster here.
            if (clusterItem != null) {

                mImageView.setVisibility(View.VISIBLE);
                final ImageView imageView = mImageView;

                // An empty URL leaves the image view visible but blank.
                if (!clusterItem.mImageURL.equals("")) {
                    mImageLoader.displayImage(clusterItem.mImageURL,
                            imageView,
                            mDefaultOptions,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                                    if (mCurrentMarker != null) {
                                        if (mCurrentMarker.isInfoWindowShown()) {
                                            mCurrentMarker.showInfoWindow();
                                        }
                                    }
                                }
                            });
                }


            } else if (cluster != null) {

                // A cluster shows only the marker title, with the image hidden.
                mImageView.setVisibility(View.GONE);

            } else {
                throw new IllegalStateException("Cannot display info window with no cluster");
            }

            return mPopup;
        }

        @Override
        public View getInfoContents(Marker m) {
            return null;
        }
    }
}
