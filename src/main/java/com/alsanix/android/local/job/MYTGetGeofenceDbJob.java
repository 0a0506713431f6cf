/*
 * Looks up one geofence by id as a background job. buildBundle stores the id, the instance execute
 * checks that the key is present and unpacks it, and the static execute fetches the row with
 * queryForId. No match, a SQLException, or an exception passed to handleException all give null.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTGetGeofenceDbJob extends JSABackgroundJob.SimpleBackgroundJob<MYTDbGeoFence> {

    public static final String EXTRA_GEOFENCE_ID = "EXTRA_GEOFENCE_ID";

    public static Bundle buildBundle(Integer id) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_GEOFENCE_ID, id);
        return bundle;
    }

    @Override
    public MYTDbGeoFence execute(Context context, Bundle extras, Handler returnHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        // Checking the key first matters because getInt without a default returns 0 for a missing
        // key, which would then be looked up as a real id.
        if (extras == null || !extras.containsKey(EXTRA_GEOFENCE_ID)) {
            throw new IllegalArgumentException("No bundle");
        }
        Integer geofenceId = extras.getInt(EXTRA_GEOFENCE_ID);
        return execute(context, geofenceId);
    }

    public static MYTDbGeoFence execute(Context context, Integer geofenceId) throws Exception {
        Dao<MYTDbGeoFence, Integer> geoFenceDao = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
        MYTDbGeoFence geoFence = null;
        try {
            // queryForId returns null when no row has that id; that case is logged but not
            // reported. A SQLException, by contrast, is both printed and reported.
            geoFence = geoFenceDao.queryForId(geofenceId);
            if (geoFence == null) {
                Log.e("MYT", "no geofence found for id: " + geofenceId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return geoFence;
    }

    @Override
    public MYTDbGeoFence handleException(Context context, Bundle extras, Exception exception, Handler returnHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return null;
    }

}
