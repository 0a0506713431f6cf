/*
 * Shows a Google Map with a marker and a circle for each non-beacon tour-stop geofence of the
 * current tour, coloured by whether that stop has been triggered. The map arrives asynchronously,
 * so drawing goes through updateView, which is called from onMapReady, from onStart and from the
 * first layout pass where the map view has a width. updateView returns early until the fragment is
 * added, onActivityCreated has finished and the map exists, so whichever of these calls comes last
 * does the drawing. Each draw clears the map and rebuilds mFences from the application model, and
 * the MapView gets the host's lifecycle callbacks forwarded to it.
 */
package com.alsanix.android.ui.geofences.logging;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTGeoFenceUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTGeofenceMapFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {

    public static final String TAG = "MYTGeofenceMapFragment";
    /**
     * Holds the fences currently drawn; it is emptied and refilled on every updateView, so entries
     * never accumulate across redraws.
     */
    private final List<FenceInfo> mFences = new ArrayList<>();
    private MapView mMapView;
    /**
     * Becomes true at the end of onActivityCreated; until then updateView draws nothing.
     */
    private boolean mViewsInitialised;
    private FragmentListener mFragmentListener;
    /**
     * Null until onMapReady runs; updateView checks it before touching the map.
     */
    private GoogleMap mMap;

    public static MYTGeofenceMapFragment newInstance() {
        Bundle args = new Bundle();
        MYTGeofenceMapFragment fragment = new MYTGeofenceMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.geofence_map_fragment, container, false);

        mMapView = (MapView) view.findViewById(R.id.map);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

        super.onActivityCreated(savedInstanceState);

        // A MapView needs its host's lifecycle calls forwarded to it, starting with onCreate here
        // before the map is requested; the other overrides forward the rest.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap pGoogleMap) {
                // Stored so that later updateView calls from onStart and onGlobalLayout can redraw
                // on this map.
                mMap = pGoogleMap;

                // The my-location layer is turned on only with fine location permission granted,
                // because Google Maps throws a SecurityException otherwise; the other UI settings
                // below apply either way.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true); // Blue dot for my location.
                }

                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setZoomControlsEnabled(true);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // Draws the fences now that the map exists; if the fragment is not yet added this
                // returns early and a later call draws instead.
                updateView();
            }
        });
        try {
            // Initialises the Maps SDK so BitmapDescriptorFactory can be used in updateView; a
            // failure is only logged, and only in debug builds.
            MapsInitializer.initialize(getActivity());
        } catch (Exception pE) {
            if (MYTApplication.isDebugging()) Log.e(MYTGeofenceMapFragment.class.getSimpleName(), pE.getMessage());
        }

        // Set before the layout listener is registered so that onGlobalLayout can get past the
        // guard in updateView.
        mViewsInitialised = true;

        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Redraws each time the fragment starts so triggered states read from the application
        // model are current; before the map is ready this returns at the null check.
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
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
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        mMapView.onSaveInstanceState(pOutState);
        super.onSaveInstanceState(pOutState);
    }

    private void updateView() {
        // Guards against drawing while detached or before onActivityCreated; the next check covers
        // the map not being ready yet.
        if (!isAdded() || !mViewsInitialised) return;

        if (mMap == null) return;

        mFences.clear();

        List<FenceInfo> unTriggeredFences = getUntriggeredGeofences();
        mFences.addAll(unTriggeredFences);

        // Removes every earlier marker and circle so a redraw does not stack shapes on top of the
        // old ones.
        mMap.clear();
        for (MYTGeofenceMapFragment.FenceInfo fence : mFences) {
            Marker marker = mMap.addMarker(new MarkerOptions().position(fence.mLatLng).title(fence.mTitle));
            // Hue 120 is green and 0 is red in the marker hue scale, so triggered stops show green
            // and untriggered ones red.
            BitmapDescriptor bitDesc = BitmapDescriptorFactory.defaultMarker(fence.mTriggered ? 120 : 0);
            marker.setIcon(bitDesc);

            Circle circle = mMap.addCircle(new CircleOptions().center(fence.mLatLng));
            // The radius is in metres and is unboxed from an Integer here, so a fence reaching
            // this point needs a non-null radius.
            circle.setRadius(fence.mRadius);
        }
    }

    @Override
    public void onGlobalLayout() {
        // The width is 0 until the view has been laid out; the listener is removed at the first
        // positive width so this redraw happens once.
        int mapWidth = mMapView.getWidth();
        if (mapWidth > 0) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            updateView();
        }
    }

    @NonNull
    private List<FenceInfo> getUntriggeredGeofences() {
        // Turns the model's triggered entries into a list of stop ids so each tour geofence can be
        // checked with contains below.
        List<Integer> triggerdTourStopGeofencesIds = JSAArrayUtil.map(
                MYTApplication.getApplicationModel().getTriggeredTourStopGeofences(),
                new JSAArrayUtil.MapFunction<MYTApplicationModel.TriggeredTourStopGeofence, Integer>() {
                    @Nullable
                    @Override
                    public Integer map(@NonNull MYTApplicationModel.TriggeredTourStopGeofence pTriggeredTourStopGeofence) {
                        return pTriggeredTourStopGeofence.getStopId();
                    }
                });
        List<FenceInfo> geofences = new ArrayList<>();
        // Despite the method's name, both triggered and untriggered stops are returned; the
        // triggered flag is carried in each FenceInfo instead of being used to filter.
        for (MYTGeoFence currentTourGeofence : MYTApplication.getApplicationModel().getCurrentTourGeofences()) {
            if (currentTourGeofence instanceof MYTTourStop && !currentTourGeofence.isBeacon()) {
                boolean triggered = triggerdTourStopGeofencesIds.contains(currentTourGeofence.getUniqueId());
                // work out the type
                Integer altitudeMin = currentTourGeofence.getGeofenceMinAltitude();
                Integer altitudeMax = currentTourGeofence.getGeofenceMaxAltitude();
                Double degrees = MYTGeoFenceUtil.getGeofenceLineDegrees(currentTourGeofence.getBeaconAttributes());
                // Altitude bounds take precedence over line degrees: min altitude 100 with 45
                // degrees gives ALTITUDE, no altitudes with 45 degrees gives LINE, and no
                // altitudes with null degrees gives NORMAL.
                FenceInfo.FenceType type = altitudeMin != null || altitudeMax != null ?
                        FenceInfo.FenceType.ALTITUDE : degrees != null ? FenceInfo.FenceType.LINE : FenceInfo.FenceType.NORMAL;
                geofences.add(new FenceInfo(
                        currentTourGeofence.getTitle(),
                        triggered,
                        new LatLng(currentTourGeofence.getGeofenceLatitude(), currentTourGeofence.getGeofenceLongitude()),
                        currentTourGeofence.getGeofenceRadius(),
                        type
                ));
            }
        }

        return geofences;
    }

    /**
     * Callbacks from the fragment to the hosting activity.
     */
    public interface FragmentListener {
    }

    /**
     * Fields are final, so each instance is a snapshot of one geofence, taken when updateView
     * rebuilds the list.
     */
    private static class FenceInfo {

        final String mTitle;
        final boolean mTriggered;
        final LatLng mLatLng;
        final Integer mRadius;
        final MYTGeofenceMapFragment.FenceInfo.FenceType mType;

        FenceInfo(String pTitle, boolean pTriggered, LatLng pLatLng, Integer pRadius, MYTGeofenceMapFragment.FenceInfo.FenceType pType) {
            mTitle = pTitle;
            mTriggered = pTriggered;
            mLatLng = pLatLng;
            mRadius = pRadius;
            mType = pType;
        }

        enum FenceType {
            NORMAL, ALTITUDE, LINE
        }

    }
}
