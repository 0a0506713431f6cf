/*
 * Reads the app data for an optional language from a JSON file in the app's files directory and
 * maps it to an MYTAppData object. buildBundle stores the language under LANGUAGE_EXTRA, and
 * execute reads it back and picks the file name with getLanguageAppJsonFilename. A missing or
 * unreadable file is caught inside execute, logged and reported together with details about the
 * file, and the job then returns null instead of throwing.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.util.MYTJsonUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTParseAppDataJob extends JSABackgroundJob.SimpleBackgroundJob<MYTAppData>
{
    public static final String LANGUAGE_EXTRA = "LANGUAGE_EXTRA";

    public static Bundle buildBundle(String language)
    {
        Bundle bundle = new Bundle();
        bundle.putString(LANGUAGE_EXTRA, language);
        return bundle;
    }

    @Override
    public MYTAppData execute(Context aContext, Bundle extras, Handler handler, JSAStoppableProcess process) throws Exception
    {
        MYTAppData result = null;

        // A null Bundle and a missing language both lead to the file name without a language
        // suffix.
        String language = extras == null ? null : extras.getString(LANGUAGE_EXTRA);
        String usedFileName = getLanguageAppJsonFilename(language);

        FileInputStream inputStream = null;
        File outFile = null;
        try
        {
            outFile = new File(aContext.getFilesDir(), usedFileName);
            // Throws FileNotFoundException when the file does not exist, which lands in the catch
            // block below.
            inputStream = new FileInputStream(outFile);
            result = MYTJsonUtil.mapJsonResult(MYTAppData.class, inputStream);
        }
        catch (Exception e)
        {
            String usedFilenameStr = "LANGUAGE_EXTRA: " + usedFileName;
            String tempFileStr = "outFile: " + (outFile != null ? outFile.getAbsolutePath() : null);
            // The report carries the file path, its length (File.length gives 0 for a missing
            // file) and the free space on its volume alongside the exception.
            String tempFileSize = "outFile size: " + (outFile != null ? outFile.length() : "0L");
            String tempFileBytesAvail = "outFile available space: " + (outFile != null ? outFile.getFreeSpace() : null);

            final List<String> fileInfo = new ArrayList<>();
            fileInfo.add(usedFilenameStr);
            fileInfo.add(tempFileStr);
            fileInfo.add(tempFileSize);
            fileInfo.add(tempFileBytesAvail);

            Log.e("MYT", "Error reading app data file from local storage: " + usedFileName, e);
            MYTRaygunUtil.sendException(e, fileInfo);
        }
        finally
        {
            if (null != inputStream)
            {
                // close can throw an IOException, which escapes execute even when the result was
                // already mapped.
                inputStream.close();
            }
        }

        return result;
    }

    @Override
    public MYTAppData handleException(Context aContext, Bundle extras, Exception exception, Handler handler, JSAStoppableProcess process)
    {
        MYTRaygunUtil.sendException(exception);
        return null;
    }

    /**
     * Example: null gives "app.json", "fr" gives "app-fr.json", and an empty string gives
     * "app-.json".
     */
    public static String getLanguageAppJsonFilename(@Nullable String language)
    {
        return "app" +
                (null == language ? "" : "-" + language) +
                ".json";
    }
}
