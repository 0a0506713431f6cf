package com.alsanix.android.ui.tourlist;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.home.MYTHomeFragment;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioTrack;
import com.alsanix.android.ui.widgets.MYTMediaMixin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deleting tours: in a group's list, the action mode deletes the downloaded tours chosen, stopping
 * their stop audio, and the list then shows them as not downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourListFragmentTest {

    @Test
    public void actionModeDeletesTheChosenDownloadedTour() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        final MYTApplicationModel model = MYTApplication.getApplicationModel();
        MYTTestUtil.markDownloaded(model.getTour(21));
        MYTTestUtil.markDownloaded(model.getTour(22));

        MYTHomeFragment toursTab = MYTTourGridFragmentTest.toursTab(home);
        AdapterView<?> grid = (AdapterView<?>) toursTab.getChildFragmentManager()
                .findFragmentByTag(MYTTourGridFragment.TAG).getView().findViewById(R.id.grid);
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = ((MYTTourListFragment) toursTab.getChildFragmentManager().findFragmentById(R.id.right_container)).getListView();
        assertEquals(Arrays.asList("Waterfront Walk", "Old Town Heritage Walk"), downloadedShown(list));

        // A stop of the tour to be deleted is playing its audio.
        final MYTTourStop stop = MYTApplication.getXmlMapper().read(MYTTourStop.class,
                "<point><id>1101</id><version-group-id>1101</version-group-id></point>");
        stop.setTourVersionGroupId(21);
        final MYTTourStopAttachment audio = MYTApplication.getXmlMapper().read(MYTTourStopAttachment.class,
                "<attachment><version-group-id>2101</version-group-id><point-id>1101</point-id></attachment>");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/stop.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MYTMediaMixin player = MYTApplication.getMediaPlayerMixin();
        player.playPausePressed(new MYTTourStopAudioTrack() {
            public String getAudioFilePath() { return "/stop.mp3"; }
            public MYTTourStopAttachment getAudioAttachment() { return audio; }
            public MYTTourStop getTourStop() { return stop; }
        }, true);
        assertTrue(player.getMediaPlayer().isPlaying());

        int waterfront = MYTTourGridFragmentTest.positionOf(list, "Waterfront Walk");
        list.getOnItemLongClickListener().onItemLongClick(list, null, waterfront, 0);
        list.performItemClick(null, waterfront, 0);
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.menu_delete).performClick();

        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return !model.getTour(21).isDownloaded();
            }
        }, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Old Town Heritage Walk"), downloadedShown(list));
        assertFalse(player.getMediaPlayer().isPlaying());
    }

    /** The tours whose rows show the downloaded mark. */
    private static List<String> downloadedShown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            View row = list.getAdapter().getView(i, null, list);
            if (item instanceof MYTTour && row.findViewById(R.id.tour_downloaded_imageview).getVisibility() == View.VISIBLE) {
                names.add(((MYTTour) item).mName);
            }
        }
        return names;
    }
}
