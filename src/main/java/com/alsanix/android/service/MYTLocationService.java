/*
 * Runs as a foreground service that polls the fused location provider and decides when the user
 * has entered a tour stop's circular fence, optionally gated by altitude bounds and a two-box line
 * test. onCreate builds two high-accuracy requests (every 2000 ms and every 500 ms) with matching
 * callbacks, and each onStartCommand refreshes the foreground notification and re-selects the
 * active request, using the faster one while the application model lists any closely monitored
 * fences. Each fix is sent to the geofence log listeners and then checked against every
 * current-tour stop that is not a beacon and not yet triggered, and any stop within its radius
 * goes through checkIfFenceTriggered. A trigger updates the model's triggered and closely
 * monitored sets, can post a notification and notifies the tour geofence listeners. When no
 * closely monitored fences remain it calls update, so the next start command switches back to the
 * slower request.
 */
package com.alsanix.android.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment.GeofenceEvent;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * This service is used to detect when the user is within a geofence
 *
 * It does this with a custom location listener rather than using geofences.
 *
 * While any fences are closely monitored, the service switches to faster location updates
 * so that the user doesn't get too much delay in notifications when within range.
 */
public class MYTLocationService extends Service {

    private static final String TAG = "MYTLocationService";

    private static final String CHANNEL_ID = "LocationService";

    /**
     * Foreground notification ID, kept apart from the media player service's -4 so the two
     * notifications can be shown together.
     */
    private static final int NOTIFICATION_ID = -3;

    /**
     * Intent extra keys read in onStartCommand; start sends both, while update sends only the tour
     * ID.
     */
    private static final String EXTRA_TOUR_ID = "EXTRA_TOUR_ID";
    private static final String EXTRA_TOUR_NAME = "EXTRA_TOUR_NAME";

    /**
     * Last non-empty tour name received, kept across start commands so that update calls, which
     * carry no name, still give the notification its title; cleared in onDestroy.
     */
    private String mTourName;

    private LocationRequest mLocationRequest; // low resource intensity
    private LocationCallback mLocationCallback;

    private LocationRequest mFasterLocationRequest; // higher resource consumption, used while fences are closely monitored
    private LocationCallback mFasterLocationCallback;

    /**
     * Created in createLocationRequest; stopLocationListener checks it for null before removing
     * updates.
     */
    private FusedLocationProviderClient mFusedLocationClient;

//    -------------------------------------------------------------------------------------------------
//    MARK: Static
//    -------------------------------------------------------------------------------------------------

    /**
     * Convenience method to start the location service.
     *
     * @param context the calling context
     * @param tourId the tour ID that the user is monitoring geofences for
     * @param tourName the tour's name (used on Notification when in the foreground)
     */
    public static void start(@NonNull Context context, int tourId, @NonNull String tourName) {
        Intent intent = new Intent(context, MYTLocationService.class);
        intent.putExtra(EXTRA_TOUR_ID, tourId);
        intent.putExtra(EXTRA_TOUR_NAME, tourName);

        context.startService(intent);
    }

    /**
     * Re-sends only the tour ID, so onStartCommand keeps the stored tour name, rebuilds the
     * notification and re-chooses between the slow and fast location requests.
     */
    public static void update(@NonNull Context context, int tourId) {
        Intent intent = new Intent(context, MYTLocationService.class);
        intent.putExtra(EXTRA_TOUR_ID, tourId);

        context.startService(intent);
    }

    /**
     * Convenience method to stop the location service.
     *
     * @param context the calling context
     */
    public static void stop(@NonNull Context context) {
        Intent intent = new Intent(context, MYTLocationService.class);
        // Stopping leads to onDestroy, which removes both location callbacks and drops the
        // foreground notification.
        context.stopService(intent);
    }

//    -------------------------------------------------------------------------------------------------
//    MARK: Service Life-cycle
//    -------------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs through start and stop intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(TAG);
        }

        // The client, both requests and both callbacks are built once per service instance, before
        // any onStartCommand, because startLocationListener uses them on every start.
        createLocationRequest();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The tour ID extra is used as the tour's version group ID for the notification's intent,
        // and it falls back to -1 when the extra is absent.
        int versionGroupId = intent.getIntExtra(EXTRA_TOUR_ID, -1);
        String tourName = intent.getStringExtra(EXTRA_TOUR_NAME);

        // Only a non-empty name replaces the stored one, so an update intent without a name keeps
        // the previous title.
        if (!TextUtils.isEmpty(tourName)) {
            mTourName = tourName;
        }

        // startForeground runs again on every start command, which replaces the notification and
        // its tap intent under the same ID.
        showNotification(versionGroupId, mTourName);

        startLocationListener();

        // START_NOT_STICKY means the system does not recreate the service after killing it; it
        // runs again only after another explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(TAG);
        }

        stopLocationListener();

        mTourName = null;
    }

//    -------------------------------------------------------------------------------------------------
//    MARK: Notification
//    -------------------------------------------------------------------------------------------------

    private void showNotification(int versionGroupId, @NonNull String tourName) {
        // Tapping the notification opens the tour stop screen built for this version group ID.
        Intent tourIntent = MYTTourStopActivity.buildIntentForServiceNotification(getApplicationContext(), versionGroupId);

        // On API 26 and above the channel has to exist before the notification is posted under
        // CHANNEL_ID.
        createNotificationChannel();

        // Request code 1 keeps this PendingIntent apart from the media player service's code 2,
        // and FLAG_UPDATE_CURRENT swaps in the latest tour intent's extras.
        PendingIntent stopPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                1, // request code
                tourIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        // The tour name fills the string resource's %s placeholder.
        String title = String.format(getString(R.string.location_service_title_s), tourName);
        String subtitle = getString(R.string.location_service_subtitle);

        notificationBuilder.setSmallIcon(R.drawable.ic_action_geofence_white)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setContentIntent(stopPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle)) // this allows multi-line text
                .setChannelId(CHANNEL_ID);

        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.location_notification_channel_name);

            // IMPORTANCE_LOW shows the ongoing notification without a sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

//    -------------------------------------------------------------------------------------------------
//    MARK: Location Updates
//    -------------------------------------------------------------------------------------------------

    /**
     * Listens to location changes, using the faster request while any fences are closely monitored.
     */
    private void startLocationListener() {
        // Location updates are only requested when the fine location permission has been granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // The rate depends only on the model's closely monitored fences, so whatever changes
            // that list has to call update for the new rate to take effect.
            boolean isFasterListener = !MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty();

            if (isFasterListener) {
                // The other callback is removed first, so only one of the two update rates is
                // requested at a time.
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                mFusedLocationClient.requestLocationUpdates(mFasterLocationRequest, mFasterLocationCallback, null);
            } else {
                mFusedLocationClient.removeLocationUpdates(mFasterLocationCallback);
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
            }

            // Log listeners are told which rate is now active; without the fine location
            // permission nothing is requested and they are not notified.
            for (MYTGeofenceLogListener listener : MYTApplication.getApplicationModel().getGeofenceLogListeners()) {
                listener.onLocationListenerUpdated(isFasterListener);
            }
        }
    }

    private void stopLocationListener() {
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mFasterLocationCallback);
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    protected void createLocationRequest() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationRequest = new LocationRequest();
        // The base request asks for a high-accuracy fix every 2000 ms.
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                {
                    // Only the newest location in a batch is checked; any earlier fixes in the
                    // same result are ignored.
                    Location location = locationResult.getLastLocation();

                    // Location.getAltitude returns 0.0 when the fix has no altitude, and that
                    // value is still compared against a stop's altitude bounds.
                    double altitude = location.getAltitude();
                    LatLng locationCoord = new LatLng(location.getLatitude(), location.getLongitude());

                    dispatchGeofenceLogEvent(GeofenceEvent.createBasicLocationEvent(locationCoord, altitude));

                    // The untriggered list is rebuilt on every fix, so a stop drops out as soon as
                    // checkIfFenceTriggered records it as triggered.
                    for (MYTTourStop tourStop : getUntriggeredGeofences()) {
                        if (isFenceInRange(tourStop, locationCoord)) {
                            checkIfFenceTriggered(MYTLocationService.this, tourStop, altitude, locationCoord);
                        }
                    }
                }

            }
        };

        mFasterLocationRequest = new LocationRequest();
        // The faster request asks for a fix every 500 ms, four times the base rate, also at high
        // accuracy.
        mFasterLocationRequest.setInterval(500);
        mFasterLocationRequest.setFastestInterval(500);
        mFasterLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mFasterLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                {
                    // Same handling as the base callback, so fence checks behave the same at
                    // either rate.
                    Location location = locationResult.getLastLocation();

                    double altitude = location.getAltitude();
                    LatLng locationCoord = new LatLng(location.getLatitude(), location.getLongitude());

                    dispatchGeofenceLogEvent(GeofenceEvent.createBasicLocationEvent(locationCoord, altitude));

                    for (MYTTourStop tourStop : getUntriggeredGeofences()) {
                        if (isFenceInRange(tourStop, locationCoord)) {
                            checkIfFenceTriggered(MYTLocationService.this, tourStop, altitude, locationCoord);
                        }
                    }
                }

            }
        };
    }

//    -------------------------------------------------------------------------------------------------
//    MARK: Geofencing
//    -------------------------------------------------------------------------------------------------

    @NonNull
    private List<MYTTourStop> getUntriggeredGeofences() {
        // Collects the stop IDs of every triggered geofence, to compare against each fence's
        // unique ID.
        List<Integer> versionIds = JSAArrayUtil.map(MYTApplication.getApplicationModel().getTriggeredTourStopGeofences(), new JSAArrayUtil.MapFunction<MYTApplicationModel.TriggeredTourStopGeofence, Integer>() {
            @Override
            public Integer map(MYTApplicationModel.TriggeredTourStopGeofence geofence) {
                return geofence.getStopId();
            }
        });

        List<MYTTourStop> foundTourStops = new ArrayList<>();

        for (MYTGeoFence currentTourStop : MYTApplication.getApplicationModel().getCurrentTourGeofences()) {
            // Keeps only tour stops that are not beacons and whose unique ID is not already
            // triggered.
            if (currentTourStop instanceof MYTTourStop
                    && !currentTourStop.isBeacon()
                    && !versionIds.contains(currentTourStop.getUniqueId())) {
                foundTourStops.add((MYTTourStop) currentTourStop);
            }
        }

        return foundTourStops;
    }

    private boolean isFenceInRange(@NonNull MYTTourStop tourStop, @NonNull LatLng latLngLoc) {
        // distanceBetween writes the distance in metres to index 0 and bearings after it, so the
        // array needs at least three slots.
        float[] out = new float[3];

        Location.distanceBetween(tourStop.getGeofenceLatitude(), tourStop.getGeofenceLongitude(), latLngLoc.latitude, latLngLoc.longitude, out);

        float distanceToCentre = out[0];

        // The test is strict: with a 50 m radius, a fix 49.9 m from the centre is in range and one
        // at exactly 50 m is not.
        return distanceToCentre < tourStop.getGeofenceRadius();
    }

    private void checkIfFenceTriggered(@NonNull Context context, @NonNull MYTTourStop tourStop, double altitude, @NonNull LatLng locationLatLng) {
        // A null bound means no limit on that side; the altitude test runs only when at least one
        // bound is set.
        Integer minAltitude = tourStop.getGeofenceMinAltitude();
        Integer maxAltitude = tourStop.getGeofenceMaxAltitude();
        Double lineDegrees = MYTGeoFenceUtil.getGeofenceLineDegrees(tourStop.getBeaconAttributes());

        // On an altitude failure only a log event is sent and no state changes, so the same stop
        // is checked again on the next fix.
        if ((minAltitude != null || maxAltitude != null) && !MYTGeoFenceUtil.wasEventInAltitudeRange(altitude, minAltitude, maxAltitude)) {
            GeofenceEvent failedAltitudeEvent = GeofenceEvent.createForFailedAltitude(tourStop.getTitle(), locationLatLng, altitude, minAltitude, maxAltitude, false);
            dispatchGeofenceLogEvent(failedAltitudeEvent);
            return;
        }

        // Check the Line-Box
        if (lineDegrees != null) {
            // Builds two polygons (A and B) from the fence centre, radius and line angle, returned
            // as a tuple.
            JSATuple<ArrayList<LatLng>, ArrayList<LatLng>> lineBoxes = MYTGeoFenceUtil.createBoundsForHorizontalLineFence(
                                                                                tourStop.getGeofenceLatitude(),
                                                                                tourStop.getGeofenceLongitude(),
                                                                                tourStop.getGeofenceRadius(),
                                                                                lineDegrees);

            // false asks PolyUtil for non-geodesic edges when testing whether the fix lies inside
            // each polygon.
            boolean inBoxA = PolyUtil.containsLocation(locationLatLng, lineBoxes.getA(), false);
            boolean inBoxB = PolyUtil.containsLocation(locationLatLng, lineBoxes.getB(), false);

            if (MYTApplication.isDebugging()) {
                Log.d(TAG, "onPostExecute: Checking Line/Box for " + tourStop.getTitle());
            }

            if (MYTApplication.isDebugging()) {
                Log.d(TAG, "onPostExecute: Box A: " + inBoxA + " B: " + inBoxB);
            }

            // The line passes only when the fix is in box B and box A was recorded earlier for
            // this stop: a fix only in A records A and fails, a fix in neither fails as outside,
            // and a fix in B without a recorded A fails. A fix in both boxes takes the B branch
            // and does not record A.
            if (!inBoxB) {
                if (inBoxA) {
                    MYTApplication.getApplicationModel().addGeofenceLineEventForBoxA(tourStop.getUniqueId());

                    GeofenceEvent failedLineEvent = GeofenceEvent.createForFailedLine(tourStop.getTitle(), locationLatLng, altitude, true, false);
                    dispatchGeofenceLogEvent(failedLineEvent);
                } else {
                    GeofenceEvent failedLineOutsideEvent = GeofenceEvent.createForFailedLineOutside(tourStop.getTitle(), locationLatLng, altitude, false);
                    dispatchGeofenceLogEvent(failedLineOutsideEvent);
                }

                return;
            } else {
                if (!MYTApplication.getApplicationModel().hasGeofenceLineEventForBoxA(tourStop.getUniqueId())) {
                    GeofenceEvent failedLineEvent = GeofenceEvent.createForFailedLine(tourStop.getTitle(), locationLatLng, altitude, false, false);
                    dispatchGeofenceLogEvent(failedLineEvent);

                    return;
                }
            }
        }

        if (MYTApplication.isDebugging()) {
            Log.d(TAG, "onPostExecute: Showing notification " + tourStop.getTitle());
        }

        // The stop is no longer closely monitored, and that list decides which location rate is
        // used.
        MYTApplication.getApplicationModel().removeCloselyMonitoredFence(tourStop);

        // With no closely monitored fences left, update restarts the service command so
        // startLocationListener switches back to the 2000 ms request.
        if (MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty()) {
            if (MYTApplication.isDebugging()) {
                Log.d(TAG, "Stopping FasterLocationService!");
            }

            if (MYTApplication.isDebugging()) {
                Toast.makeText(context, "Should stop fast listener", Toast.LENGTH_SHORT).show();
            }

            update(context, tourStop.getTourVersionGroupId());
        }

        // Reports entry under the path /app/<app_id>/tour/<tour version group>/stop/<stop version
        // group>/geofence with a value of 0.
        MYTGoogleAnalyticsUtil.sendEvent("tour_geofence",
                "geofence_entered",
                String.format("/app/%s/tour/%s/stop/%s/geofence",
                        context.getString(R.string.app_id),
                        tourStop.getTourVersionGroupId(),
                        tourStop.getVersionGroupId()),
                0L);

        List<Integer> versionIds = JSAArrayUtil.map(MYTApplication.getApplicationModel().getTriggeredTourStopGeofences(),
                new JSAArrayUtil.MapFunction<MYTApplicationModel.TriggeredTourStopGeofence, Integer>() {
                    @Override
                    public Integer map(MYTApplicationModel.TriggeredTourStopGeofence geofence) {
                        return geofence.getStopId();
                    }
                });

        // Checked before addTriggeredTourStopGeofence below, so the notification and listener
        // callbacks go out only if the stop was not already recorded.
        boolean alreadyTriggered = versionIds.contains(tourStop.getUniqueId());

        if (!alreadyTriggered) {
            MYTGeofenceIntentService.sendNotification(context,
                    tourStop,
                    MYTGeofenceIntentService.buildTourStopIntent(context, tourStop));
        }

        // Recording the trigger keeps getUntriggeredGeofences from returning this stop on later
        // fixes, and any registered system geofence under the stop's request ID is removed.
        MYTApplication.getApplicationModel().addTriggeredTourStopGeofence(tourStop);
        MYTGeoFenceUtil.removeGeoFences(Collections.singletonList(MYTGeoFenceUtil.createRequestId(tourStop)));

        // Tells the log event which optional checks this stop had to pass.
        boolean wasConstrainedByAltitude = minAltitude != null || maxAltitude != null;
        boolean wasConstrainedByLineDegrees = lineDegrees != null;

        GeofenceEvent triggeredEvent = GeofenceEvent.createForTriggered(tourStop.getTitle(), locationLatLng, altitude, wasConstrainedByAltitude, wasConstrainedByLineDegrees, false);
        dispatchGeofenceLogEvent(triggeredEvent);

        List<MYTTourGeofenceListener> geofenceListeners = MYTApplication.getApplicationModel().getGeofenceListeners();

        // With no tour geofence listeners, an IllegalStateException is reported instead of a
        // callback; the notification has already been sent.
        if (geofenceListeners.isEmpty()) {
            MYTRaygunUtil.sendException(new IllegalStateException("No Listeners - cannot play audio"));
        } else if (!alreadyTriggered) {
            for (MYTTourGeofenceListener geofenceListener : geofenceListeners) {
                geofenceListener.onGeofenceTriggered(tourStop.getTourVersionGroupId(), tourStop.getVersionGroupId());
            }

        }
    }

    /**
     * Fans each event out to every log listener currently registered in the application model.
     */
    private void dispatchGeofenceLogEvent(@NonNull GeofenceEvent event) {
        for (MYTGeofenceLogListener listener : MYTApplication.getApplicationModel().getGeofenceLogListeners()) {
            listener.onGeofenceEvent(event);
        }
    }
}
