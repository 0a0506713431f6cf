/*
 * Counts, for one tour version group, the stops that are quiz questions and the stops marked
 * correct, and returns both as a MYTQuizScoreSummary. A caller builds the arguments with
 * buildBundle, and execute reads the group id back from them and runs two count queries on the
 * tour stop table. Both counts come from the local database as it stands when the job runs.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTGetScoreSummaryJob extends JSABackgroundJob.SimpleBackgroundJob<MYTGetScoreSummaryJob.MYTQuizScoreSummary>
{
    /**
     * Shared by buildBundle and execute. If a bundle lacks this key, getLong returns 0 and both
     * queries run against group 0.
     */
    private static final String EXTRA_TOUR_VERSION_GROUP_ID = "extra_tour_version_group_id";

    // ==============================================================================================================================
    // Static Methods
    // ==============================================================================================================================
    public static Bundle buildBundle(long tourVersionGroupId)
    {
        Bundle result = new Bundle();

        result.putLong(EXTRA_TOUR_VERSION_GROUP_ID, tourVersionGroupId);

        return result;
    }

    // ==============================================================================================================================
    // Constructors
    // ==============================================================================================================================
    public MYTGetScoreSummaryJob() {}

    // ==============================================================================================================================
    // Overridden Methods
    // ==============================================================================================================================
    @Override
    public MYTQuizScoreSummary execute(Context context, Bundle extras, Handler handler, JSAStoppableProcess jsaStoppableProcess) throws
        Exception
    {
        Dao<MYTTourStop, Long>                                  dao      = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
        long                                                    questionCount;
        long                                                    userScore;

        // This is the denominator: only stops whose point_type is the quiz question key are
        // counted. For example, a group with 10 such stops gives 10.
        questionCount = dao.queryBuilder().where()
            .eq("tour_version_group_id", extras.getLong(EXTRA_TOUR_VERSION_GROUP_ID))
            .and()
            .eq("point_type", MYTTourStop.PointType.QUIZ_QUESTION.getKey())
            .countOf();

        // This count filters on quiz_correct alone, not on point_type, so every stop in the group
        // with quiz_correct true adds one.
        userScore = dao.queryBuilder().where()
            .eq("tour_version_group_id", extras.getLong(EXTRA_TOUR_VERSION_GROUP_ID))
            .and()
            .eq("quiz_correct", true)
            .countOf();

        // The score comes first and the total second. With 7 correct out of 10 questions,
        // getUserScore returns 7 and getTotalQuestionCountForTour returns 10.
        return new MYTQuizScoreSummary(userScore, questionCount);
    }

    // ==============================================================================================================================
    // Inner Classes
    // ==============================================================================================================================
    public static class MYTQuizScoreSummary
    {
        /**
         * Both counts are set once by the package-private constructor, so only code in this
         * package can build a summary.
         */
        private final long mUserScore;
        private final long mTotalQuestionCountForTour;

        /*package*/
        MYTQuizScoreSummary(long userScore, long totalQuestionCountForTour)
        {
            mUserScore = userScore;
            mTotalQuestionCountForTour = totalQuestionCountForTour;
        }

        public long getUserScore()
        {
            return mUserScore;
        }

        public long getTotalQuestionCountForTour()
        {
            return mTotalQuestionCountForTour;
        }
    }
}
