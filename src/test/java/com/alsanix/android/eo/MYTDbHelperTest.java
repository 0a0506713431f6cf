/*
 * Checks that the app's database helper has created each of its tables in Robolectric's SQLite,
 * then stores a tour and two stops through the helper's DAOs. It reads the tour back with the job
 * that loads a tour from the database, checking the tour's id and the order of its stops.
 */
package com.alsanix.android.eo;

import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.job.MYTGetTourFromDBJob;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MYTDbHelperTest {

    @Test
    public void createsEveryTableAndRoundTripsATourWithItsStops() throws Exception {
        MYTDbHelper helper = MYTApplication.getDbHelper();
        // The list names twelve tables, and each must appear exactly once among sqlite_master's
        // table rows, so a missing table counts 0 and fails with its own name as the message.
        for (String table : new String[] { MYTDbHelper.TOUR_TABLE, MYTDbHelper.TOURSTOP_TABLE, MYTDbHelper.TOURSTOPATTACHMENT_TABLE,
                MYTDbHelper.POLYLINE_TABLE, MYTDbHelper.TOURSTOP_QUIZ_ANSWER_TABLE, MYTDbHelper.COLLECTION_TABLE,
                MYTDbHelper.COLLECTION_ITEM_TABLE, MYTDbHelper.COLLECTION_MEDIA_OBJECT_TABLE, MYTDbHelper.COLLECTION_POTENTIAL_ACTION_TABLE,
                MYTDbHelper.COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE, MYTDbHelper.COLLECTION_CATEGORY_TABLE, MYTDbHelper.GEOFENCE_TABLE }) {
            assertEquals(table, 1, android.database.DatabaseUtils.longForQuery(helper.getReadableDatabase(),
                    "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { table }));
        }

        MYTTour tour = new MYTTour();
        // The id 13 and version group 23 differ, so the later check of mID shows that the job
        // found the tour by the version group passed to buildBundle(23).
        tour.mID = 13;
        tour.mVersionGroupID = 23;
        helper.<MYTTour, Integer>getTable(MYTTour.class).create(tour);
        Dao<MYTTourStop, Integer> stops = helper.getTable(MYTTourStop.class);
        // Stops are created 2 first, then 1, with each position equal to its id, so the expected
        // order Stop 1, Stop 2 is not plain insertion order.
        for (int i = 2; i >= 1; i--) {
            MYTTourStop stop = MYTApplication.getXmlMapper().read(MYTTourStop.class,
                    "<point><id>" + i + "</id><name>Stop " + i + "</name><position>" + i + "</position></point>", false);
            stop.setTour(tour);
            stops.create(stop);
        }

        MYTTour loaded = new MYTGetTourFromDBJob().execute(MYTApplication.getContext(), MYTGetTourFromDBJob.buildBundle(23), new Handler(), null);
        List<String> names = new ArrayList<>();
        for (MYTTourStop stop : loaded.getTourStops()) {
            names.add(stop.getName());
        }
        assertEquals(13, loaded.mID);
        assertEquals("[Stop 1, Stop 2]", names.toString());
    }
}
