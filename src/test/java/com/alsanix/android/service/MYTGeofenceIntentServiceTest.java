/*
 * Exercises geofence handling with Robolectric's location and notification shadows. setUp grants
 * fine location and enables both location and the GPS provider, so fixes simulated on the GPS
 * provider are delivered. The first test places a fix at the app's geofence, waits for
 * notification 1 and then for geofence row 1 to be marked triggered, and follows the
 * notification's content intent to the geofence page. The second starts tour 21, waits until the
 * geofencing client holds request id "true1104", and walks fixes through moveTo to check the
 * altitude rule and the single notification.
 */
package com.alsanix.android.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofences: the packaged app data's geofence is monitored once the content has loaded, and
 * reaching it posts its notification and marks it triggered; a tour's stops are monitored while
 * it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTGeofenceIntentServiceTest {

    /**
     * A JUnit rule, applied around each test.
     */
    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    private Application mApplication;
    private ShadowLocationManager mLocationManager;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mLocationManager = shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE));
        mLocationManager.setLocationEnabled(true);
        mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mNotifications = shadowOf((NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void reachingTheAppGeofencePostsItsNotificationAndMarksItTriggered() throws Exception {
        MYTTestUtil.startFromLauncher();
        // the waterfront geofence of app.json: 100 m around this point
        mLocationManager.simulateLocation(location(-41.2866, 174.7768));
        // Polls, with 10000 as the limit, until notification id 1 exists.
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return mNotifications.getNotification(1) != null;
            }
        }, 10000);

        Notification notification = mNotifications.getNotification(1);
        assertEquals("Welcome to the waterfront", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Polled rather than asserted at once, since the test does not assume the row is written
        // before the notification appears; if queryForId(1) finds no row, holds throws.
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() throws Exception {
                return MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class).queryForId(1).isTriggered();
            }
        }, 10000);

        // the notification opens the geofence's page
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MYTGeoFenceActivity.class.getName(), intent.getComponent().getClassName());
        MYTGeoFenceActivity activity = Robolectric.buildActivity(MYTGeoFenceActivity.class, intent).setup().get();
        // The test waits until the WebView has received data with a base URL before checking the
        // page's content.
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null;
            }
        }, 10000);
        assertEquals("Welcome to the waterfront", activity.getTitle().toString());
        // The loaded HTML must contain the geofence's message text.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("You have reached the waterfront."));
    }

    /**
     * On a tour, the stops' fences are monitored under "true" request ids. Entering the lookout's
     * fence below its altitude range (5-30 m) keeps it closely monitored; entering it inside the
     * range notifies once, also with the location service watching the same stop.
     */
    @Test
    public void enteringATourStopsFenceChecksItsAltitudeAndNotifiesOnce() throws Exception {
        MYTTestUtil.startTour(21);
        final GeofencingClient geofences = LocationServices.getGeofencingClient(mApplication);
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                // The walk below only means something once the tour's fences are registered under
                // this id.
                return geofences.getRequestIds().contains("true1104");
            }
        }, 10000);

        // at the foot of the lookout's ramp
        moveTo(-41.2853, 174.7784, 1);
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return !MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty();
            }
        }, 10000);
        assertEquals(1104, MYTApplication.getApplicationModel().getCloselyMonitoredFences().get(0).getVersionGroupId());
        // No notification yet: the fix's 1 m is below the 5-30 m range.
        assertNull(mNotifications.getNotification(1104));

        // away, and back on the lookout: one notification, and the fence is no longer monitored
        moveTo(-41.2900, 174.7784, 1);
        moveTo(-41.2853, 174.7784, 12);
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                // Both must hold: the notification is posted, and request id true1104 is gone from
                // the client.
                return mNotifications.getNotification(1104) != null && !geofences.getRequestIds().contains("true1104");
            }
        }, 10000);
        assertEquals("Harbour Lookout", mNotifications.getNotification(1104).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ((NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1104);
        // After the notification is cancelled, the same leave-and-return would show a new one if
        // the stop could notify twice. moveTo has already drained the looper and the started
        // services, so the check can follow at once.
        moveTo(-41.2900, 174.7784, 1);
        moveTo(-41.2853, 174.7784, 12);
        assertNull(mNotifications.getNotification(1104));
    }

    /**
     * A fix at the place and altitude, 2 s after the last one (the location service's rate), with
     * the services it starts run.
     */
    private void moveTo(double latitude, double longitude, double altitude) throws Exception {
        // Advances the main looper's clock 2 s first, so each fix arrives at the rate the location
        // service expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = location(latitude, longitude);
        location.setAltitude(altitude);
        // Read after the clock was advanced, so the fix's elapsed time matches it.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        mLocationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the application's shadow has no started service pending.
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(mApplication).peekNextStartedService() == null;
            }
        }, 10000);
    }

    /**
     * Sets accuracy 5 and the wall-clock time. The elapsed-realtime stamp is set only by moveTo,
     * not for the first test's fix.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
