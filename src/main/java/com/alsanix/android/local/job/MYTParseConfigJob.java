/*
 * Reads a list of tours from a JSON file in the app's private files directory. Any failure, such
 * as a missing file or bad JSON, is logged and reported, and the result is null. handleException
 * also returns null, so callers must treat null as "no config".
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTJsonUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTParseConfigJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTTour>>
{
  @Override
  public List<MYTTour> execute( Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess ) throws Exception
  {
    List<MYTTour> talveRix = null;
    
    FileInputStream inputStream = null;
    try
    {
      File file = new File(context.getFilesDir(), "updates_v2.json");
      inputStream = new FileInputStream(file);
      // The anonymous TypeReference subclass keeps the generic List<MYTTour> type at runtime, so
      // Jackson can map each element to MYTTour.
      talveRix = MYTJsonUtil.mapJsonListResult(new TypeReference<List<MYTTour>>()
      {
      }, inputStream);
    }
    catch ( Exception e )
    {
      Log.e("MYT", "Error reading config file from local storage.", e);
      MYTRaygunUtil.sendException(e);
    }
    finally
    {
      if ( inputStream != null )
      {
        inputStream.close();
      }
    }
    // This is still null when opening or parsing failed.
    return talveRix;
  }
  
  @Override
  public List<MYTTour> handleException( Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess )
  {
    MYTRaygunUtil.sendException(exception);
    
    return null;
  }
}
