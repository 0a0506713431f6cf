/*
 * Saves a list of geofences by passing each one to the single-geofence job's static execute and
 * combining the results. Only that static method is used, so no update event or broadcast is sent
 * from here. The list comes from the bundle that buildBundle creates.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTInsertOrUpdateGeofencesDbJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
	public static final String EXTRA_GEOFENCES = "EXTRA_GEOFENCES";

	public static Bundle buildBundle(@NonNull final ArrayList<MYTDbGeoFence> geofences)
	{
		final Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(EXTRA_GEOFENCES, geofences);
		return bundle;
	}

	@Override
	public Boolean execute(@NonNull final Context context, final Bundle bundle, @NonNull final Handler handler, @NonNull final JSAStoppableProcess process) throws Exception
	{
		if (bundle == null || !bundle.containsKey(EXTRA_GEOFENCES))
		{
			throw new IllegalArgumentException("No bundle");
		}

		final ArrayList<MYTDbGeoFence> geofences = bundle.getParcelableArrayList(EXTRA_GEOFENCES);
		return execute(geofences);
	}

	public static Boolean execute(@NonNull final ArrayList<MYTDbGeoFence> geofences)
	{
		boolean success = true;
		// The non-short-circuit &= means every geofence is still written after a failure, for
		// example results true, false, true give false. An empty list gives true.
		for(final MYTDbGeoFence geofence : geofences)
		{
			success &= MYTInsertOrUpdateGeofenceDbJob.execute(geofence);
		}
		return success;
	}

	@Override
	public Boolean handleException(@NonNull final Context context, final Bundle bundle, @NonNull final Exception e, @NonNull final Handler handler, @NonNull final JSAStoppableProcess process)
	{
		MYTRaygunUtil.sendException(e);
		return false;
	}
}
