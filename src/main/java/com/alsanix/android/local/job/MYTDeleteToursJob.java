/*
 * Returns tours to a not-downloaded state: for each tour it deletes the attachments of its stops,
 * its polylines, quiz answers and stops, resets the tour row's download fields, removes its
 * storage folder, and pushes the refreshed top-level tour list and the updated tour to the
 * application model. Any media playing from a tour in the list is stopped first. Each tour is
 * handled in its own transaction on the writable database, so the DAO deletes and the update
 * commit together and a SQLException rolls back only that tour before the loop moves on. The job
 * entry point reads its input from a Bundle made by buildBundle and sends the "event_deleted_tour"
 * broadcast when the static execute returns true.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Job to delete {@link com.alsanix.android.eo.object.MYTTour}s.
 */
public class MYTDeleteToursJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    /**
     * Bundle keys shared by buildBundle and execute; the keys written and read must stay the same.
     */
    private static final String TOURS_EXTRA = "tours_extra";
    private static final String TOUR_IDS_EXTRA = "tour_ids_extra";
    private static final String WAS_FOR_UPDATE_EXTRA = "was_for_update_extra";

    @Override
    public Boolean execute( Context context, Bundle parameters, Handler handler, JSAStoppableProcess process ) throws Exception
    {
        // Defaults to false when the bundle came from the list-only buildBundle.
        final boolean forUpdate = parameters.getBoolean( WAS_FOR_UPDATE_EXTRA, false );
        final ArrayList<MYTTour> toursToDelete = parameters.getParcelableArrayList( TOURS_EXTRA );

        final Boolean result = execute( toursToDelete, forUpdate );
        // The static execute catches per-tour SQLExceptions and returns true once its loop ends,
        // so the broadcast is skipped only when an exception escapes, and handleException then
        // supplies the result.
        if( result )
        {
            JSABroadcastSender.sendBroadcast( context, "event_deleted_tour" );
        }

        return result;
    }

    public static Boolean execute( ArrayList<MYTTour> toursToDelete, boolean forUpdate )
    {
        // If we're playing media for a tour we're about to delete, stop the media :)
        final MYTMediaMixin mediaPlayer = MYTApplication.getMediaPlayerMixin();
        // Playback is matched by tour version group id, and stop() is called for each tour in the
        // list that matches the playing stop.
        if( mediaPlayer.getTourStopPlaying() != null )
        {
            for( MYTTour tour : toursToDelete )
            {
                if( tour.mVersionGroupID == mediaPlayer.getTourStopPlaying().getTourVersionGroupId() )
                {
                    mediaPlayer.stop();
                }
            }
        }

        // The DAOs are looked up once and reused for every tour in the loop.
        final Dao<MYTTourStop, Integer> tourStopDao = MYTApplication.getDbHelper().getTable( MYTTourStop.class );
        final Dao<MYTTourStopAttachment, Integer> attachmentDao = MYTApplication.getDbHelper().getTable( MYTTourStopAttachment.class );
        final Dao<MYTTour, Integer> tourDao = MYTApplication.getDbHelper().getTable( MYTTour.class );
        final Dao<MYTPolyline, Integer> polylineDao = MYTApplication.getDbHelper().getTable( MYTPolyline.class );
        final Dao<MYTTourStopQuizAnswer, Integer> quizAnswerDao = MYTApplication.getDbHelper().getTable( MYTTourStopQuizAnswer.class );

        // NB: Using direct db reference so the deletes can share a db transaction
        final SQLiteDatabase db = MYTApplication.getDbHelper().getWritableDatabase();

        for( MYTTour tourToDelete : toursToDelete )
        {
            // Re-read the tour from the db and then delete its stops, its attachments, media etc
            if( MYTApplication.isDebugging() )
            {
                JSALogUtil.currentMethod( "~ Deleting tour ~ " + tourToDelete.mName );
            }

            final long jobStartTime = System.currentTimeMillis();

            // Until setTransactionSuccessful is called, endTransaction in the finally block rolls
            // back every delete and update made for this tour.
            db.beginTransaction();

            try
            {
                // Re-reads the row with the same id, so the deletes and the update use the stored
                // values rather than the fields of the object passed in.
                final MYTTour tour = tourDao.queryForSameId( tourToDelete );
                // The deleting flag stays set while the rows are removed and is cleared again
                // before the model is refreshed.
                tour.setDeleting( true );

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "Deleting attachments" );
                }

                long subJobStartTime = System.currentTimeMillis();
                int deleteCount;

                // Get the stops for the tour(version_id!)
                List<MYTTourStop> stops = tourStopDao.queryBuilder().where().eq( "tour_version_group_id", tour.mVersionGroupID ).query();
                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "num stops from db [" + stops.size() + "]" );
                }

                deleteCount = 0;

                // Get all attachments for each stop then delete them from the DB
                // NB: We do loop here but its only iterating over the collection returned in the previous query
                for( MYTTourStop stop : stops )
                {
                    // Repeats the query's own condition, so each stop returned is processed.
                    if( stop.getTourVersionGroupId() == tour.mVersionGroupID )
                    {
                        final DeleteBuilder<MYTTourStopAttachment, Integer> attachmentDeleteBuilder = attachmentDao.deleteBuilder();
                        // Attachments are matched to a stop through point_id, and the counts add
                        // up over stops; for example 3 stops holding 2, 0 and 4 attachments give
                        // 6.
                        attachmentDeleteBuilder.where().eq( "point_id", stop.getId() );
                        deleteCount += attachmentDao.delete( attachmentDeleteBuilder.prepare() );
                    }
                }

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "done attachments - [deleted " + deleteCount + "] [time: " + (System.currentTimeMillis() - subJobStartTime) + "]" );
                }

                subJobStartTime = System.currentTimeMillis();
                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "Deleting polylines" );
                }

                final DeleteBuilder<MYTPolyline, Integer> deletePolylineBuilder = polylineDao.deleteBuilder();
                // Polylines and stops are deleted by the tour's row id (tour_id = mID), while
                // stops were looked up and quiz answers are deleted by the version group id.
                deletePolylineBuilder.where().eq( "tour_id", tour.mID );
                deleteCount = polylineDao.delete( deletePolylineBuilder.prepare() );

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "done polylines - [deleted " + deleteCount + "] [time: " + (System.currentTimeMillis() - subJobStartTime) + "]" );
                }

                subJobStartTime = System.currentTimeMillis();
                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "Deleting quiz answers" );
                }

                deleteCount = 0;

                // Quiz answers are removed by the tour's version group id
                final DeleteBuilder<MYTTourStopQuizAnswer, Integer> deleteQAnswerBuilder = quizAnswerDao.deleteBuilder();
                deleteQAnswerBuilder.where().eq( "tour_stop_version_id", tour.mVersionGroupID );
                deleteCount += quizAnswerDao.delete( deleteQAnswerBuilder.prepare() );

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "done quiz answers - [deleted " + deleteCount + "] [time: " + (System.currentTimeMillis() - subJobStartTime) + "]" );
                }

                subJobStartTime = System.currentTimeMillis();
                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "Deleting stops" );
                }

                final DeleteBuilder<MYTTourStop, Integer> deleteStopsBuilder = tourStopDao.deleteBuilder();
                deleteStopsBuilder.where().eq( "tour_id", tour.mID );
                deleteCount = tourStopDao.delete( deleteStopsBuilder.prepare() );

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "done stops - [deleted " + deleteCount + "] [time: " + (System.currentTimeMillis() - subJobStartTime) + "]" );
                }

                // Update stored tour with its now deleted properties
                tour.mDownloaded = false;
                // The tour row is kept and updated rather than deleted, so the tour stays listed
                // but shows as not downloaded, with version and size at zero.
                tour.mCurrentVersion = 0;
                tour.mCurrentSize = 0;

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "Updating tour" );
                }

                subJobStartTime = System.currentTimeMillis();
                // deleteCount is reused here to hold the number of rows the update changed.
                deleteCount = tourDao.update( tour );

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "done tour - [updated rows " + deleteCount + "] [time: " + (System.currentTimeMillis() - subJobStartTime) + "]" );
                }

                // The work so far is marked to commit when endTransaction runs. Any SQLException
                // from the queries below still ends in a commit, so further writes that must roll
                // back together have to go before this call.
                db.setTransactionSuccessful();

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "Deleting files and folders" );
                }

                subJobStartTime = System.currentTimeMillis();

                // Now that the db has been updated, delete the now orphaned files/folders
                try
                {
                    // The folder is looked up by version group id. An IOException here is only
                    // printed, so the database changes still commit even if files remain on disk.
                    final File storageFolder = MYTFileUtil.getTourStorageFolder( tour.mVersionGroupID );
                    if( storageFolder.exists() )
                    {
                        JSAFileUtil.deleteFileOrDirectory( storageFolder );
                    }
                }
                catch( IOException exception )
                {
                    exception.printStackTrace();
                }

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "done deleting files - [time: " + (System.currentTimeMillis() - subJobStartTime) + "]" );
                }

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "Finalising" );
                }

                subJobStartTime = System.currentTimeMillis();

                tour.setDeleting( false );

                // Only top-level tours (parent_tour is null), ordered by position ascending, are
                // passed to the model as its tour list.
                final List<MYTTour> tourList = tourDao.queryBuilder().orderBy( "position", true ).where().isNull( "parent_tour" ).query();
                MYTApplication.getApplicationModel().setTours( tourList, true );

                // Re-retrieve the updated tour from the DB and pass it to the model
                final MYTTour updatedTour = tourDao.queryForSameId( tour );
                MYTApplication.getApplicationModel().tourUpdated( updatedTour );

                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.currentMethod( "Job done! [time: " + (System.currentTimeMillis() - subJobStartTime) + "]" );
                }
            }
            catch( SQLException exception )
            {
                exception.printStackTrace();
                MYTRaygunUtil.sendException( exception );
            }
            finally
            {
                // Commits if the transaction was marked successful and rolls it back otherwise. It
                // runs for every tour, including one that threw a SQLException.
                db.endTransaction();
            }
        }

        // Per-tour failures are caught inside the loop, so this value is true whenever the loop
        // completes.
        return true;
    }

    /**
     * Prints and reports the exception and returns false, so no deletion broadcast is sent.
     */
    @Override
    public Boolean handleException( Context context, Bundle parameters, Exception exception, Handler handler, JSAStoppableProcess process )
    {
        exception.printStackTrace();
        MYTRaygunUtil.sendException( exception );
        return false;
    }

    /**
     * Omits the update flag, which execute then reads as false.
     */
    public static Bundle buildBundle( ArrayList<MYTTour> toursToDelete )
    {
        final Bundle params = new Bundle();
        params.putParcelableArrayList( TOURS_EXTRA, toursToDelete );
        return params;
    }

    /**
     * Wraps the single tour in a one-element list under the same key the list version uses.
     */
    public static Bundle buildBundle( MYTTour tourToDelete, boolean forUpdate )
    {
        final Bundle params = new Bundle();
        final ArrayList<MYTTour> toursToDelete = new ArrayList<>( 1 );
        toursToDelete.add( tourToDelete );

        params.putParcelableArrayList( TOURS_EXTRA, toursToDelete );
        params.putBoolean( WAS_FOR_UPDATE_EXTRA, forUpdate );

        return params;
    }
}
