/*
 * Builds the home activity, finds the tours tab with toursTab, and reads the grid and the group's
 * list as AdapterViews whose items tourNames and positionOf filter down to MYTTour objects. Rows
 * are clicked by position, and openedDetailsTitle checks each result by taking the next started
 * intent and building the details activity from it. toursTab, tourNames and positionOf are
 * package-visible, and MYTTourListFragmentTest reuses them.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.AdapterView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.home.MYTHomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing tours: the home screen's tours grid lists the group and the tour outside it; the group
 * opens its list, with its tours' distances, and a tour, in the grid or in the group, opens its
 * details.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourGridFragmentTest {

    @Test
    public void gridOpensGroupListAndTourDetails() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        MYTHomeFragment toursTab = toursTab(home);
        AdapterView<?> grid = (AdapterView<?>) toursTab.getChildFragmentManager()
                .findFragmentByTag(MYTTourGridFragment.TAG).getView().findViewById(R.id.grid);
        // The group is listed by name, so tourNames keeps it, which means the group item is also a
        // MYTTour.
        assertEquals(Arrays.asList("Harbour Walks", "Harbour Museum"), tourNames(grid));

        // Position 1 is the tour outside the group.
        grid.performItemClick(null, 1, 0);
        assertEquals("Harbour Museum", openedDetailsTitle(home));

        // The group opens in the right container; idle commits that fragment before it is looked
        // up.
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment group = toursTab.getChildFragmentManager().findFragmentById(R.id.right_container);
        AdapterView<?> list = ((MYTTourListFragment) group).getListView();
        assertEquals(Arrays.asList("Waterfront Walk", "Old Town Heritage Walk"), tourNames(list));
        // their distances, given in metres
        assertTrue(MYTTestUtil.screenText(home).containsAll(Arrays.asList("1.5 km", "2.5 km")));

        // The position is looked up by name because header rows shift the positions.
        list.performItemClick(null, positionOf(list, "Old Town Heritage Walk"), 0);
        assertEquals("Old Town Heritage Walk", openedDetailsTitle(home));
    }

    /** The home tab whose left side holds the tours grid. */
    static MYTHomeFragment toursTab(MYTHomeActivity home) {
        // Lets pending fragment transactions run so the home fragments and their children are
        // attached.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            FragmentManager children = fragment.getChildFragmentManager();
            // Only the MYTHomeFragment whose child manager holds the grid fragment is taken as the
            // tours tab.
            if (fragment instanceof MYTHomeFragment && children.findFragmentByTag(MYTTourGridFragment.TAG) != null) {
                return (MYTHomeFragment) fragment;
            }
        }
        throw new AssertionError("no tours tab");
    }

    /** The names of the tours a grid or list shows, without its header rows. */
    static List<String> tourNames(AdapterView<?> view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            // Skips rows that are not tours, such as header rows.
            if (view.getItemAtPosition(i) instanceof MYTTour) {
                names.add(((MYTTour) view.getItemAtPosition(i)).mName);
            }
        }
        return names;
    }

    /**
     * Returns the first row with that name, and fails the test when no row has it.
     */
    static int positionOf(AdapterView<?> view, String tourName) {
        for (int i = 0; i < view.getCount(); i++) {
            Object item = view.getItemAtPosition(i);
            if (item instanceof MYTTour && ((MYTTour) item).mName.equals(tourName)) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + tourName);
    }

    private static String openedDetailsTitle(MYTHomeActivity home) {
        // Consumes the intent, so each call checks the next activity that was started.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MYTTourDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MYTTourDetailsActivity.class, intent).setup().get().getTitle().toString();
    }
}
