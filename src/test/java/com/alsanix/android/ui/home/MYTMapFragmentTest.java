/*
 * Builds the home activity from a launcher start, opens the map with the header button, and stores
 * the GoogleMap from getMapAsync in mMap, which both helpers read. waitForMarkers polls the marker
 * count until it matches, so every marker assertion first waits for the map to finish placing
 * markers. The test checks the three tour markers and the one tile overlay, then zooms out until
 * they merge into a single cluster marker. It opens that cluster's info window and follows the
 * selection dialog to the details intent of the chosen tour.
 */
package com.alsanix.android.ui.home;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.util.MYTMapUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map of tours: the tours tab's map button shows a marker per tour over the content server's
 * online tiles; zoomed out they cluster, and the cluster's window lists them in
 * MYTMapTourSelectionDialogFragment, where a tour opens its details.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTMapFragmentTest {

    /**
     * Serves the stubbed content for the test, including the tile bytes that are compared with the
     * file under stubs/contentserver.
     */
    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    /**
     * Set only by the map-ready callback, so waitForMarkers and markerTitles depend on that
     * callback having run.
     */
    private GoogleMap mMap;

    @Test
    public void mapButtonShowsToursWhoseClusterOpensATour() throws Exception {
        Intent home = MYTTestUtil.startFromLauncher();
        FragmentActivity activity = Robolectric.buildActivity(MYTHomeActivity.class, home).setup().get();
        // Runs the tasks the activity posted during setup, so its views are ready before the
        // header button is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.header_map_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
            }
        });
        // Three markers means each tour is plotted on its own at the starting zoom.
        waitForMarkers(3);
        // markerTitles sorts the titles, so this list is alphabetical and does not follow the
        // map's marker order.
        assertEquals(Arrays.asList("Harbour Museum", "Old Town Heritage Walk", "Waterfront Walk"), markerTitles());
        assertEquals(1, mMap.getTileOverlays().size());
        // the online tile under the map's centre at its zoom, from the test's server
        Tile tile = mMap.getTileOverlays().get(0).getTile(64585, 41034, (int) mMap.getCameraPosition().zoom);
        // The served tile must equal the stub file byte for byte; the x and y passed above are the
        // same numbers that appear in that file's path.
        assertArrayEquals(Files.readAllBytes(new File("stubs/contentserver/data/tiles/16/64585/41034.png").toPath()), tile.data);

        // Keeps the centre and sets zoom 10; the three markers are expected to merge at this zoom,
        // so waiting for exactly one marker waits for the clustering.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, 10));
        waitForMarkers(1);
        Marker cluster = mMap.getMarkers().get(0);
        mMap.clickMarker(cluster);
        // The marker is clicked first so its info window is showing; the click on that window
        // leads to the selection dialog.
        mMap.clickInfoWindow(cluster);
        // Lets the dialog's fragment transaction commit so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();

        MYTMapTourSelectionDialogFragment dialog = (MYTMapTourSelectionDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MYTMapTourSelectionDialogFragment.TAG);
        ListView list = (ListView) dialog.getView().findViewById(R.id.listview);
        assertEquals(3, list.getCount());
        // Finds the row by name because the dialog's order is not asserted; a click is made for
        // every row whose name matches.
        for (int i = 0; i < list.getCount(); i++) {
            if (((MYTMapUtil.MyItem) list.getItemAtPosition(i)).mName.equals("Harbour Museum")) {
                list.performItemClick(null, i, i);
            }
        }

        // Only the recorded intent is checked and no details activity is built; -1 is the default
        // that would show the extra is missing.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTTourDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(23, details.getIntExtra("tour_version_group_id_extra", -1));
    }

    /**
     * Passes the condition to runUntil with a 10000 limit; the count must match exactly, so a
     * partly drawn or partly clustered map keeps it waiting.
     */
    private void waitForMarkers(final int count) throws Exception {
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return mMap.getMarkers().size() == count;
            }
        }, 10000);
    }

    /**
     * Sorting makes the comparison independent of the order the map returns its markers in.
     */
    private List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : mMap.getMarkers()) {
            titles.add(marker.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }
}
