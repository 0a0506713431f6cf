/*
 * Adds files to the media store through a MediaScannerConnection and removes audio entries from it
 * by path. A scanner instance stores its paths and MIME types and connects once in scan. When the
 * connection comes up, it queues every path. It then counts completions, disconnects after the
 * last one and, when a client is set, reports each path and then all paths and URIs together. The
 * static addToMediaStore helpers run a scanner with no client, and the removal helpers turn files
 * or collections into string paths that all end in one ContentResolver delete.
 */
package nz.co.meldavia.android.media;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

/**
 * Simple scanner for adding a track to the media store from the specified path.
 */

public class JSASimpleMediaScanner implements
    MediaScannerConnection.MediaScannerConnectionClient
{
    /**
     * Interface for listening to scan events.
     */
    public interface SimpleMediaScannerConnectionClient
    {
        /**
         * Called once per path as its scan completes.
         */
        void onScanCompleted(String path, Uri uri);
        /**
         * Called once after the last path completes, with both arrays in completion order, so
         * index i of each array belongs together.
         */
        void onScansCompleted(String[] paths, Uri[] uris);
    }

    protected Context mContext;
    protected MediaScannerConnection mConnection;
    protected SimpleMediaScannerConnectionClient mClient;

    protected String[] mPaths;
    protected String[] mMimeTypes;

    /**
     * These lists are created lazily, only when a client is set, and fill in completion order
     * rather than in the order of mPaths.
     */
    protected List<String> mCompletedPaths;
    protected List<Uri> mCompletedUris;

    /**
     * Counted for every completion, with or without a client; reaching mPaths.length triggers the
     * disconnect.
     */
    private int mCompletedCount;

    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context,
        File path, String mimeType)
    {
        this(client, context, new File[] { path }, new String[] { mimeType });
    }

    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context,
        File[] paths, String mimeType)
    {
        this(client, context, paths, new String[] { mimeType });
    }

    /**
     * Converts each File to its absolute path and delegates. mimeTypes must be null, hold one
     * entry, or be at least as long as paths.
     */
    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context,
        File[] paths, String[] mimeTypes)
    {
        this
        (
            client,
            context,
            JSAArrayUtil.mapToArray(paths, new JSAArrayUtil.MapFunction<File, String>()
            {
                @Override
                public String map(File input)
                {
                    return input.getAbsolutePath();
                }
            }, String.class),
            mimeTypes);
    }

    public JSASimpleMediaScanner(
        SimpleMediaScannerConnectionClient client,
        Context context, String path, String mimeType)
    {
        this(client, context, new String[] { path }, new String[] { mimeType });
    }

    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context,
        String[] paths, String mimeType)
    {
        this(client, context, paths, new String[] { mimeType });
    }

    /**
     * Every other constructor ends here. A null client makes the scan fire and forget. Keeping the
     * application context means the scanner does not hold on to the Context passed in, such as an
     * activity.
     */
    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context,
        String[] paths, String[] mimeTypes)
    {
        if ((context == null) || (paths == null))
        {
            throw new IllegalArgumentException();
        }

        mContext = context.getApplicationContext();
        mClient = client;
        mPaths = paths;
        mMimeTypes = mimeTypes;
    }

    /**
     * Connecting is asynchronous, and scanning starts in onMediaScannerConnected. A second call
     * throws because mConnection is never cleared.
     */
    public void scan()
    {
        if (mConnection != null)
        {
            throw new IllegalArgumentException(
                "the simple media scanner can only be scanned once");
        }

        mConnection = new MediaScannerConnection(mContext, this);
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected()
    {
        // With an empty paths array nothing is queued, so neither client callback ever fires.
        for (int i = 0; i < mPaths.length; i++)
        {
            // A null array passes null for every path. A single entry is shared, so three paths
            // with one type all use it. Otherwise entry i pairs with path i, and an array shorter
            // than mPaths throws ArrayIndexOutOfBoundsException.
            String mimeType = mMimeTypes == null ? null
                : mMimeTypes.length == 1 ? mMimeTypes[0] : mMimeTypes[i];
            mConnection.scanFile(mPaths[i], mimeType);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        // The connection is released once every path has been scanned.
        mCompletedCount++;
        if (mCompletedCount == mPaths.length)
        {
            mConnection.disconnect();
        }

        // Without a client only the completed count is kept, so the fire and forget
        // addToMediaStore helpers keep no other state.
        if (mClient == null)
        {
            return;
        }

        // Raise event.
        mClient.onScanCompleted(path, uri);

        // Add items to completed paths/uris as they become complete.
        if (mCompletedPaths == null)
        {
            mCompletedPaths = new ArrayList<String>();
        }

        if (mCompletedUris == null)
        {
            mCompletedUris = new ArrayList<Uri>();
        }
        mCompletedPaths.add(path);
        mCompletedUris.add(uri);

        // Exit if have not completed all scans yet.
        if (mCompletedPaths.size() != mPaths.length)
        {
            return;
        }

        // Raise last event.
        String[] paths = JSAArrayUtil.toArray(mCompletedPaths, String.class);
        Uri[] uris = JSAArrayUtil.toArray(mCompletedUris, Uri.class);
        mClient.onScansCompleted(paths, uris);
    }

    /**
     * Fire and forget: nothing is reported back, and the scan finishes after this returns.
     */
    public static void addToMediaStore(Context context, File path, String mimeType)
    {
        JSASimpleMediaScanner scanner = new JSASimpleMediaScanner(null, context, path, mimeType);
        scanner.scan();
    }

    /**
     * The MIME type rules of the array constructor apply here and in the String array overload.
     */
    public static void addToMediaStore(Context context, File[] paths, String[] mimeTypes)
    {
        JSASimpleMediaScanner scanner = new JSASimpleMediaScanner(
            null, context, paths, mimeTypes);
        scanner.scan();
    }

    public static void addToMediaStore(Context context, String path, String mimeType)
    {
        JSASimpleMediaScanner scanner = new JSASimpleMediaScanner(
            null, context, path, mimeType);
        scanner.scan();
    }

    public static void addToMediaStore(Context context, String[] paths, String[] mimeTypes)
    {
        JSASimpleMediaScanner scanner = new JSASimpleMediaScanner(
            null, context, paths, mimeTypes);
        scanner.scan();
    }

    /**
     * Both File overloads map to absolute paths and return the number of rows deleted. Empty input
     * returns 0 without touching the content resolver.
     */
    public static int removeFromMediaStore(Context context, Collection<? extends File> paths)
    {
        if ((context == null) || (paths == null))
        {
            throw new IllegalArgumentException();
        }

        // Return early if no items to process.
        if (paths.size() == 0)
        {
            return 0;
        }

        // Convert file paths to string paths.
        String[] stringPaths = JSAArrayUtil.mapToArray(
            paths, new JSAArrayUtil.MapFunction<File, String>()
        {
            @Override
            public String map(File input)
            {
                return input.getAbsolutePath();
            }
        }, String.class);


        // Remove items.
        return removePathsFromMediaStore(context, stringPaths);
    }

    public static int removeFromMediaStore(Context context, File... paths)
    {
        if ((context == null) || (paths == null))
        {
            throw new IllegalArgumentException();
        }

        // Return early if no items to process.
        if (paths.length == 0)
        {
            return 0;
        }

        // Convert file paths to string paths.
        String[] stringPaths = JSAArrayUtil.mapToArray(
            paths, new JSAArrayUtil.MapFunction<File, String>()
            {
                @Override
                public String map(File input)
                {
                    return input.getAbsolutePath();
                }
            }, String.class);


        // Remove items.
        return removePathsFromMediaStore(context, stringPaths);
    }

    /**
     * Copies the collection into an array for the varargs form.
     */
    public static int removePathsFromMediaStore(Context context, Collection<String> paths)
    {
        if ((context == null) || (paths == null))
        {
            throw new IllegalArgumentException();
        }

        // Return early if no items to process.
        if (paths.size() == 0)
        {
            return 0;
        }

        return removePathsFromMediaStore(
            context, JSAArrayUtil.toArray(paths, String.class));
    }

    public static int removePathsFromMediaStore(Context context, String... paths)
    {
        if ((context == null) || (paths == null))
        {
            throw new IllegalArgumentException();
        }

        // Return early if no items to process.
        if (paths.length == 0)
        {
            return 0;
        }

        // Remove the items by path.
        ContentResolver contentResolver = context.getContentResolver();
        // One placeholder per path: three paths give DATA IN (?, ?, ?). The paths are bound as
        // selection arguments, so each is matched literally without escaping.
        String stringItemCount = JSAStringUtil.repeat("?", ", ", paths.length);
        String selection = new String(MediaStore.Audio.AudioColumns.DATA + " IN ("
            + stringItemCount + ")");
        // Only audio rows on the external volume are matched. The result is the row count
        // ContentResolver.delete reports, which can be below paths.length when some paths have no
        // entry.
        return contentResolver.delete(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, paths);
    }
}
