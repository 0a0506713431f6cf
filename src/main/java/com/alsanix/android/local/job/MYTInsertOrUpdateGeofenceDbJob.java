/*
 * Saves one geofence row with the ORMLite DAO's create-or-update and, once the row is written,
 * tells the rest of the app through the application model and a broadcast. The job entry point
 * reads the geofence that buildBundle stored and hands it to the static execute. Other code can
 * also call the static execute directly; that path only writes the row. The static method catches
 * and reports its own database errors and returns false, while handleException covers errors
 * thrown outside it.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTInsertOrUpdateGeofenceDbJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
	public static final String EXTRA_GEOFENCE = "EXTRA_GEOFENCE";

	public static Bundle buildBundle(final MYTDbGeoFence geoFence)
	{
		final Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_GEOFENCE, geoFence);
		return bundle;
	}

	@Override
	public Boolean execute(@NonNull final Context context, final Bundle bundle, @NonNull final Handler handler, @NonNull final JSAStoppableProcess process) throws Exception
	{
		// A null bundle or a missing geofence extra throws here, and handleException then reports
		// it and makes the job return false.
		if (bundle == null || !bundle.containsKey(EXTRA_GEOFENCE))
		{
			throw new IllegalArgumentException("No bundle");
		}

		final MYTDbGeoFence geoFence = bundle.getParcelable(EXTRA_GEOFENCE);
		final Boolean success = execute(geoFence);
		if(success)
		{
			// Listeners hear about the geofence only when the row was actually written.
			MYTApplication.getApplicationModel().dispatchGeofenceUpdatedEvent(geoFence.getUniqueId());
			JSABroadcastSender.sendBroadcast(context, "EVENT_GEOFENCE_UPDATED");

		}

		return success;
	}

	public static Boolean execute(@NonNull final MYTDbGeoFence geoFence)
	{
		boolean success = false;
        try
        {
        	final Dao<MYTDbGeoFence, ?> dao = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
            final Dao.CreateOrUpdateStatus status = dao.createOrUpdate(geoFence);
	        if(MYTApplication.isDebugging()) Log.d("tag", "geofence created: " + status.isCreated() + " updated: " + status.isUpdated());
            // Success means exactly one changed row, as with a single insert or a single update.
            // Zero changed rows, or any exception caught below, leaves the result false.
            success = (status.getNumLinesChanged() == 1);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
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
