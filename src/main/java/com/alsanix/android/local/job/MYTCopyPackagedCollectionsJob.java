/*
 * Deletes every collection*.json file already in the app's internal files folder, then copies each
 * asset at the root of the assets folder that matches the same name pattern into that folder, so
 * local storage ends up with exactly the packaged set. The job entry point delegates to the static
 * execute, which can also be called directly with just a Context. The returned flag is the AND of
 * the copy results. Exceptions thrown while listing, deleting or copying are logged and reported
 * to Raygun rather than thrown.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FilenameFilter;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Copies the packaged collection .json assets into the application's local file storage.
 */
public class MYTCopyPackagedCollectionsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    /**
     * Ignores the bundle, handler and process and runs the static copy with the context only.
     */
    @Override
    public Boolean execute( Context context, Bundle parameters, Handler handler, JSAStoppableProcess process ) throws Exception
    {
        return execute( context );
    }

    public static Boolean execute( final Context context )
    {
        boolean success = true;

        try
        {
            // Find and delete any already copied collections in the internal local storage
            final File internalStorageFolder = new File( context.getFilesDir().getPath() );
            int deleteCount = 0;
            // The filter passes only names accepted by isCollectionPage, so other files in the
            // folder are left alone.
            for( File file : internalStorageFolder.listFiles( new FilenameFilter()
            {
                @Override
                public boolean accept( File dir, String filename )
                {
                    return isCollectionPage( filename );
                }
            } ) )
            {
                // delete() returns false when the file could not be removed, so deleteCount counts
                // only files actually removed.
                if( file.delete() )
                {
                    deleteCount++;
                }
            }

            if( MYTApplication.isDebugging() )
            {
                Log.d( "tag", "Deleted " + deleteCount + " collection files" );
            }

            // Find all .json's in the assets folder and copy any which are collection pages into internal storage
            final String[] assetFileList = context.getAssets().list( "" );
            for( final String file : assetFileList )
            {
                if( isCollectionPage( file ) )
                {
                    // The AND keeps success false once any copy fails, while later files are still
                    // copied; for example copy results true, false, true give false.
                    success &= MYTFileUtil.copyFileFromAssets( context, file );
                }
            }
        }
        catch( Exception exception )
        {
            Log.e( "MYT", "Exception copying collection file", exception );
            MYTRaygunUtil.sendException( exception );
        }

        if( MYTApplication.isDebugging() )
        {
            Log.d( "MYT", MYTCopyPackagedCollectionsJob.class.getSimpleName() + " copied assets: " + success );
        }

        return success;
    }

    /**
     * Reports the exception and returns false as the job result.
     */
    @Override
    public Boolean handleException( Context context, Bundle parameters, Exception exception, Handler handler, JSAStoppableProcess process )
    {
        exception.printStackTrace();
        MYTRaygunUtil.sendException( exception );
        return false;
    }

    /**
     * Returns true if this is a collections page (collection*.json)
     */
    private static boolean isCollectionPage( @NonNull String pageFileName )
    {
        // Matching is case-sensitive on the whole name: "collection_2.json" matches,
        // "Collection.json" and "collection.txt" do not.
        return pageFileName.startsWith( "collection" ) && pageFileName.endsWith( ".json" );
    }
}
