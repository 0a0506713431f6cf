/*
 * Clears the stored quiz answers and results for every stop of one tour in a single update.
 * buildBundle packs the tour id under the key that execute reads.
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

public class MYTResetQuizForTourJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
  
  private static final String EXTRA_TOUR_ID = "extra_tour_id";
  private static final String TAG           = "MYTResetQuizForTourJob";
  
  public static Bundle buildBundle( int tourId )
  {
    Bundle arguments = new Bundle(1);
    arguments.putInt(EXTRA_TOUR_ID, tourId);
    return arguments;
  }
  
  @Override
  public Boolean execute( Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess ) throws Exception
  {
    
    // Bundle.getInt returns 0 when the key is absent, so a bundle not built by buildBundle targets
    // tour id 0.
    int tourId = args.getInt(EXTRA_TOUR_ID);
    
    Dao<MYTTourStop, Integer> table = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
    final UpdateBuilder<MYTTourStop, Integer> updateBuilder = table.updateBuilder();
    updateBuilder.where().eq("tour_id", tourId);
    // Both quiz columns are set to null on every matching row, not just on answered ones.
    updateBuilder.updateColumnValue("quiz_correct", null);
    updateBuilder.updateColumnValue("quiz_users_selected_answers", null);
    final int update = updateBuilder.update();
    
    Log.d(TAG,"execute: " + update);
    // Returns true whatever the row count, including zero; the count is only logged.
    return true;
  }
  
  @Override
  public Boolean handleException( Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess )
  {
    MYTRaygunUtil.sendException(exception);
    // False tells the caller that the reset did not complete.
    return false;
  }
}
