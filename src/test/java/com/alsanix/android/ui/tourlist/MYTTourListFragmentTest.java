/*
 * Downloads tours 23 and 21 before building the home activity, then uses the helpers of
 * MYTTourGridFragmentTest to find the grid and open the group's list. delete long-presses a row to
 * start the action mode, clicks the row to choose it, presses the delete item and polls the
 * application model until that tour is no longer downloaded. downloadedShown builds each row
 * through the adapter and reports the tours whose downloaded mark is visible, so the checks before
 * and after each delete show which tours changed. Between the two deletions a stop of tour 23
 * starts playing audio, which deleting that tour must stop.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.home.MYTHomeFragment;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioTrack;
import com.alsanix.android.ui.widgets.MYTMediaMixin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deleting tours: in a group's list and on the Tours grid, a long press starts the action mode,
 * which deletes the downloaded tours chosen (and no other), stopping their stop audio, and the list
 * or grid then shows them as not downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourListFragmentTest {

    /**
     * Serves the two tour downloads.
     */
    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    @Test
    public void actionModeDeletesTheChosenDownloadedTour() throws Exception {
        Intent homeIntent = MYTTestUtil.startFromLauncher();
        // Both tours are downloaded before the activity is built, so its first rows already show
        // the marks.
        MYTTestUtil.downloadTour(23);
        MYTTestUtil.downloadTour(21);
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, homeIntent).setup().get();

        MYTHomeFragment toursTab = MYTTourGridFragmentTest.toursTab(home);
        AdapterView<?> grid = (AdapterView<?>) toursTab.getChildFragmentManager()
                .findFragmentByTag(MYTTourGridFragment.TAG).getView().findViewById(R.id.grid);
        // Only the tour outside the group shows a mark; the group's row has none, and tour 21 is
        // listed inside the group.
        assertEquals(Collections.singletonList("Harbour Museum"), downloadedShown(grid));

        // In the group's list, below its description row, only the tour chosen is deleted.
        grid.performItemClick(null, MYTTourGridFragmentTest.positionOf(grid, "Harbour Walks"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> list = ((MYTTourListFragment) toursTab.getChildFragmentManager().findFragmentById(R.id.right_container)).getListView();
        assertEquals(Collections.singletonList("Waterfront Walk"), downloadedShown(list));
        // The id passed to delete is the one the poll checks, so it must belong to the named tour.
        delete(home, list, "Waterfront Walk", 21);
        assertEquals(Collections.emptyList(), downloadedShown(list));
        // Deleting a tour in the group leaves the grid's marks unchanged.
        assertEquals(Collections.singletonList("Harbour Museum"), downloadedShown(grid));

        // A stop of the tour to be deleted is playing its audio.
        final MYTTourStop stop = MYTApplication.getXmlMapper().read(MYTTourStop.class,
                "<point><id>1301</id><version-group-id>1301</version-group-id></point>");
        // Ties the stop to tour 23, the tour deleted next.
        stop.setTourVersionGroupId(23);
        final MYTTourStopAttachment audio = MYTApplication.getXmlMapper().read(MYTTourStopAttachment.class,
                "<attachment><version-group-id>2302</version-group-id><point-id>1301</point-id></attachment>");
        // Robolectric's player plays only media it has info for; the 60000 duration keeps the stop
        // playing until the deletion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/stop.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MYTMediaMixin player = MYTApplication.getMediaPlayerMixin();
        player.playPausePressed(new MYTTourStopAudioTrack() {
            public String getAudioFilePath() { return "/stop.mp3"; }
            public MYTTourStopAttachment getAudioAttachment() { return audio; }
            public MYTTourStop getTourStop() { return stop; }
        }, true);
        // Checks that audio is playing, so the later check that it stopped means something.
        assertTrue(player.getMediaPlayer().isPlaying());

        delete(home, grid, "Harbour Museum", 23);
        assertEquals(Collections.emptyList(), downloadedShown(grid));
        assertFalse(player.getMediaPlayer().isPlaying());
    }

    /** Long-presses the tour's row, chooses it, deletes it, and runs until it is deleted. */
    private static void delete(MYTHomeActivity home, AdapterView<?> view, String tourName, final int tourVersionGroupId) throws Exception {
        // getChildAt counts only visible children, so the first visible position is subtracted to
        // find the row on screen.
        int position = MYTTourGridFragmentTest.positionOf(view, tourName);
        view.getChildAt(position - view.getFirstVisiblePosition()).performLongClick();
        // With the action mode started, this click chooses the row.
        view.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The delete item is found through the activity, which holds the action mode's menu.
        home.findViewById(R.id.menu_delete).performClick();
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return !MYTApplication.getApplicationModel().getTour(tourVersionGroupId).isDownloaded();
            }
        }, 10000);
        // Lets the list and grid refresh after the deletion before their marks are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tours whose rows show the downloaded mark (a group's row has none). */
    private static List<String> downloadedShown(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Passing a null convertView makes the adapter build a new row, so the mark reflects
            // the adapter's current data; rows with no mark view give null and are skipped.
            View mark = list.getAdapter().getView(i, null, list).findViewById(R.id.tour_downloaded_imageview);
            if (item instanceof MYTTour && mark != null && mark.getVisibility() == View.VISIBLE) {
                names.add(((MYTTour) item).mName);
            }
        }
        return names;
    }
}
