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

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTFileUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tour stop proximity: while a tour's stops are shown, MYTLocationService follows the location and
 * a stop whose fence is entered posts its notification and plays its audio.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTLocationServiceTest {

    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    private Application mApplication;
    private ShadowLocationManager mLocationManager;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        // Fine location is granted and the GPS provider enabled before either test opens the tour,
        // so the service finds both already in place.
        mApplication = RuntimeEnvironment.getApplication();
        shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mLocationManager = shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE));
        mLocationManager.setLocationEnabled(true);
        mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mNotifications = shadowOf((NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void enteringAStopsFenceOnTheTourPostsItsNotificationAndPlaysItsAudio() throws Exception {
        MYTTestUtil.startFromLauncher();
        MYTTestUtil.downloadTour(21);
        // Robolectric's media player plays only sources registered here, so this path must match
        // the one the app hands the player. MediaInfo gives an 8000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(MYTFileUtil.getTourStorageFolder(21), "attachments/2103/sea_wall.mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(8000, 0));

        // the tour opened at its lookout; the location service follows the tour
        Robolectric.buildActivity(MYTTourStopActivity.class, MYTTourStopActivity.buildIntentForTourStopNotification(mApplication, 21, 1104)).setup();
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                // No fix is simulated until notification -3 is posted. The wait gives up after
                // 10000.
                return mNotifications.getNotification(-3) != null;
            }
        }, 10000);

        // walking to the sea wall, 50 m around its point
        mLocationManager.simulateLocation(location(-41.2866, 174.7765));
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                MYTTourStop playing = MYTApplication.getMediaPlayerMixin().getTourStopPlaying();
                // The notification and the playback are checked together because either may come
                // first. The player must report version group 1101.
                return mNotifications.getNotification(1101) != null && playing != null && playing.getVersionGroupId() == 1101;
            }
        }, 10000);
        Notification notification = mNotifications.getNotification(1101);
        assertEquals("The Sea Wall", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MYTTourStopActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1101, intent.getIntExtra("stop_version_group_id_extra", -1));
    }

    /**
     * A stop triggers only inside its radius (the boat sheds' 20 m), within its altitude range (the
     * lookout's 5-30 m), and, for a line (the panorama's, heading north), on a fix in box B after
     * one in box A (the half of the circle to the right of the line's heading).
     */
    @Test
    public void stopFenceNeedsItsRadiusAltitudeAndLineBoxOrder() throws Exception {
        MYTTestUtil.startTour(21);
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return mNotifications.getNotification(-3) != null;
            }
        }, 10000);

        // 25 m and then 15 m north of the boat sheds
        assertFalse(triggers(1102, -41.2861 + 25 / METRES_PER_DEGREE, 174.7771, 0));
        // The boat sheds' radius is 20 m. 25 / 111320 ≈ 0.000225° of latitude falls outside it,
        // and 15 m (≈ 0.000135°) falls inside.
        assertTrue(triggers(1102, -41.2861 + 15 / METRES_PER_DEGREE, 174.7771, 0));

        // above and then inside the lookout's range
        assertFalse(triggers(1104, -41.2853, 174.7784, 100));
        // The lookout accepts 5-30 m of altitude, so at the same point 100 m fails and 20 m
        // passes.
        assertTrue(triggers(1104, -41.2853, 174.7784, 20));

        // the panorama's line: box B (west) first does not count, box A (east) and then B does
        double east = 20 / (METRES_PER_DEGREE * Math.cos(Math.toRadians(41.2870)));
        // A degree of longitude shrinks with cos(latitude). 20 / (111320 × cos 41.287°) ≈ 20 /
        // 83646 ≈ 0.000239° puts each fix 20 m west or east of the line's point.
        assertFalse(triggers(1103, -41.2870, 174.7752 - east, 0));
        assertFalse(triggers(1103, -41.2870, 174.7752 + east, 0));
        assertTrue(triggers(1103, -41.2870, 174.7752 - east, 0));
    }

    private boolean triggers(int stopId, double latitude, double longitude, double altitude) {
        // a fix every 2 s, as the service asks for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The fix is built after the 2 s advance, so its elapsed-realtime stamp carries the
        // advanced clock.
        Location location = location(latitude, longitude);
        location.setAltitude(altitude);
        mLocationManager.simulateLocation(location);
        // Runs the main looper so the service has handled the fix before the notification is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // This only asks whether the stop's notification exists. Each stop's non-triggering fixes
        // must therefore come before its triggering one.
        return mNotifications.getNotification(stopId) != null;
    }

    /**
     * Metres in one degree of latitude. A degree of longitude is this times cos(latitude).
     */
    private static final double METRES_PER_DEGREE = 111320;

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Every fix claims 5 m accuracy, with both its wall-clock and elapsed-realtime stamps set
        // to now.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
