package com.alsanix.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTGeoFenceUtil.MYTGeoFenceException;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

import static com.alsanix.android.core.MYTApplication.isDebugging;

/**
 * A {@link IntentService} subclass to handle triggered {@link Geofence} events in the background.
 */
public class MYTGeofenceIntentService extends IntentService
{
  protected static final String TAG = MYTGeofenceIntentService.class.getSimpleName();

  private static final String CHANNEL_ID = "GeofenceService";

  public MYTGeofenceIntentService()
  {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    GeofencingEvent event = GeofencingEvent.fromIntent(intent);

    // Read before the error check; on error the event may carry no location.
    Location location = event.getTriggeringLocation();
    if (isDebugging())
    {
      Log.i(TAG, "onHandleIntent: " + location);
    }

    if (event.hasError())
    {
      String text = MYTGeoFenceUtil.getErrorString(event.getErrorCode());
      MYTGeoFenceException exception = new MYTGeoFenceException(text);
      exception.printStackTrace();
      MYTRaygunUtil.sendException(exception);
      return;
    }

    int geofenceTransition = event.getGeofenceTransition();

    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
    {
      List<Geofence> triggeredGeofenceList = event.getTriggeringGeofences();
      for (Geofence triggeredGeofence : triggeredGeofenceList)
      {
        if (isDebugging())
        {
          Log.i(TAG, "GeoFence Triggered: [" + geofenceTransition + "] " + triggeredGeofence);
        }

        String errorText;
        try
        {
          String requestId = triggeredGeofence.getRequestId();
          // The request id starts with "true" for a tour stop fence and with "false" for an app
          // geofence; the rest is the integer id.
          if (requestId.startsWith(String.valueOf(true)))
          {
            // replace strips every occurrence of the prefix text, not only the leading one.
            String data = requestId.replace(String.valueOf(true), "");
            // A non-numeric remainder throws NumberFormatException, caught below so the remaining
            // triggered fences are still handled.
            Integer tourStopId = Integer.valueOf(data);

            double altitude = location.getAltitude();
            LatLng eventLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            // The stop is looked up asynchronously; its checks and notification run in the task's
            // onPostExecute.
            getTourStop(tourStopId, altitude, eventLatLng, geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER);
          }
          else if (requestId.startsWith(String.valueOf(false)))
          {
            String data = requestId.replace(String.valueOf(false), "");

            // The id is looked up asynchronously; the notification is sent from the task's
            // onPostExecute.
            Integer geofenceId = Integer.valueOf(data);
            getAppGeofence(geofenceId);
          }
          else
          {
            errorText = "Geofence error: invalid request id" + requestId;
            MYTGeoFenceException exception = new MYTGeoFenceException(errorText);
            exception.printStackTrace();
            MYTRaygunUtil.sendException(exception);
          }
        }
        catch (NumberFormatException ex)
        {
          ex.printStackTrace();
          MYTRaygunUtil.sendException(ex);
        }
      }
    }
    else // Error case
    {
      String errorText = "Geofence transition error: invalid transition type " + geofenceTransition;
      MYTGeoFenceException exception = new MYTGeoFenceException(errorText);
      exception.printStackTrace();
      MYTRaygunUtil.sendException(exception);
    }
  }

  /**
   * Send the user a local notification.
   * <p>
   * On Android 5+, if the app is in the foreground, the notification is given high priority and an empty
   * vibration pattern via {@link NotificationCompat.Builder#setVibrate(long[])}.
   *
   * @param context  the Context
   * @param geofence the Geofence crossed
   * @param intent   the Intent to launch when the notification of this geofence is clicked
   */
  public static void sendNotification(@NonNull Context context, @NonNull MYTGeoFence geofence, @NonNull Intent intent)
  {
    createNotificationChannel(context);

    // The geofence's unique id is both the request code and the notification id, so each fence
    // keeps a separate PendingIntent and replaces only its own notification.
    PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), geofence.getUniqueId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    // Tour fences use the reached-title format with an empty argument; other fences use their own
    // title.
    String title = geofence.isTourGeofence() ? String.format(context.getString(R.string.you_have_reached_s), "") : geofence.getTitle();

    builder.setSmallIcon(R.drawable.ic_notification_geofence)
           .setContentTitle(title)
           .setContentText(geofence.getNotificationText())
           .setContentIntent(pendingIntent)
           .setStyle(new NotificationCompat.BigTextStyle().bigText(geofence.getNotificationText()))
           .setChannelId(CHANNEL_ID);

    // Heads-up settings apply only on Lollipop and later and only while the app is in the
    // foreground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      if (MYTApplication.isAppInForeground())
      {
        // To show a 'heads up' notification we need HIGH priority and a vibration pattern.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
               // no vibration if the user is already watching it
               .setVibrate(new long[0]);
      }
    }

    // to dismiss on selecting from notification centre.
    builder.setAutoCancel(true);

    Notification notification = builder.build();

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(geofence.getUniqueId(), notification);
  }

  private static void createNotificationChannel(@NonNull Context context) {
    // Channels exist only on Android O and later; earlier versions ignore the channel id set on
    // the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = context.getString(R.string.geofence_notification_channel_name);
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Get a MYTGeoFence from the local database based on its id.
   *
   * @param id the id of the geofence to retrieve
   */
  private void getAppGeofence(@NonNull Integer id)
  {
    GetGeofenceDetailsTask task = new GetGeofenceDetailsTask(id);
    task.execute();
  }

  /**
   * Get a MYTTourStop from the local database based on its id.
   *
   * @param id                    the id of the MYTTourStop to get
   * @param altitude              the recorded altitude of the geofence trigger
   * @param eventLatLng           the latitude/longitude recorded when Geofence was triggered
   * @param wasEntryNotExitNotify true iff the trigger was an Entry event, false if it was an Exit event
   */
  private void getTourStop(@NonNull Integer id,
                           double altitude,
                           @NonNull LatLng eventLatLng,
                           boolean wasEntryNotExitNotify)
  {
    GetTourStopTask task = new GetTourStopTask(id, altitude, eventLatLng, wasEntryNotExitNotify);
    task.execute();
  }

  /**
   * Sends the event to every registered log listener synchronously, in list order.
   */
  private static void dispatchGeofenceLogEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent event)
  {
    MYTApplicationModel model = MYTApplication.getApplicationModel();

    for (MYTGeofenceLogListener listener : model.getGeofenceLogListeners())
    {
      listener.onGeofenceEvent(event);
    }
  }

  /**
   * Build Intent to be used with {@link #sendNotification(Context, MYTGeoFence, Intent)} for a {@link MYTTourStop} {@link MYTGeoFence}
   */
  @NonNull
  public static Intent buildTourStopIntent(@NonNull Context context, @NonNull MYTTourStop tourStop)
  {
    return MYTTourStopActivity.buildIntentForTourStopNotification(context.getApplicationContext(),
                                                                  tourStop.getTourVersionGroupId(),
                                                                  tourStop.getVersionGroupId());
  }

  /**
   * Async task to retrieve a {@link MYTTourStop} from the local database and then show a Geofence notification if
   * appropriate.
   * <p>
   * This task is a static class so that it holds no reference to the service.
   */
  private static class GetTourStopTask extends MYTLocalJobUtil.GetTourStopDBAsyncTask
  {
    private final Integer mTourStopId;
    private final double mAltitude;
    @NonNull
    private final LatLng mEventLatLng;
    /**
     * True for an enter transition, false for exit.
     */
    private boolean mEntryEvent;

    GetTourStopTask(@NonNull Integer id, double altitude, @NonNull LatLng eventLatLng, boolean entryEvent)
    {
      super(MYTApplication.getContext(), id);

      mTourStopId = id;
      mAltitude = altitude;
      mEventLatLng = eventLatLng;
      mEntryEvent = entryEvent;
    }

    @Override
    protected void onPostExecute(MYTTourStop tourStop)
    {
      super.onPostExecute(tourStop);

      if (tourStop == null)
      {
        // this shouldn't happen
        String errorMessage = "Tour Stop not found in database for id: " + mTourStopId;
        MYTGeoFenceException exception = new MYTGeoFenceException(errorMessage);
        exception.printStackTrace();
        MYTRaygunUtil.sendException(exception);
        return;
      }

      // An exit only updates close monitoring; no notification or trigger happens.
      if (mEntryEvent == false)
      {
        // EXIT GEOFENCE -----------------------------------------------------------------------------

        dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForExitedFence(tourStop.getName(), mEventLatLng, mAltitude, true));

        MYTApplication.getApplicationModel().removeCloselyMonitoredFence(tourStop);
        // MYTLocationService.update is called only once no closely monitored fences remain.
        if (MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty())
        {
          if (isDebugging())
          {
            Log.d(TAG, "Stopping FasterLocationService!");
          }
          MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
        }
        else
        {
          int monitored = MYTApplication.getApplicationModel().getCloselyMonitoredFences().size();
          if (isDebugging())
          {
            Log.d(TAG, "Not stopping FasterLocationService. Monitoring: " + monitored);
          }
        }

        return;
      }

      // ENTER GEOFENCE ----------------------------------------------------------------------------


      // check altitude range if set
      Integer minAltitude = tourStop.getGeofenceMinAltitude();
      Integer maxAltitude = tourStop.getGeofenceMaxAltitude();

      Double line = MYTGeoFenceUtil.getGeofenceLineDegrees(tourStop.getBeaconAttributes());

      // With no bounds set the altitude check passes; with one or both set, the utility decides.
      boolean eventWithinAltitudeRanges = (minAltitude == null && maxAltitude == null) ||
                                          MYTGeoFenceUtil.wasEventInAltitudeRange(mAltitude, minAltitude, maxAltitude);

      // A failed altitude check keeps the fence under close monitoring so a later, faster fix can
      // trigger it.
      if (eventWithinAltitudeRanges == false)
      {
        // altitude was not within the range - let's report it
        dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedAltitude(tourStop.getTitle(),
                                                                                               mEventLatLng,
                                                                                               mAltitude,
                                                                                               minAltitude,
                                                                                               maxAltitude,
                                                                                               true));
        // start faster location service
        MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);
        MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());

        // no further action
        return;
      }

      // A line fence needs entry into box A first, then box B; entering B first does not trigger.
      if (line != null)
      {
        Double lat = tourStop.getGeofenceLatitude();
        Double lng = tourStop.getGeofenceLongitude();

        // this bundle gives us two polygons ... A and B
        // you must get into polygon A first
        // then you can complete the trigger if you get into B.
        JSATuple<ArrayList<LatLng>, ArrayList<LatLng>> bundle = MYTGeoFenceUtil.createBoundsForHorizontalLineFence(lat, lng, tourStop.getGeofenceRadius().intValue(), line);

        ArrayList<LatLng> polygonA = bundle.getA();
        boolean inA = PolyUtil.containsLocation(mEventLatLng, polygonA, false);
        ArrayList<LatLng> polygonB = bundle.getB();
        boolean inB = PolyUtil.containsLocation(mEventLatLng, polygonB, false);

        if (isDebugging())
        {
          Log.d(TAG, "onPostExecute: Checking Line/Box for " + tourStop.getName());
        }
        if (isDebugging())
        {
          Log.d(TAG, "onPostExecute: Box A: " + inA + " B: " + inB);
        }

        // Not in B means no trigger; only being in A records the prerequisite for a later trigger.
        if (inB == false)
        {
          // then ... NOT A trigger event
          // so ... faster location will help us better target and trigger the earlier event
          if (inA)
          {
            // we're in the valid location for a failed trigger .. better log it
            MYTApplication.getApplicationModel().addGeofenceLineEventForBoxA(tourStop.getVersionGroupId());
            MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);
            dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLine(tourStop.getTitle(),
                                                                                                mEventLatLng,
                                                                                                mAltitude,
                                                                                                true,
                                                                                                true));
            MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
          }
          else
          {
            // outside both boxes
            dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLineOutside(tourStop.getTitle(),
                                                                                                       mEventLatLng,
                                                                                                       mAltitude,
                                                                                                       true));
            MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);
            MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
          }

          // we didn't get into B, so it's too soon to trigger the fence
          return;
        }
        else /* of (inB == true) */
        {
          // we think this is it ... have we come thru the previous inA?

          if (!MYTApplication.getApplicationModel().hasGeofenceLineEventForBoxA(tourStop.getVersionGroupId()))
          {
            // log the out-of-order catch
            dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLine(tourStop.getTitle(),
                                                                                                mEventLatLng,
                                                                                                mAltitude,
                                                                                                false,
                                                                                                true));

            // we passed the Geofence region .. but not in the "correct" order .. so don't let the point trigger
            MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);
            MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
            return;
          }
        }
      }

      // if we were in the fast watch list, remove it.
      if (isDebugging())
      {
        Log.d(TAG, "onPostExecute: Showing notification " + tourStop.getName());
      }
      // Past every check the fence is taken off close monitoring; the location service is updated
      // only when none remain.
      MYTApplication.getApplicationModel().removeCloselyMonitoredFence(tourStop);
      if (MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty())
      {
        MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
      }

      MYTGoogleAnalyticsUtil.sendEvent("tour_geofence",
                                       "geofence_entered",
                                       String.format("/app/%s/tour/%s/stop/%s/geofence",
                                                     getContext().getString(R.string.app_id),
                                                     tourStop.getTourVersionGroupId(),
                                                     tourStop.getVersionGroupId()),
                                       0L);


      // Compares this stop's unique id against the stop ids already triggered, so a repeat entry
      // still runs but skips the notification and audio listeners.
      boolean tourStopHasBeenTriggered = JSAArrayUtil.map(MYTApplication.getApplicationModel().getTriggeredTourStopGeofences(), new JSAArrayUtil.MapFunction<MYTApplicationModel.TriggeredTourStopGeofence, Integer>()
          {
            @Override
            public Integer map(MYTApplicationModel.TriggeredTourStopGeofence geofence)
            {
              return geofence.getStopId();
            }
          }).contains(tourStop.getUniqueId());

      // to avoid actually sending a notification if the tour stop has already been triggered
      if (tourStopHasBeenTriggered == false)
      {
        Intent intent = buildTourStopIntent(getContext(), tourStop);

        sendNotification(getContext(), tourStop, intent);
      }

      // make note that the user has visited that particular tour stop
      MYTApplication.getApplicationModel().addTriggeredTourStopGeofence(tourStop);

      // stop monitoring this tour stop's geofence
      MYTGeoFenceUtil.removeGeoFences(Collections.singletonList(MYTGeoFenceUtil.createRequestId(tourStop)));

      boolean hasAltitudeRange = (minAltitude != null || maxAltitude != null);
      boolean hasLineRange = line != null;

      dispatchGeofenceLogEvent(MYTGeoFenceEventFragment.GeofenceEvent.createForTriggered(tourStop.getTitle(),
                                                                                         mEventLatLng,
                                                                                         mAltitude,
                                                                                         hasAltitudeRange,
                                                                                         hasLineRange,
                                                                                         true));


      List<MYTTourGeofenceListener> geofenceListeners = MYTApplication.getApplicationModel().getGeofenceListeners();
      // With no listeners the audio cannot play; this is reported even for a stop triggered
      // earlier.
      if (geofenceListeners.isEmpty())
      {
        // no listener to play the audio - report it
        Exception exception = new IllegalStateException("No Listeners - cannot play audio");
        MYTRaygunUtil.sendException(exception);
      }
      else
      {
        if (tourStopHasBeenTriggered == false)
        {
          for (MYTTourGeofenceListener listener : geofenceListeners)
          {
            listener.onGeofenceTriggered(tourStop.getTourVersionGroupId(), mTourStopId);
          }
        }
      }
    }
  }

  /**
   * Async task to retrieve a {@link MYTGeoFence} from the local database and then show a Geofence notification if
   * appropriate.
   * <p>
   * This task is a static class so that it holds no reference to the service.
   */
  private static class GetGeofenceDetailsTask extends MYTDatabaseUtil.GetGeofenceAsyncTask
  {
    private final Integer mGeofenceId;

    GetGeofenceDetailsTask(@NonNull Integer id)
    {
      super(id);

      mGeofenceId = id;
    }

    @Override
    protected void onPostExecute(@Nullable MYTDbGeoFence geofence)
    {
      super.onPostExecute(geofence);

      if (geofence == null)
      {
        // this should never happen anyway
        String errorMessage = "Geofence not found in database for id: " + mGeofenceId;
        Log.e(TAG, errorMessage);
        MYTGeoFenceException exception = new MYTGeoFenceException(errorMessage);
        MYTRaygunUtil.sendException(exception);
      }
      else
      {
        // Marked triggered before notifying, then saved through the insert-or-update service.
        geofence.setTriggered(true);

        Intent intent = new Intent(getContext(), MYTGeoFenceActivity.class);
        MYTGeoFenceActivity.buildIntent(intent, geofence);

        sendNotification(getContext(), geofence, intent);

        MYTDatabaseUtil.InsertOrUpdateGeofenceIntentService.startService(geofence);
      }
    }

  }
}
