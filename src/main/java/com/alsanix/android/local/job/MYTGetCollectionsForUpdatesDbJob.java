/*
 * Loads all collections with id, name, update time and display order, sorted by display order
 * ascending. The instance execute ignores its bundle and delegates to the static execute.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTGetCollectionsForUpdatesDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCollection>> {

    @Override
    public List<MYTDbCollection> execute(Context context, Bundle extras, Handler returnHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        return execute(context);
    }

    /**
     * Unselected fields stay unpopulated. A SQLException is printed only, not reported, and the
     * empty starting list is returned.
     */
    public static List<MYTDbCollection> execute(Context context) throws Exception {
        List<MYTDbCollection> collections = new ArrayList<>();
        Dao<MYTDbCollection, Integer> collectionDao = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
        try {
            String[] selectedColumns = new String[]{"_id", "name",
            "updated_at", "display_order"};
            collections = collectionDao.queryBuilder().selectColumns(selectedColumns).orderBy("display_order", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return collections;
    }

    /**
     * Reports the failure and returns an empty list, so a failure here gives an empty list instead
     * of null.
     */
    @Override
    public List<MYTDbCollection> handleException(Context context, Bundle extras, Exception exception, Handler returnHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return new ArrayList<>();
    }

}
