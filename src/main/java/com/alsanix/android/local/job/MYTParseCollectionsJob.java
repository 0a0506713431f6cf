/*
 * Turns collection info records into database collection models, giving each a display order that
 * starts at 1 and follows the source order. The job entry point takes its input from the
 * application model's app data. A static test path reads the same JSON shape from a bundled asset
 * instead. Read and parse errors are logged and reported rather than thrown, and handleException
 * returns an empty list, so callers get a list in these cases.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.server.model.MYTJsonCollectionInfo;
import com.alsanix.android.server.model.MYTJsonCollections;
import com.alsanix.android.util.MYTJsonUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTParseCollectionsJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCollection>>
{
  @Override
  public List<MYTDbCollection> execute( Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess ) throws Exception
  {
    // The app data can be null; the static execute below turns that into an empty list.
    MYTAppData r = MYTApplication.getApplicationModel().getAppData();
    return execute(r);
  }
  
  public static List<MYTDbCollection> testExecute(final Context c) throws Exception
  {
    final List<MYTDbCollection> collections = new ArrayList<MYTDbCollection>();
    InputStream inputStream = null;
    try
    {
      final String fileName = "test_collections.json";
      // A missing asset throws here and is caught below, so the method returns an empty list
      // instead of failing.
      inputStream = c.getAssets().open(fileName); // should throw file not found error if file missing
      MYTJsonCollections r = MYTJsonUtil.mapJsonResult(MYTJsonCollections.class, inputStream);
      
      // The counter starts at 1, so three JSON entries get display orders 1, 2 and 3.
      int i=1;
      for ( MYTJsonCollectionInfo j : r.collections ) {
        MYTDbCollection collection = new MYTDbCollection(j);
        collection.setDisplayOrder(i++);
        collections.add(collection);
      }
      
    }
    catch ( Exception e )
    {
      // Collections added before a failure stay in the returned list, so the result can be
      // partial.
      Log.e("MYT", "Error reading collections.json file from assets: " + "test_collections.json", e);
      MYTRaygunUtil.sendException(e);
    }
    finally
    {
      if ( inputStream != null )
      {
        inputStream.close();
      }
    }
    return collections;
  }
  
  public static List<MYTDbCollection> execute( final MYTAppData data )
  {
    final List<MYTDbCollection> collections = new ArrayList<MYTDbCollection>();
    
    // Null data or a null collection list gives an empty result.
    if ( data != null && data.mCollections != null )
    {
      int i=1;
      for ( MYTJsonCollectionInfo j : data.mCollections )
      {
        MYTDbCollection c2 = new MYTDbCollection(j);
        c2.setDisplayOrder(i++);
        collections.add(c2);
      }
      // The source list is cleared after conversion, so a second call with the same data returns
      // an empty list.
      data.mCollections = null;
      
      if ( MYTApplication.isDebugging() )
      {
        Log.d("MYT", MYTParseCollectionsJob.class.getSimpleName() + " parsed collections: " + collections.size());
      }
    }
    return collections;
  }
  
  @Override
  public List<MYTDbCollection> handleException( Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess )
  {
    MYTRaygunUtil.sendException(exception);
    // Returns an empty list rather than null, matching the empty result of the normal path.
    return new ArrayList<MYTDbCollection>();
  }
  
}
