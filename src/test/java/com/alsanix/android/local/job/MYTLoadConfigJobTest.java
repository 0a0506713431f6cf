/*
 * Robolectric tests that serve JSON through a MYTTestServer rule, start the app with MYTTestUtil,
 * and then check the app model, the tour table, the files directory and the server's request log.
 * Two tests trigger the Settings screen's check_for_updates preference and pass the activity that
 * click starts to MYTTestUtil.runSplash. The others check a first start alone: one where a
 * language download fails, and one with eight-digit colours.
 */
package com.alsanix.android.local.job;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTSettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loading the app data from the content server: Settings' update check, and a failed download.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTLoadConfigJobTest {

    /**
     * One tour entry in the server's app.json format. Tests embed it in a tours array either as
     * is, or with its version changed or inside a group.
     */
    private static final String NEW_TOUR = "{\"id\": 14, \"type\": \"tour\", \"version_group_id\": 24, \"position\": 3,"
            + " \"name\": \"Lighthouse Walk\", \"version\": 1.0, \"android\": {\"size\": 2048}}";

    /**
     * A rule field, so each test gets its own server and its own data.
     */
    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    /**
     * What the server has new since the app's first start (a tour, a French page title, an event)
     * reaches the model, the database and the files when Settings checks for updates.
     */
    @Test
    public void checkForUpdatesFromSettingsLoadsTheServersNewContent() throws Exception {
        // The app starts before the new data is put, so the update check has content that is newer
        // than what was stored.
        MYTTestUtil.startFromLauncher();
        mServer.putData("app.json", "{\"tours\": [" + NEW_TOUR + "]}");
        mServer.putData("app-fr.json", "{\"pages\": [{\"id\": 1, \"title\": \"Le musée du port\"}]}");
        mServer.putData("events.json", "[{\"name\": \"Boat Parade\", \"startDate\": \"2027-04-03T11:00:00+1300\"}]");

        MYTSettingsActivity settings = Robolectric.buildActivity(MYTSettingsActivity.class).setup().get();
        // Looks up the preference fragment Settings holds under R.id.fragment, then calls the
        // click listener directly instead of going through a view.
        Preference checkForUpdates = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment)).findPreference("check_for_updates");
        checkForUpdates.getOnPreferenceClickListener().onPreferenceClick(checkForUpdates);
        // getNextStartedActivity returns the intent that the click started.
        MYTTestUtil.runSplash(shadowOf(settings).getNextStartedActivity());

        MYTApplicationModel model = MYTApplication.getApplicationModel();
        // The new tour shows as the third of the model's tours.
        assertEquals("Lighthouse Walk", model.getTours().get(2).mName);
        // Five rows is one more than the four that a first start leaves in the fallback test
        // below.
        assertEquals(5, MYTApplication.getDbHelper().getTable(MYTTour.class).queryForAll().size());
        assertEquals("Le musée du port", model.getAppPages("fr").get(0).mTitle);
        // The events data is stored as a file in the app's files directory, which readFile reads.
        assertTrue(readFile("events.json").contains("Boat Parade"));
    }

    /**
     * A stored tour that the server has since moved into a group (as an older version) is listed once
     * after Settings' update check: in the group, no longer also at the top.
     */
    @Test
    public void tourMovedIntoAGroupIsListedOnceAfterAnUpdateCheck() throws Exception {
        // At first the stored tour is the newer version (2.0). The server is then changed to list
        // version 1.0 inside group 10.
        mServer.putData("app.json", "{\"tours\": [" + NEW_TOUR.replace("1.0", "2.0") + "]}");
        MYTTestUtil.startFromLauncher();
        mServer.putData("app.json", "{\"tours\": [{\"id\": 10, \"items\": [" + NEW_TOUR + "]}]}");

        MYTSettingsActivity settings = Robolectric.buildActivity(MYTSettingsActivity.class).setup().get();
        Preference checkForUpdates = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment)).findPreference("check_for_updates");
        checkForUpdates.getOnPreferenceClickListener().onPreferenceClick(checkForUpdates);
        MYTTestUtil.runSplash(shadowOf(settings).getNextStartedActivity());

        List<MYTTour> tours = MYTApplication.getApplicationModel().getTours();
        // Two top-level entries, the same count the fallback test sees. If the tour were still
        // listed at the top as well, this count would grow.
        assertEquals(2, tours.size());
        // The moved tour is now the group's third tour.
        assertEquals("Lighthouse Walk", tours.get(0).getTours().get(2).mName);
    }

    /**
     * The app data downloads but a language the server can't give doesn't (404): on a first start
     * the downloaded data is left unused and the packaged data loaded.
     */
    @Test
    public void failedLanguageDownloadFallsBackToThePackagedData() throws Exception {
        // Only app.json is put, so a request for the de language gets a 404 from the server.
        mServer.putData("app.json", "{\"supported_languages\": [\"fr\", \"de\"], \"tours\": [" + NEW_TOUR + "]}");

        MYTTestUtil.startFromLauncher();

        // The request log records each request with its method, path and status code.
        assertTrue(mServer.get().getRequestLog().contains("GET /api/v2/app?language=de 404"));
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        // Two tours and four table rows mean NEW_TOUR was not stored.
        assertEquals(2, model.getTours().size());
        assertEquals(4, MYTApplication.getDbHelper().getTable(MYTTour.class).queryForAll().size());
        // Only fr remains, not the downloaded fr and de, which shows the packaged data was loaded.
        assertEquals(Collections.singletonList("fr"), model.getAppData().getSupportedLanguages());
    }

    /**
     * The server's colours in eight digits ("#AARRGGBB", which Color.parseColor takes), a see-through
     * title bar among them: the app still starts from the launcher to the home screen's tabs.
     */
    @Test
    public void eightDigitColoursStillOpenTheHomeScreen() throws Exception {
        mServer.putData("app.json", "{\"colors\": {\"text\": \"#FF2A6F97\", \"title_bar\": \"#CC1E4D6B\"}}");

        // startFromLauncher returns the intent that the home activity is then built with.
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        // Runs the main Looper's queued work so the tabs and texts are in place before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, home.findViewById(R.id.tabs).getVisibility());
        List<String> screen = MYTTestUtil.screenText(home);
        // Passing the screen text as the message shows what was visible if the check fails.
        assertTrue(screen.toString(), screen.contains(home.getString(R.string.tours)));
        assertTrue(screen.toString(), screen.contains(home.getString(R.string.information)));
    }

    /**
     * Reads a file by name from the app's files directory, decoded as UTF-8.
     */
    private static String readFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
