/*
 * Drives the tour-stop screen under Robolectric against a test content server, checking it mostly
 * by the text it shows rather than by its internal state. Each test starts the tour through
 * helpers, then clicks buttons, list rows and menu items, and drains the main looper after each
 * click so the screen has changed before the next assertion. The long test carries one activity
 * through sub-stops, the drawer, the transcript dialog, the map and a notification intent, so each
 * step begins from where the one before left the screen.
 */
package com.alsanix.android.ui;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.service.MYTGeofenceIntentService;
import com.alsanix.android.ui.tourstopmap.MYTTourStopMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stops of the downloaded Waterfront Walk (tour 11, version group 21), started from its
 * details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourStopActivityTest {

    /**
     * Serves the tour's content for each test; JUnit requires a rule field to be public.
     */
    @Rule
    public MYTTestServer mServer = new MYTTestServer();

    @Test
    public void movesBetweenStopsAndSubStops() throws Exception {
        // The controller is kept, not just the activity, so a new intent can be delivered to this
        // same activity at the end.
        ActivityController<MYTTourStopActivity> controller = MYTTestUtil.startTour(21);
        MYTTourStopActivity activity = controller.get();
        List<String> screen = MYTTestUtil.screenText(activity);
        System.out.println("The first stop shows: " + screen);
        assertTrue(screen.contains("The Sea Wall"));
        // The counter reads position and total, so the total is taken from the activity's own stop
        // list instead of a fixed number.
        assertTrue(screen.contains("1 of " + activity.getTourStops().size()));

        // a sub-stop from the stop's additional sections (among them the panorama, which has no
        // image), then back to its stop
        ListView sections = (ListView) activity.findViewById(R.id.tourstop_listview);
        // Builds row 1 straight from the adapter, outside any layout, so its title and its frame's
        // foreground overlay can be checked whether or not the list has laid it out.
        View panorama = sections.getAdapter().getView(1, null, sections);
        assertEquals("Harbour Panorama", ((TextView) panorama.findViewById(R.id.sections_textview)).getText().toString());
        assertNotNull(((FrameLayout) panorama.findViewById(R.id.sections_framelayout)).getForeground());
        // A null view and id 0 are enough here: performItemClick passes position 0 to the list's
        // item click listener, which opens row 0's sub-stop.
        sections.performItemClick(null, 0, 0);
        // Clicks post their work to the main looper, so it is drained before the screen text
        // reflects the change.
        idle();
        assertTrue(MYTTestUtil.screenText(activity).contains("The Boat Sheds"));
        assertTrue(activity.isShowingSubStops());
        // From a sub-stop, the previous button is expected to lead back to its parent stop, not to
        // an earlier stop.
        activity.findViewById(R.id.tourstop_previous_button).performClick();
        idle();
        assertTrue(MYTTestUtil.screenText(activity).contains("The Sea Wall"));

        // the next stop, then back to the first through the drawer's list
        activity.findViewById(R.id.tourstop_next_button).performClick();
        idle();
        screen = MYTTestUtil.screenText(activity);
        assertTrue(screen.contains("Harbour Lookout"));
        // One press of next moves the counter from 1 to 2.
        assertTrue(screen.contains("2 of " + activity.getTourStops().size()));
        ListView drawer = (ListView) activity.findViewById(R.id.tourstop_navigation_listview);
        // The drawer lists the stops in order, so its row 0 must carry the first stop's name.
        assertEquals("The Sea Wall", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.navigation_textview)).getText().toString());
        drawer.performItemClick(null, 0, 0);
        idle();
        assertTrue(MYTTestUtil.screenText(activity).contains("The Sea Wall"));

        // the audio transcript
        activity.findViewById(R.id.transcripts_button).performClick();
        idle();
        // The dialog is found by its tag, its body checked, then dismissed so it does not cover
        // the later steps.
        DialogFragment transcript = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("transcript_dialog");
        assertTrue(((TextView) transcript.getDialog().findViewById(R.id.transcript_body_textview)).getText().toString().startsWith("Welcome to the waterfront."));
        transcript.dismiss();

        // the map of the stops, and back from it to the stop
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_map).isVisible());
        // The item must be visible before the shadow clicks it; clickMenuItem hands the item to
        // the activity as a selected menu item.
        shadowOf(activity).clickMenuItem(R.id.menu_map);
        idle();
        // The map fragment replaces the stop in the content frame, so it is looked up by that
        // frame's id.
        MYTTourStopMapFragment map = (MYTTourStopMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tourstop_content_frame);
        // A one-element array lets the anonymous callback store the map, since it can only capture
        // final locals. The check right after getMapAsync reads it at once, so it expects the
        // callback to have already run; it then asks the first overlay for x 32292, y 20517 at
        // zoom 15, the same numbers as in the downloaded file's name, and expects its exact bytes.
        final GoogleMap[] googleMap = new GoogleMap[1];
        ((MapView) map.getView().findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap ready) {
                googleMap[0] = ready;
            }
        });
        // a tile of the tour's package, read from its download
        assertArrayEquals(Files.readAllBytes(new File("stubs/contentserver/data/tours/11/tiles/map_image_z15x32292y20517.png").toPath()),
                googleMap[0].getTileOverlays().get(0).getTile(32292, 20517, 15).data);
        // Back leaves the map and returns to the stop that was showing before it.
        activity.onBackPressed();
        idle();
        assertTrue(MYTTestUtil.screenText(activity).contains("The Sea Wall"));

        // a stop's notification shows its stop in the running tour
        controller.newIntent(MYTGeofenceIntentService.buildTourStopIntent(RuntimeEnvironment.getApplication(),
                activity.getTourStops().get(0).getSubStops().get(0)));
        // newIntent hands the geofence service's intent for the first stop's first sub-stop to the
        // activity already running, which must switch to that sub-stop.
        idle();
        assertTrue(MYTTestUtil.screenText(activity).contains("The Boat Sheds"));
    }

    @Test
    public void opensAtAPanoramaSubStopFromItsNotification() throws Exception {
        // Unlike the other tests, this one launches the app and downloads the tour itself, then
        // builds the activity from the intent a stop notification carries.
        MYTTestUtil.startFromLauncher();
        MYTTestUtil.downloadTour(21);
        final MYTTourStopActivity activity = Robolectric.buildActivity(MYTTourStopActivity.class,
                MYTTourStopActivity.buildIntentForTourStopNotification(RuntimeEnvironment.getApplication(), 21, 1103)).setup().get();
        // Stops load in the background, so the test polls until the activity's list is non-empty,
        // with a 30000 ms limit.
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return !activity.getTourStops().isEmpty();
            }
        }, 30000);
        idle();

        // the panorama's viewer opens over its stop, which shows on the viewer's return
        assertEquals(MYTPanoramaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MYTTestUtil.screenText(activity).contains("The Sea Wall"));
    }

    @Test
    public void showsAStopWithAYouTubeVideo() throws Exception {
        // the first stop's package has a YouTube video (attachment 2108), which has no content type
        MYTTourStopActivity activity = MYTTestUtil.startTour(21).get();
        assertTrue(MYTTestUtil.screenText(activity).contains("The Sea Wall"));
        // Keeps the last attachment marked as a YouTube video; if none is, youTube stays null and
        // the next line fails with a NullPointerException rather than an assertion error.
        MYTTourStopAttachment youTube = null;
        for (MYTTourStopAttachment attachment : activity.getTourStops().get(0).getTourStopAttachments()) {
            if (attachment.isYoutubeVideo()) {
                youTube = attachment;
            }
        }
        assertEquals("The sea wall from the water", youTube.getYouTubeTitle());
        assertNull(youTube.getContentType());
    }

    /**
     * Runs the tasks queued on the main looper, so UI changes posted by clicks, fragment
     * transactions and intents take effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
