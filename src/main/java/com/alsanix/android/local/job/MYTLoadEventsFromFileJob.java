/*
 * Loads a list of events from an events.json file in the app's private files directory, first
 * copying that file there from the packaged assets when it is not already present. execute checks
 * the files directory first, then scans the asset root for that exact name and copies it with
 * copyEventsFileFromAssets, which streams the bytes through copyFile. If neither location has the
 * file, the job yields null. Otherwise the local file is read whole, decoded as UTF-8 and
 * deserialised with Gson into a list; handleException logs and reports an exception and also
 * returns null.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.server.model.MYTJsonEvent;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTLoadEventsFromFileJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTEvent>>
{

    @Override
    public List<MYTEvent> execute(Context aContext, Bundle extras, Handler handler, JSAStoppableProcess process) throws Exception
    {
        // Once copied from assets, the file stays in the files directory, so later runs read the
        // local copy and skip the asset lookup.
        File tmpFile = new File(aContext.getFilesDir(), "events.json");
        boolean fileExists = tmpFile.exists();

        if (!fileExists)
        {
            // find file in assets.
            AssetManager am = aContext.getAssets();
            // list("") returns only the top-level asset entries, and only an exact name match
            // counts, so a file inside an asset subfolder is not found.
            String[] list = am.list("");
            boolean found = false;
            for (int i = 0; i < list.length; i++)
            {
                if (list[i].equals("events.json"))
                {
                    String assetFileName = list[i];
                    // found becomes false when the copy fails, which sends execute to the null
                    // return below.
                    found = copyEventsFileFromAssets(aContext, assetFileName);
                    break;
                }
            }

            if (!found)
            {
                // can't find it in assets or local storage.
                return null;
            }
        }

        // file exists, parse events.
        InputStream inputStream = new FileInputStream(tmpFile);
        // The buffer is sized from available() and filled by a single read call.
        int bytesAvailable = inputStream.available();
        byte[] buffer = new byte[bytesAvailable];
        inputStream.read(buffer);
        inputStream.close();
        String jsonEventsStr = new String(buffer, "UTF-8");

        // create gson parser
        Gson gson = new GsonBuilder()
                .create();

        // deserialise json file.
        Type listType = new TypeToken<List<MYTJsonEvent>>() {}.getType();
        // Gson maps each element of the top-level JSON array through the list type token; an empty
        // file makes fromJson return null.
        return gson.fromJson(jsonEventsStr, listType);
    }

    @Override
    public List<MYTEvent> handleException(Context aContext, Bundle extras, Exception exception, Handler handler, JSAStoppableProcess process)
    {
        Log.e("MYT", "Exception in " + getClass().getSimpleName(), exception);
        MYTRaygunUtil.sendException(exception);
        return null;
    }

    /**
     * Returns true only when the asset was opened and fully written to events.json in the files
     * directory; on an IOException it logs, reports and returns false. Both streams are closed in
     * finally, and an IOException from closing propagates to execute.
     */
    private boolean copyEventsFileFromAssets(Context aContext, String aAssetFileName) throws IOException
    {
        boolean result;

        InputStream in = null;
        OutputStream out = null;
        try
        {
            AssetManager assetManager = aContext.getAssets();
            in = assetManager.open(aAssetFileName);

            // move file to local storage.
            File outFile = new File(aContext.getFilesDir(), "events.json");
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            result = true;
        }
        catch (IOException e)
        {
            Log.e("tag", "Failed to move file from assets to local storage: " + aAssetFileName , e);
            MYTRaygunUtil.sendException(e);
            // out is non-null only once the output file was opened, so deletion is attempted only
            // when a file may have been created.
            if (null != out)
            {
                // remove the partially written file so a later run copies it again.
                new File(aContext.getFilesDir(), "events.json").delete();
            }
            result = false;
        }
        finally
        {
            if (null != in)
            {
                in.close();
            }
            if (null != out)
            {
                out.flush();
                out.close();
            }
        }

        return result;
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 1024-byte chunks until read returns -1 at end of stream; the caller owns and
        // closes both streams.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}
