/*
 * Rebuilds a complete collection from page files named collection_<id>_page_<n>.json in the app's
 * files directory. The job's execute requires a collection id in the Bundle made by buildBundle
 * and hands it to the static execute. That method parses page 1 with parseCollectionPage, reads
 * the total page count from it, parses pages 2 through that count and appends each page's items
 * onto the page 1 object. parseCollectionPage and parseCollectionMeta catch their own read and
 * mapping errors, log and report them, and return null; constructFileName and
 * constructFileNameMatcher build the page file name and its prefix.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.server.model.MYTJsonCollection;
import com.alsanix.android.server.model.MYTJsonCollectionMeta;
import com.alsanix.android.util.MYTJsonUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Reads the collection item files (partial collection) and constructs one object representing the complete collection.
 */
public class MYTParseCollectionItemsJob extends JSABackgroundJob.SimpleBackgroundJob<MYTDbCollection>
{
    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";

    public static Bundle buildBundle(int collectionId)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_COLLECTION_ID, collectionId);
        return bundle;
    }

    @Override
    public MYTDbCollection execute(Context aContext, Bundle extras, Handler handler, JSAStoppableProcess process) throws Exception
    {
        // The containsKey check throws IllegalArgumentException for a Bundle without an id, so the
        // -1 default below is not reached through this path.
        if (null == extras || !extras.containsKey(EXTRA_COLLECTION_ID))
        {
            throw new IllegalArgumentException("No bundle");
        }
        int collectionId = extras.getInt(EXTRA_COLLECTION_ID, -1);
        return execute(aContext, collectionId);
    }

    /**
     * Returns null when page 1 cannot be read; otherwise it returns the page 1 collection with its
     * items replaced by the items of all pages in page order. Example: totalPages 3 for collection
     * 7 reads collection_7_page_1.json, then _page_2 and _page_3, giving page 1's items followed
     * by page 2's and page 3's.
     */
    public static MYTDbCollection execute(Context aContext, int collectionId)
    {
        MYTDbCollection result = null;

        List items = new ArrayList<>();

        // collection file starting with page 1.
        String fileName = constructFileName(collectionId, 1);
        MYTDbCollection tempCollection = parseCollectionPage(aContext, fileName);
        if (null != tempCollection)
        {
            items.addAll(tempCollection.getItems());
            Integer totalPages = tempCollection.getTotalPages();
            // With totalPages of 1 the loop does not run and only page 1's items are kept.
            for (int i = 2; i <= totalPages; i++)
            {
                // construct filename for page i.
                String tempFileName = constructFileName(collectionId, i);
                MYTDbCollection tempParsedCollection = parseCollectionPage(aContext, tempFileName);
                List tempCollectionItems = tempParsedCollection.getItems();
                items.addAll(tempCollectionItems);
            }
            // set complete items array on the collection.
            tempCollection.setItems(items);
            result = tempCollection;
        }

        // Logs the combined item count only while debugging; after a page 1 failure the count is
        // 0.
        if (MYTApplication.isDebugging()) Log.d("MYT", MYTParseCollectionItemsJob.class.getSimpleName() + " parsed collection items: " + items.size());

        return result;
    }

    /**
     * Opens aFileName inside the files directory, maps the JSON to MYTJsonCollection and wraps it
     * in an MYTDbCollection; returns null if the file is missing or any step throws. Errors from
     * close are printed and not rethrown.
     */
    public static MYTDbCollection parseCollectionPage(Context aContext, String aFileName)
    {
        MYTDbCollection result = null;
        FileInputStream inputStream = null;
        File tempFile;
        try
        {
            tempFile = new File(aContext.getFilesDir(), aFileName);
            inputStream = new FileInputStream(tempFile);
            MYTJsonCollection tempJsonCollection =
                    MYTJsonUtil.mapJsonResult(MYTJsonCollection.class,inputStream);

            // construct database entity
            result = new MYTDbCollection(tempJsonCollection);
        }
        catch (Exception e)
        {
            Log.e("MYT", "Error reading collection file " + aFileName, e);

            final List<String> info = new ArrayList<>();
            info.add("CollectionID: " + null);
            MYTRaygunUtil.sendException(e, info);
        }
        finally
        {
            if (null != inputStream)
            {
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Follows the same read pattern as parseCollectionPage but returns the mapped
     * MYTJsonCollectionMeta directly, or null on any failure.
     */
    public static MYTJsonCollectionMeta parseCollectionMeta(Context aContext, String aFileName)
    {
        MYTJsonCollectionMeta result = null;
        FileInputStream inputStream = null;
        File tempFile;
        try
        {
            tempFile = new File(aContext.getFilesDir(), aFileName);
            inputStream = new FileInputStream(tempFile);
            MYTJsonCollectionMeta tempJsonCollection =
                    MYTJsonUtil.mapJsonResult(MYTJsonCollectionMeta.class,inputStream);
            result = tempJsonCollection;
        }
        catch (Exception e)
        {
            Log.e("MYT", "Error reading collection file " + aFileName, e);

            final List<String> info = new ArrayList<>();
            info.add("CollectionID: " + null);
            MYTRaygunUtil.sendException(e, info);
        }
        finally
        {
            if (null != inputStream)
            {
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Prints and reports the exception, then returns null as the job result.
     */
    @Override
    public MYTDbCollection handleException(Context aContext, Bundle extras, Exception exception, Handler handler, JSAStoppableProcess process)
    {
        exception.printStackTrace();
        MYTRaygunUtil.sendException(exception);
        return null;
    }

    public static String constructFileName(int collectionId, int page)
    {
        // Example: collectionId 12 and page 3 give "collection_12_page_3.json".
        return  "collection_" + collectionId + "_page_" + page + ".json";
    }

    public static String constructFileNameMatcher(Integer collectionId)
    {
        // Returns the name up to and including "_page_", such as "collection_12_page_", a prefix
        // shared by every page file of that collection; a null id yields "collection_null_page_".
        return  "collection_" + collectionId + "_page_";
    }
}
