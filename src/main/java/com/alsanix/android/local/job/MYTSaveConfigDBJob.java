package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Saves the mapped tour response into the database, merging it with the
 * tours already stored there.
 */
public class MYTSaveConfigDBJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
  private static final String TOURS_EXTRA = "tours_extra";
  
  /**
   * Tours travel as a parcelable array, so MYTTour must stay Parcelable.
   */
  public static Bundle buildBundle( List<MYTTour> tours )
  {
    Bundle arguments = new Bundle();
    MYTTour[] data = tours.toArray(new MYTTour[0]);
    arguments.putParcelableArray(TOURS_EXTRA, data);
    return arguments;
  }
  
  @Override
  public Boolean execute( Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess ) throws Exception
  {
    // Arrays.asList gives a fixed-size list backed by this array: sorting works, but adding or
    // removing throws.
    MYTTour[] tours = (MYTTour[]) args.getParcelableArray(TOURS_EXTRA);
    
    if ( tours == null )
    {
      return false;
    }
    
    /*
     * Update currently stored database data with the new json response (eg:
     * server version data).
     */
    
    List<MYTTour> newTours = Arrays.asList(tours);
    
    // Query the database
    Dao<MYTTour, Integer> table = MYTApplication.getDbHelper().getTable(MYTTour.class);
    
    /*
     * Firstly update tours in the database, only if there are any...
     */
    List<MYTTour> dbTours = table.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
    if ( MYTApplication.isDebugging() )
    {
      JSALogUtil.currentMethod("Tours in database? " + !JSAArrayUtil.isEmpty(dbTours));
    }
    // On first install there are no stored tours, so the merge is skipped and the server tours are
    // saved as they are.
    if ( !JSAArrayUtil.isEmpty(dbTours) )
    {
      mergeTourData(dbTours, newTours);
    }
    // Sort them again before storing...
    Collections.sort(newTours);
    // Persist the new instance to the database
    insertOrUpdateTours(newTours, table);
    
    return true;
  }
  
  @Override
  public Boolean handleException( Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess )
  {
    MYTRaygunUtil.sendException(exception);
    
    return null;
  }
  
  /**
   * Saves each tour and then, depending on the group and sub-tour checks, its sub-tours
   * recursively. A failed row is reported and skipped, so the other tours are still saved.
   */
  public void insertOrUpdateTours( final Collection<MYTTour> tours, Dao<MYTTour, Integer> table )
  {
    for ( MYTTour tour : tours )
    {
      try
      {
        table.createOrUpdate(tour);
      }
      catch ( Exception e )
      {
        Log.e("MYT", "Unable to insert new tour (" + tour.mName + ":" + tour.mID + ") into database.", e);
        MYTRaygunUtil.sendException(e);
      }
      
      if ( tour.isGroup() && !JSAArrayUtil.isEmpty(tour.mRelatedSubTours) )
      {
        insertOrUpdateTours(tour.mRelatedSubTours, table);
      }
    }
  }
  
  /**
   * Merges the given json server response data into the existing database
   * data. <br/>
   * Each tour from dbTours that matches a tour from newTours is removed
   * from the dbTours collection; the remaining ones are handled as left-over tours.
   *
   * @param dbTours    The tours from the database.
   * @param newTours  The json response.
   */
  private void mergeTourData( List<MYTTour> dbTours, List<MYTTour> newTours )
  {
    if ( MYTApplication.isDebugging() )
    {
      JSALogUtil.currentMethod("Starting merge");
    }
    long start = System.currentTimeMillis();
    
    try
    {
      
      // Group tours match on tour id, and leaf tours match on version group id. Matching is
      // recursive, so a tour nested under a different group is still found.
      for ( MYTTour newTour : newTours )
      {
        
        MYTTour dbTour;
        
        if ( newTour.isGroup() )
        {
          dbTour = findGroupTour(newTour.mID, dbTours);
        }
        else
        {
          dbTour = findLeafTour(newTour.mVersionGroupID, dbTours);
        }
        
        if ( dbTour != null )
        {
          // Primary key
          newTour.mPrimaryKey = dbTour.mPrimaryKey;
          
          newTour.mDownloaded = dbTour.mDownloaded;
          newTour.mCurrentVersion = dbTour.mCurrentVersion;
          newTour.mCurrentSize = dbTour.mCurrentSize;
          
          newTour.mUsedCoupons = dbTour.mUsedCoupons;
          
          /*
           * If this tour has been downloaded, then keep the stored map and user settings data.
           */
          
          if ( newTour.isDownloaded() )
          {
            newTour.mZoomMin = dbTour.mZoomMin;
            newTour.mZoomMax = dbTour.mZoomMax;
            
            newTour.mMapType = dbTour.mMapType;
            newTour.mTileFileExtension = dbTour.mTileFileExtension;
            
            newTour.mGeofencesEnabled = dbTour.mGeofencesEnabled;
            newTour.mAutoPlayStopAudio = dbTour.mAutoPlayStopAudio;
            newTour.mKeypadEnabled = dbTour.mKeypadEnabled;
            newTour.mKeypadNumDigits = dbTour.mKeypadNumDigits;
            
            // Store the updated server data for the polylines of the dbTour
            updatePolylinesData(newTour, dbTour.getPolylines());
            
            // Store the updated server data for the tourstops of the dbTour
            updateTourStopData(newTour, dbTour.getTourStops(), MYTApplication.getDbHelper().getTable(MYTTourStop.class));
          }
          
          /*
           * If the current database contains an old version of the tour, delete the existing
           * downloaded zip file.
           */
          if ( newTour.canResumeDownload() && dbTour.mLatestVersion < newTour.mLatestVersion )
          {
            dbTour.deleteExistingZipFile();
          }
          
          // Remove the old images from the cache, if they have changed.
          removeOldImagesFromCache(newTour, dbTour);
          
          // Handle any related subtours
          if ( newTour.isGroup() && !JSAArrayUtil.isEmpty(newTour.mRelatedSubTours) && !JSAArrayUtil.isEmpty(dbTour.mRelatedSubTours) )
          {
            // The sub-tours are merged recursively. Leftovers at this level are handled inside
            // that call.
            mergeTourData(dbTour.getTours(), newTour.getTours());
          }
          
          /*
           * Remove from list so that we know what is left when we validate that the server
           * data contains all existing elements.
           */
          dbTours.remove(dbTour);
        }
        
      }
      if ( MYTApplication.isDebugging() )
      {
        JSALogUtil.currentMethod("Remaining tours : " + dbTours.size());
      }
      /* handle the database tours left over */
      handleLeftOverTours(dbTours, newTours);
      
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      MYTRaygunUtil.sendException(e);
    }
    
    if ( MYTApplication.isDebugging() )
    {
      JSALogUtil.currentMethod("Finished merge : " + (System.currentTimeMillis() - start));
    }
  }
  
  /**
   * Searches the server tours again, including nested ones, for a stored tour that was not matched
   * at its own level.
   */
  private void handleLeftOverTours( List<MYTTour> dbTours, List<MYTTour> newTours )
  {
    for ( MYTTour dbTour : dbTours )
    {
      MYTTour newTour;
      if ( dbTour.isGroup() )
      {
        newTour = findGroupTour(dbTour.mID, newTours);
      }
      else
      {
        newTour = findLeafTour(dbTour.mVersionGroupID, newTours);
      }
      
      if ( newTour != null )
      {
        /*
         * The tour with the higher latest version loses its download; the stored record is deleted,
         * since the server copy is saved as its own row.
         */
        MYTTour invalidTour;
        // When both versions are equal, the server copy is marked as not downloaded.
        if ( dbTour.mLatestVersion > newTour.mLatestVersion )
        {
          invalidTour = dbTour;
        }
        else
        {
          invalidTour = newTour;
        }
        
        invalidTour.mDownloaded = false;
        invalidTour.deleteExistingZipFile();
        deleteTour(dbTour);
      }
      else
      {
        /*
         * If the local DB tour doesn't exist in server response, remove zip file from local storage and delete the unused DB record
         */
        dbTour.deleteExistingZipFile();
        deleteTour(dbTour);
      }
    }
  }
  
  private void deleteTour( MYTTour tour )
  {
    if ( MYTApplication.isDebugging() )
    {
      JSALogUtil.currentMethod("deleteTour " + tour.mID);
    }
    Dao<MYTTour, Integer> table = MYTApplication.getDbHelper().getTable(MYTTour.class);
    try
    {
      // Deletes by primary key.
      int deleted = table.deleteById(tour.mPrimaryKey);
      if ( MYTApplication.isDebugging() )
      {
        JSALogUtil.currentMethod("deleted? " + deleted);
      }
    }
    catch ( SQLException e )
    {
      e.printStackTrace();
      MYTRaygunUtil.sendException(e);
      
    }
  }
  
  private void updatePolylinesData( MYTTour tour, List<MYTPolyline> polylines )
  {
    Dao<MYTPolyline, Integer> table = MYTApplication.getDbHelper().getTable(MYTPolyline.class);
    
    for ( MYTPolyline polyline : polylines )
    {
      polyline.setTourID(tour.mID);
      try
      {
        table.update(polyline);
      }
      catch ( SQLException e )
      {
        e.printStackTrace();
        MYTRaygunUtil.sendException(e);
      }
    }
    
  }
  
  /**
   * Moves every polyline from tour2's id to tour1's id with a single update.
   */
  private void updatePolylines( MYTTour tour1, MYTTour tour2, List<MYTPolyline> polylines )
  {
    Dao<MYTPolyline, Integer> table = MYTApplication.getDbHelper().getTable(MYTPolyline.class);
    
    try
    {
      // The builder ends with query() rather than update().
      table.updateBuilder().updateColumnValue("tour_id", tour1.mID).where().eq("tour_id", tour2.mID).query();
    }
    catch ( SQLException e )
    {
      e.printStackTrace();
      MYTRaygunUtil.sendException(e);
    }
    
  }
  
  /**
   * Persists the server response data for the given list of tour stops to the database.
   *
   * @param tour  the tour that the tour stops belong to.
   * @param tourStops  the list of (updated) tour stops returned in the server response.
   * @param table  the MYTTourStop db table dao.
   */
  private void updateTourStopData( MYTTour tour, List<MYTTourStop> tourStops, Dao<MYTTourStop, Integer> table )
  {
    for ( MYTTourStop tourStop : tourStops )
    {
      
      // Stored stops are re-linked to the server tour id, so user data stays with the tour when
      // its id changes.
      tourStop.setTourId(tour.mID);
      
      try
      {
        table.update(tourStop);
      }
      catch ( SQLException e )
      {
        e.printStackTrace();
        MYTRaygunUtil.sendException(e);
      }
      
      // repeat for any sub-stops
      if ( tourStop.hasSubStops() )
      {
        updateTourStopData(tour, tourStop.getSubStops(), table);
      }
    }
  }
  
  /**
   * Returns the first match in depth-first order, searching groups recursively. Returns null when
   * nothing matches.
   */
  private MYTTour findLeafTour( int versionGroupId, Collection<MYTTour> tours )
  {
    MYTTour tour = null;
    for ( MYTTour t : tours )
    {
      if ( t.mVersionGroupID == versionGroupId )
      {
        tour = t;
      }
      else if ( t.isGroup() )
      {
        tour = findLeafTour(versionGroupId, t.getTours());
      }
      
      if ( tour != null )
      {
        break;
      }
    }
    return tour;
  }
  
  private MYTTour findGroupTour( int tourId, Collection<MYTTour> tours )
  {
    MYTTour tour = null;
    for ( MYTTour t : tours )
    {
      if ( t.mID == tourId )
      {
        tour = t;
      }
      else if ( t.isGroup() )
      {
        tour = findGroupTour(tourId, t.getTours());
      }
      
      if ( tour != null )
      {
        break;
      }
    }
    return tour;
  }
  
  private void removeOldImagesFromCache( MYTTour newTour, MYTTour dbTour )
  {
    // get the image cache instances
    DiskCache diskCache = MYTApplication.getImageLoader().getDiskCache();
    MemoryCache memoryCache = MYTApplication.getImageLoader().getMemoryCache();
    
    try
    {
      // A cached image is evicted only when the server gives a new, different URL. A null new URL
      // keeps the old image.
      if ( newTour.mThumbImageSmall != null && !newTour.mThumbImageSmall.equals(dbTour.mThumbImageSmall) )
      {
        // The cache is looked up by the old URL, because that is the key the file was stored
        // under.
        File file = diskCache.get(dbTour.mThumbImageSmall);
        if ( file.exists() )
        {
          file.delete();
        }
        memoryCache.remove(dbTour.mThumbImageSmall);
      }
      if ( newTour.mThumbImageLarge != null && !newTour.mThumbImageLarge.equals(dbTour.mThumbImageLarge) )
      {
        File file = diskCache.get(dbTour.mThumbImageLarge);
        if ( file.exists() )
        {
          file.delete();
        }
        memoryCache.remove(dbTour.mThumbImageLarge);
      }
      if ( newTour.mHeaderImagePhone != null && !newTour.mHeaderImagePhone.equals(dbTour.mHeaderImagePhone) )
      {
        File file = diskCache.get(dbTour.mHeaderImagePhone);
        if ( file.exists() )
        {
          file.delete();
        }
        
        memoryCache.remove(dbTour.mHeaderImagePhone);
      }
      if ( newTour.mHeaderImagePortrait != null && !newTour.mHeaderImagePortrait.equals(dbTour.mHeaderImagePortrait) )
      {
        File file = diskCache.get(dbTour.mHeaderImagePortrait);
        if ( file.exists() )
        {
          file.delete();
        }
        
        memoryCache.remove(dbTour.mHeaderImagePortrait);
      }
      if ( newTour.mHeaderImageLandscape != null && !newTour.mHeaderImageLandscape.equals(dbTour.mHeaderImageLandscape) )
      {
        File file = diskCache.get(dbTour.mHeaderImageLandscape);
        if ( file.exists() )
        {
          file.delete();
        }
        memoryCache.remove(dbTour.mHeaderImageLandscape);
      }
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      MYTRaygunUtil.sendException(e);
    }
  }
}
