/*
 * The tour details screen is driven against the test content server. Each test builds home from
 * the launcher intent and opens a tour's details through open, as the home lists do. It then
 * presses the main and secondary buttons and checks their labels, toasts, dialogs and started
 * intents. The download test also uses the shadow media player and the server's package hold to
 * observe the in-between states. The keypad test hands a keypad activity's result back to the
 * details shadow to get the stop intent.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.dialog.MYTEnterCouponDialogFragment;
import com.alsanix.android.ui.tourdetails.MYTMapPreviewFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tour details, against the content server: the action buttons follow a free tour's download from
 * the server to its start; a coupon tour offers its coupon dialog; a downloaded keypad tour starts at
 * the stop number entered.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourDetailsActivityTest {

    /**
     * The audio view is expected to stream this URL, and the media player shadow is given its
     * length under this same source.
     */
    private static final String AUDIO_PREVIEW = "https://app.guidebook-service.example/media/tours/13/preview.mp3";

    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    @Test
    public void freeTourDownloadsInstallsAndStarts() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        // Tour 23 is free and not yet downloaded, so its main button reads Download.
        final MYTTourDetailsActivity details = open(home, MYTApplication.getApplicationModel().getTour(23));
        final Button main = (Button) details.findViewById(R.id.tourdetails_main_button);
        Button secondary = (Button) details.findViewById(R.id.tourdetails_secondary_button);
        assertTrue(MYTTestUtil.screenText(details).containsAll(Arrays.asList("Harbour Museum", "Download")));
        assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.tourdetails_mappreview_container) instanceof MYTMapPreviewFragment);
        // Its 3 stops and 1 audio are counted; it has no video.
        assertEquals("3", ((TextView) details.findViewById(R.id.tourdetails_point_count_textview)).getText().toString());
        assertEquals("1", ((TextView) details.findViewById(R.id.tourdetails_audio_count_textview)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.tourdetails_video_count_textview).getVisibility());

        // The audio preview streams the tour's preview URL; at its end the button offers to play again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO_PREVIEW), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The media info registered above gives a length of 60000 ms and no preparation delay, so
        // playback begins once the looper idles.
        View play = details.findViewById(R.id.tourdetails_audioview).findViewById(R.id.play_button);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(details.getString(R.string.pause_audio), play.getContentDescription());
        // Advancing 61 seconds passes the 60-second length by one second, so the completion has
        // already run when the label is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(details.getString(R.string.play_audio), play.getContentDescription());

        // The download, held by the server after its first bytes, shows its progress and offers to cancel it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The hold keeps the download part way through until releasePackage, so the checks below
        // see the in-progress labels rather than a finished download.
        mServer.get().holdNextPackageAfter(1000);
        main.performClick();
        final TextView status = (TextView) details.findViewById(R.id.tourdetails_status_textview);
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                // A status text ending in a percent sign is the signal that progress is being
                // shown.
                return status.getText().toString().endsWith("%");
            }
        }, 30000);
        assertEquals(details.getString(R.string.downloading), main.getText().toString());
        // The main button is disabled during the download, so only the secondary cancel button
        // stays active.
        assertFalse(main.isEnabled());
        assertEquals(details.getString(R.string.cancel), secondary.getText().toString());

        // Releasing the held package lets the download and install finish; the wait ends once the
        // main button offers to start.
        mServer.get().releasePackage();
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return details.getString(R.string.tourdetails_start).equals(main.getText().toString());
            }
        }, 30000);
        assertEquals(details.getString(R.string.tourdetails_delete), secondary.getText().toString());
        main.performClick();
        Intent stop = shadowOf(details).getNextStartedActivity();
        assertEquals(MYTTourStopActivity.class.getName(), stop.getComponent().getClassName());
        // The stop extra is compared against a default of 0, so reading -1 proves it is set, and
        // to -1.
        assertEquals(23, stop.getIntExtra("tour_version_group_id_extra", 0));
        assertEquals(-1, stop.getIntExtra("stop_version_group_id_extra", 0));
    }

    @Test
    public void couponTourOffersCouponDialogAndUnpaidPurchase() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        // Tour 22 needs a coupon or a purchase, so its buttons offer a coupon and a purchase
        // instead of Download.
        MYTTourDetailsActivity details = open(home, MYTApplication.getApplicationModel().getTour(22));
        Button main = (Button) details.findViewById(R.id.tourdetails_main_button);
        Button secondary = (Button) details.findViewById(R.id.tourdetails_secondary_button);
        assertEquals(details.getString(R.string.tourdetails_enter_coupon), main.getText().toString());
        assertEquals(details.getString(R.string.tourdetails_buy), secondary.getText().toString());

        secondary.performClick();
        // The toast is shown at once on the click, so it can be read without idling.
        assertEquals(details.getString(R.string.tourdetails_purchase_unavailable), ShadowToast.getTextOfLatestToast());

        main.performClick();
        // Idling commits the dialog's fragment transaction so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        MYTEnterCouponDialogFragment dialog = (MYTEnterCouponDialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag(MYTEnterCouponDialogFragment.TAG);
        assertTrue(dialog.isVisible());
    }

    @Test
    public void keypadTourStartsAtTheStopNumberEntered() throws Exception {
        // A keypad tour (tours/14 of the server's data) published since the app was packaged.
        mServer.putData("app.json", "{\"tours\": [{\"id\": 14, \"type\": \"tour\", \"version_group_id\": 24, \"position\": 3,"
                + " \"name\": \"Museum Keypad Tour\", \"version\": 1.0}]}");
        // The server data is replaced before the launcher start, so the model loads the tour with
        // version group 24, which downloadTour then fetches.
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        final MYTTourDetailsActivity details = open(home, MYTTestUtil.downloadTour(24));
        details.findViewById(R.id.tourdetails_main_button).performClick();
        // The keypad activity starts after the click's own work completes, so the test polls for
        // it with a limit of 10000 instead of reading it at once.
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(details).peekNextStartedActivity() != null;
            }
        }, 10000);
        Intent keypadIntent = shadowOf(details).getNextStartedActivity();
        MYTKeypadActivity keypad = Robolectric.buildActivity(MYTKeypadActivity.class, keypadIntent).setup().get();

        // Only a listed number, as typed, is taken; the entry stops at the tour's digit count.
        press(keypad, R.id.button_seven, R.id.button_zero);
        // The 70 entry is rejected: the error text shows and the keypad stays open.
        press(keypad, R.id.keypad_submit_button);
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.keypad_error_text_view).getVisibility());
        assertFalse(keypad.isFinishing());
        // Two deletes clear both digits before the new entry is typed.
        press(keypad, R.id.button_delete, R.id.button_delete, R.id.button_zero, R.id.button_seven, R.id.button_one);
        press(keypad, R.id.keypad_submit_button);
        assertTrue(keypad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());

        // Robolectric does not pass results back on its own; receiveResult hands the keypad's
        // result intent to the details activity, which then starts the stop.
        shadowOf(details).receiveResult(keypadIntent, Activity.RESULT_OK, shadowOf(keypad).getResultIntent());
        Intent stop = shadowOf(details).getNextStartedActivity();
        assertEquals(MYTTourStopActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(1402, stop.getIntExtra("stop_version_group_id_extra", 0));
    }

    /** Opens the tour's details as the home screen's tour lists do. */
    private static MYTTourDetailsActivity open(MYTHomeActivity home, MYTTour tour) {
        MYTTourDetailsActivity.startActivity(home, tour);
        Intent intent = shadowOf(home).getNextStartedActivity();
        MYTTourDetailsActivity details = Robolectric.buildActivity(MYTTourDetailsActivity.class, intent).setup().get();
        // Idling runs work posted during setup, such as fragment transactions, before the screen
        // is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /**
     * Each view is clicked in the given order; an id missing from the layout throws a
     * NullPointerException.
     */
    private static void press(Activity activity, int... buttonIds) {
        for (int id : buttonIds) {
            activity.findViewById(id).performClick();
        }
    }
}
