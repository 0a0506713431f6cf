/*
 * Loads one tour from the local database by its version group id, which buildBundle passes as an
 * int. The query selects only the version_group_id column of matching rows. The first hit is then
 * refreshed to fill in its other fields before it is returned. An unmatched id, or any exception
 * that reaches handleException, yields null and is reported through MYTRaygunUtil. Extra logging,
 * and a timing line for found tours, are written only while debugging.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTGetTourFromDBJob extends JSABackgroundJob.SimpleBackgroundJob<MYTTour>
{
    public static final String EXTRA_ID = "EXTRA_ID";

    // ==============================================================================================================================
    // Constructors
    // ==============================================================================================================================
    public MYTGetTourFromDBJob()
    {
    }

    // ==============================================================================================================================
    // Overridden Methods
    // ==============================================================================================================================
    @Override
    public MYTTour execute(Context context, Bundle args, Handler uiHandler, JSAStoppableProcess process) throws Exception
    {
        MYTTour result = null;
        int tourId;

        long startTime = System.currentTimeMillis();
        // getInt returns 0 when the key is absent, so a bundle not built by buildBundle looks up
        // id 0.
        tourId = args.getInt(EXTRA_ID);

        Dao<MYTTour, Integer> dao = MYTApplication.getDbHelper().getTable(MYTTour.class);

        // The objects returned here hold little beyond the selected column until refresh re-reads
        // the stored row.
        List<MYTTour> list = dao.queryBuilder().selectColumns("version_group_id").where().eq("version_group_id", tourId).query();

        if (JSAArrayUtil.isEmpty(list))
        {
            String errorMessage = "Error loading tour from db - id: " + tourId;

            if (MYTApplication.isDebugging())
            {
                JSALogUtil.e(errorMessage);
            }

            MYTRaygunUtil.sendException(new Exception(errorMessage));
            // Returning early here skips the timing log, so the log is written only for a found
            // tour.
            return null;
        }
        else
        {
            // When several rows share the id, only the first is kept.
            result = list.get(0);
            dao.refresh(result);
        }


        if (MYTApplication.isDebugging())
        {
            long finishTime = System.currentTimeMillis();
            // Elapsed milliseconds from reading the arguments to the end of the lookup and
            // refresh.
            JSALogUtil.currentMethod("Job finished :" + (finishTime - startTime));
        }
        return result;
    }

    @Override
    public MYTTour handleException(Context context, Bundle bundle, Exception e, Handler uiHandler, JSAStoppableProcess process)
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.e("Error loading tour from db", e);
        }

        MYTRaygunUtil.sendException(e);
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
