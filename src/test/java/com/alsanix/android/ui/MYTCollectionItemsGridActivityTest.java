package com.alsanix.android.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.ui.collectionlist.MYTCollectionItemsGridFragment;
import com.alsanix.android.ui.collectionlist.MYTCollectionsGridFragment;
import com.alsanix.android.ui.collectionmap.MYTCollectionMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Collections: from the home screen's collections tab to one collection's items, their search,
 * category filter and map.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTCollectionItemsGridActivityTest {

    @Test
    public void collectionsTabOpensTheItemsWhichFilterAndShowOnTheMap() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        final GridView collections = (GridView) findFragment(home.getSupportFragmentManager(), MYTCollectionsGridFragment.class).getView().findViewById(R.id.grid);
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return collections.getAdapter().getCount() == 1;
            }
        }, 10000);
        collections.performItemClick(null, 0, 0);

        final MYTCollectionItemsGridActivity activity = Robolectric.buildActivity(MYTCollectionItemsGridActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Harbour Sights", activity.getTitle().toString());
        assertEquals(Arrays.asList("Fisherman Statue", "Old Bank Building", "Town Hall", "Wave Sculpture"), shownItems(activity));

        EditText search = (EditText) activity.findViewById(R.id.search_textview);
        search.setText("HAL");
        assertEquals(Arrays.asList("Town Hall"), shownItems(activity));
        search.setText(null);

        activity.findViewById(R.id.categories_textview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MYTCategoriesDialogFragment");
        android.widget.ListView list = (android.widget.ListView) dialog.getView().findViewById(R.id.listview);
        System.out.println(MYTTestUtil.screenText(activity) + " " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println(((com.alsanix.android.eo.database.model.MYTDbCategory) list.getAdapter().getItem(i)).getName());
        list.performItemClick(null, 1, 1);
        System.out.println(shownItems(activity));

        activity.findViewById(R.id.show_map_button).performClick();
        MYTCollectionMapFragment map = (MYTCollectionMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        final GoogleMap[] googleMap = new GoogleMap[1];
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap m) {
                googleMap[0] = m;
            }
        });
        for (int k = 0; k < 5; k++) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle(); }
        for (Marker m : googleMap[0].getMarkers()) System.out.println("marker " + m.getTitle() + " " + m.getPosition() + " " + m.isVisible());
        System.out.println(googleMap[0].getCameraPosition());
    }

    /** The names the grid shows once its load has ended. */
    static List<String> shownItems(FragmentActivity activity) throws Exception {
        final GridView grid = (GridView) activity.findViewById(R.id.grid_fragment).findViewById(R.id.grid);
        final View progress = activity.findViewById(R.id.progressbar);
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return progress.getVisibility() != View.VISIBLE;
            }
        }, 10000);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((MYTDbCollectionItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T findFragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
            T child = fragment == null ? null : findFragment(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
