/*
 * The home activity is built from the launcher intent, and the test waits until the event list
 * fragment's adapter holds the two events from the data. It then works on rows through find:
 * tapping a title opens the row, and its actions are clicked. The calendar intent is read from
 * home's shadow, and the offer's view intent from the application's shadow.
 */
package com.alsanix.android.ui.event;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.ui.MYTHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Events: the home screen's events tab lists events.json; a row opens to add the event to the
 * calendar or follow its offer, which the home activity acts on.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTEventListFragmentTest {

    @Test
    public void eventsTabListsTheEventsWhichAddToTheCalendarAndOpenTheirOffer() throws Exception {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        final MYTEventListFragment fragment = MYTTestUtil.findFragment(home.getSupportFragmentManager(), MYTEventListFragment.class);
        final ListView list = fragment.getListView();
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                // The events are polled because they arrive after setup, with a limit of 10000.
                return events(list).size() == 2;
            }
        }, 10000);
        assertEquals(Arrays.asList("Harbour Lights Night Walk", "Heritage Open Day"), events(list));

        // The title opens the row with the event's address, description and actions.
        find(list, "Harbour Lights Night Walk").performClick();
        // find asserts that the opened row shows the address; its result is not needed.
        find(list, "1 Waterfront Promenade");
        find(list, "Add to calendar").performClick();
        Intent calendar = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Harbour Lights Night Walk", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Waterfront Kiosk, 1 Waterfront Promenade", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // 2027-01-15T19:30:00+1300
        assertEquals(1799994600000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        find(list, "Free entry").performClick();
        // The offer link is opened as a view intent, read from the application's shadow.
        assertEquals("https://app.guidebook-service.example/events/1/tickets",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    private static List<String> events(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only adapter items that are events are counted, so the list's other items are
            // skipped.
            if (list.getAdapter().getItem(i) instanceof MYTEvent) {
                names.add(((MYTEvent) list.getAdapter().getItem(i)).getName());
            }
        }
        return names;
    }

    /** The one shown view with this text, once the list has laid out its rows. */
    private static View find(ListView list, String text) {
        // Idling first lays out any rows added or opened by the previous click.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> views = new ArrayList<>();
        list.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, with the text as the failure message, so a missing or
        // duplicated text fails here.
        assertEquals(text, 1, views.size());
        return views.get(0);
    }
}
