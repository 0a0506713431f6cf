package com.alsanix.android.local.job;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Retrieves the {@link MYTDbCategory}s for a collection from the DB.
 */
public class MYTGetCategoriesDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCategory>>
{
    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";

    public static Bundle buildBundle( int collectionId )
    {
        final Bundle bundle = new Bundle();
        bundle.putInt( EXTRA_COLLECTION_ID, collectionId );
        return bundle;
    }

    @Override
    public List<MYTDbCategory> execute( Context context, Bundle parameters, Handler handler, JSAStoppableProcess process ) throws Exception
    {
        // The key must be present: getInt's default of -1 would otherwise quietly query a
        // collection that doesn't exist.
        if( parameters == null
            || !parameters.containsKey( EXTRA_COLLECTION_ID ) )
        {
            throw new IllegalArgumentException( "No bundle" );
        }

        return execute( context, parameters.getInt( EXTRA_COLLECTION_ID, -1 ) );
    }

    /**
     * The cursor is closed here once convertCursorToItems has read it.
     */
    public static List<MYTDbCategory> execute( final Context context, Integer collectionId ) throws Exception
    {
        final Cursor cursor = MYTApplication.getDbHelper().getReadableDatabase().rawQuery( createQuery( collectionId ), null );
        try
        {
            return convertCursorToItems( cursor );
        }
        finally
        {
            cursor.close();
        }
    }

    @Override
    public List<MYTDbCategory> handleException( Context context, Bundle parameters, Exception exception, Handler handler, JSAStoppableProcess process )
    {
        MYTRaygunUtil.sendException( exception );
        return null;
    }

    /**
     * The collection id is placed directly into the SQL string. That is fine only because it is an
     * int.
     */
    private static String createQuery( int collectionId )
    {
        // Manual query joining the categories to the collection items through the join table
        final StringBuilder query = new StringBuilder( "SELECT " );

        // Get the category ID's
        final String categoryAlias = "COLLECTION_CATEGORY_TABLE";
        // The _id column is selected without an alias, so convertCursorToItem can find it by
        // BaseColumns._ID.
        query.append( categoryAlias ).append( "._id," );
        // Get the category name
        query.append( categoryAlias ).append( "." ).append( "name" );

        // Get the join table involved - NB: No name alias
        final String jtableAlias = "COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE";
        final String itemAlias = "COLLECTION_ITEM_TABLE";
        query.append( " FROM " )
             .append( categoryAlias )
             .append( "," )
             .append( jtableAlias )
             .append( "," )
             .append( itemAlias );

        // Add in the WHERE conditions we need to join the tables together in the query and then the last "AND" condition is the WHERE
        // condition we really want to achieve the end result - filter just by the collection
        query.append( " WHERE " )
             .append( jtableAlias )
             .append( "." )
             .append( "collection_item" )
             .append( " = " )
             .append( itemAlias )
             .append( "." )
             .append( "_id" )
             .append( " AND " )
             .append( jtableAlias )
             .append( "." )
             .append( "category" )
             .append( " = " )
             .append( categoryAlias )
             .append( "." )
             .append( "_id" )
             .append( " AND " )
             .append( "collection" )
             .append( " = " )
             .append( collectionId );

        // A category linked to several items in the collection would otherwise appear once per
        // item. GROUP BY collapses those to one row per category.
        query.append( " GROUP BY " ).append( categoryAlias ).append( "." ).append( "_id" );

        // Order by category name asc
        query.append( " ORDER BY " ).append( categoryAlias ).append( "." ).append( "name" );

        return query.toString();
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------- Raw DB helpers ---------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------------

    private static ArrayList<MYTDbCategory> convertCursorToItems( Cursor cursor )
    {
        ArrayList<MYTDbCategory> items = new ArrayList<>();
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the list returned is empty.
        cursor.moveToFirst();
        while( !cursor.isAfterLast() )
        {
            items.add( convertCursorToItem( cursor ) );
            cursor.moveToNext();
        }
        return items;
    }

    private static MYTDbCategory convertCursorToItem( Cursor cursor )
    {
        final int id = cursor.getInt( cursor.getColumnIndex( BaseColumns._ID ) );
        // The column names must match the SELECT built in createQuery.
        final String name = cursor.getString( cursor.getColumnIndex( "name" ) );

        final MYTDbCategory category = new MYTDbCategory( name );
        category.setId( id );
        return category;
    }
}
