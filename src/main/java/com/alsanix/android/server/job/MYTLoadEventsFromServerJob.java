/*
 * Downloads an events feed in a background job. execute checks connectivity and requests the URL
 * carried in the Bundle from buildBundle. It copies the response body into events.json through
 * saveToFile, then reads that file back and parses it with Gson into MYTJsonEvent objects,
 * returned as List<MYTEvent>. Being offline, a failed call or a non-2xx status each give null, and
 * handleException logs and reports an exception and also gives null.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.server.MYTServerRequestUtil;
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
import nz.co.meldavia.android.util.JSANetworkUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MYTLoadEventsFromServerJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTEvent>> {

    private static final String URL_EXTRA = "URL_EXTRA";

    /**
     * Packs the feed URL under URL_EXTRA, the only key execute reads.
     */
    public static Bundle buildBundle(@NonNull String url) {
        Bundle args = new Bundle();
        args.putString(URL_EXTRA, url);
        return args;
    }

    @Override
    public List<MYTEvent> execute(Context context, Bundle bundle, Handler foregroundHandler, JSAStoppableProcess stoppable) throws Exception {
        if (MYTApplication.isDebugging()) {
            Log.e("MYT", getClass().getSimpleName() + " execute");
        }

        if (!JSANetworkUtil.isNetworkConnected(context)) {
            // Can't do the request, nothing to report
            return null;
        }

        // A null bundle is tolerated here and gives a null url, which is passed on to loadEvents
        // as it is.
        String url = bundle == null ? null : bundle.getString(URL_EXTRA);

        Call<ResponseBody> request = MYTServerRequestUtil.giveMeRetrofit().loadEvents(url);

        Response<ResponseBody> response = null;
        try {
            // Any exception from the synchronous call is caught, not only IOException, and the job
            // ends with null after logging it.
            response = request.execute();
        } catch (Exception e) {
            Log.e("MYT", "Exception performing events feed request: ", e);
            // Can't do the request, done
            return null;
        }
        // isSuccessful covers codes 200 to 299, so any other code, such as 404 or 500, ends the
        // job with null.
        if (!response.isSuccessful()) {
            Log.e("MYT", "REQUEST UNSUCCESSFUL");
            // Can't do the request, done
            return null;
        }

        InputStream is = response.body().byteStream();
        // The body is written to disk before parsing, so events.json holds the latest successful
        // download even if Gson fails afterwards.
        File file = saveToFile(is, context);

        FileInputStream fis = new FileInputStream(file);
        // The buffer is sized from available() on the freshly written file and filled by a single
        // read.
        byte[] data = new byte[fis.available()];
        fis.read(data);

        fis.close();

        String json = new String(data, "UTF-8");
        Gson gson = new GsonBuilder().create();
        Type typeToken = new TypeToken<List<MYTJsonEvent>>() {
        }.getType();
        return gson.fromJson(json, typeToken);
    }

    @NonNull
    private File saveToFile(@NonNull InputStream inputStream, @NonNull Context context) throws IOException {
        // The file name is fixed under getFilesDir, so each run overwrites the previous download.
        File file = new File(context.getFilesDir(), "events.json");

        OutputStream outputStream = new FileOutputStream(file);
        byte buffer[] = new byte[1024];
        int c;

        // Copies in 1024-byte chunks until read returns -1 at end of stream. A partly written
        // file is removed, so a later offline run copies the packaged events again.
        try {
            while ((c = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, c);
            }
        } catch (IOException e) {
            outputStream.close();
            file.delete();
            throw e;
        }

        inputStream.close();
        outputStream.flush();
        outputStream.close();

        return file;
    }

    @Override
    public List<MYTEvent> handleException(Context context, Bundle bundle, Exception exception, Handler foregroundHandler, JSAStoppableProcess stoppable) {
        Log.e("MYT", "Exception in " + getClass().getSimpleName(), exception);
        // Sends the exception to MYTRaygunUtil after logging it, and the null return matches the
        // failure paths of execute.
        MYTRaygunUtil.sendException(exception);
        return null;
    }
}
