package com.alsanix.android.ui.widgets;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.service.MYTMediaPlayerService;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTFileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A stop's audio, played from its audio view through the app's one media player, with the player
 * service's notification, and its play button when the track ends.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTMediaMixinTest {

    @Rule
    public MYTTestServer mServer = new MYTTestServer();

    @Test
    public void stopAudioPlaysWithANotificationWhosePauseActionPausesIt() throws Exception {
        MYTTourStopActivity activity = MYTTestUtil.startTour(21).get();
        Application application = RuntimeEnvironment.getApplication();
        // the device's decoder: what the player learns from the stop's audio file
        String audio = new File(MYTFileUtil.getTourStorageFolder(21), "attachments/2103/sea_wall.mp3").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(4000, 0));

        activity.findViewById(R.id.play_button).performClick();
        MYTMediaMixin mixin = MYTApplication.getMediaPlayerMixin();
        assertTrue(mixin.isPlaying());
        assertEquals("The Sea Wall", mixin.getTourStopPlaying().getName());

        // a drag of its seek bar, with pause on seek, pauses it and plays on from where it ends
        mixin.setPauseOnSeek(true);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        assertFalse(mixin.isPlaying());
        seekBar.setProgress(seekBar.getMax() / 4);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertTrue(mixin.isPlaying());

        // the service the player started shows the playing stop
        Intent started = shadowOf(application).getNextStartedService();
        while (!started.getComponent().getClassName().equals(MYTMediaPlayerService.class.getName())) {
            started = shadowOf(application).getNextStartedService();
        }
        MYTMediaPlayerService service = Robolectric.buildService(MYTMediaPlayerService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("The Sea Wall", notification.extras.getString(Notification.EXTRA_TITLE));

        // its content opens the playing stop's tour
        final ActivityController<MYTTourStopActivity> opened = Robolectric.buildActivity(MYTTourStopActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        MYTTestUtil.runUntil(application, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return opened.get().isFinishing() || !opened.get().getTourStops().isEmpty();
            }
        }, 30000);
        assertFalse(opened.get().isFinishing());
        assertTrue(MYTTestUtil.screenText(opened.get()).contains("The Sea Wall"));

        // its pause action, a broadcast to this app, reaches the app's receiver, which pauses the
        // player and ends the service
        PendingIntent pause = notification.actions[0].actionIntent;
        assertEquals(application.getPackageName(), shadowOf(pause).getSavedIntent().getPackage());
        pause.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mixin.isPlaying());
        assertEquals(MYTMediaPlayerService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());

        // played on to the end of the track, its button offers to play it again
        View play = opened.get().findViewById(R.id.play_button);
        play.performClick();
        assertEquals(application.getString(R.string.pause_audio), play.getContentDescription());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(mixin.isPlaying());
        assertEquals(application.getString(R.string.play_audio), play.getContentDescription());
    }
}
