/*
 * Drives the geofence log under Robolectric with simulated GPS fixes and a test server. The test
 * grants location, starts tour 21, and waits for the location service's notification. It then
 * opens the log from the stop's menu, reads the fences from the map tab's markers and circles, and
 * feeds two fixes through fix. It compares the Active and Fence Events lists through rows. The
 * fields hold the application context and the map, which the map callback sets and the test reads.
 */
package com.alsanix.android.ui;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceActiveLogFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The geofence log (the tour stop screen's menu opens it in debug builds): its Active tab lists the
 * tour's fences with their kind and state, Fence Events the location service's events, newest
 * first, and Map the fences not yet triggered.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTGeofenceLogActivityTest {

    /**
     * Approximate length of one degree of latitude, which is also one degree of longitude at the
     * equator. It is used to turn a distance in metres into degrees.
     */
    private static final double METRES_PER_DEGREE = 111320;

    private final Application mApplication = RuntimeEnvironment.getApplication();
    /**
     * This field is set by the map-ready callback and read right after getMapAsync returns.
     */
    private GoogleMap mMap;

    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    @Test
    public void logShowsTheTourFencesTheirEventsAndMap() throws Exception {
        // Fine location is granted, and GPS is enabled below, so that the location service can
        // subscribe to fixes that simulateLocation delivers.
        shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MYTTourStopActivity tourStop = MYTTestUtil.startTour(21).get();
        // the location service follows the tour
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return shadowOf((NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-3) != null;
            }
        }, 10000);

        shadowOf(tourStop).clickMenuItem(R.id.menu_geofence_log);
        // The log activity is built from the intent that the menu click recorded, then idled so
        // its tab fragments attach.
        MYTGeofenceLogActivity log = Robolectric.buildActivity(MYTGeofenceLogActivity.class, shadowOf(tourStop).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = (TabLayout) log.findViewById(R.id.tabs);
        assertEquals(Arrays.asList("Active", "Fence Events", "Map"), Arrays.asList(tabs.getTabAt(0).getText().toString(),
                tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));
        MapView mapView = (MapView) fragment(log, MYTGeofenceMapFragment.class).getView().findViewById(R.id.map);
        // The lines below read mMap at once, so they depend on the callback having run inside
        // getMapAsync.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
            }
        });
        List<String> fences = new ArrayList<>();
        for (Marker marker : mMap.getMarkers()) {
            fences.add(marker.getTitle());
        }
        for (Circle circle : mMap.getCircles()) {
            fences.add(String.valueOf(circle.getRadius()));
        }
        // Marker titles come first, then the circle radii in metres. Each of the four fences has a
        // marker and a circle.
        assertEquals(Arrays.asList("The Sea Wall", "The Boat Sheds", "Harbour Panorama", "Harbour Lookout", "50.0", "20.0", "40.0", "50.0"), fences);
        // The location-updates menu item shows the current rate, which starts at SLOW.
        assertEquals("SLOW", ((Toolbar) log.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_location_updates_rate).getTitle().toString());

        // into the panorama line's box A, then to the boat sheds
        fix(locationManager, -41.2870, 174.7752 + 20 / (METRES_PER_DEGREE * Math.cos(Math.toRadians(41.2870))));
        fix(locationManager, -41.2861, 174.7771);

        // Each row is the title, the type view's text and the status. A blank status leaves
        // trailing spaces, as in "The Sea Wall P  ".
        assertEquals(Arrays.asList("The Sea Wall P  ", "The Boat Sheds P T", "Harbour Panorama L A", "Harbour Lookout P  "),
                rows(fragment(log, MYTGeoFenceActiveLogFragment.class), R.id.type_textview));
        // Passing 0 skips the middle view, so a row is title, space, status. The boat-sheds
        // trigger from the later fix comes first, and location events have an empty status.
        assertEquals(Arrays.asList("The Boat Sheds TRIGGERED", "(Location Event) ", "Harbour Panorama Fail: Line [A]", "(Location Event) "),
                rows(fragment(log, MYTGeoFenceEventFragment.class), 0));
    }

    private static void fix(ShadowLocationManager locationManager, double latitude, double longitude) {
        // The main looper's clock moves 2 s before each fix, so every fix carries a later
        // elapsed-realtime than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 5 m keeps each fix precise relative to the fence radii of 20–50 m.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
        // Idling delivers the fix to the location listeners, which run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first attached fragment of the given type, or fails the test with an
     * AssertionError naming the type.
     */
    private static <T extends Fragment> T fragment(MYTGeofenceLogActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Each row of the list as its title, the text of the middle view (if any) and its status.
     */
    private static List<String> rows(ListFragment fragment, int middleId) {
        ListView list = fragment.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for every position,
            // independent of what the ListView has laid out.
            android.view.View row = list.getAdapter().getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.title_textview)).getText().toString();
            if (middleId != 0) {
                text += " " + ((TextView) row.findViewById(middleId)).getText();
            }
            rows.add(text + " " + ((TextView) row.findViewById(R.id.status_textview)).getText());
        }
        return rows;
    }
}
