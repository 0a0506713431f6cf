/*
 * Shows a collection's items as clustered markers on a Google map, with a tile overlay, a zoom
 * cap, and a camera that either restores its last saved position or fits all markers. Items are
 * loaded by an async task, started from onActivityCreated and again whenever the category or
 * search changes. The result goes into mItems, and once the cluster manager exists, addItems
 * rebuilds the markers from it. The map and the first layout arrive in no fixed order, so
 * moveCamera only acts after both onMapReady has set mMap and onGlobalLayout has set
 * mOnGlobalLayout, and setUpClusterer picks up any items that loaded before the map. Tapping a
 * cluster's info window opens a selection dialog; a choice there, or a tap on a single marker's
 * info window, is matched back to its loaded item by name and passed to the host activity.
 */
package com.alsanix.android.ui.collectionmap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.map.tileprovider.MYTTileProvider;
import com.alsanix.android.ui.dialog.MYTMapCollectionItemSelectionDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.osmdroid.util.GeoPoint;

public class MYTCollectionMapFragment extends SupportMapFragment
        implements JSAOnEventListener<JSAPropertyChangeEvent>,
        ViewTreeObserver.OnGlobalLayoutListener,
        GoogleMap.OnCameraChangeListener,
        ClusterManager.OnClusterClickListener<MYTCollectionMapFragment.MyClusterItem>, ClusterManager.OnClusterInfoWindowClickListener<MYTCollectionMapFragment.MyClusterItem>, ClusterManager.OnClusterItemClickListener<MYTCollectionMapFragment.MyClusterItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MYTCollectionMapFragment.MyClusterItem>,
        MYTMapCollectionItemSelectionDialogFragment.FragmentListener {
    
    /*****************************************************************
     * PUBLIC METHODS
     *****************************************************************/

    /** Required constructor */
    public MYTCollectionMapFragment() {

    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return a new fragment of this type.
     */
    public static MYTCollectionMapFragment newInstance() {
        // Arguments
        Bundle args = new Bundle();

        // The Bundle is empty but is still set, because setUpClusterer later passes getArguments()
        // to getLayoutInflater.
        MYTCollectionMapFragment fragment = new MYTCollectionMapFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /*****************************************************************
     * OVERRIDDEN METHODS
     *****************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Default view
        mOriginalContentView = super.onCreateView(inflater, container, savedInstanceState);

        // Create the root view
        mTouchableWrapper = new TouchableWrapper(getActivity());
        // The map's own view is wrapped in a FrameLayout so the progress bar can sit on top of it.
        // The wrapper is returned as the fragment's root, while getView below still hands back the
        // unwrapped map view.
        mTouchableWrapper.addView(mOriginalContentView);

        mProgressBar = new ProgressBar(getActivity(),
                null, android.R.attr.progressBarStyle);
        mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mProgressBar.setVisibility(View.GONE);
        mTouchableWrapper.addView(mProgressBar);

        // Provide root view to super class
        return mTouchableWrapper;
    }

    @Override
    public View getView() {
        // Returning the inner map view means the global-layout registration in onActivityCreated
        // observes the map view itself rather than the wrapper.
        return mOriginalContentView;
    }

    /**
     * Order matters here. The instance is retained so fields such as mSavedLastCameraPosition and
     * mTileOverlayOptions persist. The listener and collection id are read before loading starts,
     * the map is requested asynchronously, and the load starts without waiting for it. The host
     * activity must implement FragmentListener, since getCollectionId is called on it
     * unconditionally.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setRetainInstance(true);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
        mCollectionId = mFragmentListener.getCollectionId();

        this.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // Clearing first removes any markers and overlays already on the map, so the tiles
                // and clusters added below are the only ones present.
                mMap.clear();
                // The location dot is only enabled when fine-location permission is already
                // granted; no request is made here. The built-in location button, zoom controls,
                // compass and toolbar are all hidden.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                }
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                initialiseTiles();

                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                    }
                });
                // mMap is set by this point, which setUpClusterer needs. moveCamera runs next in
                // case the first layout has already happened.
                setUpClusterer();
                moveCamera();
            }
        });

        try
        {
            // Initialisation failures are printed and otherwise ignored, so the rest of this
            // method still runs.
            MapsInitializer.initialize(this.getActivity());
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Update data
        mViewsInitialised = true;
        // The load can start before the map is ready. Items loaded before then are added by
        // setUpClusterer once onMapReady runs.
        getCollectionItems();

        // Set up the fragment to respond to the global layout complete event
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop ties the application-model listener
        // to the started lifecycle.
        MYTApplication.getApplicationModel().registerListener(this);
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        // Save the aspects of the map we care about
        if (mMap != null) {
            // The camera is stored as {latitude, longitude, zoom} in a field rather than in
            // outState, so it only comes back while this retained instance lives. moveCamera reads
            // the entries in the same order. Values are narrowed to float; for example, latitude
            // -36.848461 becomes about -36.84846.
            mSavedLastCameraPosition = new float[] {(float) mMap.getCameraPosition().target.latitude, (float) mMap.getCameraPosition().target.longitude, mMap.getCameraPosition().zoom};
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Any running load is cancelled when the view is destroyed, and mTask is cleared so the
        // next load starts a new task.
        cancelGetCollectionItems();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
    }

    @Override
    public void onGlobalLayout() {
        // Only respond to the first global layout complete event
        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // This flag lets moveCamera proceed. If the map is not ready yet, onMapReady makes the
        // call again, so whichever of the two events comes last positions the camera.
        mOnGlobalLayout = true;
        moveCamera();
    }

   @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Delegates to the zoom cap that ClusterRenderer.onCameraChange also uses.
        myOnCameraChange(cameraPosition);
    }
    
    @Override
    public void collectionItemSelected(final MyClusterItem collectionItem) {
        // The lookup is by name, so if two items share a name the first loaded one is opened; with
        // no match nothing happens.
        MYTMapCollectionItem matchingItem = getCollectionItemForMarker(collectionItem);
        if (matchingItem == null) {
            return;
        }

        mFragmentListener.viewCollectionItemFromMap(matchingItem);
    }
    
    @Override
    public boolean onClusterClick(Cluster<MyClusterItem> cluster) {
        // Returning false leaves the tap unconsumed, so the map's default marker handling still
        // runs. Acting on a cluster happens when its info window is tapped.
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<MyClusterItem> cluster) {
        Collection<MyClusterItem> myClusterItems = cluster.getItems();
        // The items are copied into an ArrayList because the dialog's factory takes that type, and
        // the dialog reports the user's choice back through collectionItemSelected. Showing a
        // dialog can throw, for example after the activity's state has been saved, so failures are
        // printed and reported instead of crashing.
        ArrayList<MyClusterItem> collectionItems = new ArrayList<>(myClusterItems);

        try {
            MYTMapCollectionItemSelectionDialogFragment dialogFragment = MYTMapCollectionItemSelectionDialogFragment.newInstance(collectionItems);
            dialogFragment.setFragmentListener(this);
            dialogFragment.show(getActivity().getSupportFragmentManager(), MYTMapCollectionItemSelectionDialogFragment.TAG);
        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    @Override
    public boolean onClusterItemClick(MyClusterItem myClusterItem) {
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(MyClusterItem myClusterItem) {
        // Same name-based lookup as collectionItemSelected: the first item with a matching name
        // wins, and a miss does nothing.
        MYTMapCollectionItem matchingItem = getCollectionItemForMarker(myClusterItem);
        if (matchingItem == null) {
            return;
        }

        mFragmentListener.viewCollectionItemFromMap(matchingItem);
    }

    /*****************************************************************
     * PRIVATE METHODS
     *****************************************************************/

    private void updateView() {
        if (!isAdded()) {
            return;
        }

        // Update data
        if (!mViewsInitialised) {
            return;
        }
    }

    private void moveCamera() {
        // Both the first layout and a ready map are required. This is called from onMapReady and
        // from onGlobalLayout, and only the later of the two gets past the check.
        if (!mOnGlobalLayout || (mMap == null)) {
            return;
        }

        // A saved position takes priority over fitting the markers, so a view saved in
        // onSaveInstanceState is restored. Otherwise centerOnMarkers fits the loaded items, which
        // does nothing if none have loaded yet.
        if (mSavedLastCameraPosition != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mSavedLastCameraPosition[0], mSavedLastCameraPosition[1]), mSavedLastCameraPosition[2]));
        }
        else {
            // Centre on the map markers
            centerOnMarkers();
        }
    }
    
    /**
     * Only zoom changes are checked. Math.ceil rounds a fractional zoom up, so 19.2 becomes 20,
     * exceeds MAX_ZOOM_LEVEL, and animates back to 19 over ANIMATE_CAMERA_DURATION. That animation
     * then ends at 19, whose ceil is not above the cap, so it does not repeat. mLastZoomLevel is
     * updated on every call, so panning at the same zoom never triggers the check.
     */
    private void myOnCameraChange(CameraPosition cameraPosition) {
        // Handle map zoom
        if (mLastZoomLevel != cameraPosition.zoom) {
            if(Math.ceil(cameraPosition.zoom) > MYTCollectionMapFragment.MAX_ZOOM_LEVEL) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, MYTCollectionMapFragment.MAX_ZOOM_LEVEL), ANIMATE_CAMERA_DURATION, null);
            }
        }
        mLastZoomLevel = cameraPosition.zoom;
    }

    private void initialiseTiles() {
        // On later calls the options built the first time, with their tile provider, are re-added
        // to the current map instead of creating a new provider.
        if (mAreTilesInitialised) {
            mTileOverlay = mMap.addTileOverlay(mTileOverlayOptions);
        }
        else {
            // Provide tiles
            MYTTileProvider tileProvider = new MYTTileProvider(null);
            mTileOverlayOptions = new TileOverlayOptions().tileProvider(tileProvider);
            mTileOverlayOptions.zIndex(TILE_Z_INDEX);
            mTileOverlay = mMap.addTileOverlay(mTileOverlayOptions);

            mAreTilesInitialised = true;
        }
    }

    private void centerOnMarkers() {

        // newLatLngBounds with padding needs the map view to have its size, which is why this
        // waits for the first global layout. With no items there is nothing to fit.
        if (!mOnGlobalLayout) {
            return;
        }

        if (JSAArrayUtil.isEmpty(mClusterItems)) {
            return;
        }
        
        // mMapGeoPoints is rebuilt from mClusterItems on every call because
        // MYTMapUtil.getMapBoundsForPoints takes GeoPoints. The 16dp padding keeps edge markers
        // off the screen border.
        mMapGeoPoints = new ArrayList<>(mClusterItems.size());
        for (MyClusterItem item : mClusterItems) {
            mMapGeoPoints.add(new GeoPoint(item.getPosition().latitude, item.getPosition().longitude));
        }
        LatLngBounds bounds = MYTMapUtil.getMapBoundsForPoints(mMapGeoPoints);

        try
        {
            // An exception from the camera update is printed and ignored, leaving the camera where
            // it was.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext())),
                    ANIMATE_CAMERA_DURATION, null);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * mClusterManager is assigned before the renderer is created because the ClusterRenderer
     * constructor passes mClusterManager to its base class, and both need mMap to be set already.
     * At the end, addItems places whatever the load has already put into mItems; that list may be
     * empty if the load has not finished.
     */
    private void setUpClusterer() {
        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        mClusterManager = new ClusterManager<>(getActivity(), mMap);
        mClusterRenderer = new ClusterRenderer();
        mClusterManager.setRenderer(mClusterRenderer);
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());

        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        mClusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new MYTMapUtil.MYTCollectionsInfoWindowAdapter(mClusterRenderer, getLayoutInflater(getArguments())));
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MYTMapUtil.MYTCollectionsInfoWindowAdapter(mClusterRenderer, getLayoutInflater(getArguments())));

        addItems(mItems);
        mArePinsInitialised = true;
    }

    private void addItems(List<MYTMapCollectionItem> items) {
        // Markers are rebuilt from scratch on each call, so a new load replaces rather than adds
        // to what is shown. cluster() makes the manager redraw after the item change, and the
        // camera then refits to the new set once the first layout has happened.
        mClusterManager.clearItems();
        mClusterItems.clear();

        for (MYTMapCollectionItem item : items) {
            // Only position, name and image URL are carried over. The name is what later links a
            // marker back to its loaded item.
            MyClusterItem collectionItem = new MyClusterItem(item.latitude, item.longitude, item.name, item.imageUrl);
            mClusterItems.add(collectionItem);
        }
        mClusterManager.addItems(mClusterItems);
        mClusterManager.cluster();
        centerOnMarkers();
    }

    private MYTMapCollectionItem getCollectionItemForMarker(MyClusterItem collectionItem) {
        MYTMapCollectionItem matchingItem = null;

        for (MYTMapCollectionItem thisItem : mItems) {
            if (thisItem.name.equals(collectionItem.mName)) {
                matchingItem = thisItem;
                break;
            }
        }
        return matchingItem;
    }

    private void getCollectionItems() {
        // Without a host listener there is no category, query or collection to read, so nothing
        // loads.
        if (mFragmentListener == null) {
            return;
        }

        // Cancel previous task
        cancelGetCollectionItems();

        // Start task
        MYTDbCategory selectedCategory = mFragmentListener.getFilteredCategory();
        // Both the category and the search query may be null, as declared in FragmentListener.
        String searchQuery = mFragmentListener.getSearchQuery();
        mTask = new GetCollectionItemsForMapAsyncTask(mCollectionId, selectedCategory, searchQuery);
        mTask.execute();
    }

    private void cancelGetCollectionItems() {
        // Cancel previous task
        if ((mTask != null) && (mTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mTask.cancel(true);
        }
        mTask = null;
    }

    private void showLoadingBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /*****************************************************************
     * PUBLIC METHODS
     *****************************************************************/

    public void onCategoryChanged() {
        // Each filter change restarts the load with the host's current category and query,
        // cancelling any load still running.
        getCollectionItems();
    }

    public void onSearchChanged() {
        getCollectionItems();
    }

    /*****************************************************************
     * INNER MEMBER CLASSES
     *****************************************************************/

    public class ClusterRenderer extends DefaultClusterRenderer<MyClusterItem> implements GoogleMap.OnCameraChangeListener {
        // Do any cluster item specific processing here
        private final GradientDrawable recoloredClusterDrawable;
        /**
         * The two TextViews are icon templates: each is styled once here and drawn into a bitmap
         * every time a marker is rendered.
         */
        private final Drawable recoloredItemDrawable;
        private final TextView mClusterTextView;
        private final TextView mClusterItemTextView;

        public ClusterRenderer() {
            // The base constructor receives mClusterManager, so this renderer must be created
            // after setUpClusterer has assigned it.
            super(getActivity(), mMap, mClusterManager);

            // Cluster items
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            // The cluster background is a GradientDrawable resource, recoloured with a 2dp stroke
            // in the title-bar colour and a fill in the action-bar text colour. The single-item
            // icon comes ready-made from the palette.
            recoloredClusterDrawable = (GradientDrawable) MYTApplication.getContext().getResources().getDrawable(R.drawable.cluster_marker_icon);
            recoloredClusterDrawable.setStroke(JSADimensionUtil.getPixelsForDips(2, getActivity()), colorPalette.getTitleBarColor());
            recoloredClusterDrawable.setColor(colorPalette.getActionBarTextColor());
            recoloredItemDrawable = colorPalette.getMapClusterItemMarkerIcon();
            mClusterTextView = new TextView(getActivity());
            mClusterTextView.setTextColor(colorPalette.getTitleBarColor());
            mClusterTextView.setGravity(Gravity.CENTER);
            mClusterTextView.setTextSize(18);
            mClusterTextView.setBackgroundDrawable(recoloredClusterDrawable);
            mClusterItemTextView = new TextView(getActivity());
            mClusterItemTextView.setTextColor(colorPalette.getMapMarkerTextColor());
            mClusterItemTextView.setGravity(Gravity.CENTER);
            mClusterItemTextView.setTextSize(18);
            mClusterItemTextView.setBackgroundDrawable(recoloredItemDrawable);
        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Camera changes that reach the renderer run the fragment's zoom cap.
            MYTCollectionMapFragment.this.myOnCameraChange(cameraPosition);
        };

        @Override
        protected void onBeforeClusterItemRendered(MyClusterItem clusterItem, MarkerOptions markerOptions) {
            // The item template has no text, so every single item gets the same icon; the marker
            // title is set to the item's name.
            Bitmap clusterItemBitmap = JSABitmapUtil.loadUnparentedBitmapFromView(mClusterItemTextView);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterItemBitmap));
            markerOptions.title(clusterItem.mName);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MyClusterItem> cluster, MarkerOptions markerOptions) {
            // Counts above 9 use 14sp so two or more digits fit: a cluster of 12 shows "12" at 14,
            // and a cluster of 5 shows "5" at 18. The same TextView is reused, so its size and
            // text are set on every call before it is drawn to a bitmap.
            mClusterTextView.setTextSize(cluster.getSize() > 9 ? 14 : 18);
            mClusterTextView.setText(String.valueOf(cluster.getSize()));
            Bitmap iconBitmap = JSABitmapUtil.loadUnparentedBitmapFromView(mClusterTextView);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
        }

        /**
         * With MIN_CLUSTER_SIZE of 2, any group of two or more items shows as one counted marker,
         * and a lone item keeps its own marker.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster once the minimum cluster size is reached.
            return cluster.getSize() >= MIN_CLUSTER_SIZE;
        }
    }

    /**
     * ClusterItem gives the cluster manager each item's position. Parcelable lets items be written
     * to and rebuilt from a Parcel; the fields go out and come back in the same order: position,
     * name, image URL.
     */
    public static class MyClusterItem implements ClusterItem, Parcelable {
        private LatLng mPosition;
        public String mName;
        public String mImageUrl;

        public MyClusterItem(double lat, double lng, String name, String imageUrl) {
            mPosition = new LatLng(lat, lng);
            mName = name;
            mImageUrl = imageUrl;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(mPosition, flags);
            out.writeString(mName);
            out.writeString(mImageUrl);
        }

        private MyClusterItem(Parcel in) {
            // LatLng's class loader is passed so readParcelable can rebuild the position. These
            // reads must stay in the order used by writeToParcel.
            mPosition = in.readParcelable(LatLng.class.getClassLoader());
            mName = in.readString();
            mImageUrl = in.readString();
        }

        /**
         * Parcelable requires this public static CREATOR field to rebuild single items and arrays
         * of them.
         */
        public static final Parcelable.Creator<MyClusterItem> CREATOR = new Parcelable.Creator<MyClusterItem>() {
            @Override
            public MyClusterItem createFromParcel(Parcel in) {
                return new MyClusterItem(in);
            }

            @Override
            public MyClusterItem[] newArray(int size) {
                return new MyClusterItem[size];
            }
        };
    }

    /**
     * Serves as the fragment's root layout. It only logs touch-downs when debugging and always
     * passes every event on through super, so map gestures keep working.
     */
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (MYTApplication.isDebugging()) {
                        Log.i("TAG", "map touched");
                    }
                }

            }
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Runs the shared load from MYTLocalJobUtil and ties its result to this fragment, showing the
     * progress bar before the work and hiding it afterwards.
     */
    public class GetCollectionItemsForMapAsyncTask extends MYTLocalJobUtil.GetCollectionItemsForMapAsyncTask {

        public GetCollectionItemsForMapAsyncTask(int collectionId, MYTDbCategory selectedCategory, String searchQuery) {
            super(collectionId, selectedCategory, searchQuery);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingBar();
        }

        @Override
        protected void onPostExecute(List<MYTMapCollectionItem> items) {
            super.onPostExecute(items);
            // If the fragment is no longer added, the result is dropped and the progress bar is
            // left as it is.
            if (!isAdded()) {
                return;
            }

            hideLoadingBar();

            // mItems is replaced, never merged, and a null or empty result leaves it empty. If the
            // map is not ready yet, setUpClusterer adds these items when it runs; otherwise the
            // markers are rebuilt now.
            mItems.clear();
            if (!JSAArrayUtil.isEmpty(items)) {
                mItems.addAll(items);
            }
            if (mClusterManager != null) {
                addItems(mItems);
            }
        }
    }

    /*****************************************************************
     * INNER PUBLIC INTERFACE
     *****************************************************************/

    public interface FragmentListener {
        /**
         * getCollectionId is read once, in onActivityCreated, while the category and query are
         * read on every load. viewCollectionItemFromMap receives the item matched by name from a
         * tapped marker or a dialog choice.
         */
        int getCollectionId();
        void viewCollectionItemFromMap(MYTMapCollectionItem baseItem);
        @Nullable
        MYTDbCategory getFilteredCategory();
        @Nullable
        String getSearchQuery();
    }

    /*****************************************************************
     * PRIVATE MEMBERS
     *****************************************************************/

    private FragmentListener mFragmentListener;
    /**
     * This is the map's own view, returned by getView; the wrapper below is the root actually
     * handed to the framework.
     */
    private View mOriginalContentView;
    private TouchableWrapper mTouchableWrapper;
    private ProgressBar mProgressBar;

    private GoogleMap mMap;
    // Declare a variable for the cluster manager.
    private ClusterManager<MyClusterItem> mClusterManager;
    private ClusterRenderer mClusterRenderer;

    private int mCollectionId;
    /**
     * mItems holds the latest load result and is the list searched by name. mClusterItems is
     * derived from it in addItems.
     */
    private List<MYTMapCollectionItem> mItems  = new ArrayList<>();
    private ArrayList<MyClusterItem> mClusterItems = new ArrayList<>();

    private boolean mViewsInitialised;
    /**
     * This holds {latitude, longitude, zoom} and is null until onSaveInstanceState runs with a
     * ready map.
     */
    private float[] mSavedLastCameraPosition;
    private boolean mArePinsInitialised;
    private boolean mAreTilesInitialised;

    private ArrayList<GeoPoint> mMapGeoPoints;

    /**
     * Set once, after the first global layout. Camera moves wait for it.
     */
    private boolean mOnGlobalLayout;
    private TileOverlay mTileOverlay;
    private TileOverlayOptions mTileOverlayOptions;

    /**
     * Starts at 0, so the first camera change at any other zoom counts as a zoom change.
     */
    private float mLastZoomLevel;
    private GetCollectionItemsForMapAsyncTask mTask;

    /***************************************************************
     * PRIVATE MEMBERS - CONSTANTS
     ***************************************************************/

    private static final int MIN_CLUSTER_SIZE = 2;

    /**
     * This is the highest whole zoom level allowed; myOnCameraChange pulls the camera back to it.
     */
    public static final int MAX_ZOOM_LEVEL = 19;
    private static final float TILE_Z_INDEX = 0;
    /**
     * The duration is in milliseconds and is used for both the zoom cap and fitting to the
     * markers.
     */
    private static final int ANIMATE_CAMERA_DURATION = 1000;
}
