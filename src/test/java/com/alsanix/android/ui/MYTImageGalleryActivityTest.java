/*
 * Checks, under Robolectric, how a tour stop opens the image gallery: once from its image
 * scroller, to play a video, and once from its audio, as a timed slideshow. Tour 21 comes from the
 * test server. Its attachments are expected under the tour's storage folder, with one folder per
 * item. The slideshow is paced by the media length that ShadowMediaPlayer is given.
 */
package com.alsanix.android.ui;

import android.os.Looper;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.ui.widgets.MYTCustomVideoView;
import com.alsanix.android.ui.widgets.MYTImagePager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A stop's images: the gallery its image scroller opens, a video in it, and the slideshow its audio
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTImageGalleryActivityTest {

    @Rule
    public MYTTestServer mServer = new MYTTestServer();

    @Test
    public void stopImagesOpenTheGalleryItsVideoAndTheAudioSlideshow() throws Exception {
        MYTTourStopActivity stop = MYTTestUtil.startTour(21).get();
        // Downloaded attachments sit under the tour folder's attachments directory, one subfolder
        // per item id.
        File attachments = new File(MYTFileUtil.getTourStorageFolder(21), "attachments");

        // the third of the scroller's images is the video, which the gallery plays
        ((TwoWayView) stop.findViewById(R.id.tourstop_imagelist)).performItemClick(null, 2, 2);
        // The gallery is built from the intent that the item click recorded.
        MYTImageGalleryActivity gallery = Robolectric.buildActivity(MYTImageGalleryActivity.class,
                shadowOf(stop).getNextStartedActivity()).setup().get();
        assertTrue(MYTTestUtil.screenText(gallery).contains("Boats leaving the harbour"));
        gallery.findViewById(R.id.video_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper was idled after the thumbnail click so the video view gets its path and
        // starts before these checks.
        MYTCustomVideoView video = (MYTCustomVideoView) gallery.findViewById(R.id.videoView);
        assertEquals(new File(attachments, "2104/harbour_clip.mp4").getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        // playing the stop's audio opens the slideshow, whose image follows the audio until its end
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(attachments, "2103/sea_wall.mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The MediaInfo registered above gives the audio a duration of 4000 ms and no preparation
        // delay. ShadowMediaPlayer needs it before the player opens that path.
        stop.findViewById(R.id.play_button).performClick();
        ActivityController<MYTImageGalleryActivity> slideshow = Robolectric.buildActivity(MYTImageGalleryActivity.class,
                shadowOf(stop).getNextStartedActivity()).setup();
        MYTImagePager pager = (MYTImagePager) slideshow.get().findViewById(R.id.photo_pager);
        assertEquals(0, pager.getCurrentItem());
        // At 2500 ms into the 4000 ms audio, the pager has moved to its second image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(1, pager.getCurrentItem());
        // At 4500 ms in total the audio has ended, so the slideshow is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(slideshow.get().isFinishing());
    }
}
