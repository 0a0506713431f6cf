/*
 * Loads a single collection by id. The job entry point requires a Bundle from buildBundle that
 * contains the id and passes it to the static execute. That method queries only the _id column,
 * takes the first match and refreshes it, so the DAO fills in the remaining fields. If no row
 * matches, a plain Exception is thrown to the caller; a SQLException is printed and execute
 * returns what it has so far.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Retrieves the basic {@link MYTDbCollection} data from the DB.
 */
public class MYTGetCollectionDbJob extends JSABackgroundJob.SimpleBackgroundJob<MYTDbCollection>
{
    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";

    public static Bundle buildBundle( int collectionId )
    {
        final Bundle bundle = new Bundle();
        bundle.putInt( EXTRA_COLLECTION_ID, collectionId );
        return bundle;
    }

    @Override
    public MYTDbCollection execute( Context context, Bundle parameters, Handler handler, JSAStoppableProcess process ) throws Exception
    {
        // A missing key throws here, so the -1 default passed to getInt below is never used.
        if( parameters == null
            || !parameters.containsKey( EXTRA_COLLECTION_ID ) )
        {
            throw new IllegalArgumentException( "No bundle" );
        }

        return execute( context, parameters.getInt( EXTRA_COLLECTION_ID, -1 ) );
    }

    public static MYTDbCollection execute( final Context context, Integer collectionId ) throws Exception
    {
        MYTDbCollection collection = null;
        final Dao<MYTDbCollection, Integer> collectionDao = MYTApplication.getDbHelper().getTable( MYTDbCollection.class );

        try
        {
            // Selecting just _id returns an object with only its id set until refresh loads the
            // rest of the row.
            final List<MYTDbCollection> collections = collectionDao.queryBuilder().selectColumns( BaseColumns._ID )
                                                                   .where().eq( BaseColumns._ID, collectionId ).query();
            if( JSAArrayUtil.isEmpty( collections ) )
            {
                // This is not a SQLException, so the catch below skips it and it reaches the
                // caller.
                throw new Exception( "No collection found for id " + collectionId );
            }

            collection = collections.get( 0 );
            collectionDao.refresh( collection );
        }
        catch( SQLException exception )
        {
            // If the query failed, null is returned. If refresh failed, the object holding only
            // its id is returned.
            exception.printStackTrace();
        }

        return collection;
    }

    /**
     * Reports the exception and returns null as the job result.
     */
    @Override
    public MYTDbCollection handleException( Context context, Bundle parameters, Exception exception, Handler handler, JSAStoppableProcess process )
    {
        MYTRaygunUtil.sendException( exception );
        return null;
    }
}
