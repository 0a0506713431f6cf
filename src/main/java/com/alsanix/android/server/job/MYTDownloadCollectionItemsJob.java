/*
 * Downloads one page of a collection's items and saves the raw response into a per-collection,
 * per-page file in internal storage; deleteFiles removes the files for a collection. The bundle
 * form of execute unpacks its extras and delegates to the five-argument execute. That method
 * stores the collection id and page in fields before anything else, because getFileName reads them
 * when the output file is opened. A request goes out only with a network connection and a
 * non-empty collection id, and the method returns true after the body has been copied to the file.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTParseCollectionItemsJob;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSANetworkUtil;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import retrofit2.Call;
import retrofit2.Response;

public class MYTDownloadCollectionItemsJob extends MYTBaseServerJob<Boolean> {
    private static final String COLLECTION_ID_EXTRA = "COLLECTION_ID_EXTRA";
    /**
     * buildBundle never sets the page or per-page extras, so jobs built with it read both as null
     * and save their result as page 1.
     */
    private static final String PAGE_EXTRA = "PAGE_EXTRA";
    private static final String PER_PAGE_EXTRA = "PER_PAGE_EXTRA";
    private static final String SINCE_EXTRA = "SINCE_EXTRA";

    public static Bundle buildBundle(@NonNull final String id, @Nullable final String since) {
        final Bundle bundle = new Bundle();

        bundle.putString(COLLECTION_ID_EXTRA, id);
        bundle.putString(SINCE_EXTRA, since);

        return bundle;
    }

    private String mCollectionId;
    /**
     * Kept as the raw string; getFileName treats null as page 1.
     */
    private String mPage;

    public MYTDownloadCollectionItemsJob() {
    }

    @Override
    public Boolean execute(final Context context,
                           final Bundle bundle,
                           final Handler handler,
                           final JSAStoppableProcess stoppableProcess
    ) throws Exception {
        return execute(
                context,
                bundle == null ? null : bundle.getString(COLLECTION_ID_EXTRA),
                bundle == null ? null : bundle.getString(SINCE_EXTRA),
                bundle == null ? null : bundle.getString(PAGE_EXTRA),
                bundle == null ? null : bundle.getString(PER_PAGE_EXTRA)
        );
    }

    /**
     * Callable directly without a bundle; any argument may be null, but a null or empty collection
     * id ends the call with false.
     */
    public Boolean execute(final Context context, final String collectionId, final String since, final String page, final String perPage) {
        if (MYTApplication.isDebugging()) {
            Log.e("MYT", getClass().getSimpleName() + " execute");
        }

        if (JSANetworkUtil.isNetworkConnected(context)) {
            mCollectionId = collectionId;
            mPage = page;

            if (TextUtils.isEmpty(mCollectionId)) {
                Log.e("MYT", getClass().getSimpleName() + " requires collection id");
                return false;
            }

            // Page, per-page and since pass through to the request unchanged, nulls included.
            Call<ResponseBody> call = MYTServerRequestUtil.giveMeRetrofit().getCollectionItems(collectionId, page, perPage, since);

            Response response = null;

            try {
                response = call.execute();

                if (response == null) {
                    return false;
                } else if (response.isSuccessful()) {

                } else {
                    Log.e("MYT", getClass().getSimpleName() + " REQUEST UNSUCCESSFUL " + response.code());
                    return false;
                }
            } catch (IOException e) {
                Log.e("MYT", "Exception performing config request: ", e);

                e.printStackTrace();

                return false;
            } finally {
                if (response != null && response.body() != null) {
                    ((ResponseBody) response.body()).close();
                }
            }

            // Start by opening the HTTP response stream.
            if (response.body() == null) {
                return false;
            }

            Source source = Okio.source(((ResponseBody) response.body()).byteStream());

            BufferedSink out = null;
            // Open the output stream and start copying.
            try {
                // getOutputFile calls getFileName, which parses the stored id and page; a
                // non-numeric value throws NumberFormatException here, which the IOException
                // handler does not catch.
                out = Okio.buffer(Okio.sink(getOutputFile(context)));
                out.writeAll(source);
            } catch (IOException e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public Boolean handleException(final Context context, final Bundle bundle, final Exception e, final Handler handler, final JSAStoppableProcess stoppableProcess) {
        Log.e("MYT", "Exception in " + getClass().getSimpleName(), e);

        MYTRaygunUtil.sendException(e);

        return false;
    }

    @Override
    String getFileName() {
        // For example, collection id "42" with no page names the file for collection 42, page 1;
        // page "3" gives page 3.
        int page = mPage == null ? 1 : Integer.parseInt(mPage);

        return MYTParseCollectionItemsJob.constructFileName(Integer.parseInt(mCollectionId), page);
    }

    /**
     * Removes every file in the files directory whose name starts with the collection's matcher;
     * any exception is printed and reported instead of thrown.
     */
    public static void deleteFiles(final Context context, final Integer collectionId) {
        try {
            File directory = new File(context.getFilesDir().getPath());

            final String matcher = MYTParseCollectionItemsJob.constructFileNameMatcher(collectionId);

            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(matcher);
                }
            };

            // If listFiles returns null, the next use of files throws and the catch below handles
            // it.
            File[] files = directory.listFiles(filenameFilter);

            if (MYTApplication.isDebugging()) {
                Log.d("tag", "Deleting " + files.length + " for collection " + collectionId);
            }

            // Counts only files actually deleted, which can be fewer than those listed.
            int count = 0;
            for (File file : files) {
                if (file.delete()) {
                    count++;
                }
            }

            if (MYTApplication.isDebugging()) {
                Log.d("tag", "Deleted " + count + " files");
            }

        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }
}
