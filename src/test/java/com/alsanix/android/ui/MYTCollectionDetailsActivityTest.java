/*
 * Opens collection 1, "Harbour Sights", in its item grid from a home screen, clicks the grid's
 * third item, Town Hall, and builds whichever activity that click started. On the default phone
 * configuration that is the single-item details activity, checked for its shown texts and for the
 * intents its actions fire. Under the xlarge-land qualifiers it is the pager activity, checked for
 * its page count and its right-panel navigation. clickText finds a view by its text, and
 * shownTitle reads the pager's current title.
 */
package com.alsanix.android.ui;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.ui.collectiondetails.MYTCollectionDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Collection item details, opened from the collection's items: one item on a phone, a pager over
 * the filtered items on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTCollectionDetailsActivityTest {

    @Test
    public void phoneShowsTheItemWhoseImageAddressContactsAndActionsAct() throws Exception {
        MYTCollectionItemsGridActivity items = openCollection();
        clickItem(items, 2);
        // Built from the intent the grid click started, not from one made here.
        final MYTCollectionDetailsActivity activity = Robolectric.buildActivity(MYTCollectionDetailsActivity.class,
                shadowOf(items).getNextStartedActivity()).setup().get();
        // The grid's item is reloaded with its contact points.
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return activity.findViewById(R.id.collectiondetails_facebook_textview).getVisibility() == View.VISIBLE;
            }
        }, 10000);

        List<String> screen = MYTTestUtil.screenText(activity);
        // Only the third entry is trimmed before comparing; every other text must match exactly
        // and in this order.
        screen.set(2, screen.get(2).trim());
        assertEquals(Arrays.asList("Harbour Sights", "Town Hall", "The town hall and its clock tower, open to visitors on weekdays.",
                "Email", "Call", "View", "20 Harbour Street", "Facebook", "Twitter"), screen);
        // The email text view is hidden, yet "Email" is listed above, so that entry comes from
        // another view.
        assertEquals(View.GONE, activity.findViewById(R.id.collectiondetails_email_textview).getVisibility());

        Application application = RuntimeEnvironment.getApplication();
        // clickText asserts a single match first, and each action's intent is then read from the
        // application's shadow.
        clickText(activity, "Email");
        assertEquals("mailto:info@townhall.example", shadowOf(application).getNextStartedActivity().getDataString());
        clickText(activity, "Call");
        assertEquals("tel:+6440000000", shadowOf(application).getNextStartedActivity().getDataString());
        clickText(activity, "Facebook");
        assertEquals("https://www.facebook.com/townhall.example", shadowOf(application).getNextStartedActivity().getDataString());
        clickText(activity, "20 Harbour Street");
        Intent directions = shadowOf(application).getNextStartedActivity();
        // The directions intent's data must contain -41.2893.
        assertTrue(directions.getDataString(), directions.getDataString().contains("-41.2893"));

        AdapterView<?> images = (AdapterView<?>) activity.findViewById(R.id.collectiondetails_imagelist);
        assertEquals(1, images.getAdapter().getCount());
        images.performItemClick(null, 0, 0);
        // The gallery is started from the activity, so it is read from the activity's shadow
        // rather than the application's.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
    }

    /**
     * Tablet qualifiers make the grid start the pager activity instead.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPagesThroughTheItemsTheGridShows() throws Exception {
        MYTCollectionItemsGridActivity items = openCollection();
        // Two characters are not yet a search, so the grid and the pager both show every item.
        ((EditText) items.findViewById(R.id.search_textview)).setText("Wa");
        clickItem(items, 2);
        MYTCollectionDetailsPagerActivity activity = Robolectric.buildActivity(MYTCollectionDetailsPagerActivity.class,
                shadowOf(items).getNextStartedActivity()).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Polled, because the pager's count is zero until its items are in.
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return pager.getAdapter().getCount() > 0;
            }
        }, 10000);

        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Town Hall", shownTitle(pager));
        // A click on the right panel moves one page on, from Town Hall to Wave Sculpture, after
        // which that panel is invisible.
        activity.findViewById(R.id.right_panel).performClick();
        assertEquals("Wave Sculpture", shownTitle(pager));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.right_panel).getVisibility());
    }

    private static MYTCollectionItemsGridActivity openCollection() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        MYTCollectionItemsGridActivity items = Robolectric.buildActivity(MYTCollectionItemsGridActivity.class,
                MYTCollectionItemsGridActivity.startActivity(home, 1, "Harbour Sights")).setup().get();
        // The helper from the grid test is run on the new grid before it is returned.
        MYTCollectionItemsGridActivityTest.shownItems(items);
        return items;
    }

    private static void clickItem(MYTCollectionItemsGridActivity items, int position) throws Exception {
        GridView grid = (GridView) items.findViewById(R.id.grid_fragment).findViewById(R.id.grid);
        // Checks that the clicked position holds Town Hall, so a change in the grid's order fails
        // here first. The click passes the position as both position and id, with no view.
        assertEquals("Town Hall", ((MYTDbCollectionItem) grid.getAdapter().getItem(position)).getName());
        grid.performItemClick(null, position, position);
    }

    /** Clicks the view that shows this text. */
    private static void clickText(android.app.Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on contained text, so a longer label
        // holding the same words would also match; the assertion demands exactly one.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, views.size());
        views.get(0).performClick();
    }

    private static String shownTitle(ViewPager pager) {
        // Asks the adapter for the fragment at the current page and reads its title view; a page
        // whose view is not yet created would give null here.
        MYTCollectionDetailsFragment page = (MYTCollectionDetailsFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return ((TextView) page.getView().findViewById(R.id.collectiondetails_title_textview)).getText().toString();
    }
}
