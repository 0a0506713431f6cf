/*
 * Displays every tour as a clustered pin on a Google map and hands the user's choice back to a
 * FragmentListener. The map is set up on several triggers: the map becoming ready, the first
 * layout with a non-zero width, and the "tours loaded" and "colours loaded" model events. Each
 * trigger calls centreMapForAllTours and setUpClusterer, which return early until the map, the
 * tours, a measured width and the colour palette are all present. Clicking a pin's info window
 * opens that tour; clicking a cluster's info window opens a selection dialog whose result comes
 * back through tourSelected.
 */
package com.alsanix.android.ui.home;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.map.tileprovider.MYTTileProvider;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTUtil;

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

/**
 * Map fragment showing all tours as clustered pins
 */
public class MYTMapFragment extends Fragment implements
	JSAOnEventListener<JSAPropertyChangeEvent>,
	ViewTreeObserver.OnGlobalLayoutListener,
	ClusterManager.OnClusterClickListener<MYTMapUtil.MyItem>,
	ClusterManager.OnClusterInfoWindowClickListener<MYTMapUtil.MyItem>,
	ClusterManager.OnClusterItemInfoWindowClickListener<MYTMapUtil.MyItem>,
	ClusterManager.OnClusterItemClickListener<MYTMapUtil.MyItem>,
	MYTMapTourSelectionDialogFragment.FragmentListener {
	/* CONSTANTS */
	public static final String TAG = "MYTMapFragment";
	/**
	 * Argument key for the tour id; newInstance writes it and onActivityCreated reads it.
	 */
	private static final String TOURID_EXTRA = "tourid_extra";
	/* END CONSTANTS */

	/* MEMBERS */
	// views
	private ViewGroup mContainer;
	private View mParentContainer;
	private MapView mMapView;
	private View mMapDelimiter;
	private View mHeaderView;
	private TextView mHeaderTextView;
	private ImageView mHeaderMapImageView;
	private View mHeaderDivider;
	private View mHeaderBackground;
	private ImageView mCloseMapImageView;
	/* END VIEWS */

	// data
	private final List<MYTTour> mTours = new ArrayList<>();
	private MYTTour mParentTour;
	/**
	 * Set in onActivityCreated once the views are found; updateView and recolorViews do nothing
	 * until then.
	 */
	private boolean mViewsInitialised;
	private int mTourId;
	/**
	 * Taken from the parent fragment if it implements the interface, otherwise from the activity;
	 * stays null if neither does.
	 */
	private FragmentListener mFragmentListener;

	// map
	public Cluster<MYTMapUtil.MyItem> mClickedCluster;
	/**
	 * The cluster click handlers keep at most one of mClickedCluster and mClickedClusterItem set,
	 * clearing the other on each click.
	 */
	public MYTMapUtil.MyItem mClickedClusterItem;
	/**
	 * Non-null once setUpClusterer has run to completion, which stops any later call from building
	 * a second manager.
	 */
	private ClusterManager<MYTMapUtil.MyItem> mClusterManager;
	/**
	 * Cluster items flattened from mTours on the first successful setUpClusterer, then reused on
	 * any later call.
	 */
	private ArrayList<MYTMapUtil.MyItem> mClusterItems;
	private GoogleMap mMap;
	/**
	 * Leaf tour positions, built on the first call to centreMapForAllTours that gets past its
	 * guards and reused after that.
	 */
	private ArrayList<GeoPoint> mGeoPoints;

	private boolean mArePinsInitialised;
	/**
	 * False until initialiseTiles first builds mTileOverlayOptions; after that, later calls only
	 * re-add the overlay.
	 */
	private boolean mAreTilesInitialised;

	private static final float TILE_Z_INDEX = 0f;

	private TileOverlayOptions mTileOverlayOptions;
	private TileOverlay mTileOverlay;
	/* END MEMBERS */

	/* CONSTRUCTORS */
	public static MYTMapFragment newInstance(int tourId) {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		// The tour id goes into the arguments Bundle rather than a field, so the fragment
		// framework can restore it.
		Bundle args = new Bundle();
		MYTMapFragment fragment = new MYTMapFragment();
		args.putInt(TOURID_EXTRA, tourId);
		fragment.setArguments(args);

		return fragment;
	}

	/* END CONSTRUCTORS */

	/* FRAGMENT LIFECYCLE */

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map_fragment, container, false);
		// Kept so onClusterClick can use the container height for its camera offset.
		mContainer = container;
		// views
		mParentContainer = view.findViewById(R.id.parent_container);
		mMapView = (MapView) view.findViewById(R.id.map);
		mHeaderView = view.findViewById(R.id.header);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.header_textview);
		mHeaderMapImageView = (ImageView) mHeaderView.findViewById(R.id.header_map_imageview);
		mHeaderDivider = mHeaderView.findViewById(R.id.header_divider);
		mHeaderBackground = mHeaderView.findViewById(R.id.header_background);
		mCloseMapImageView = (ImageView) view.findViewById(R.id.map_close_imageview);
		mMapDelimiter = view.findViewById(R.id.map_delimiter);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		super.onActivityCreated(savedInstanceState);

		// The parent fragment is checked first, so when both it and the activity implement the
		// interface, the parent wins.
		if (getParentFragment() instanceof MYTMapFragment.FragmentListener) {
			mFragmentListener = (MYTMapFragment.FragmentListener) getParentFragment();
		} else if (getActivity() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener) getActivity();
		}

		if (getArguments() != null) {
			// A stored id of 0 counts as "no tour", and mTourId keeps its default in that case.
			if (getArguments().getInt(TOURID_EXTRA) != 0) {
				mTourId = getArguments().getInt(TOURID_EXTRA);
			}
		}

		// Tablets show the header, whose map icon closes the map; phones hide it and show the
		// delimiter and the close button instead.
		mMapDelimiter.setVisibility(MYTUtil.isTablet() ? View.GONE : View.VISIBLE);
		mHeaderView.setVisibility(MYTUtil.isTablet() ? View.VISIBLE : View.GONE);
		mHeaderMapImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentListener.closeMap();
			}
		});

		mCloseMapImageView.setVisibility(MYTUtil.isTablet() ? View.GONE : View.VISIBLE);
		mCloseMapImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentListener.closeMap();
			}
		});

		// MapView needs its lifecycle calls forwarded, and onCreate must come before getMapAsync;
		// onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState below forward the
		// rest.
		mMapView.onCreate(savedInstanceState);
		// Returning false leaves touch events unconsumed, so the map still pans and zooms.
		mMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// The map arrives asynchronously, so mMap is null until this callback runs; every method
		// that uses the map checks for null first.
		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				MYTMapFragment.this.mMap = googleMap;

				// The my-location layer is only turned on when fine location permission is already
				// granted; the built-in location button stays hidden either way.
				if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					MYTMapFragment.this.mMap.setMyLocationEnabled(true);
				}

				MYTMapFragment.this.mMap.getUiSettings().setMyLocationButtonEnabled(false);
				MYTMapFragment.this.mMap.getUiSettings().setZoomControlsEnabled(false);
				MYTMapFragment.this.mMap.getUiSettings().setCompassEnabled(false);
				MYTMapFragment.this.mMap.getUiSettings().setMapToolbarEnabled(false);
				// center map and location marker
				MYTMapFragment.this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				// Centring and clustering may return early here if the view has no width yet or no
				// tours are loaded; onGlobalLayout and onEvent retry them later.
				centreMapForAllTours();
				setUpClusterer();
				initialiseTiles();
			}
		});


		// Any initialisation failure is caught, and it is logged only in debug builds.
		try {
			MapsInitializer.initialize(getActivity());
		} catch (Exception e) {
			if (MYTApplication.isDebugging()) {
				Log.e(MYTMapFragment.class.getSimpleName(), e.getMessage());
			}
		}

		// This flag must be set before recolorViews, which returns early while it is false.
		mViewsInitialised = true;
		recolorViews();
		// The listener stays registered until onGlobalLayout sees a non-zero map width.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onStart() {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		super.onStart();
		// Registering in onStart and unregistering in onStop means model events only arrive while
		// the fragment is started; updateView then reloads tours that may have changed while it
		// was stopped.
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
		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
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
		mMapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	/* END FRAGMENT LIFECYCLE */

	/* METHODS */
	private void updateView() {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		// data
		if (!isAdded() || !mViewsInitialised) {
			return;
		}

		// The list is cleared before the query, so a null result leaves it empty instead of
		// holding stale tours.
		mTours.clear();
		List<MYTTour> tourResults = MYTApplication.getApplicationModel().getTours(mParentTour);
		if (tourResults == null) {
			return;
		}

		mTours.addAll(tourResults);
	}

	private void recolorViews() {
		MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
		// The palette may not be loaded yet; the "event_app_colors_loaded" event calls this method
		// again once it is.
		if (colorPalette == null || !mViewsInitialised) {
			return;
		}

		mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
		// header
		mHeaderTextView.setTextColor(colorPalette.getSecondaryColor());
		mHeaderMapImageView.setColorFilter(colorPalette.getSecondaryColor());
		mHeaderMapImageView.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
		mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
		// map close button
		mCloseMapImageView.setColorFilter(colorPalette.getSecondaryColor());
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		String action = event.getPropertyName();
		// Colour events restyle the views and may finish cluster setup, which needs the palette;
		// tour events reload the list and retry centring and clustering once the map has a width.
		switch (action) {
			case "event_app_colors_loaded": {
				recolorViews();
				setUpClusterer();
				break;
			}
			case "event_tours_loaded": {
				updateView();
				int mapWidth = mMapView.getWidth();
				if (mapWidth > 0) {
					centreMapForAllTours();
					setUpClusterer();
				}
			}
		}
	}

	private void initialiseTiles() {
		// The first call creates the provider and overlay options with z-index 0; later calls add
		// a new overlay from the same options.
		if (mAreTilesInitialised) {
			// Keep a reference to the TileOverlay when it's added to the map.
			mTileOverlay = mMap.addTileOverlay(mTileOverlayOptions);
		} else {
			// Create the tile provider.
			MYTTileProvider tileProvider = new MYTTileProvider(null);
			mTileOverlayOptions = new TileOverlayOptions()
				.tileProvider(tileProvider);
			mTileOverlayOptions.zIndex(TILE_Z_INDEX);
			// Add the tile overlay to the map.
			mTileOverlay = mMap.addTileOverlay(mTileOverlayOptions);
			mAreTilesInitialised = true;
		}
	}

	/**
	 * Centres the map on the approximate centre of all tour points,
	 * then fits the camera to the bounds of those points.
	 */
	protected void centreMapForAllTours() {
		// The map, a measured width and at least one tour are all required, because fitting bounds
		// to a zero-size view would fail.
		if (mMap == null) {
			return;
		}
		if (mMapView.getWidth() == 0) {
			return;
		}
		if (JSAArrayUtil.isEmpty(mTours)) {
			return;
		}

		// The points are gathered only once, so a later reload of mTours does not change them.
		if (mGeoPoints == null) {
			mGeoPoints = new ArrayList<>();
			// create geopoints from tours
			createGeoPointsRecursive(mTours);
		}

		// get average centre
		GeoPoint averageCenter = MYTMapUtil.findCenter(mGeoPoints);
		// GeoPoint stores microdegrees as integers, so dividing by 1E6 gives degrees, e.g.
		// 51500000 becomes 51.5.
		LatLng averageCenterLatLng = new LatLng(
			averageCenter.getLatitudeE6() / 1E6,
			averageCenter.getLongitudeE6() / 1E6
		);
		// The camera first jumps to the average centre at zoom 2 and is then refitted to the
		// bounds when bounds exist.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(averageCenterLatLng, 2));
		// get bounds and load map
		LatLngBounds bounds = MYTMapUtil.getMapBoundsForPoints(mGeoPoints);
		if (bounds != null) {
			// A 16dp padding keeps edge pins away from the map border.
			int padding = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
		}
	}

	/**
	 * Group tours are walked down to their children, so only leaf tours add points, and groups
	 * nested at any depth are flattened.
	 */
	private void createGeoPointsRecursive(List<MYTTour> tourList) {
		for (MYTTour mytTour : tourList) {
			if (mytTour.isGroup()) {
				createGeoPointsRecursive(mytTour.getTours());
			} else {
				mGeoPoints.add(new GeoPoint(mytTour.mLatitude, mytTour.mLongitude));
			}
		}
	}

	@Override
	public void onGlobalLayout() {
		// The listener removes itself once the map has a width, so centring and clustering are
		// retried at most once per registration.
		int mapWidth = mMapView.getWidth();
		if (mapWidth > 0) {
			getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
			centreMapForAllTours();
			setUpClusterer();
		}
	}

	/**
	 * Sets up the cluster manager, its renderer and listeners, and adds the tour pins once.
	 */
	private void setUpClusterer() {
		// Each guard below is one precondition, and any of them failing ends the call; since the
		// manager is only built when all pass, cluster setup happens at most once.
		if (mMap == null) {
			return;
		}
		if (JSAArrayUtil.isEmpty(mTours)) {
			return;
		}
		if (mMapView.getWidth() == 0) {
			return;
		}
		if (mClusterManager != null) {
			return;
		}
		if (MYTApplication.getApplicationModel().getColorPalette() == null) {
			return;
		}

		// MarkerRenderer reads mClusterManager and the palette in its constructor, so the manager
		// must be assigned and the palette checked before this line.
		mClusterManager = new ClusterManager<MYTMapUtil.MyItem>(getActivity(), mMap);
		mClusterManager.setRenderer(new MarkerRenderer());
		// Point the map's listeners at the listeners implemented by the cluster
		// manager.
		mMap.setOnCameraChangeListener(mClusterManager);
		// The map's camera, marker and info-window callbacks are routed to the manager so it can
		// re-cluster and dispatch clicks to the listeners below.
		mMap.setOnMarkerClickListener(mClusterManager);
		mMap.setOnInfoWindowClickListener(mClusterManager);
		mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
		// Set callbacks
		mClusterManager.setOnClusterClickListener(this);
		mClusterManager.setOnClusterInfoWindowClickListener(this);
		mClusterManager.setOnClusterItemClickListener(this);
		mClusterManager.setOnClusterItemInfoWindowClickListener(this);
		// custom info window adapters
		mClusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(
			new MYTMapUtil.MYTHomeInfoWindowAdapter(this, getLayoutInflater(getArguments()))
		);
		mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(
			new MYTMapUtil.MYTHomeInfoWindowAdapter(this, getLayoutInflater(getArguments()))
		);
		// add tours, caching the items
		if (mClusterItems == null) {
			// Items are built only the first time, so a later call reuses the same list instead of
			// rebuilding it.
			mClusterItems = new ArrayList<>();
			addItemsRecursive(mTours);
		}
		// start process
		mClusterManager.addItems(mClusterItems);

		mArePinsInitialised = true;
	}

	/**
	 * Same flattening as createGeoPointsRecursive, so the pins and the camera bounds cover the
	 * same leaf tours.
	 */
	private void addItemsRecursive(List<MYTTour> tourList) {
		for (MYTTour mytTour : tourList) {
			if (mytTour.isGroup()) {
				addItemsRecursive(mytTour.getTours());
			} else {
				mClusterItems.add(new MYTMapUtil.MyItem(mytTour.mLatitude, mytTour.mLongitude, mytTour.mName, mytTour, mytTour.mThumbImageLarge));
			}
		}
	}

	/* END METHODS */

	/* OVERRIDDEN METHODS */
	//
	// google map
	/////////////
	@Override
	public boolean onClusterClick(Cluster<MYTMapUtil.MyItem> cluster) {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		// Record the cluster and clear any item, so only one click target is held at a time.
		mClickedCluster = cluster;
		mClickedClusterItem = null;

		// Centre the camera a quarter of the container height above the cluster
		LatLng clusterPosition = cluster.getPosition();
		Point p = mMap.getProjection().toScreenLocation(clusterPosition);
		// The camera targets a point a quarter of the container height above the cluster, so the
		// cluster sits below the centre; with an 800px container the point moves up 200px.
		int offset = mContainer.getHeight() / 4;
		p.set(p.x, p.y - offset);
		mMap.animateCamera(CameraUpdateFactory.newLatLng(mMap.getProjection().fromScreenLocation(p)));

		// Returning false leaves the click unconsumed, so the default marker handling still runs.
		return false;
	}

	@Override
	public void onClusterInfoWindowClick(Cluster<MYTMapUtil.MyItem> cluster) {
		showTourSelectionDialog(cluster);
	}

	@Override
	public boolean onClusterItemClick(MYTMapUtil.MyItem clusterItem) {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		// Record the item and clear any cluster, keeping the two fields exclusive.
		mClickedClusterItem = clusterItem;
		mClickedCluster = null;

		return false;
	}

	@Override
	public void onClusterItemInfoWindowClick(MYTMapUtil.MyItem clusterItem) {
		// A single pin's info window opens its tour directly, with no dialog.
		mFragmentListener.showTour(clusterItem.mTour);
	}

	private void showTourSelectionDialog(Cluster<MYTMapUtil.MyItem> cluster) {
		Collection<MYTMapUtil.MyItem> items = cluster.getItems();
		// The cluster's items are copied into a list for the dialog, and the true flag marks them
		// as tours.
		ArrayList list = new ArrayList<>(items);
		MYTMapTourSelectionDialogFragment fragment;
		try {
			fragment = MYTMapTourSelectionDialogFragment.newInstance(list, true);
			fragment.setFragmentListener(this);
			// A nested fragment goes through its parent's activity manager; otherwise this
			// fragment's own activity manager is used.
			FragmentManager m = getParentFragment() != null ? getParentFragment().getActivity().getSupportFragmentManager() : getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = m.beginTransaction();
			transaction.add(fragment, MYTMapTourSelectionDialogFragment.TAG);
			// Allowing state loss keeps the commit from throwing if the activity state is already
			// saved; any other exception is printed and the dialog is not shown.
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void tourSelected(MYTTour tour) {
		mFragmentListener.showTour(tour);
	}

	/**
	 * The map has no stops, so stop selections from the dialog are ignored.
	 */
	@Override
	public void stopSelected(int stopPosition) {}

	// utility classes
	//////////////////
	private class MarkerRenderer extends DefaultClusterRenderer<MYTMapUtil.MyItem> {
		private final Drawable recoloredItemDrawable;
		private final TextView mClusterTextView;
		private final TextView mClusterItemTextView;
		private final GradientDrawable recoloredClusterDrawable;

		/**
		 * Built only from setUpClusterer after the palette was checked, so colorPalette is
		 * non-null here; the cluster drawable gets a 2dp stroke in the title-bar colour and a fill
		 * in the action-bar text colour.
		 */
		public MarkerRenderer() {
			super(getActivity(), mMap, mClusterManager);
			// get color palette used for map
			MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
			// recolored drawable
			recoloredClusterDrawable = (GradientDrawable) MYTApplication.getContext().
				getResources().
				getDrawable(R.drawable.cluster_marker_icon);
			recoloredClusterDrawable.setStroke(JSADimensionUtil.getPixelsForDips(2, getActivity()), colorPalette.getTitleBarColor());
			recoloredClusterDrawable.setColor(colorPalette.getActionBarTextColor());
			// cluster item pin
			recoloredItemDrawable = colorPalette.getMapClusterItemMarkerIcon();
			// cluster
			// text
			mClusterTextView = new TextView(getActivity());
			mClusterTextView.setTextColor(colorPalette.getTitleBarColor());
			mClusterTextView.setGravity(Gravity.CENTER);
			mClusterTextView.setTextSize(18);
			mClusterTextView.setBackgroundDrawable(recoloredClusterDrawable);
			// cluster items
			mClusterItemTextView = new TextView(getActivity());
			mClusterItemTextView.setTextColor(colorPalette.getMapMarkerTextColor());
			mClusterItemTextView.setGravity(Gravity.CENTER);
			mClusterItemTextView.setTextSize(18);
			mClusterItemTextView.setBackgroundDrawable(recoloredItemDrawable);
		}

		@Override
		protected void onBeforeClusterItemRendered(MYTMapUtil.MyItem item, MarkerOptions markerOptions) {
			// Every single pin uses the same icon, drawn from the one shared text view, which has
			// no text set; only the title changes per item.
			Bitmap icon = JSABitmapUtil.loadUnparentedBitmapFromView(mClusterItemTextView);
			BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
			markerOptions.icon(markerDescriptor);
			markerOptions.title(item.mName);
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<MYTMapUtil.MyItem> cluster, MarkerOptions markerOptions) {
			// Counts above 9 use a smaller font to fit: 12 items are drawn as "12" at size 14, and
			// 5 items as "5" at size 18.
			mClusterTextView.setTextSize(cluster.getSize() > 9 ? 14 : 18);
			mClusterTextView.setText(String.valueOf(cluster.getSize()));
			Bitmap icon = JSABitmapUtil.loadUnparentedBitmapFromView(mClusterTextView);
			BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
			markerOptions.icon(markerDescriptor);
			markerOptions.title(String.format(getString(R.string.stops), cluster.getSize()));
		}

		/**
		 * A cluster of one is drawn as a plain item pin rather than a count bubble.
		 */
		@Override
		protected boolean shouldRenderAsCluster(Cluster cluster) {
			// Render as a cluster only when it holds more than one item.
			return cluster.getSize() > 1;
		}
	}
	/* END OVERRIDDEN METHODS */

	/* INTERFACES */
	public interface FragmentListener {
		/**
		 * Implemented by the host parent fragment or activity; closeMap is called from both close
		 * controls, and showTour from pin and dialog selections.
		 */
		void closeMap();

		void showTour(MYTTour tour);
	}
	/* END INTERFACES */
}
