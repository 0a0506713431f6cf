/*
 * Lists the items of one collection, sorted by name, optionally narrowed to those linked to a
 * given category and to those whose name or description contains a search string. The caller packs
 * the filters with buildBundle, and the instance execute turns the -1 category sentinel into null.
 * The static execute queries ids, refreshes each item to load its fields and category links, then
 * filters in memory. A SQLException leaves the result null, as does handleException.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbCollectionItemCategoryJoin;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class MYTGetCollectionItemsDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCollectionItem>> {

    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";
    public static final String EXTRA_FILTERED_CATEGORY_ID = "EXTRA_FILTERED_CATEGORY_ID";
    public static final String EXTRA_SEARCH_QUERY = "EXTRA_SEARCH_QUERY";

    public static Bundle buildBundle(int collectionId, @Nullable MYTDbCategory category, String searchQuery) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_COLLECTION_ID, collectionId);
        // A null category is stored as -1, meaning no category filter; -2 stays free as the
        // missing-key marker read in execute.
        bundle.putInt(EXTRA_FILTERED_CATEGORY_ID, category == null ? -1 : category.getId());
        bundle.putString(EXTRA_SEARCH_QUERY, searchQuery);
        return bundle;
    }

    @Override
    public List<MYTDbCollectionItem> execute(Context context, Bundle extras, Handler returnHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        if (extras == null) {
            throw new IllegalArgumentException("No bundle");
        }
        // -2 marks an absent key. For example, buildBundle(7, null, "oak") yields collectionId 7
        // and category -1, which becomes a null categoryId, while a bundle lacking either int
        // throws below.
        int collectionId = extras.getInt(EXTRA_COLLECTION_ID, -2);
        int filteredCategoryId = extras.getInt(EXTRA_FILTERED_CATEGORY_ID, -2);
        String searchQuery = extras.getString(EXTRA_SEARCH_QUERY);
        if (collectionId == -2 || filteredCategoryId == -2) {
            throw new IllegalArgumentException("Missing bundle extra");
        }
        return execute(context, collectionId, filteredCategoryId == -1 ? null : filteredCategoryId, searchQuery);
    }

    public static List<MYTDbCollectionItem> execute(Context context, int collectionId, Integer categoryId, String searchQuery) throws Exception {
        Dao<MYTDbCollectionItem, Integer> collectionItemDao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);
        List<MYTDbCollectionItem> collectionItems = null;

        String tag = "tag";
        try {
            // The database orders the rows by name, so removing items below keeps that order. Only
            // _id is loaded here.
            collectionItems = collectionItemDao.queryBuilder()
                    .selectColumns("_id")
                    .orderBy("name", true)
                    .where().eq("collection", collectionId)
                    .query();
            if (JSAArrayUtil.isEmpty(collectionItems)){
                Log.e(tag, "no collectionItems found for that id");
            } else {
                Log.d(tag, collectionItems.size() + " collectionItems found!");
                Iterator<MYTDbCollectionItem> iterator = collectionItems.listIterator();
                while (iterator.hasNext()) {
                    MYTDbCollectionItem collectionItem = iterator.next();
                    // refresh must run before the filters, because the category links, name and
                    // description read below are not loaded by the id-only query.
                    collectionItemDao.refresh(collectionItem);
                    if (categoryId != null) {
                        boolean foundCategory = false;
                        for (MYTDbCollectionItemCategoryJoin categoryJoin : collectionItem.getCategories()) {
                            // An item passes if any of its join rows points at categoryId; an item
                            // with no joins is removed.
                            if (categoryJoin.getCategory().getId().equals(categoryId)) {
                                foundCategory = true;
                                break;
                            }
                        }
                        if (!foundCategory) {
                            iterator.remove();
                            // continue skips the search test, since the item is already removed
                            // and a second remove on the same element is not allowed by the
                            // iterator.
                            continue;
                        }
                    }
                    // A null or empty query keeps every remaining item. Otherwise matching ignores
                    // case on name or description, so "Oak" keeps an item named "Old oak tree".
                    if (!TextUtils.isEmpty(searchQuery)) {
                        if (!collectionItem.getName().toLowerCase().contains(searchQuery.toLowerCase())
                                && !collectionItem.getDescription().toLowerCase().contains(searchQuery.toLowerCase())) {
                            iterator.remove();
                        }
                    }
                }
                Log.d(tag, "collectionItems refreshed");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return collectionItems;
    }

    @Override
    public List<MYTDbCollectionItem> handleException(Context context, Bundle extras, Exception exception, Handler returnHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return null;
    }

}
