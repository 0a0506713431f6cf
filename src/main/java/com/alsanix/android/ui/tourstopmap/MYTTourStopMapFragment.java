/*
 * Shows the tour's stops as clustered, numbered pins on a map, over the tour's own tiles, and
 * sends a tap on a pin's or a cluster's info window on to the host's showTourStop. Setup needs
 * three things that can arrive in any order: the map from getMapAsync, a laid-out MapView with a
 * non-zero width, and the tour palette. centreMapOnStops and setUpClusterer are called on each of
 * these events and return until everything they need is in place. setUpClusterer adds pins only
 * once, because it stops as soon as mClusterManager is set. The fragment forwards its lifecycle
 * calls to the MapView. Pin and cluster clicks are stored in the public click fields for the info
 * window adapter. A cluster's info window opens MYTMapTourSelectionDialogFragment in stop mode,
 * with this fragment as its listener.
 */
package com.alsanix.android.ui.tourstopmap;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.map.tileprovider.MYTTileProvider;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.osmdroid.util.GeoPoint;

/**
 * Map of the current tour: one clustered pin per stop that has a map position, numbered with its
 * stop number, over the tour's own map tiles. A pin's info window opens its stop; a cluster's
 * opens a list of its stops. The host implements FragmentListener.
 */
public class MYTTourStopMapFragment extends Fragment implements
        JSAOnEventListener<JSAPropertyChangeEvent>,
        ViewTreeObserver.OnGlobalLayoutListener,
        ClusterManager.OnClusterClickListener<MYTMapUtil.MyItem>,
        ClusterManager.OnClusterInfoWindowClickListener<MYTMapUtil.MyItem>,
        ClusterManager.OnClusterItemClickListener<MYTMapUtil.MyItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<MYTMapUtil.MyItem>,
        MYTMapTourSelectionDialogFragment.FragmentListener {

    public static final String TAG = "MYTTourStopMapFragment";
    /**
     * Z index of the tile overlay; overlays with a higher value are drawn above it.
     */
    private static final float TILE_Z_INDEX = 0f;

    // views
    private View mParentContainer;
    private MapView mMapView;

    // data
    private FragmentListener mFragmentListener;
    /**
     * Taken from the host, or from the model's current tour when the host gives none. It may still
     * be null, and then getStopsOnMap returns no stops.
     */
    private MYTTour mTour;
    private boolean mViewsInitialised;

    // map; the info window adapter reads the last clicked cluster or pin
    public Cluster<MYTMapUtil.MyItem> mClickedCluster;
    public MYTMapUtil.MyItem mClickedClusterItem;
    private GoogleMap mMap;
    private ClusterManager<MYTMapUtil.MyItem> mClusterManager;
    /**
     * The pins added by setUpClusterer; the list is cleared and refilled there before being handed
     * to the cluster manager.
     */
    private final ArrayList<MYTMapUtil.MyItem> mClusterItems = new ArrayList<>();

    public static MYTTourStopMapFragment newInstance() {
        MYTTourStopMapFragment fragment = new MYTTourStopMapFragment();
        // An empty arguments bundle, which setUpClusterer later passes to getLayoutInflater.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourstop_map_fragment, container, false);
        mParentContainer = view.findViewById(R.id.parent_container);
        mMapView = (MapView) view.findViewById(R.id.map);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
        // The host's tour takes priority, and the model's current tour is used only when the host
        // gives null.
        mTour = mFragmentListener != null ? mFragmentListener.getTour() : null;
        if (mTour == null) {
            mTour = MYTApplication.getApplicationModel().getCurrentTour();
        }

        // MapView needs its lifecycle forwarded by hand, starting with onCreate.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // The location dot is shown only if fine location is already granted; no
                // permission is requested here.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                }
                // The built-in location button, zoom controls, compass and map toolbar are all
                // hidden.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Tiles go on first. The centring and clustering calls return early if the view
                // has no width yet, and onGlobalLayout repeats them once it has one.
                initialiseTiles();
                centreMapOnStops();
                setUpClusterer();
            }
        });

        // Any failure is logged only in debug builds, and setup carries on regardless.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            if (MYTApplication.isDebugging()) {
                Log.e(TAG, e.getMessage());
            }
        }

        // Marked before recolouring, so a tour palette that is already loaded is applied at once.
        mViewsInitialised = true;
        recolorViews();
        // Registered after the map is requested, so whichever of onMapReady and the first sized
        // layout comes last completes the centring and the pins.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        MYTApplication.getApplicationModel().registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onResume() {
        // Each MapView lifecycle call is forwarded to the MapView before the fragment's own super
        // call, as in the methods below.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The MapView is ended in onDestroy, not in onDestroyView.
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets the MapView store its own state in the fragment's bundle, which onActivityCreated
        // passes back to mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // When the tour palette arrives, the background is recoloured and setUpClusterer gets
        // another chance, since the pins need the palette for their colours.
        if (event.getPropertyName().equals("event_tour_colors_loaded")) {
            recolorViews();
            setUpClusterer();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Bounds need the map's size, so the centring waits for a layout that gives it a width.
        if (mMapView.getWidth() > 0) {
            // Removed on the first layout with a width, so the camera is centred only once; later
            // layouts leave the camera wherever the user has moved it.
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            centreMapOnStops();
            setUpClusterer();
        }
    }

    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        // Does nothing until a tour palette is loaded and the views are wired; the palette event
        // calls it again.
        if (colorPalette == null || !mViewsInitialised) {
            return;
        }
        mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
    }

    /**
     * The tour's downloaded tiles drawn over the base map; a tile that is not on the device is
     * left empty.
     */
    private void initialiseTiles() {
        // The tile provider is built for mTour as it stands when the map becomes ready.
        TileOverlayOptions options = new TileOverlayOptions().tileProvider(new MYTTileProvider(mTour));
        options.zIndex(TILE_Z_INDEX);
        mMap.addTileOverlay(options);
    }

    private List<MYTTourStop> getStopsOnMap() {
        List<MYTTourStop> stops = new ArrayList<>();
        if (mTour != null) {
            for (MYTTourStop stop : mTour.getTourStops()) {
                // Stops without a map position are left out of both the bounds and the pins.
                if (stop.isPointOnMap()) {
                    stops.add(stop);
                }
            }
        }
        return stops;
    }

    private void centreMapOnStops() {
        // Needs both the map and a measured view, because a bounds-based camera move needs the
        // view's size.
        if (mMap == null || mMapView.getWidth() == 0) {
            return;
        }
        List<MYTTourStop> stops = getStopsOnMap();
        if (stops.isEmpty()) {
            return;
        }
        ArrayList<GeoPoint> points = new ArrayList<>(stops.size());
        for (MYTTourStop stop : stops) {
            points.add(new GeoPoint(stop.getLatitude(), stop.getLongitude()));
        }
        // When the utility returns null bounds, the camera is left where it is.
        LatLngBounds bounds = MYTMapUtil.getMapBoundsForPoints(points);
        if (bounds != null) {
            // 32dp of padding keeps pins at the edge away from the map border; at a density of 2
            // that is 64px.
            int padding = JSADimensionUtil.getPixelsForDips(32, MYTApplication.getContext());
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

    /**
     * Adds the stop pins once, when the map, the layout and the tour colours are ready.
     */
    private void setUpClusterer() {
        // Called from onMapReady, onGlobalLayout and the palette event. The non-null
        // mClusterManager check turns every call after the first successful one into a no-op, so
        // pins are never added twice.
        if (mMap == null || mMapView.getWidth() == 0 || mClusterManager != null
                || MYTApplication.getApplicationModel().getTourColorPalette(false) == null) {
            return;
        }

        // The renderer reads mClusterManager, so it is assigned first.
        mClusterManager = new ClusterManager<>(getActivity(), mMap);
        mClusterManager.setRenderer(new MarkerRenderer());
        // The map's camera, marker and info window callbacks all go to the cluster manager, which
        // hands them on to the cluster listeners set below.
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        // Clusters and single pins each get an adapter bound to this fragment, which reads the
        // click fields to decide what the window shows.
        mClusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(
                new MYTMapUtil.MYTTourStopInfoWindowAdapter(this, getLayoutInflater(getArguments())));
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(
                new MYTMapUtil.MYTTourStopInfoWindowAdapter(this, getLayoutInflater(getArguments())));

        mClusterItems.clear();
        for (MYTTourStop stop : getStopsOnMap()) {
            // Each item carries the stop's position in the tour, used for selection, and its stop
            // number, used for the pin label.
            mClusterItems.add(new MYTMapUtil.MyItem(stop.getLatitude(), stop.getLongitude(), stop.getName(),
                    stop.getPosition(), stop.getStopNumber(), getStopImageUrl(stop)));
        }
        mClusterManager.addItems(mClusterItems);
        // Groups the added items and draws the markers through MarkerRenderer.
        mClusterManager.cluster();
    }

    /**
     * The stop's first image for the info window, or "" when it has none.
     */
    private static String getStopImageUrl(MYTTourStop stop) {
        // Attachments that are not images are skipped, and the first image found is the one used.
        for (MYTTourStopAttachment attachment : stop.getTourStopImages()) {
            if (attachment.isImage()) {
                return stop.getFilePathUIL(attachment);
            }
        }
        return "";
    }

    @Override
    public boolean onClusterClick(Cluster<MYTMapUtil.MyItem> cluster) {
        // Only one of cluster and pin is kept as clicked, for the info window adapter.
        mClickedCluster = cluster;
        mClickedClusterItem = null;
        // Returning false leaves the event unconsumed, so the map's default marker handling, such
        // as showing the info window, still runs.
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<MYTMapUtil.MyItem> cluster) {
        // Copies the cluster's items into an ArrayList, the type newInstance parcels, and opens
        // the dialog with isTours set to false.
        ArrayList<MYTMapUtil.MyItem> items = new ArrayList<>(cluster.getItems());
        MYTMapTourSelectionDialogFragment fragment = MYTMapTourSelectionDialogFragment.newInstance(items, false);
        fragment.setFragmentListener(this);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, MYTMapTourSelectionDialogFragment.TAG);
        // Allows the dialog to be added even after the activity has saved its state; a dialog
        // added that way is not part of the saved state.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onClusterItemClick(MYTMapUtil.MyItem clusterItem) {
        mClickedClusterItem = clusterItem;
        mClickedCluster = null;
        // Returns false for the same reason as onClusterClick, so the pin's info window still
        // opens.
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(MYTMapUtil.MyItem clusterItem) {
        // A single pin opens its stop directly, through the same path a pick from the dialog
        // takes.
        stopSelected(clusterItem.mStopPosition);
    }

    @Override
    public void tourSelected(MYTTour tour) {
        // Only stops are listed from this map.
    }

    @Override
    public void stopSelected(int stopPosition) {
        // Without a host listener, choosing a stop does nothing.
        if (mFragmentListener != null) {
            mFragmentListener.showTourStop(stopPosition);
        }
    }

    /**
     * Stop pins carry their stop number; clusters their count.
     */
    private class MarkerRenderer extends DefaultClusterRenderer<MYTMapUtil.MyItem> {
        private final TextView mClusterTextView;
        private final TextView mClusterItemTextView;

        MarkerRenderer() {
            // Runs only inside setUpClusterer, after its palette check has passed, so colorPalette
            // here is not null, and mClusterManager is already assigned.
            super(getActivity(), mMap, mClusterManager);
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);

            // mutate lets the stroke and colour changes apply to this copy only, so other uses of
            // the same drawable resource are left unchanged.
            GradientDrawable clusterDrawable = (GradientDrawable) MYTApplication.getContext().getResources()
                    .getDrawable(R.drawable.cluster_marker_icon).mutate();
            clusterDrawable.setStroke(JSADimensionUtil.getPixelsForDips(2, getActivity()), colorPalette.getTitleBarColor());
            clusterDrawable.setColor(colorPalette.getActionBarTextColor());
            mClusterTextView = new TextView(getActivity());
            mClusterTextView.setTextColor(colorPalette.getTitleBarColor());
            mClusterTextView.setGravity(Gravity.CENTER);
            // Text sizes here are in scaled pixels; the cluster size is adjusted per cluster in
            // onBeforeClusterRendered.
            mClusterTextView.setTextSize(18);
            mClusterTextView.setBackgroundDrawable(clusterDrawable);

            mClusterItemTextView = new TextView(getActivity());
            mClusterItemTextView.setTextColor(colorPalette.getMapMarkerTextColor());
            mClusterItemTextView.setGravity(Gravity.CENTER);
            mClusterItemTextView.setTextSize(14);
            mClusterItemTextView.setBackgroundDrawable(colorPalette.getMapClusterItemMarkerIcon());
        }

        @Override
        protected void onBeforeClusterItemRendered(MYTMapUtil.MyItem item, MarkerOptions markerOptions) {
            // One TextView is reused for every pin: its text is set, and then it is drawn into a
            // fresh bitmap for this marker.
            mClusterItemTextView.setText(String.valueOf(item.mStopNumber));
            Bitmap icon = JSABitmapUtil.loadUnparentedBitmapFromView(mClusterItemTextView);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
            markerOptions.title(item.mName);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MYTMapUtil.MyItem> cluster, MarkerOptions markerOptions) {
            // Counts of two or more digits get smaller text: a cluster of 12 is drawn at size 14,
            // and a cluster of 5 at size 18.
            mClusterTextView.setTextSize(cluster.getSize() > 9 ? 14 : 18);
            mClusterTextView.setText(String.valueOf(cluster.getSize()));
            Bitmap icon = JSABitmapUtil.loadUnparentedBitmapFromView(mClusterTextView);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
            // The stops string is formatted with the count, so a cluster of 3 stops is titled with
            // the number 3.
            markerOptions.title(String.format(getString(R.string.stops), cluster.getSize()));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Any group of two or more stops is drawn as a cluster, and a single stop as its own
            // numbered pin.
            return cluster.getSize() > 1;
        }
    }

    /**
     * Implemented by the activity showing the tour.
     */
    public interface FragmentListener {
        /**
         * The tour whose stops are shown, loaded with its stops; when null the model's current
         * tour is used.
         */
        MYTTour getTour();

        /**
         * @param stopPosition the position of the chosen stop in the tour
         */
        void showTourStop(int stopPosition);
    }
}
