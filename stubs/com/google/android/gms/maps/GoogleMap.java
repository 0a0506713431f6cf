// Stand-in for the Google Maps Android API's GoogleMap (com.google.android.gms.maps); the served Play services maps
// library is AndroidX-based and this code uses the support library. Nothing is drawn: markers, shapes, tile
// overlays, the camera and the listeners are kept in memory. Camera moves take effect at once; the camera change
// listener hears of them afterwards on the main thread, once per batch of moves, as after a rendered frame. The
// "stand-in hook" members are not in the real API: they let the model objects reach their map and let a test read
// the map and act as the user (tap a marker or an info window).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** True when the click is handled; false lets the map centre on the marker and show its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Markers are never dragged here; the type exists for listeners that also handle drags. */
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole info window, or null to ask getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents of the default window frame, or null for the default title and snippet. */
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private final MapView mMapView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private boolean mCameraChangePending;
    private int mMapType = MAP_TYPE_NORMAL;

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Polygon> mPolygons = new ArrayList<>();
    private final List<GroundOverlay> mGroundOverlays = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private Marker mInfoWindowMarker;

    private OnMapClickListener mOnMapClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    // Camera -----------------------------------------------------------------------------------------------------

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * This stub makes no main-thread check; the Maps API throws IllegalStateException when this or
     * other GoogleMap methods are called off the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera, mMapView.getWidth(), mMapView.getHeight(), density());
        if (!mCameraChangePending) {
            mCameraChangePending = true;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraChangePending = false;
                    if (mOnCameraChangeListener != null) {
                        mOnCameraChangeListener.onCameraChange(mCamera);
                    }
                }
            });
        }
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** Moves at once; the callback hears onFinish after the camera change listener. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // durationMs is ignored, and zero or less is accepted here, whereas the Maps API throws
        // IllegalArgumentException for a duration that is not positive.
        moveCamera(update);
        if (callback != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public Projection getProjection() {
        return new Projection(mCamera, mMapView.getWidth(), mMapView.getHeight(), density());
    }

    private float density() {
        return mMapView.getResources().getDisplayMetrics().density;
    }

    // Settings ---------------------------------------------------------------------------------------------------

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    /** Needs a location permission, as the real my-location layer does. */
    public void setMyLocationEnabled(boolean enabled) {
        // Beyond this permission check nothing happens: the setting is not kept and no location
        // layer exists.
        if (enabled
                && mMapView.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mMapView.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    // Listeners --------------------------------------------------------------------------------------------------

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    // Content ----------------------------------------------------------------------------------------------------

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        mPolylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        mPolygons.add(polygon);
        return polygon;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(this, options);
        mGroundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, shape and overlay. */
    public void clear() {
        if (mInfoWindowMarker != null) {
            mInfoWindowMarker.hideInfoWindow();
            mInfoWindowMarker = null;
        }
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
        mPolygons.clear();
        mGroundOverlays.clear();
        mTileOverlays.clear();
    }

    // Stand-in hooks ---------------------------------------------------------------------------------------------

    /** Stand-in hook: takes a marker, shape or overlay off this map (their remove() calls it). */
    public void remove(Object item) {
        if (item == mInfoWindowMarker) {
            mInfoWindowMarker = null;
        }
        mMarkers.remove(item);
        mPolylines.remove(item);
        mPolygons.remove(item);
        mGroundOverlays.remove(item);
    }

    /**
     * Stand-in hook for Marker.showInfoWindow: hides any other marker's info window and has the InfoWindowAdapter
     * render this marker's window (its whole window, else its contents).
     */
    public void renderInfoWindow(Marker marker) {
        if (mInfoWindowMarker != null && mInfoWindowMarker != marker) {
            mInfoWindowMarker.hideInfoWindow();
        }
        mInfoWindowMarker = marker;
        if (mInfoWindowAdapter != null && mInfoWindowAdapter.getInfoWindow(marker) == null) {
            mInfoWindowAdapter.getInfoContents(marker);
        }
    }

    /** Stand-in hook: the markers on this map, in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /** Stand-in hook: the circles on this map, in the order added. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(mCircles));
    }

    /** Stand-in hook: the tile overlays on this map, in the order added. */
    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(mTileOverlays));
    }

    /** Stand-in hook: a tap on a marker; unless the listener handles it, the map centres on it and shows its window. */
    public void clickMarker(Marker marker) {
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    /** Stand-in hook: a tap on the shown info window of a marker. */
    public void clickInfoWindow(Marker marker) {
        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
