package com.alsanix.android.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTSplashActivity;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.util.MYTMapUtil;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return mMap.getMarkers().size() == 3;
            }
        }, 10000);
        assertEquals(Arrays.asList("Harbour Museum", "Old Town Heritage Walk", "Waterfront Walk"), markerTitles());

        // zoomed out, the three tours become one cluster whose window lists them
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, 10));
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return mMap.getMarkers().size() == 1;
            }
        }, 10000);
        Marker cluster = mMap.getMarkers().get(0);
        mMap.clickMarker(cluster);
        mMap.clickInfoWindow(cluster);
        shadowOf(Looper.getMainLooper()).idle();

        MYTMapTourSelectionDialogFragment dialog = (MYTMapTourSelectionDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MYTMapTourSelectionDialogFragment.TAG);
        ListView list = (ListView) dialog.getView().findViewById(R.id.listview);
        int museum = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (((MYTMapUtil.MyItem) list.getItemAtPosition(i)).mName.equals("Harbour Museum")) {
                museum = i;
            }
        }
        assertEquals(3, list.getCount());
        list.performItemClick(null, museum, museum);

        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTTourDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(23, details.getIntExtra("tour_version_group_id_extra", -1));
    }

    private List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : mMap.getMarkers()) {
            titles.add(marker.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }
}
