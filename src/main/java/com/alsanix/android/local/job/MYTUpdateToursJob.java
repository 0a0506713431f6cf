/*
 * Finds downloaded tours whose current_version is below latest_version and whose type is "tour",
 * and asks MYTDownloadToursService to download each one. execute runs the query, passes each
 * result's version group id to startTourDownload, and returns how many downloads it requested; on
 * an error, handleException reports it and returns 0.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.ColumnArg;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.service.MYTDownloadToursService;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Local job for updating downloaded tours as new versions become available.
 */
public class MYTUpdateToursJob extends JSABackgroundJob.SimpleBackgroundJob<Integer> {

    /**
     * Only the three selected columns are fetched, so other fields of each returned MYTTour are
     * left unset; the version check compares two columns in SQL rather than against a constant.
     */
    @Override
    public Integer execute(Context context, Bundle extras, Handler uiHandler, JSAStoppableProcess stopper) throws Exception {
        // get database table
        Dao<MYTTour, ?> toursTable = MYTApplication.getDbHelper().getTable(MYTTour.class);

        // query db
        List<MYTTour> tourUpdates = toursTable.queryBuilder()
                .selectColumns("version_group_id", "current_version", "latest_version")
                .where().eq("downloaded", true)
                .and().lt("current_version", new ColumnArg("latest_version"))
                .and().eq("type", "tour")
                .query();

        if (MYTApplication.isDebugging())
            JSALogUtil.d("Tour updates available: " + tourUpdates.size());

        // loop thru each update and start the download
        for (MYTTour tourUpdate : tourUpdates) {
            // start the download
            int tourId = tourUpdate.mVersionGroupID;
            startTourDownload(context, tourId);
        }

        // return number of updates
        return tourUpdates.size();
    }

    /**
     * startService is asynchronous, so the count that execute returns is of requests sent, not of
     * downloads finished.
     */
    private void startTourDownload(@NonNull Context context, int tourId) {
        Intent download = new Intent(context, MYTDownloadToursService.class);
        download.putExtra("tourid_extra", tourId);
        download.putExtra("action_extra", MYTDownloadToursService.Action.DOWNLOAD);
        context.startService(download);
    }

    @Override
    public Integer handleException(Context context, Bundle bundle, Exception error, Handler handler, JSAStoppableProcess stopper) {
        if (MYTApplication.isDebugging())
            JSALogUtil.e("Error updating tours", error);
        MYTRaygunUtil.sendException(error);
        // Zero is also the result when no updates are found, so the return value alone does not
        // tell an error from an empty result.
        return 0;
    }

}
