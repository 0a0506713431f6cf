/*
 * Fetches a single collection item by id as a background job. The bundle from buildBundle carries
 * the id, the instance execute checks and unpacks it, and the static execute runs the lookup. No
 * matching row, a SQLException inside the static method, or an exception passed to handleException
 * all yield null.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class MYTGetCollectionItemDbJob extends JSABackgroundJob.SimpleBackgroundJob<MYTDbCollectionItem> {

    public static final String EXTRA_COLLECTION_ITEM_ID = "EXTRA_COLLECTION_ITEM_ID";

    public static Bundle buildBundle(int collectionItemId) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_COLLECTION_ITEM_ID, collectionItemId);
        return bundle;
    }

    @Override
    public MYTDbCollectionItem execute(Context context, Bundle extras, Handler returnHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        // The key check comes first because getInt would otherwise quietly return its default, so
        // a bundle without the id throws instead of searching for -1.
        if (extras == null || !extras.containsKey(EXTRA_COLLECTION_ITEM_ID)) {
            throw new IllegalArgumentException("No bundle");
        }
        Integer collectionItemId = extras.getInt(EXTRA_COLLECTION_ITEM_ID, -1);
        return execute(context, collectionItemId);
    }

    public static MYTDbCollectionItem execute(Context context, Integer collectionItemId) throws Exception {
        Dao<MYTDbCollectionItem, Integer> collectionItemDao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);
        List<MYTDbCollectionItem> collectionItems;
        String tag = "tag";
        MYTDbCollectionItem collectionItem = null;
        try {
            // Only _id is selected here; the refresh call below then reloads the remaining fields
            // of the matched object from the table, so the item comes back fully populated.
            collectionItems = collectionItemDao.queryBuilder()
                    .selectColumns("_id")
                    .where().eq("_id", collectionItemId).query();
            if (JSAArrayUtil.isEmpty(collectionItems)){
                Log.e(tag, "no collectionItem found for that id");
            } else {
                collectionItem = collectionItems.get(0);
                Log.d(tag, "collectionItem found!");
                collectionItemDao.refresh(collectionItem);
                Log.d(tag, "collectionItem refreshed");
            }
        } catch (SQLException e) {
            // A SQLException is printed but not reported. The method then returns null, or an item
            // holding only its _id if refresh itself failed.
            e.printStackTrace();
        }
        return collectionItem;
    }

    @Override
    public MYTDbCollectionItem handleException(Context context, Bundle extras, Exception exception, Handler returnHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return null;
    }

}
