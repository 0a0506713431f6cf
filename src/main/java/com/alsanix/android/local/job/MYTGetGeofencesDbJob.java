/*
 * Returns every stored geofence as a list, with the instance execute ignoring its bundle and
 * delegating to the static execute. The static method never returns null: it starts from an empty
 * list and adds rows only when the query found some.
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

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class MYTGetGeofencesDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbGeoFence>> {

    @Override
    public List<MYTDbGeoFence> execute(Context context, Bundle extras, Handler returnHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        return execute();
    }

    public static List<MYTDbGeoFence> execute() {
        List<MYTDbGeoFence> geofences = new ArrayList<>();
        Dao<MYTDbGeoFence, Integer> geoFenceDao = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
        try {
            // Any exception here, not only a SQLException, is caught, printed and reported,
            // leaving the list empty. Log lines appear only while MYTApplication.isDebugging() is
            // true.
            List<MYTDbGeoFence> allGeofences = geoFenceDao.queryForAll();
            if (JSAArrayUtil.isEmpty(allGeofences)) {
                if (MYTApplication.isDebugging()) {
                    Log.d("MYT", "no geofences found");
                }
            } else {
                if (MYTApplication.isDebugging()) {
                    Log.d("MYT", allGeofences.size() + " geofences found!");
                }
                geofences.addAll(allGeofences);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return geofences;
    }

    /**
     * Returns an empty list, matching the static method's result on failure.
     */
    @Override
    public List<MYTDbGeoFence> handleException(Context context, Bundle extras, Exception exception, Handler returnHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return new ArrayList<>();
    }

}
