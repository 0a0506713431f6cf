/*
 * Scans the top-level assets for files whose names start with app_page_ and parses each one as an
 * MYTAppPage with the XML mapper. It keeps the pages whose mAppId matches the app data already
 * held in the application model and sorts them. The sorted list stays local to execute, so the job
 * only reports whether the scan finished without an exception. App data must be set in the model
 * beforehand, since each page is compared against its id.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.simpleframework.xml.core.Persister;

@Deprecated
public class MYTParseAppPagesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{

    @Override
    public Boolean execute(Context aContext, Bundle extras, Handler handler, JSAStoppableProcess process) throws Exception
    {
        Boolean result = false;

        Persister persister = MYTApplication.getXmlMapper();
        // If no app data was stored, appData is null and the first matching page throws in the
        // comparison, which is caught and yields false.
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();

        InputStream inputStream = null;
        try
        {
            String filenameMatch = "app_page_";
            List<MYTAppPage> tempPages = new ArrayList<>();
            AssetManager am = aContext.getAssets();
            String[] list = am.list("");
            for (String filename : list)
            {
                if (filename.startsWith(filenameMatch))
                {
                    Class<MYTAppPage> type = MYTAppPage.class;
                    inputStream = aContext.getAssets().open(filename);
                    // strict=false lets page XML contain elements that MYTAppPage does not map.
                    MYTAppPage page = persister.read(type, inputStream, false);
                    if (page.mAppId.equals(appData.mAppId))
                    {
                        // add page to list.
                        tempPages.add(page);
                    }
                }
            }

            // sort pages.
            Collections.sort(tempPages);

            result = true;
        }
        catch (Exception e)
        {
            Log.e("MYT", "Error parsing app page file from assets.", e);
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
