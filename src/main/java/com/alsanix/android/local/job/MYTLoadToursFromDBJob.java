/*
 * Queries the database for top-level tours, those whose parent_tour column is null, ordered by
 * ascending position. It stores them in the application model and returns the same list, while
 * handleException reports the error and returns null.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTLoadToursFromDBJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTTour>>
{
    @Override
    public List<MYTTour> execute(Context aContext, Bundle extras, Handler handler, JSAStoppableProcess process) throws Exception
    {
        List<MYTTour> tours = MYTApplication.getDbHelper().getTable(MYTTour.class).queryBuilder()
                .orderBy("position", true)
                .where()
                .isNull("parent_tour")
                .query();
        // The model is updated inside the job, so callers of the job and readers of the model get
        // the same list instance.
        MYTApplication.getApplicationModel().setTours(tours, true);
        return tours;
    }

    @Override
    public List<MYTTour> handleException(Context aContext, Bundle extras, Exception aException, Handler aHandler, JSAStoppableProcess aStoppableProcess)
    {
        MYTRaygunUtil.sendException(aException);
        return null;
    }
}
