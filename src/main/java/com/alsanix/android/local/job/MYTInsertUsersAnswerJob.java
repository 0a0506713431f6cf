/*
 * Records a user's quiz answer for a tour stop. It loads the stop by id, lets the stop add the
 * answer id, then writes back only the concatenated answers column with an update limited to that
 * id. Any failure is thrown and goes to handleException, which reports it and returns null instead
 * of false. Failures include a missing stop and an update that changes other than one row.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * <p>Used to insert the user's selected answer for a tour stop into the database.</p>
 */
public class MYTInsertUsersAnswerJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
	private static final String TAG = "MYTInsertUsersAnswerJob";
	private static final String EXTRA_TOUR_STOP_ID = "extra_tour_stop_id";
	private static final String EXTRA_ANSWER_ID = "extra_answer_id";

	public static Bundle buildBundle(final long tourStopId, final long answerId)
	{
		final Bundle bundle = new Bundle(2);
		// The longs are boxed and stored as Serializable values; getLong below reads them back as
		// Long.
		bundle.putSerializable(EXTRA_TOUR_STOP_ID, tourStopId);
		bundle.putSerializable(EXTRA_ANSWER_ID, answerId);

		return bundle;
	}

	@Override
	public Boolean execute(@NonNull final Context context, final Bundle bundle, @NonNull final Handler handler, @NonNull final JSAStoppableProcess process) throws Exception
	{
		// The bundle is not null-checked. A missing key reads as 0, which then matches no stop.
		final long tourStopId = bundle.getLong(EXTRA_TOUR_STOP_ID);
		final long answerId = bundle.getLong(EXTRA_ANSWER_ID);

		final Dao<MYTTourStop, ?> tourStopDao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);

		// queryForFirst gives null when no stop has this id, so the next line throws and
		// handleException takes over.
		final MYTTourStop tourStop = tourStopDao.queryBuilder().where().eq("id", tourStopId).queryForFirst();
		tourStop.addQuizUserAnswer(answerId);

		final UpdateBuilder<MYTTourStop, ?> updateBuilder = tourStopDao.updateBuilder();
		updateBuilder.where().eq("id", tourStopId);
		updateBuilder.updateColumnValue("quiz_users_selected_answers", tourStop.getSelectedAnswerIdsConcat());

		// update returns the number of rows changed. Only exactly one row counts as success, since
		// the where clause targets a single id.
		if(updateBuilder.update() != 1)
		{
			throw new RuntimeException("failed to update answer for tourstop");
		}

		// success
		return true;
	}

	@Override
	public Boolean handleException(@NonNull final Context context, final Bundle bundle, @NonNull final Exception e, @NonNull final Handler handler, @NonNull final JSAStoppableProcess process)
	{
		MYTRaygunUtil.sendException(e);

		return null;
	}
}
