/*
 * Empties the geofence table with one delete builder that has no where clause, so every row is
 * removed. The result is true only if that delete finished without an exception; failures are
 * printed and reported to Raygun, and false is returned instead of throwing.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Job to delete all {@link com.alsanix.android.eo.database.model.MYTDbGeoFence}s in the DB.
 */
public class MYTDeleteGeofencesDbJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    @Override
    public Boolean execute( Context context, Bundle parameters, Handler handler, JSAStoppableProcess process ) throws Exception
    {
        return execute();
    }

    public static Boolean execute()
    {
        boolean ok = false;

        try
        {
            MYTApplication.getDbHelper().getTable( MYTDbGeoFence.class ).deleteBuilder().delete();
            ok = true;
        }
        catch( Exception exception )
        {
            exception.printStackTrace();
            MYTRaygunUtil.sendException( exception );
        }

        return ok;
    }

    /**
     * Reports the exception and returns false as the job result.
     */
    @Override
    public Boolean handleException( Context context, Bundle parameters, Exception exception, Handler handler, JSAStoppableProcess process )
    {
        MYTRaygunUtil.sendException( exception );
        return false;
    }
}
