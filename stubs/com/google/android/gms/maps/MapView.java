// Stand-in for the Google Maps Android API's MapView (com.google.android.gms.maps); the served Play services maps
// library is AndroidX-based and this code uses the support library. An empty FrameLayout (it can be inflated from a
// layout) that owns a GoogleMap from onCreate until onDestroy; its size is the map's viewport. The owner forwards
// the lifecycle, as with the real view.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private boolean mResumed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Creates the map, with the camera saved by onSaveInstanceState if any, and hands it to waiting callbacks. */
    public void onCreate(Bundle savedInstanceState) {
        MapsInitializer.initialize(getContext());
        mMap = new GoogleMap(this);
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (camera != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2]));
        }
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            callback.onMapReady(mMap);
        }
        mPendingCallbacks.clear();
    }

    /** Hands over the map at once when it exists, else when onCreate makes it. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap != null) {
            callback.onMapReady(mMap);
        } else {
            mPendingCallbacks.add(callback);
        }
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public void onDestroy() {
        if (mMap != null) {
            mMap.clear();
            mMap = null;
        }
        mPendingCallbacks.clear();
    }

    /** Nothing is drawn here, so the map holds no tiles or images to free. */
    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mMap != null) {
            LatLng target = mMap.getCameraPosition().target;
            outState.putDoubleArray(STATE_CAMERA, new double[] {target.latitude, target.longitude, mMap.getCameraPosition().zoom});
        }
    }
}
