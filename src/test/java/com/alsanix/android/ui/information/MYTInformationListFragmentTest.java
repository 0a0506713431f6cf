/*
 * Two Robolectric tests build the home activity, select the Information tab through
 * informationTab, and then inspect the panes of the tab's parent fragment. rightPane returns
 * whatever fragment sits in R.id.right_container, and body returns the HTML last loaded into a
 * WebView, so page text is checked without rendering it. The phone test builds each opened page as
 * a separate MYTInformationActivity from the intent the previous activity recorded. The tablet
 * test grants location, simulates a GPS fix before the tab is chosen, and waits for the geofence
 * list to fill before opening its entry.
 */
package com.alsanix.android.ui.information;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTInformationActivity;
import com.alsanix.android.ui.geofences.MYTGeoFenceListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Information: the home screen's information tab lists the app's pages. On a phone the list takes
 * the screen, a page opens on its own screen with its children, and the notifications row covers
 * the list until Back; on a tablet a page and the triggered geofences show beside the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTInformationListFragmentTest {

    @Test
    public void phoneListsThePagesAcrossTheScreenAndOpensEachOnItsOwn() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        MYTInformationListFragment list = informationTab(home);
        ListView pages = list.getListView();
        // Lets layout run, because widths are zero until the views are measured.
        idle();
        // Equal widths show that the list fills the whole window.
        assertEquals(home.getWindow().getDecorView().getWidth(), pages.getWidth());
        assertNull(rightPane(list));
        // A header row comes first, and the notifications row last.
        assertEquals(3, pages.getAdapter().getCount());

        // Position 1 is the first page after the header row; the page activity is built from the
        // intent home recorded, because Robolectric does not launch it.
        pages.performItemClick(null, 1, pages.getAdapter().getItemId(1));
        MYTInformationActivity about = Robolectric.buildActivity(MYTInformationActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("About", about.getTitle().toString());
        assertTrue(body(about.findViewById(R.id.webview)).contains("This app guides you around the harbour"));
        ListView children = (ListView) about.findViewById(R.id.listview);
        // The first row of the page's children list opens the child page in a further activity,
        // which is built from the intent the About activity recorded.
        children.performItemClick(null, 1, 0);
        MYTInformationActivity child = Robolectric.buildActivity(MYTInformationActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals("Getting here", child.getTitle().toString());
        assertTrue(body(child.findViewById(R.id.webview)).contains("Buses stop at the waterfront"));

        // Position 2 is the last of the three rows, the notifications row; it fills the right pane
        // instead of starting an activity.
        pages.performItemClick(null, 2, pages.getAdapter().getItemId(2));
        idle();
        assertTrue(rightPane(list) instanceof MYTGeoFenceListFragment);
        // A width of zero shows the list is covered by the pane but still attached, so Back can
        // bring it back.
        assertEquals(0, pages.getWidth());
        assertTrue(rightPane(list).getView().getWidth() > 0);
        // Back removes the pane, and the list returns to full width.
        home.onBackPressed();
        idle();
        assertNull(rightPane(list));
        assertEquals(home.getWindow().getDecorView().getWidth(), pages.getWidth());
    }

    /**
     * The xlarge-land qualifiers select the layout that has a pane beside the list.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsAPageAndTheTriggeredGeofencesBesideTheList() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Permission, location and the GPS provider are enabled before the activity is built, so
        // the app finds location available from the start.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        // The waterfront geofence of app.json is reached.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-41.2866);
        location.setLongitude(174.7768);
        location.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(location);

        // The first page shows beside the list, its child listed under it.
        MYTInformationListFragment list = informationTab(home);
        ListView pages = list.getListView();
        idle();
        // No row has been clicked yet, so the right pane already holds the first page.
        assertEquals("About", ((MYTInformationPageFragment) rightPane(list)).getAppPage().mTitle);
        // Row 1 now holds the shown page's child, listed under the page.
        assertEquals("Getting here", ((MYTAppPage) pages.getAdapter().getItem(1)).mTitle);
        pages.performItemClick(null, 1, pages.getAdapter().getItemId(1));
        idle();
        assertTrue(body(rightPane(list).getView().findViewById(R.id.webview)).contains("Buses stop at the waterfront"));

        // Counting from the end finds the notifications row whatever number of pages comes before
        // it.
        int notificationsRow = pages.getAdapter().getCount() - 1;
        pages.performItemClick(null, notificationsRow, pages.getAdapter().getItemId(notificationsRow));
        idle();
        // The adapter is kept so the condition can poll it; the triggered list fills in the
        // background, so its count reaches 1 only after some time.
        final ListAdapter triggered = ((MYTGeoFenceListFragment) rightPane(list)).getListView().getAdapter();
        MYTTestUtil.runUntil(application, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return triggered.getCount() == 1;
            }
        }, 10000);
        ((MYTGeoFenceListFragment) rightPane(list)).getListView().performItemClick(null, 0, 0);
        // The geofence screen is built from the intent home recorded when the row was clicked.
        MYTGeoFenceActivity activity = Robolectric.buildActivity(MYTGeoFenceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Welcome to the waterfront", activity.getTitle().toString());
        assertTrue(body(activity.findViewById(R.id.webview)).contains("You have reached the waterfront."));
    }

    /** Chooses the Information tab; returns its list. */
    private static MYTInformationListFragment informationTab(MYTHomeActivity home) {
        // Matches the tab by its label and selects it; idle then lets the tab's fragment attach
        // before findFragment searches for it.
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Information".equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
        return MYTTestUtil.findFragment(home.getSupportFragmentManager(), MYTInformationListFragment.class);
    }

    /**
     * The right container belongs to the list's parent fragment, and a null result means nothing
     * is shown there, as on a phone before the notifications row is clicked or after Back.
     */
    private static Fragment rightPane(MYTInformationListFragment list) {
        return list.getParentFragment().getChildFragmentManager().findFragmentById(R.id.right_container);
    }

    private static String body(View webView) {
        // Reads the data last passed to loadDataWithBaseURL from the Robolectric shadow; a view
        // that is not a WebView fails the cast.
        return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
