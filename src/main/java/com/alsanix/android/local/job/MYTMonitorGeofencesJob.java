/*
 * Rebuilds the set of monitored geofences. It removes every current geofence, collects the global
 * geofences from the database and, when tour geofences are enabled, adds the current tour's
 * geofences from the application model, then registers the combined list. The job returns true
 * when it registered at least one geofence, and false when the list came out empty or
 * handleException caught an exception.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class MYTMonitorGeofencesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    public static final String TAG = "MYTMonitorGeofencesJob";

    @Override
    public Boolean execute(Context aContext, Bundle extras, Handler handler, JSAStoppableProcess process) throws Exception
    {
        // Delegates to the static overload, which uses none of the job arguments.
        return execute();
    }

    private static Boolean execute()
    {
        Boolean result;

        // stop monitoring all geofences.
        MYTGeoFenceUtil.removeAllGeoFences();

        List<MYTGeoFence> geoFences = new ArrayList<>();

        // get global geofences from database.
        List<? extends MYTGeoFence> globalTourGeoFences = MYTGetGeofencesDbJob.execute();

        geoFences.addAll(globalTourGeoFences);

        Boolean currentTourGeofences =
            MYTApplication.getApplicationModel().getCurrentTourGeofencesEnabled();
        // The current tour setting decides when it is non-null; when it is null the global setting
        // is used. Example: current null and global true means the tour geofences are added.
        boolean enableTourGeofences = currentTourGeofences != null ? currentTourGeofences :
                MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled();

        if (enableTourGeofences)
        {
            // get tour geofences from application model.
            List<MYTGeoFence> tourGeoFences = MYTApplication.getApplicationModel().getCurrentTourGeofences();

            for (MYTGeoFence geoFence : tourGeoFences)
            {
                geoFences.add(geoFence);
            }
        }

        // With nothing to register, addGeoFences is not called and the job returns false.
        if (JSAArrayUtil.isEmpty(geoFences))
        {
            result = false;
        }
        else
        {
            MYTGeoFenceUtil.addGeoFences(geoFences);
            result = true;
        }
        return result;
    }

    @Override
    public Boolean handleException(Context aContext, Bundle extras, Exception aException, Handler handler, JSAStoppableProcess process)
    {
        MYTRaygunUtil.sendException(aException);
        return false;
    }

}
