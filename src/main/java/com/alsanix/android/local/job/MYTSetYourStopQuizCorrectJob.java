/*
 * Stores whether the user's quiz answer for a single tour stop was correct, by updating that
 * stop's row by id. buildBundle and execute share the two extra keys. Anything other than exactly
 * one updated row is treated as an error.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTSetYourStopQuizCorrectJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
  
  private static final String EXTRA_CORRECT = "extra_answer_id";
  private static final String EXTRA_TOUR_STOP_ID = "extra_tour_stop_id";
  private static final String TAG           = "MYTSetYourStopQuizCorre";
  
  /**
   * The stop id is stored as a long even though the table's DAO key type is Integer.
   */
  public static Bundle buildBundle( long tourStopId, boolean correct )
  {
    Bundle arguments = new Bundle(2);
    arguments.putLong(EXTRA_TOUR_STOP_ID, tourStopId);
    arguments.putBoolean(EXTRA_CORRECT, correct);
    return arguments;
  }
  
  @Override
  public Boolean execute( Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess ) throws Exception
  {
    
    // A missing key reads as 0 and a missing flag as false, so a bundle not built by buildBundle
    // leads to a failed update.
    long tourStopId = args.getLong(EXTRA_TOUR_STOP_ID);
    boolean correct = args.getBoolean(EXTRA_CORRECT);
    
    Dao<MYTTourStop, Integer> table = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
    final UpdateBuilder<MYTTourStop, Integer> updateBuilder = table.updateBuilder();
    updateBuilder.where().eq("id", tourStopId);
    updateBuilder.updateColumnValue("quiz_correct", correct);
    final int update = updateBuilder.update();
    
    // If no row matches (an unknown id), or more than one does, this throws instead of returning
    // false.
    if ( update != 1 )
    {
      throw new RuntimeException("failed to update answer for tourstop");
    }
    
    return true;
  }
  
  @Override
  public Boolean handleException( Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess )
  {
    MYTRaygunUtil.sendException(exception);
    // Reports and logs the failure, then returns false so the caller sees an unsuccessful save.
    Log.e(TAG, "handleException: ",exception);
    return false;
  }
}
