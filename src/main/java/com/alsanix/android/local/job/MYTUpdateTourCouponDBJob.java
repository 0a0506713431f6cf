/*
 * Marks tours as having used a coupon, matching on their version group id rather than on the
 * primary key. The result is true only when exactly one row changed. Database errors are reported
 * and give false, and debug logging is written only while the application is debugging.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTUpdateTourCouponDBJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
  
  public static final String TOUR_VERSION_GROUP_ID_EXTRA = "TOUR_VERSION_GROUP_ID_EXTRA";
  
  @Override
  public Boolean execute( Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess ) throws Exception
  {
    // The id arrives as a String and is compared as given against the version_group_id column.
    final String tourVersionGroupId = args.getString(TOUR_VERSION_GROUP_ID_EXTRA);
    
    boolean success = false;
    
    Dao<MYTTour, Integer> tourTable = MYTApplication.getDbHelper().getTable(MYTTour.class);
    if ( MYTApplication.isDebugging() )
    {
      JSALogUtil.d("Updating tour in db...");
    }
    
    final UpdateBuilder<MYTTour, Integer> updateBuilder = tourTable.updateBuilder();
    updateBuilder.where().eq("version_group_id", tourVersionGroupId);
    updateBuilder.updateColumnValue("used_coupon", true);
    int update = updateBuilder.update();
    
    if ( MYTApplication.isDebugging() )
    {
      JSALogUtil.d("Finished updating tour in db: " + update);
    }
    // Success needs exactly one updated row; zero matches or several both give false without an
    // exception.
    if ( update == 1 )
    {
      success = true;
    }
    return success;
  }
  
  @Override
  public Boolean handleException( Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess )
  {
    if ( MYTApplication.isDebugging() )
    {
      // The error is logged only in debug builds, but it is always reported below.
      JSALogUtil.e("Error updating tour in db", exception);
    }
    MYTRaygunUtil.sendException(exception);
    
    return false;
  }
  
  /**
   * The caller must pass a non-null id, which is stored under the same key that execute reads.
   */
  public static Bundle buildBundle( @NonNull String tourVersionGroupId )
  {
    Bundle arguments = new Bundle();
    arguments.putString(TOUR_VERSION_GROUP_ID_EXTRA, tourVersionGroupId);
    return arguments;
  }
}
