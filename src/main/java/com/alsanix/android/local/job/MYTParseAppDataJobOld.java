/*
 * Parses packaged app data from the app.xml asset with the application's XML mapper and stores it
 * in the application model together with its mUpdatedAt value. The job returns true on success.
 * Parsing errors are caught, logged and reported, and the job then returns false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.InputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTParseAppDataJobOld extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{

    @Override
    public Boolean execute(Context aContext, Bundle extras, Handler handler, JSAStoppableProcess process) throws Exception
    {
        Boolean result = false;

        InputStream inputStream = null;
        try
        {
            inputStream = aContext.getAssets().open("app.xml");
            // The false argument turns off strict mode in Persister.read, so XML elements without
            // a matching field are skipped instead of failing the parse.
            MYTAppData appData = MYTApplication.getXmlMapper().read(MYTAppData.class, inputStream, false);
            MYTApplication.getApplicationModel().setAppData(appData);
            // save the updated at date of these packaged values.
            String updatedAtDate = appData.mUpdatedAt;
            // Both model updates run only after a successful parse, and result turns true only
            // after both are done.
            MYTApplication.getApplicationModel().setPackagedDataUpdatedAtDate(updatedAtDate);
            result = true;
        }
        catch (Exception e)
        {
            Log.e("MYT", "Error parsing [app.xml] file from local storage.", e);
            MYTRaygunUtil.sendException(e);
        }
        finally
        {
            if (null != inputStream)
            {
                inputStream.close();
            }
        }

        return result;
    }

    @Override
    public Boolean handleException(Context aContext, Bundle extras, Exception exception, Handler handler, JSAStoppableProcess process)
    {
        MYTRaygunUtil.sendException(exception);
        return false;
    }
}
