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
import java.util.Arrays;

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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(MYTFileUtil.getTourStorageFolder(21), "attachments/2103/sea_wall.mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(8000, 0));

        // the tour opened at its lookout; the location service follows the tour
        Robolectric.buildActivity(MYTTourStopActivity.class, MYTTourStopActivity.buildIntentForTourStopNotification(mApplication, 21, 1104)).setup();
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return mNotifications.getNotification(-3) != null;
            }
        }, 10000);

        // walking to the sea wall, 50 m around its point
        mLocationManager.simulateLocation(location(-41.2866, 174.7765));
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                MYTTourStop playing = MYTApplication.getMediaPlayerMixin().getTourStopPlaying();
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
     * A stop triggers only inside its radius, within its altitude range, and, for a line, on a fix
     * in box B after one in box A (the half of the circle to the right of the line's heading).
     */
    @Test
    public void stopFenceNeedsItsRadiusAltitudeAndLineBoxOrder() throws Exception {
        MYTApplication.getApplicationModel().setCurrentTourStops(Arrays.asList(
                stop(9001, "Radius", -41.30, 174.80, "<geofence-radius>20</geofence-radius>"),
                stop(9002, "Altitude", -41.31, 174.80, "<geofence-min-altitude>10</geofence-min-altitude><geofence-max-altitude>50</geofence-max-altitude>"),
                stop(9003, "Line", -41.32, 174.80, "<geofence-radius>40</geofence-radius><beacon-attributes>{\"type\":\"line\",\"degrees\":0}</beacon-attributes>")));
        MYTLocationService.start(mApplication, 99, "Test tour");
        Intent start;
        do {
            start = shadowOf(mApplication).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(MYTLocationService.class.getName()));
        Robolectric.buildService(MYTLocationService.class, start).create().startCommand(0, 1);

        // 25 m and then 15 m north of a 20 m fence
        assertFalse(triggers(9001, -41.30 + 25 / METRES_PER_DEGREE, 174.80, 0));
        assertTrue(triggers(9001, -41.30 + 15 / METRES_PER_DEGREE, 174.80, 0));

        // above and then inside 10-50 m
        assertFalse(triggers(9002, -41.31, 174.80, 100));
        assertTrue(triggers(9002, -41.31, 174.80, 30));

        // a line heading north: box B (west) first does not count, box A (east) and then B does
        double east = 20 / (METRES_PER_DEGREE * Math.cos(Math.toRadians(41.32)));
        assertFalse(triggers(9003, -41.32, 174.80 - east, 0));
        assertFalse(triggers(9003, -41.32, 174.80 + east, 0));
        assertTrue(triggers(9003, -41.32, 174.80 - east, 0));
    }

    private boolean triggers(int stopId, double latitude, double longitude, double altitude) {
        // a fix every 2 s, as the service asks for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = location(latitude, longitude);
        location.setAltitude(altitude);
        mLocationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return mNotifications.getNotification(stopId) != null;
    }

    /**
     * A stop of tour 99 as the tour package's point XML has it.
     */
    private static MYTTourStop stop(int id, String name, double latitude, double longitude, String geofence) throws Exception {
        MYTTourStop stop = MYTApplication.getXmlMapper().read(MYTTourStop.class, "<point><id>" + id + "</id><version-group-id>" + id
                + "</version-group-id><name>" + name + "</name><lat>" + latitude + "</lat><lng>" + longitude + "</lng>" + geofence + "</point>");
        stop.setTourVersionGroupId(99);
        return stop;
    }

    private static final double METRES_PER_DEGREE = 111320;

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
