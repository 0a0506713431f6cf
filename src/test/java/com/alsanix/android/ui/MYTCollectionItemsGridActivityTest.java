/*
 * Drives the collection screens end to end under Robolectric. Each test starts the home activity,
 * waits for asynchronous loads through the shared helpers, and reads the visible grid through
 * shownItems, which always waits for the progress bar to clear before it reads. The first test
 * goes from a click on the collections tab to the category dialog and then to the map. It uses the
 * map helper to wait for a given marker count and openedItem to read the details intent. The
 * second test runs on a tablet configuration and checks how the search box and the category
 * spinner combine.
 */
package com.alsanix.android.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.ui.collectionlist.MYTCollectionsGridFragment;
import com.alsanix.android.ui.collectionmap.MYTCollectionMapFragment;
import com.alsanix.android.ui.dialog.MYTCategoriesDialogFragment;
import com.alsanix.android.ui.dialog.MYTMapCollectionItemSelectionDialogFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Collections: from the home screen's collections tab to one collection's items, their search,
 * category filter (a dialog on phones, a spinner on tablets) and map.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTCollectionItemsGridActivityTest {

    @Test
    public void collectionsTabOpensTheItemsWhichFilterByCategoryAndShowOnTheMap() throws Exception {
        // The home activity is built fully (setup) so that its collections fragment exists and
        // starts loading before the grid is looked up.
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        final GridView collections = (GridView) MYTTestUtil.findFragment(home.getSupportFragmentManager(), MYTCollectionsGridFragment.class)
                .getView().findViewById(R.id.grid);
        // The grid's adapter fills asynchronously, so the click below waits through runUntil, with
        // a 10000 limit, until exactly one collection is listed.
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return collections.getAdapter().getCount() == 1;
            }
        }, 10000);
        // Position 0 is the only collection; a null view is enough because only the position and
        // id reach the item-click listener.
        collections.performItemClick(null, 0, 0);

        // Robolectric records the started intent but does not launch it, so the items activity is
        // built here from that intent.
        MYTCollectionItemsGridActivity activity = Robolectric.buildActivity(MYTCollectionItemsGridActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Harbour Sights", activity.getTitle().toString());
        // The four items arrive sorted by name; shownItems waits for the load before reading them.
        assertEquals(Arrays.asList("Fisherman Statue", "Old Bank Building", "Town Hall", "Wave Sculpture"), shownItems(activity));

        // On a phone the categories button opens a dialog: "All categories", then the categories by name.
        assertNull(activity.findViewById(R.id.categories_spinner));
        // The dialog's list puts "All categories" at 0, so index 1 is the first real category and
        // clicking position 1 filters to it.
        activity.findViewById(R.id.categories_textview).performClick();
        ListView categories = dialogList(activity, MYTCategoriesDialogFragment.TAG);
        assertEquals("Architecture", ((MYTDbCategory) categories.getAdapter().getItem(1)).getName());
        categories.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Old Bank Building", "Town Hall"), shownItems(activity));

        // The map shows the same items; an info window opens the item.
        activity.findViewById(R.id.show_map_button).performClick();
        // The map replaces the grid, so the grid fragment's container goes to GONE while the map
        // shows.
        assertEquals(View.GONE, activity.findViewById(R.id.grid_fragment).getVisibility());
        // With the Architecture filter still on, the map must settle on exactly two markers before
        // the test reads them.
        GoogleMap map = map(activity, 2);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        Collections.sort(titles);
        assertEquals(Arrays.asList("Old Bank Building", "Town Hall"), titles);
        // Marker order is not fixed, and there are exactly two markers, so whichever of the two is
        // not at 0 must be Town Hall at 1.
        Marker townHall = map.getMarkers().get(map.getMarkers().get(0).getTitle().equals("Town Hall") ? 0 : 1);
        map.clickMarker(townHall);
        // The info-window click starts the details activity; openedItem reads that intent.
        map.clickInfoWindow(townHall);
        assertEquals("Town Hall", openedItem(activity).getName());

        // Zoomed out the two make one cluster, whose info window lists them to choose from.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 8));
        // After zooming out to level 8, the test waits until clustering has merged the two markers
        // into one.
        map = map(activity, 1);
        map.clickMarker(map.getMarkers().get(0));
        map.clickInfoWindow(map.getMarkers().get(0));
        // In the cluster's selection dialog, row 0 is Old Bank Building, as the assertion after it
        // shows.
        dialogList(activity, MYTMapCollectionItemSelectionDialogFragment.TAG).performItemClick(null, 0, 0);
        assertEquals("Old Bank Building", openedItem(activity).getName());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void searchFiltersFromThreeCharactersAndAddsToTheCategory() throws Exception {
        // The home activity is only needed as the context for startActivity's intent; collection
        // id 1 is passed with its title.
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        MYTCollectionItemsGridActivity activity = Robolectric.buildActivity(MYTCollectionItemsGridActivity.class,
                MYTCollectionItemsGridActivity.startActivity(home, 1, "Harbour Sights")).setup().get();
        List<String> all = Arrays.asList("Fisherman Statue", "Old Bank Building", "Town Hall", "Wave Sculpture");
        assertEquals(all, shownItems(activity));

        // Name or description, in any case: "stone" is in the old bank's description.
        EditText search = (EditText) activity.findViewById(R.id.search_textview);
        // Three characters start the filter, and matching ignores case. "STO" matches only the old
        // bank, through its description.
        search.setText("STO");
        assertEquals(Arrays.asList("Old Bank Building"), shownItems(activity));
        // Two characters fall below the threshold, so the full list comes back.
        search.setText("ST");
        assertEquals(all, shownItems(activity));
        search.setText("sto");
        // The "sto" result is never waited for; only the final empty text is checked, and it
        // restores all four items.
        search.setText("");
        assertEquals(all, shownItems(activity));

        // On a tablet a category is chosen in the spinner, here while a single character is typed.
        assertNull(activity.findViewById(R.id.categories_textview));
        // A single character stays below the threshold, so the category choice below acts alone.
        search.setText("q");
        Spinner spinner = (Spinner) activity.findViewById(R.id.categories_spinner);
        assertEquals("Sculpture", ((MYTDbCategory) spinner.getAdapter().getItem(2)).getName());
        spinner.setSelection(2);
        // Spinner selection is delivered through the main looper, so the looper is idled before
        // the grid is read.
        idle();
        assertEquals(Arrays.asList("Fisherman Statue", "Wave Sculpture"), shownItems(activity));
        // Search narrows the chosen category further: within Sculpture, no item matches "own".
        search.setText("own");
        assertEquals(Arrays.asList(), shownItems(activity));
        spinner.setSelection(0);
        idle();
        // With spinner position 0 and "own" still typed, only these two items match across all
        // categories.
        assertEquals(Arrays.asList("Old Bank Building", "Town Hall"), shownItems(activity));
    }

    /** The names the grid shows once its load has ended. */
    static List<String> shownItems(FragmentActivity activity) throws Exception {
        // The progress bar shows while a load runs; waiting for it to leave VISIBLE ensures the
        // adapter holds the finished result.
        final View progress = activity.findViewById(R.id.progressbar);
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return progress.getVisibility() != View.VISIBLE;
            }
        }, 10000);
        List<String> names = new ArrayList<>();
        // The grid is looked up inside grid_fragment because the layout can hold more than one
        // view with the id grid.
        ListAdapter adapter = ((GridView) activity.findViewById(R.id.grid_fragment).findViewById(R.id.grid)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((MYTDbCollectionItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static ListView dialogList(FragmentActivity activity, String tag) {
        // Idling first lets the dialog fragment's pending transaction commit, so findFragmentByTag
        // can find it.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (ListView) dialog.getView().findViewById(R.id.listview);
    }

    /** The map once it shows this many markers; they are clustered off the main thread. */
    private static GoogleMap map(FragmentActivity activity, final int markers) throws Exception {
        // A one-element array lets the anonymous callback hand the map back, since a local
        // variable captured by the callback must be final.
        final GoogleMap[] map = new GoogleMap[1];
        ((MYTCollectionMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                // Markers are added after clustering finishes off the main thread, so only their
                // count shows when the map has settled.
                return map[0].getMarkers().size() == markers;
            }
        }, 10000);
        // A final idle runs any main-thread work the clustering posted before the map is returned.
        idle();
        return map[0];
    }

    private static MYTDbCollectionItem openedItem(FragmentActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTCollectionDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra(MYTCollectionDetailsActivity.COLLECTION_ITEM_EXTRA);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
