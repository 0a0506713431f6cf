/*
 * Downloads tour 23's package from its details screen against the test content server, which can
 * hold the package after a given number of bytes and then release or drop it. Before each test the
 * details screen is built afresh and the package's audio length is registered. Each test then
 * waits on the screen text for a progress percent, computed from the total size that packageLength
 * reads from the server. It waits on the downloaded-tour broadcast for the end. mDetails and
 * mMainButton are shared by the tests and the helpers.
 */
package com.alsanix.android.server.job;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.Button;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTTourUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloading a tour package from the content server, from the tour's details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTDownloadTourFileJobTest {

    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    private MYTTourDetailsActivity mDetails;
    private Button mMainButton;

    /**
     * Runs before each test, so every test starts with a new details screen and button.
     */
    @Before
    public void openTheMuseumsDetails() throws Exception {
        // Set before the activities are built, so they find external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        Intent intent = MYTTourDetailsActivity.startActivity(home, MYTApplication.getApplicationModel().getTour(23));
        mDetails = Robolectric.buildActivity(MYTTourDetailsActivity.class, intent).setup().get();
        mMainButton = (Button) mDetails.findViewById(R.id.tourdetails_main_button);
        // the media framework Robolectric hasn't: the length of the package's audio (4000 samples at 8 kHz)
        ShadowMediaMetadataRetriever.addMetadata(new File(MYTFileUtil.getTourStorageFolder(23), "attachments/2302/welcome.wav").getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
    }

    /**
     * Download: the screen shows the progress, and the package is unpacked and parsed into the
     * tour's stops, attachments (with their image size and audio length) and polyline; the tour
     * can then be started.
     */
    @Test
    public void downloadFromTheDetailsScreenMakesTheTourStartable() throws Exception {
        // Read before the download starts. With a package of, say, 5000 bytes, holding after 1000
        // makes the screen show 1000 * 100 / 5000 = 20, with integer division truncating any
        // fraction.
        int length = packageLength();
        mServer.get().holdNextPackageAfter(1000);
        mMainButton.performClick();
        runUntilScreenShows(mDetails.getString(R.string.d_percent, 1000 * 100 / length));
        // Released only once the percent is on screen, so the held progress is seen before the
        // download ends.
        mServer.get().releasePackage();
        MYTTestUtil.runUntilBroadcast("event_downloaded_tour");

        List<MYTTourStop> stops = MYTApplication.getDbHelper().getTable(MYTTourStop.class).queryBuilder()
                .orderBy("position", true).where().eq(MYTTourStop.TOUR_VERSION_GROUP_ID_COLUMN, 23).query();
        assertEquals(2, stops.size());
        assertEquals("The Entrance Hall", stops.get(0).getName());
        // There is no tour filter here: this counts every attachment row, ordered by position.
        List<MYTTourStopAttachment> attachments = MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class).queryBuilder()
                .orderBy("position", true).query();
        assertEquals(2, attachments.size());
        assertEquals(8, attachments.get(0).getWidth());
        assertEquals(6, attachments.get(0).getHeight());
        // 500 is the value registered in setUp, so this checks that the length is taken from
        // MediaMetadataRetriever.
        assertEquals(500, attachments.get(1).getAudioDuration());
        assertEquals(1, MYTApplication.getDbHelper().getTable(MYTPolyline.class).queryForAll().size());
        MYTTour tour = MYTApplication.getApplicationModel().getTour(23);
        assertEquals(16, tour.mZoomMin);
        assertTrue(new File(MYTFileUtil.getTourStorageFolder(23), "attachments/2301/model_ship.png").isFile());

        // After the download the same button reads start, and a click opens the tour stop screen.
        assertEquals(mDetails.getString(R.string.tourdetails_start), mMainButton.getText().toString());
        mMainButton.performClick();
        assertEquals(MYTTourStopActivity.class.getName(), shadowOf(mDetails).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A download cut off by the network keeps its bytes and offers to resume; the resumed download
     * asks for the rest with a Range, gets a 206, counts the bytes on disk in its progress and
     * completes the tour.
     */
    @Test
    public void cutOffDownloadResumesWithRange() throws Exception {
        int length = packageLength();
        mServer.get().holdNextPackageAfter(1000);
        mMainButton.performClick();
        runUntilScreenShows(mDetails.getString(R.string.d_percent, 1000 * 100 / length));
        // Dropped rather than released, which cuts the transfer off after the 1000 bytes already
        // sent.
        mServer.get().dropPackage();
        runUntilScreenShows(mDetails.getString(R.string.tourdetails_resume_download));
        File tourFile = MYTTourUtil.latestNormativeTourFile(MYTApplication.getApplicationModel().getTour(23));
        // The partial file is kept with exactly the bytes received.
        assertEquals(1000, tourFile.length());

        mServer.get().holdNextPackageAfter(500);
        mMainButton.performClick();
        // Progress counts the bytes on disk plus the new ones: 1000 + 500 = 1500 of the total, for
        // example 30 for a 5000-byte package.
        runUntilScreenShows(mDetails.getString(R.string.d_percent, 1500 * 100 / length));
        mServer.get().releasePackage();
        MYTTestUtil.runUntilBroadcast("event_downloaded_tour");

        List<String> requests = mServer.get().getRequestLog();
        // The last request must ask for the bytes from 1000 onward and be answered with 206
        // Partial Content.
        assertEquals("GET /api/v2/tours/13/v1_package Range: bytes=1000- 206", requests.get(requests.size() - 1));
        assertEquals(2, MYTApplication.getDbHelper().getTable(MYTTourStop.class).queryForEq(MYTTourStop.TOUR_VERSION_GROUP_ID_COLUMN, 23).size());
        // Once the tour is complete, the partial package file is gone.
        assertFalse(tourFile.exists());
        assertEquals(mDetails.getString(R.string.tourdetails_start), mMainButton.getText().toString());
    }

    /**
     * The length of the package, from the Content-Range of the server's answer for its first byte.
     */
    private int packageLength() throws Exception {
        // Asks for byte 0 only, with basic credentials, so the answer's Content-Range carries the
        // full size.
        Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(MYTTourUtil.getDownloadUrl(MYTApplication.getApplicationModel().getTour(23)))
                .header("Authorization", Credentials.basic("1351", "demo-token-1351"))
                .header("Range", "bytes=0-0").build()).execute();
        // The headers stay readable after close, which only releases the body and the connection.
        response.close();
        String contentRange = response.header("Content-Range");
        // For a Content-Range such as "bytes 0-0/5000", the text after '/' gives 5000. A missing
        // header throws NullPointerException, and "*" in place of a size would throw
        // NumberFormatException.
        return Integer.parseInt(contentRange.substring(contentRange.indexOf('/') + 1));
    }

    private void runUntilScreenShows(final String text) throws Exception {
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                // screenText returns a list, so contains needs one shown text equal to the whole
                // string, not just a part of it.
                return MYTTestUtil.screenText(mDetails).contains(text);
            }
        }, 30000);
    }
}
