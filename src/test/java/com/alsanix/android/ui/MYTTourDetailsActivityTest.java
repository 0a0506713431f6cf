package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.service.MYTDownloadToursService;
import com.alsanix.android.ui.dialog.MYTEnterCouponDialogFragment;
import com.alsanix.android.ui.tourdetails.MYTMapPreviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tour details: the action button follows the tour's state through download, install and start;
 * a coupon tour offers its coupon dialog; a keypad tour starts at the stop number entered.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourDetailsActivityTest {

    private static final String AUDIO_PREVIEW = "https://app.guidebook-service.example/media/tours/13/preview.mp3";

    @Test
    public void freeTourDownloadsInstallsAndStarts() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        MYTTourDetailsActivity details = open(home, model.getTour(23));
        Button main = (Button) details.findViewById(R.id.tourdetails_main_button);
        Button secondary = (Button) details.findViewById(R.id.tourdetails_secondary_button);
        assertTrue(MYTTestUtil.screenText(details).containsAll(Arrays.asList("Harbour Museum", "Download")));
        assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.tourdetails_mappreview_container) instanceof MYTMapPreviewFragment);
        // Its 3 stops and 1 audio are counted; it has no video.
        assertEquals("3", ((TextView) details.findViewById(R.id.tourdetails_point_count_textview)).getText().toString());
        assertEquals("1", ((TextView) details.findViewById(R.id.tourdetails_audio_count_textview)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.tourdetails_video_count_textview).getVisibility());

        // The audio preview streams the tour's preview URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO_PREVIEW), new ShadowMediaPlayer.MediaInfo(60000, 0));
        View play = details.findViewById(R.id.tourdetails_audioview).findViewById(R.id.play_button);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(details.getString(R.string.pause_audio), play.getContentDescription());

        main.performClick();
        Intent download = shadowOf(details).getNextStartedService();
        assertEquals(23, download.getIntExtra(MYTDownloadToursService.TOUR_VERSION_GROUP_ID_EXTRA, -1));
        assertEquals(MYTDownloadToursService.Action.DOWNLOAD, download.getSerializableExtra(MYTDownloadToursService.ACTION_EXTRA));

        // The progress and install steps, as MYTDownloadTourFileJob reports them.
        MYTTour tour = model.getTour(23);
        tour.setDownloading(true);
        model.setDownloadPercentage(42, tour);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(details.getString(R.string.downloading), main.getText().toString());
        assertFalse(main.isEnabled());
        assertTrue(MYTTestUtil.screenText(details).contains("42%"));
        secondary.performClick();
        assertEquals(MYTDownloadToursService.Action.CANCEL,
                shadowOf(details).getNextStartedService().getSerializableExtra(MYTDownloadToursService.ACTION_EXTRA));

        tour.setDownloading(false);
        tour.setInstalling(true);
        model.tourUpdated(tour);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(details.getString(R.string.tourdetails_installing), main.getText().toString());

        tour.setInstalling(false);
        MYTTestUtil.markDownloaded(tour);
        assertEquals(details.getString(R.string.tourdetails_start), main.getText().toString());
        assertEquals(details.getString(R.string.tourdetails_delete), secondary.getText().toString());
        main.performClick();
        Intent stop = shadowOf(details).getNextStartedActivity();
        assertEquals(MYTTourStopActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(23, stop.getIntExtra("tour_version_group_id_extra", 0));
        assertEquals(-1, stop.getIntExtra("stop_version_group_id_extra", 0));
    }

    @Test
    public void couponTourOffersCouponDialogAndUnpaidPurchase() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        MYTTourDetailsActivity details = open(home, MYTApplication.getApplicationModel().getTour(22));
        Button main = (Button) details.findViewById(R.id.tourdetails_main_button);
        Button secondary = (Button) details.findViewById(R.id.tourdetails_secondary_button);
        assertEquals(details.getString(R.string.tourdetails_enter_coupon), main.getText().toString());
        assertEquals(details.getString(R.string.tourdetails_buy), secondary.getText().toString());

        secondary.performClick();
        assertEquals(details.getString(R.string.tourdetails_purchase_unavailable), ShadowToast.getTextOfLatestToast());

        main.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MYTEnterCouponDialogFragment dialog = (MYTEnterCouponDialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag(MYTEnterCouponDialogFragment.TAG);
        assertTrue(dialog.isVisible());
    }

    @Test
    public void keypadTourStartsAtTheStopNumberEntered() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        MYTTour tour = MYTApplication.getApplicationModel().getTour(23);
        tour.mKeypadEnabled = true;
        tour.mKeypadNumDigits = 2;
        tour = MYTTestUtil.markDownloaded(tour);
        addStop(tour, "<point><id>131</id><version-group-id>231</version-group-id><position>1</position><keypad-number>01</keypad-number></point>");
        addStop(tour, "<point><id>132</id><version-group-id>232</version-group-id><position>2</position><keypad-number>07</keypad-number></point>");

        final MYTTourDetailsActivity details = open(home, tour);
        details.findViewById(R.id.tourdetails_main_button).performClick();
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
        press(keypad, R.id.keypad_submit_button);
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.keypad_error_text_view).getVisibility());
        assertFalse(keypad.isFinishing());
        press(keypad, R.id.button_delete, R.id.button_delete, R.id.button_zero, R.id.button_seven, R.id.button_one);
        press(keypad, R.id.keypad_submit_button);
        assertTrue(keypad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());

        shadowOf(details).receiveResult(keypadIntent, Activity.RESULT_OK, shadowOf(keypad).getResultIntent());
        Intent stop = shadowOf(details).getNextStartedActivity();
        assertEquals(MYTTourStopActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(232, stop.getIntExtra("stop_version_group_id_extra", 0));
    }

    /** Opens the tour's details as the home screen's tour lists do. */
    private static MYTTourDetailsActivity open(MYTHomeActivity home, MYTTour tour) {
        MYTTourDetailsActivity.startActivity(home, tour);
        Intent intent = shadowOf(home).getNextStartedActivity();
        MYTTourDetailsActivity details = Robolectric.buildActivity(MYTTourDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /** Stores a stop of a downloaded tour as MYTDownloadTourFileJob does from a point file. */
    private static void addStop(MYTTour tour, String pointXml) throws Exception {
        MYTTourStop stop = MYTApplication.getXmlMapper().read(MYTTourStop.class, pointXml);
        stop.setTour(tour);
        stop.setTourVersionGroupId(tour.mVersionGroupID);
        MYTApplication.getDbHelper().getTable(MYTTourStop.class).create(stop);
    }

    private static void press(Activity activity, int... buttonIds) {
        for (int id : buttonIds) {
            activity.findViewById(id).performClick();
        }
    }
}
