/*
 * Answers whether at least one collection row exists, reading only the first row's _id rather than
 * counting or loading all rows.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTGetHasCollectionsDbJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    @Override
    public Boolean execute(Context context, Bundle extras, Handler returnHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        return execute();
    }

    public static Boolean execute() {
        Boolean hasCollections = false;
        Dao<MYTDbCollection, Integer> collectionDao = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
        try {
            // queryForFirst returns null on an empty table, giving false. Any exception is
            // printed, reported and also gives false, so an error looks the same as having no
            // collections.
            MYTDbCollection collection = collectionDao.queryBuilder().selectColumns("_id").queryForFirst();
            hasCollections = collection != null;
        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return hasCollections;
    }

    /**
     * Returns false, matching the static method's result on failure.
     */
    @Override
    public Boolean handleException(Context context, Bundle extras, Exception exception, Handler returnHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return false;
    }

}
