/*
 * Answers whether a tour version group has at least one stop of the quiz question point type. It
 * counts the matching rows in the local tour stop table and compares the count with zero. The
 * group id travels in the bundle from buildBundle. An unknown group or an empty table gives false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Determines whether or not the given tour has any quizzes.
 */
public class MYTGetTourHasQuizzesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    private static final String EXTRA_TOUR_VERSION_GROUP_ID = "extra_tour_version_group_id";

    // =====================================================================================
    // Static Methods
    // =====================================================================================

    public static Bundle buildBundle(long tourVersionGroupId)
    {
        // The capacity hint of 1 matches the single value stored.
        Bundle result = new Bundle(1);

        result.putLong(EXTRA_TOUR_VERSION_GROUP_ID, tourVersionGroupId);

        return result;
    }

    // =====================================================================================
    // Constructors
    // =====================================================================================
    public MYTGetTourHasQuizzesJob() {}

    // =====================================================================================
    // Overridden Methods
    // =====================================================================================
    @Override
    public Boolean execute(Context context, Bundle extras, Handler handler, JSAStoppableProcess process) throws Exception
    {
        long tourVersionGroupId = extras.getLong(EXTRA_TOUR_VERSION_GROUP_ID);
        Dao<MYTTourStop, Long> dao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);

        QueryBuilder<MYTTourStop, Long> query = dao.queryBuilder();
        // where belongs to query, so the conditions added to it below apply when query.countOf
        // runs.
        Where<MYTTourStop, Long> where = query.where();

        where.eq("tour_version_group_id", tourVersionGroupId)
            .and()
            .eq("point_type", MYTTourStop.PointType.QUIZ_QUESTION.getKey());

        long count = query.countOf();

        // A count of 0 gives false, and any positive count gives true; for example, 3 quiz stops
        // give true.
        return count > 0;
    }
}
