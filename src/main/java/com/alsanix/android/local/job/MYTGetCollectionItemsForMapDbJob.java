/*
 * Builds the list of map markers for one collection, using raw SQL on the readable database so
 * each row carries only id, name, coordinates and one image URL. The bundle contract and the -1/-2
 * sentinels match the item-list job: buildBundle packs the filters and the instance execute
 * unpacks them. The static execute runs the query from createQuery, converts the cursor rows with
 * the name search applied, and closes the cursor even when conversion throws. Items without both
 * latitude and longitude are left out.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.ui.collectionmap.MYTMapCollectionItem;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class MYTGetCollectionItemsForMapDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTMapCollectionItem>> {

    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";
    public static final String EXTRA_FILTERED_CATEGORY_ID = "EXTRA_FILTERED_CATEGORY_ID";
    public static final String EXTRA_SEARCH_QUERY = "EXTRA_SEARCH_QUERY";

    public static Bundle buildBundle(int collectionId, @Nullable MYTDbCategory category, String searchQuery) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_COLLECTION_ID, collectionId);
        bundle.putInt(EXTRA_FILTERED_CATEGORY_ID, category == null ? -1 : category.getId());
        bundle.putString(EXTRA_SEARCH_QUERY, searchQuery);
        return bundle;
    }

    @Override
    public List<MYTMapCollectionItem> execute(Context context, Bundle extras, Handler returnHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        if (extras == null) {
            throw new IllegalArgumentException("No bundle");
        }
        int collectionId = extras.getInt(EXTRA_COLLECTION_ID, -2);
        int filteredCategoryId = extras.getInt(EXTRA_FILTERED_CATEGORY_ID, -2);
        String searchQuery = extras.getString(EXTRA_SEARCH_QUERY);
        if (collectionId == -2 || filteredCategoryId == -2) {
            throw new IllegalArgumentException("Missing bundle extra");
        }
        return execute(context, collectionId, filteredCategoryId == -1 ? null : filteredCategoryId, searchQuery);
    }

    /**
     * Either filter may be null. collectionId and categoryId are ints written straight into the
     * SQL text, so rawQuery gets no bind arguments. The search query never reaches SQL and is
     * applied in Java.
     */
    public static List<MYTMapCollectionItem> execute(Context context, int collectionId, @Nullable Integer categoryId, @Nullable String searchQuery) throws Exception {
        SQLiteDatabase database = MYTApplication.getDbHelper().getReadableDatabase();
        String query = createQuery(collectionId, categoryId, searchQuery);
        Cursor cursor = database.rawQuery(query, null);
        List<MYTMapCollectionItem> collectionItems;
        try {
            collectionItems = convertCursorToItems(cursor, searchQuery);
        } finally {
            cursor.close();
        }
        String tag = "tag";
        if (JSAArrayUtil.isEmpty(collectionItems)){
            Log.e(tag, "no collectionItems found for that id");
        } else {
            Log.d(tag, collectionItems.size() + " collectionItems found!");
        }
        return collectionItems;
    }

    @Override
    public List<MYTMapCollectionItem> handleException(Context context, Bundle extras, Exception exception, Handler returnHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return null;
    }

    /**
     * The inner select joins each item to its media objects with a left outer join, so an item
     * with no media still appears, with a null media_id. Rows are limited to the collection and to
     * non-null coordinates. The outer GROUP BY _id then collapses the several rows an item gets
     * from multiple media or category links into one per item, ordered by _id.
     */
    private static String createQuery(int collectionId, Integer categoryId, String searchQuery) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(" ( ");
        builder.append(" SELECT ");
        builder.append("COLLECTION_ITEM_TABLE._id");
        builder.append(",");
        builder.append("COLLECTION_MEDIA_OBJECT_TABLE._id AS media_id");
        builder.append(",");
        builder.append("name");
        builder.append(",");
        builder.append("latitude");
        builder.append(",");
        builder.append("longitude");
        builder.append(",");
        builder.append("collection_list_url");
        builder.append(" FROM ");
        builder.append("COLLECTION_ITEM_TABLE");
        builder.append(" LEFT OUTER JOIN ");
        builder.append("COLLECTION_MEDIA_OBJECT_TABLE");
        builder.append(" ON ");
        builder.append("COLLECTION_ITEM_TABLE._id");
        builder.append(" = ");
        builder.append("COLLECTION_MEDIA_OBJECT_TABLE.collection_item");
        // With a category filter, a second left outer join adds the item-category links. The WHERE
        // condition on category below keeps only rows whose link matches, so items not in that
        // category drop out.
        if (categoryId != null) {
            builder.append(" LEFT OUTER JOIN ");
            builder.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE");
            builder.append(" ON ");
            builder.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.collection_item");
            builder.append(" = ");
            builder.append("COLLECTION_ITEM_TABLE._id");
        }

        builder.append(" WHERE ");
        if (categoryId != null) {
            // The category condition ends with AND because the collection condition always
            // follows, which keeps the WHERE clause valid with or without a category.
            builder.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.category");
            builder.append(" = ");
            builder.append(categoryId);
            builder.append(" AND ");
        }
        builder.append("collection");
        builder.append(" = ");
        builder.append(collectionId);
        builder.append(" AND ");
        builder.append("latitude");
        builder.append(" IS NOT NULL ");
        builder.append(" AND ");
        builder.append("longitude");
        builder.append(" IS NOT NULL ");
        builder.append(" ORDER BY media_id DESC ");
        builder.append(" ) ");
        builder.append(" GROUP BY ").append("_id").append("  ");
        builder.append(" ORDER BY ").append("_id");
        return builder.toString();
    }

    /**
     * Walks the cursor from the first row until past the last. On an empty cursor, isAfterLast is
     * already true, so an empty list comes back. The search matches only the item name, ignoring
     * case, unlike the item-list job, which also checks the description.
     */
    private static ArrayList<MYTMapCollectionItem> convertCursorToItems(Cursor cursor, String searchQuery) {
        ArrayList<MYTMapCollectionItem> results = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MYTMapCollectionItem item = convertCursorToItem(cursor);
            if (!TextUtils.isEmpty(searchQuery)) {
                if (item.name.toLowerCase().contains(searchQuery.toLowerCase())) {
                    results.add(item);
                }
            } else {
                results.add(item);
            }
            cursor.moveToNext();
        }
        return results;
    }

    /**
     * Columns are looked up by name, which works because the outer SELECT * exposes the inner
     * column names. collection_list_url becomes the marker's image URL.
     */
    private static MYTMapCollectionItem convertCursorToItem(Cursor cursor) {
        MYTMapCollectionItem item = new MYTMapCollectionItem();
        item.id = cursor.getInt(cursor.getColumnIndex("_id"));
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        item.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        item.imageUrl = cursor.getString(cursor.getColumnIndex("collection_list_url"));
        return item;
    }

}
