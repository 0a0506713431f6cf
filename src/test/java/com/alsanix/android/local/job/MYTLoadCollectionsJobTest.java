/*
 * Starts the collections load service against the test content server and checks what it leaves
 * behind. The test launches the app, clears notification id -1, starts the service, and polls
 * until that id carries the collections-loaded title. Only then does it read the server's request
 * log and the collection item and category tables, so that notification is the one signal of
 * completion it waits on.
 */
package com.alsanix.android.local.job;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.MYTLocalJobUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collections sync against the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTLoadCollectionsJobTest {

    /**
     * A JUnit rule, so it is applied around each test; get() gives the object whose request log
     * the assertions read.
     */
    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    /**
     * After the packaged items, an update check downloads the items changed on the server since
     * then, every page of them, and merges them into the collection tables: new items and a new
     * category added, a renamed item updated, a deleted item removed.
     */
    @Test
    public void syncDownloadsEveryPageAndMergesTheItems() throws Exception {
        MYTTestUtil.startFromLauncher();
        final Application application = RuntimeEnvironment.getApplication();
        final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first so that a notification -1 already posted during launch cannot end the wait
        // below at once.
        notifications.cancel(-1);

        MYTLocalJobUtil.LoadCollectionsIntentService.startService(application, true, false);
        MYTTestUtil.runUntil(application, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                Notification loaded = shadowOf(notifications).getNotification(-1);
                // String.valueOf turns a missing title into the text "null", so the check stays
                // false instead of throwing.
                return loaded != null && application.getString(R.string.collections_loaded).equals(String.valueOf(loaded.extras.getCharSequence(Notification.EXTRA_TITLE)));
            }
        }, 30000);

        String requests = mServer.get().getRequestLog().toString();
        // The whole log is matched as one string: page 1 must appear before page 2, each with a
        // since value and status 200, and the log itself is the failure message.
        assertTrue(requests, requests.matches(".*GET /api/v2/collections/1/items\\?page=1&since=[^ ]+ 200.*"
                + "GET /api/v2/collections/1/items\\?page=2&since=[^ ]+ 200.*"));
        List<String> names = new ArrayList<>();
        // Ordering by _id fixes the order in which the names are compared with the expected list.
        for (MYTDbCollectionItem item : MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class).queryBuilder().orderBy("_id", true).query()) {
            names.add(item.getName());
        }
        assertEquals(Arrays.asList("Wave Sculpture", "Fisherman Statue (restored)", "Old Bank Building", "Harbour Lighthouse", "Ferry Terminal"), names);
        // Exactly one row: a category added twice by the merge would fail this.
        assertEquals(1, MYTApplication.getDbHelper().getTable(MYTDbCategory.class).queryForEq("name", "Lookout").size());
    }
}
