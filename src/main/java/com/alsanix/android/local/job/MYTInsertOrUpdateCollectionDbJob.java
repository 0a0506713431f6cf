/*
 * Writes a collection received as a parcelable into the local database, or removes it when it
 * carries a deleted-at value. The write covers the collection's items and each item's potential
 * actions, media objects and category links. execute unwraps the bundle from buildBundle and calls
 * the static execute, which wraps insertOrUpdateCollection in one SQLite transaction. Items are
 * written before the collection row, and for each kept item the child rows are deleted first and
 * then rewritten from the incoming lists. Most helpers catch and report their own SQLException, so
 * a failing row is skipped while the rest still save.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbCollectionItemCategoryJoin;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Job to insert (or update) a Collection in the database.
 *
 * @see MYTDbCollection
 */
public class MYTInsertOrUpdateCollectionDbJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    public static final String EXTRA_COLLECTION = "EXTRA_COLLECTION";

    public static Bundle buildBundle(MYTDbCollection dbCollection)
    {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_COLLECTION, dbCollection);

        return args;
    }

    @Override
    public Boolean execute(Context context, Bundle extras, Handler handler, JSAStoppableProcess process) throws Exception
    {
        // A missing bundle or key throws here, and handleException below reports such errors and
        // returns false.
        if (extras != null && extras.containsKey(EXTRA_COLLECTION))
        {
            return execute((MYTDbCollection)extras.getParcelable(EXTRA_COLLECTION));
        }

        throw new IllegalArgumentException("No bundle");
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception ex, Handler uiHandler, JSAStoppableProcess process)
    {
        // Send the exception and return fail
        MYTRaygunUtil.sendException(ex);
        return false;
    }

    public static Boolean execute(MYTDbCollection dbCollection)
    {
        // This stays false when anything throws, since it is assigned only after
        // insertOrUpdateCollection returns.
        boolean result = false;

        try
        {
            SQLiteDatabase db = MYTApplication.getDbHelper().getWritableDatabase();
            try
            {
                // The transaction commits only if setTransactionSuccessful is reached. An
                // exception before that point makes endTransaction roll back, and the catch below
                // reports the error with the collection id.
                db.beginTransaction();
                result = insertOrUpdateCollection(dbCollection);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        catch (Exception ex)
        {
            Log.e("MYT", "Error saving collection to database", ex);
            ArrayList<String> customData = new ArrayList<>();
            // The id is null-guarded so the report can still be built when a null collection
            // caused the error.
            customData.add("CollectionID: " + (dbCollection != null ? dbCollection.getId() : null));
            MYTRaygunUtil.sendException(ex, customData);
        }

        return result;
    }

    private static boolean insertOrUpdateCollection(MYTDbCollection dbCollection)
    {
        // Any non-empty deleted-at string means the collection is removed instead of saved. A null
        // or empty value means it is kept.
        if (!TextUtils.isEmpty(dbCollection.getDeletedAt()))
        {
            return deleteCollection(dbCollection.getId());
        }
        else
        {
            // Items are written before the collection row, and each is linked back to this
            // collection object.
            insertOrUpdateCollectionItems(dbCollection);

            boolean result = false;

            try
            {
                Dao<MYTDbCollection, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
                // This is true only when ORMLite reports exactly one row created or updated. An
                // SQLException is reported and leaves the result false.
                result = (dao.createOrUpdate(dbCollection).getNumLinesChanged() == 1);
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
                MYTRaygunUtil.sendException(ex);
            }

            return result;
        }
    }

    /**
     * Removes the items whose collection column equals the id, then the collection row itself. It
     * returns true only if exactly one collection row was deleted. A failure while deleting items
     * is reported, and the collection delete still runs.
     */
    private static boolean deleteCollection(int collectionId)
    {
        // Delete all collection items that belong to this collection first
        try
        {
            Dao<MYTDbCollectionItem, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);

            DeleteBuilder<MYTDbCollectionItem, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("collection", collectionId);

            dao.delete(deleteBuilder.prepare());
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            MYTRaygunUtil.sendException(ex);
        }

        boolean result = false;

        try
        {
            Dao<MYTDbCollection, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
            result = (dao.deleteById(collectionId) == 1);
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            MYTRaygunUtil.sendException(ex);
        }

        return result;
    }

    private static void insertOrUpdateCollectionItems(MYTDbCollection dbCollection)
    {
        Dao<MYTDbCollectionItem, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);

        // Each item has its own try, so an SQLException on one item is reported and the loop moves
        // on to the next.
        for (MYTDbCollectionItem collectionItem : dbCollection.getItems())
        {
            try
            {
                if (!TextUtils.isEmpty(collectionItem.getDeletedAt()))
                {
                    deleteCollectionItem(collectionItem.getId());
                }
                else
                {
                    collectionItem.setCollection(dbCollection);
                    dao.createOrUpdate(collectionItem);

                    // Each helper first deletes the item's stored child rows, so the stored set
                    // ends up matching the incoming lists. For example, an item stored with 3
                    // media objects and sent with 2 keeps just those 2.
                    insertOrUpdatePotentialActions(collectionItem);
                    insertOrUpdateMediaObjects(collectionItem);
                    insertOrUpdateCategories(collectionItem);
                }
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
                MYTRaygunUtil.sendException(ex);
            }
        }
    }

    /**
     * Removes the item's actions, media objects and category links, and any categories left
     * unused, before deleting the item row. Each step reports its own failure without stopping the
     * next.
     */
    private static void deleteCollectionItem(int id)
    {
        deletePotentialActions(id);
        deleteMediaObjects(id);
        deleteCategories(id);

        try
        {
            Dao<MYTDbCollectionItem, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);
            dao.deleteById(id);
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            MYTRaygunUtil.sendException(ex);
        }
    }

    private static void insertOrUpdatePotentialActions(MYTDbCollectionItem dbCollectionItem)
    {
        Dao<MYTDbPotentialAction, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbPotentialAction.class);

        // Clearing first means actions missing from the incoming list do not survive.
        deletePotentialActions(dbCollectionItem.getId());

        for (MYTDbPotentialAction dbPotentialAction : dbCollectionItem.getPotentialActions())
        {
            try
            {
                // Each action is given its parent item before saving, so the saved row is tied to
                // this item.
                dbPotentialAction.setCollectionItem(dbCollectionItem);
                dao.createOrUpdate(dbPotentialAction);
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
                MYTRaygunUtil.sendException(ex);
            }
        }
    }

    /**
     * Removes every action row whose collection_item equals the id. Nothing happens when there are
     * none.
     */
    private static void deletePotentialActions(int collectionItemId)
    {
        Dao<MYTDbPotentialAction, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbPotentialAction.class);

        try
        {
            DeleteBuilder<MYTDbPotentialAction, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("collection_item", collectionItemId);

            dao.delete(deleteBuilder.prepare());
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            MYTRaygunUtil.sendException(ex);
        }
    }

    private static void insertOrUpdateMediaObjects(MYTDbCollectionItem dbCollectionItem)
    {
        Dao<MYTDbMediaObject, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbMediaObject.class);

        deleteMediaObjects(dbCollectionItem.getId());

        for (MYTDbMediaObject dbMediaObject : dbCollectionItem.getMediaObjects())
        {
            try
            {
                dbMediaObject.setCollectionItem(dbCollectionItem);
                dao.createOrUpdate(dbMediaObject);
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
                MYTRaygunUtil.sendException(ex);
            }
        }
    }

    /**
     * This follows the same pattern as deletePotentialActions, on the media object table.
     */
    private static void deleteMediaObjects(int collectionItemId)
    {
        Dao<MYTDbMediaObject, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbMediaObject.class);

        try
        {
            DeleteBuilder<MYTDbMediaObject, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("collection_item", collectionItemId);

            dao.delete(deleteBuilder.prepare());
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            MYTRaygunUtil.sendException(ex);
        }
    }

    private static void insertOrUpdateCategories(MYTDbCollectionItem dbCollectionItem)
    {
        Dao<MYTDbCollectionItemCategoryJoin, Integer> joinDao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItemCategoryJoin.class);
        Dao<MYTDbCategory, Integer> categoryDao = MYTApplication.getDbHelper().getTable(MYTDbCategory.class);

        // The old links are cleared first, so a category linked only to this item is already
        // deleted when the loop looks it up by name. createOrUpdate then stores that category
        // again.
        deleteCategories(dbCollectionItem.getId());

        for (MYTDbCollectionItemCategoryJoin join : dbCollectionItem.getCategories())
        {
            try
            {
                MYTDbCategory category = join.getCategory();
                // Categories are matched by name. If one with that name is stored, its id is
                // copied onto the incoming category, so no second row with the same name is
                // created. Otherwise the category is saved as new.
                List<MYTDbCategory> categoryList = categoryDao.queryBuilder().where()
                    .eq("name", category.getName()).query();
                if (!JSAArrayUtil.isEmpty(categoryList))
                {
                    category.setId(categoryList.get(0).getId());
                }
                else
                {
                    categoryDao.createOrUpdate(category);
                }

                // The join is saved after its category, so the category row exists by then.
                joinDao.createOrUpdate(join);
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
                MYTRaygunUtil.sendException(ex);
            }
        }
    }

    /**
     * Removes all join rows for the item, then deletes each previously linked category that has no
     * join left. For example, if item 5 links categories 2 and 3 and item 7 also links 3, category
     * 2 is deleted and category 3 stays.
     */
    private static void deleteCategories(int collectionItemId)
    {
        Dao<MYTDbCollectionItemCategoryJoin, Integer> joinDao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItemCategoryJoin.class);

        List<Integer> linkedCategories = new ArrayList<>();

        // Find all linked categories before deleting
        try
        {
            // The category ids are gathered while deleting, because the joins are gone afterwards.
            // An SQLException here is only printed, and only the ids gathered before it are
            // checked below.
            List<MYTDbCollectionItemCategoryJoin> linkedCategoryJoins = joinDao.queryBuilder().where()
                .eq("collection_item", collectionItemId).query();

            for (MYTDbCollectionItemCategoryJoin join : linkedCategoryJoins)
            {
                // Remove the link
                joinDao.delete(join);

                // Add the category to a list of linked categories for this collection item
                linkedCategories.add(join.getCategory().getId());
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }

        // Get a dao to read the category table
        Dao<MYTDbCategory, Integer> categoryDao = MYTApplication.getDbHelper().getTable(MYTDbCategory.class);

        // Loop through all linked categories to see if they can be deleted
        try
        {
            for (Integer categoryId : linkedCategories)
            {
                // Look for any remaining category joins with the category Id
                List<MYTDbCollectionItemCategoryJoin> categoryJoins = joinDao.queryBuilder().selectColumns("_id").where()
                    .eq("category", categoryId).query();

                // If no category joins found then category is ready to be deleted
                if (JSAArrayUtil.isEmpty(categoryJoins))
                {
                    categoryDao.deleteById(categoryId);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
