/*
 * Loads every collection row with only its id, update time and display order, sorted by display
 * order ascending. The instance execute ignores its arguments and delegates to the static execute,
 * which can also be called directly.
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

public class MYTGetCollectionIdsDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCollection>> {

    @Override
    public List<MYTDbCollection> execute(Context context, Bundle extras, Handler returnHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        return execute();
    }

    /**
     * Fields outside the three selected columns stay unpopulated on the returned objects. A
     * SQLException is printed and reported, and the method then returns the empty list it started
     * with, so the caller gets an empty list rather than null.
     */
    public static List<MYTDbCollection> execute() {
        List<MYTDbCollection> collections = new ArrayList<>();
        Dao<MYTDbCollection, Integer> collectionDao = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
        try {
            String[] selectedColumns = new String[]{"_id", "updated_at",
            "display_order"};
            collections = collectionDao.queryBuilder().selectColumns(selectedColumns).orderBy("display_order", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return collections;
    }

    @Override
    public List<MYTDbCollection> handleException(Context context, Bundle extras, Exception exception, Handler returnHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return new ArrayList<>();
    }

}
