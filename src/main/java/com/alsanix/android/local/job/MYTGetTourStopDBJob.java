/*
 * Loads a single tour stop from the local database by its version group id, passed as an int in
 * the bundle from buildBundle. execute selects only the version_group_id column of matching rows,
 * refreshes the first match so its remaining fields are filled, and returns it. When nothing
 * matches, the miss is logged while debugging, reported through MYTRaygunUtil, and null is
 * returned. handleException reports thrown errors the same way and also returns null.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Job which loads a tour stop from the local database.
 */
public class MYTGetTourStopDBJob extends JSABackgroundJob.SimpleBackgroundJob<MYTTourStop>
{
    public static final String EXTRA_ID = "EXTRA_ID";

    // ==============================================================================================================================
    // Constructors
    // ==============================================================================================================================
    public MYTGetTourStopDBJob()
    {
    }

    // ==============================================================================================================================
    // Overridden Methods
    // ==============================================================================================================================
    @Override
    public MYTTourStop execute(Context context, Bundle args, Handler uiHandler, JSAStoppableProcess process) throws Exception
    {
        MYTTourStop result = null;
        int tourStopId;

        // A missing key reads as 0, so the query then looks for id 0.
        tourStopId = args.getInt(EXTRA_ID);

        Dao<MYTTourStop, Integer> dao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);

        // If several rows share the id, only the first is used, and refresh reloads its other
        // fields from the table.
        List<MYTTourStop> list = dao.queryBuilder().selectColumns("version_group_id").where().eq("version_group_id", tourStopId).query();

        if (JSAArrayUtil.isEmpty(list))
        {
            String errorMessage = "Error loading tour stop from db - id: " + tourStopId;

            if (MYTApplication.isDebugging())
            {
                JSALogUtil.e(errorMessage);
            }

            // There is no early return here: result stays null and is returned by the shared
            // return below.
            MYTRaygunUtil.sendException(new Exception(errorMessage));
        }
        else
        {
            result = list.get(0);
            dao.refresh(result);
        }

        return result;
    }

    @Override
    public MYTTourStop handleException(Context context, Bundle bundle, Exception e, Handler uiHandler, JSAStoppableProcess process)
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.e("Error loading tour stop from db", e);
        }

        MYTRaygunUtil.sendException(e);
        // Returning null makes a thrown error look the same to the caller as an id with no stored
        // stop.
        return null;
    }

    // ==============================================================================================================================
    // Static Methods
    // ==============================================================================================================================
    public static Bundle buildBundle(int id)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ID, id);

        return bundle;
    }
}
