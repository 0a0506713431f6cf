/*
 * Drives a tour update through the settings screen. The server's app.json is first set to a rental
 * build, the app is started, and tour 23 is downloaded. Then app.json is replaced by one listing
 * tour 13 at version 2.0, and a "check for updates" click reruns the splash so that data is
 * loaded. The "check for tour updates" click must then fetch the package again, which the test
 * confirms from the toast, the request log, and the database rows looked up by version group 23.
 */
package com.alsanix.android.local.job;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTSettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tour updates in a rental build, against the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTUpdateToursJobTest {

    /**
     * Java unescapes this to a JSON member whose value is itself a string of JSON, {"rental_mode":
     * true}.
     */
    private static final String RENTAL_MODE = "\"build_attributes\": \"{\\\"rental_mode\\\": true}\"";

    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    /**
     * Once the server has a newer version of a downloaded tour, Settings' "check for tour updates"
     * (a rental build's) downloads that tour again, and the new version is installed.
     */
    @Test
    public void checkForTourUpdatesDownloadsTheNewerVersionOfADownloadedTour() throws Exception {
        mServer.putData("app.json", "{" + RENTAL_MODE + "}");
        MYTTestUtil.startFromLauncher();
        MYTTestUtil.downloadTour(23);
        mServer.putData("app.json", "{" + RENTAL_MODE + ", \"tours\": [{\"id\": 13, \"version\": 2.0}]}");
        MYTTestUtil.runSplash(shadowOf(clickSetting("check_for_updates")).getNextStartedActivity());

        // only the update's end counts, not the first download's
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        clickSetting("check_for_tour_updates");
        MYTTestUtil.runUntilBroadcast("event_downloaded_tour");

        // The toast is formatted with 1, the count of tours being updated.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.updating_d_tours, 1), ShadowToast.getTextOfLatestToast());
        // Two exact matches, one for the first download and one for the update; a request with a
        // Range header or another status is a different string and would not count.
        assertEquals(2, Collections.frequency(mServer.get().getRequestLog(), "GET /api/v2/tours/13/v1_package 200"));
        assertEquals(2.0, MYTApplication.getDbHelper().getTable(MYTTour.class).queryForEq("version_group_id", 23).get(0).mCurrentVersion, 0);
        assertEquals(2, MYTApplication.getDbHelper().getTable(MYTTourStop.class).queryForEq(MYTTourStop.TOUR_VERSION_GROUP_ID_COLUMN, 23).size());
    }

    /**
     * Builds a new settings activity on each call and invokes the preference's click listener
     * directly; a wrong key or a preference with no listener ends in a NullPointerException.
     */
    private static MYTSettingsActivity clickSetting(String key) {
        MYTSettingsActivity settings = Robolectric.buildActivity(MYTSettingsActivity.class).setup().get();
        Preference preference = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment)).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return settings;
    }
}
