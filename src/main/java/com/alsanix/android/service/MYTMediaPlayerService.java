/*
 * Keeps a foreground notification for the tour stop whose audio is playing, taken from the
 * application's media player mixin on each start command. Tapping it opens the tour stop screen
 * for that stop's tour, and its pause action sends a broadcast limited to this app's package. Each
 * start command rebuilds the notification under one fixed ID, and onDestroy removes it.
 */
package com.alsanix.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTTourStopActivity;

/**
 * Foreground service showing a notification, with a pause action, for the tour stop audio currently playing.
 */
public class MYTMediaPlayerService extends Service {

    private static final String CHANNEL_ID = "MediaPlayerService";

    /**
     * Kept apart from the location service's -3 so both foreground notifications can be shown
     * together.
     */
    private static final int NOTIFICATION_ID = -4;

//    -------------------------------------------------------------------------------------------------
//    MARK: Static
//    -------------------------------------------------------------------------------------------------

    /**
     * Convenience method to start the media player service.
     *
     * @param context the calling context
     */
    public static void start(@NonNull Context context) {
        // Each call reaches onStartCommand, which rebuilds the notification for whichever stop is
        // playing at that moment.
        Intent intent = new Intent(context, MYTMediaPlayerService.class);
        context.startService(intent);
    }

    /**
     * Convenience method to stop the media player service.
     *
     * @param context the calling context
     */
    public static void stop(@NonNull Context context) {
        Intent intent = new Intent(context, MYTMediaPlayerService.class);
        // Stopping leads to onDestroy, which removes the notification.
        context.stopService(intent);
    }

    //    -------------------------------------------------------------------------------------------------
//    MARK: Service Life-cycle
//    -------------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The playing stop is passed to a @NonNull parameter, so a stop has to be playing whenever
        // this service is started.
        createNotification(MYTApplication.getMediaPlayerMixin().getTourStopPlaying());

        // The service is not recreated after being killed; it restarts only through start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true removes the notification as well as ending foreground state.
        stopForeground(true);
    }

//    -------------------------------------------------------------------------------------------------
//    MARK: Notification
//    -------------------------------------------------------------------------------------------------

    private void createNotification(@NonNull MYTTourStop tourStop) {
        createNotificationChannel();

        Intent tourIntent = MYTTourStopActivity.buildIntentForServiceNotification(getApplicationContext(), tourStop.getTourVersionGroupId());
        // Request code 2 keeps this tap intent apart from the location service's code 1.
        PendingIntent stopPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                Integer.valueOf(2), // request code
                tourIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String packageName = getApplicationContext().getPackageName();
        // setPackage limits delivery of the pause broadcast to receivers inside this app.
        Intent pauseBroadcastIntent = new Intent("com.alsanix.android.app1351.pause")
                .setPackage(packageName);

        // Using the stop's version group ID as the request code gives each stop its own pause
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                tourStop.mVersionGroupID,
                pauseBroadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        String tourStopTitle = tourStop.getName();
        String playerText = getString(R.string.player_audio);

        notificationBuilder.setSmallIcon(R.drawable.ic_action_auto_play_audio)
                .setContentTitle(tourStopTitle)
                .setContentText(playerText)
                .setContentIntent(stopPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(playerText)) // this allows multi-line text
                .addAction(R.drawable.ic_audio_pause_new, getString(R.string.pause), pausePendingIntent)
                .setChannelId(CHANNEL_ID);

        // Reusing the same ID on each start replaces the earlier notification rather than adding
        // another.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.media_player_notification_channel_name);

            // IMPORTANCE_LOW keeps the player notification silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
