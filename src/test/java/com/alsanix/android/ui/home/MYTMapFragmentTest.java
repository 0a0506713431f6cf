package com.alsanix.android.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTSplashActivity;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTMapFragmentTest {

    private GoogleMap mMap;

    @Test
    public void mapButtonShowsToursAsClusteredMarkers() throws Exception {
        final ActivityController<MYTSplashActivity> splash = Robolectric.buildActivity(MYTSplashActivity.class).setup();
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return splash.get().isFinishing();
            }
        }, 30000);
        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        final FragmentActivity activity = Robolectric.buildActivity(MYTHomeActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.header_map_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MapView mapView = (MapView) activity.findViewById(R.id.map);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
            }
        });
        System.out.println("mapView width " + mapView.getWidth() + " h " + mapView.getHeight() + " shown " + mapView.isShown() + " parent " + ((android.view.View) mapView.getParent()).getWidth());
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return !mMap.getMarkers().isEmpty();
            }
        }, 10000);
        for (Marker m : mMap.getMarkers()) System.out.println("marker " + m.getTitle() + " " + m.getPosition() + " zoom " + mMap.getCameraPosition().zoom);
        System.out.println("tiles " + mMap.getTileOverlays());
    }
}
