/*
 * Updates the geofence and stop-audio settings of one tour row in the local database as a
 * background job. buildBundle packs a tour version group id and up to two optional flags into a
 * Bundle. execute reads them back and writes only the supplied flags' columns to rows whose
 * version_group_id matches. The job returns true when there is nothing to change or exactly one
 * row changes, and false otherwise or when handleException catches an error.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTUpdateTourGeofencesDBJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    // bundle extras
    private static final String TOUR_VERSION_GROUP_ID_EXTRA = "TOUR_VERSION_GROUP_ID_EXTRA";
    private static final String GEOFENCES_ENABLED_EXTRA = "GEOFENCES_ENABLED_EXTRA";
    private static final String PLAY_STOP_AUDIO_EXTRA = "PLAY_STOP_AUDIO_EXTRA";

    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiHandler, JSAStoppableProcess stopper) throws Exception {
        // extract input params
        String tourId = extras.getString(TOUR_VERSION_GROUP_ID_EXTRA);

        // Null means the caller did not supply the flag, so its column is left untouched;
        // containsKey is needed because getBoolean would return false for a missing key.
        Boolean geofencesEnabled = null;
        if (extras.containsKey(GEOFENCES_ENABLED_EXTRA))
            geofencesEnabled = extras.getBoolean(GEOFENCES_ENABLED_EXTRA);

        Boolean playStopAudio = null;
        if (extras.containsKey(PLAY_STOP_AUDIO_EXTRA))
            playStopAudio = extras.getBoolean(PLAY_STOP_AUDIO_EXTRA);


        // With neither flag present, the database is never opened and the job falls through to
        // return true.
        if((geofencesEnabled!= null) ||(playStopAudio!= null)) {

            // get tours table
            Dao table = MYTApplication.getDbHelper().getTable(MYTTour.class);

            // debugging
            if (MYTApplication.isDebugging())
                JSALogUtil.d("Updating tour in db...");

            // prepare update query
            UpdateBuilder updateQuery = table.updateBuilder();
            updateQuery.where().eq("version_group_id", tourId);

            // Only supplied flags become SET clauses; for example, buildBundle(id, true, null)
            // updates geofences_enabled_column alone.
            if(geofencesEnabled!=null)
                updateQuery.updateColumnValue("geofences_enabled_column", geofencesEnabled);
          if(playStopAudio !=null)
              updateQuery.updateColumnValue("auto_play_stop_audio_column",playStopAudio);

            // execute
            int numUpdated = updateQuery.update();

            // debugging
            if (MYTApplication.isDebugging())
                JSALogUtil.d("Finished updating tour in db: " + numUpdated);

            // Zero matched rows, or more than one, is reported as failure even though the update
            // itself ran.
            if (numUpdated != 1)
                return false;
        }
            return true;
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception error, Handler handler, JSAStoppableProcess stopper) {
        if (MYTApplication.isDebugging())
            JSALogUtil.e("Error updating tour in db", error);
        MYTRaygunUtil.sendException(error);
        return false;
    }


    /**
     * Each flag is added only when non-null, so a missing key is what tells execute to leave that
     * column alone.
     */
    public static Bundle buildBundle(@NonNull String tourVersionGroupId, @Nullable Boolean geofencesEnabled, @Nullable Boolean playStopAudio) {
        Bundle bundle = new Bundle();
        bundle.putString(TOUR_VERSION_GROUP_ID_EXTRA, tourVersionGroupId);
        if (geofencesEnabled != null)
            bundle.putBoolean(GEOFENCES_ENABLED_EXTRA, geofencesEnabled);
        if(playStopAudio!=null)
            bundle.putBoolean(PLAY_STOP_AUDIO_EXTRA, playStopAudio);
        return bundle;
    }

}
