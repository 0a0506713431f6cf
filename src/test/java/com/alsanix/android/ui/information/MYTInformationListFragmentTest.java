package com.alsanix.android.ui.information;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTInformationActivity;
import com.alsanix.android.ui.geofences.MYTGeoFenceListFragment;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Information: the home screen's information tab lists the app's pages and shows one beside the
 * list; a page lists its children; the notifications row lists the triggered geofences.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTInformationListFragmentTest {

    @Test
    public void informationTabShowsThePagesAndAPageItsChildren() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        MYTInformationListFragment list = MYTTestUtil.findFragment(home.getSupportFragmentManager(), MYTInformationListFragment.class);
        ListView pages = list.getListView();
        // On a phone a header row comes first, and the notifications row last.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals("About", ((MYTAppPage) pages.getAdapter().getItem(1)).mTitle);

        // The first page shows beside the list, with its child listed under it.
        MYTInformationPageFragment page = shownPage(list);
        assertEquals("About", page.getAppPage().mTitle);
        assertTrue(body(page).contains("This app guides you around the harbour"));
        ListView children = (ListView) page.getView().findViewById(R.id.listview);
        assertEquals("Getting here", ((MYTAppPage) children.getAdapter().getItem(1)).mTitle);
        children.performItemClick(null, 1, 0);
        idle();
        page = shownPage(list);
        assertEquals("Getting here", page.getAppPage().mTitle);
        assertTrue(body(page).contains("Buses stop at the waterfront"));

        // The same page on its own screen opens its child on another.
        MYTAppPage about = (MYTAppPage) pages.getAdapter().getItem(1);
        MYTInformationActivity activity = Robolectric.buildActivity(MYTInformationActivity.class,
                MYTInformationActivity.startActivity(home, about)).setup().get();
        assertEquals("About", activity.getTitle().toString());
        children = (ListView) activity.findViewById(R.id.listview);
        children.performItemClick(null, 1, 0);
        MYTInformationActivity child = Robolectric.buildActivity(MYTInformationActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Getting here", child.getTitle().toString());
    }

    @Test
    public void notificationsRowListsTheTriggeredGeofencesWhichOpen() throws Exception {
        Intent start = MYTTestUtil.startFromLauncher();
        Dao<MYTDbGeoFence, Integer> geofences = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
        assertEquals(1, geofences.queryForAll().size());
        geofences.update(geofences.queryForId(1).setTriggered(true));

        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, start).setup().get();
        MYTInformationListFragment list = MYTTestUtil.findFragment(home.getSupportFragmentManager(), MYTInformationListFragment.class);
        ListView pages = list.getListView();
        int notificationsRow = pages.getAdapter().getCount() - 1;
        pages.performItemClick(null, notificationsRow, pages.getAdapter().getItemId(notificationsRow));
        idle();

        MYTGeoFenceListFragment notifications = (MYTGeoFenceListFragment) list.getParentFragment().getChildFragmentManager()
                .findFragmentById(R.id.right_container);
        final ListAdapter triggered = notifications.getListView().getAdapter();
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return triggered.getCount() == 1;
            }
        }, 10000);
        notifications.getListView().performItemClick(null, 0, 0);

        MYTGeoFenceActivity activity = Robolectric.buildActivity(MYTGeoFenceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Welcome to the waterfront", activity.getTitle().toString());
        String body = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(body, body.contains("You have reached the waterfront."));
    }

    private static MYTInformationPageFragment shownPage(MYTInformationListFragment list) {
        Fragment right = list.getParentFragment().getChildFragmentManager().findFragmentById(R.id.right_container);
        return (MYTInformationPageFragment) right;
    }

    private static String body(MYTInformationPageFragment page) {
        return shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
