package com.alsanix.android.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.server.model.MYTJsonGeoFence;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.j256.ormlite.dao.Dao;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.util.MYTGeoFenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App-wide geofences: the packaged app data's geofence is monitored once the content has loaded, and
 * reaching it posts its notification and marks it triggered.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTGeofenceIntentServiceTest {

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
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return mNotifications.getNotification(1) != null;
            }
        }, 10000);

        Notification notification = mNotifications.getNotification(1);
        assertEquals("Welcome to the waterfront", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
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
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null;
            }
        }, 10000);
        assertEquals("Welcome to the waterfront", activity.getTitle().toString());
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("You have reached the waterfront."));
    }

    /**
     * The request id's prefix tells an app geofence ("false") from a tour stop's ("true") with the
     * same number: only the app geofence is looked up and notified.
     */
    @Test
    public void requestIdPrefixTellsAppGeofencesFromTourStops() throws Exception {
        Dao<MYTDbGeoFence, Integer> table = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
        MYTDbGeoFence museum = geofence(7, "At the museum");
        MYTDbGeoFence wharf = geofence(8, "At the wharf");
        table.create(museum);
        table.create(wharf);
        MYTTourStop stop = MYTApplication.getXmlMapper().read(MYTTourStop.class, "<point><id>8</id><version-group-id>8</version-group-id><name>Wharf stop</name></point>");
        assertEquals("false7", MYTGeoFenceUtil.createRequestId(museum));
        assertEquals("true8", MYTGeoFenceUtil.createRequestId(stop));

        List<Geofence> entered = Arrays.asList(circle(MYTGeoFenceUtil.createRequestId(museum)), circle(MYTGeoFenceUtil.createRequestId(stop)));
        Intent event = GeofencingEvent.newTransitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location(-41.2866, 174.7768));
        Robolectric.buildService(MYTGeofenceIntentService.class, event).create().startCommand(0, 1);
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() throws Exception {
                return MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class).queryForId(7).isTriggered();
            }
        }, 10000);

        assertEquals("At the museum", mNotifications.getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, mNotifications.size());
        assertFalse(table.queryForId(8).isTriggered());
    }

    private static MYTDbGeoFence geofence(int id, String title) throws Exception {
        return new MYTDbGeoFence(MYTApplication.getJsonMapper().readValue("{\"id\":" + id + ",\"title\":\"" + title
                + "\",\"body\":\"<p>" + title + "</p>\",\"alert_message\":\"" + title + "\",\"latitude\":\"-41.2865\",\"longitude\":\"174.7762\",\"radius\":100}",
                MYTJsonGeoFence.class));
    }

    private static Geofence circle(String requestId) {
        return new Geofence.Builder().setRequestId(requestId).setCircularRegion(-41.2865, 174.7762, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
