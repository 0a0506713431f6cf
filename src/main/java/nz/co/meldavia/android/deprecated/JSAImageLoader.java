/*
 * Loads bitmaps for job items on worker threads and delivers each bitmap to a handler together
 * with a caller token, such as an ImageView. loadImage uses a soft-referenced cached bitmap when
 * one exists, and otherwise pushes a request into a holding bay; balanceThreads then starts up to
 * mMaxThreadCount workers. Each worker moves held requests into the item queue, recording in
 * mTokenCache the latest job item for each token. It takes the newest item, pulls every queued
 * request for that same item and keeps those whose token still maps to it. It then runs a fresh
 * instance of the job class to get an image source, decodes a bitmap through one handler, caches
 * it, and posts setBitmap on the UI handler for every token still waiting. Separate monitors guard
 * the queue (the loader itself), the holding bay, the token map and the thread list.
 */
package nz.co.meldavia.android.deprecated;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

@Deprecated
public class JSAImageLoader<JobItem extends Serializable, ImageSource> {

    /**
     * getBitmap runs on a worker thread while the loader's monitor is held. setBitmap runs on the
     * UI handler after a load, or directly on the thread calling loadImage when the bitmap was
     * cached.
     */
    public interface ImageLoadHandler<JobItem, ImageSource> {
        public Bitmap getBitmap(JobItem jobItem, Object token, ImageSource imageSource) throws Exception;
        public void setBitmap(JobItem jobItem, Object token, Bitmap bitmap, boolean isCached);
    }

    /**
     * File-backed loading; the second argument passed to JSAImageUtil is used exactly as it
     * stands.
     */
    protected abstract class FileImageLoadHandler implements ImageLoadHandler<JobItem, File> {

        @Override
        public Bitmap getBitmap(JobItem jobItem, Object token, File file) throws Exception {

            return JSAImageUtil.loadImageFileWithException(file, 1);
        }
    }

    /**
     * Casts the token to ImageView, so it only works with loaders whose tokens are ImageViews.
     */
    protected class FileImageViewImageLoadHandler extends FileImageLoadHandler {

        @Override
        public void setBitmap(JobItem jobItem, Object token, Bitmap bitmap, boolean isCached) {

            ((ImageView)token).setImageBitmap(bitmap);
        }
    }

    public static class FileImageLoader<JobItem extends Serializable> extends JSAImageLoader<JobItem, File> {

        public FileImageLoader(final Context context, final Class<? extends JSABackgroundJob<File>> jobClass) {

            super(context, jobClass);
        }

        /**
         * Creates a new handler per call and passes it as strongly referenced, so it cannot be
         * collected before the load finishes.
         */
        public boolean loadImage(final JobItem jobItem, final ImageView imageView) {

            return loadImage(jobItem, imageView, new FileImageViewImageLoadHandler());
        }
    }

    public static final String ITEM = "item";

    protected static final int BACKGROUND_ACTION_CLEAR = 1;
    protected static final int DEFAULT_MAX_THREAD_COUNT = 3;

    /**
     * Instantiated once per loaded item, through its no-argument constructor.
     */
    protected final Class<? extends JSABackgroundJob<ImageSource>> mJobClass;
    protected final Context mContext;

    /**
     * Maps each live token to the job item it most recently asked for; a null value marks a token
     * satisfied from the cache. Weak keys let tokens such as views be collected.
     */
    protected final WeakHashMap<Object, JobItem> mTokenCache;
    protected final Object mTokenCacheLock;
    /**
     * Bit flags set by clear and consumed only by processBackgroundActions on a worker thread.
     */
    protected int mBackgroundAction;

    /**
     * Job item to weak references of the tokens waiting on it; entries are added in
     * moveItemsFromHoldingBay and dropped once that item's bitmap is decoded.
     */
    protected final Map<JobItem, List<WeakReference<Object>>> mJobItemTokensCache; // this is weakly accessed within synchronized blocks
    /**
     * Soft references let the runtime reclaim bitmaps under memory pressure, after which loadImage
     * treats the item as not cached.
     */
    protected final Map<JobItem, SoftReference<Bitmap>> mJobItemBitmapCache; // this is weakly accessed within synchronized blocks

    protected final Object mThreadLock;
    protected final List<ImageLoaderThread> mThreads;
    protected int mMaxThreadCount;

    protected final Object mHoldingBayLock;
    /**
     * Requests land here first, under a lock of their own, so loadImage never waits for a worker
     * holding the loader's monitor.
     */
    protected final Stack<QueueItem<JobItem, ImageSource>> mHoldingBayItemQueue; // this is weakly accessed within synchronized(mHoldingBayLock) blocks
    /**
     * Used as a stack: workers peek at the top, so the most recently requested items load first.
     */
    protected final Stack<QueueItem<JobItem, ImageSource>> mItemQueue; // this is only weakly accessed within synchronized blocks

    protected final Handler mUiThreadHandler;

    private boolean mLog;

    public JSAImageLoader(final Context context, final Class<? extends JSABackgroundJob<ImageSource>> jobClass) {

        if (context == null || jobClass == null) {
            throw new IllegalArgumentException();
        }

        mTokenCache = new WeakHashMap<Object, JobItem>();
        mTokenCacheLock = new Object();

        mJobItemTokensCache = new HashMap<JobItem, List<WeakReference<Object>>>();
        mJobItemBitmapCache = new HashMap<JobItem, SoftReference<Bitmap>>();

        mThreads = new ArrayList<ImageLoaderThread>();
        mThreadLock = new Object();

        mMaxThreadCount = DEFAULT_MAX_THREAD_COUNT;

        mHoldingBayItemQueue = new Stack<QueueItem<JobItem, ImageSource>>();
        mHoldingBayLock = new Object();

        mItemQueue = new Stack<QueueItem<JobItem, ImageSource>>();

        // Bound to the looper of the constructing thread, so the loader must be created on the UI
        // thread for setBitmap posts to run there.
        mUiThreadHandler = new Handler();

        mJobClass = jobClass;
        // Keeps the application context when one exists, so the loader does not hold on to the
        // context that was passed in.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public boolean loadImage(final JobItem jobItem, final Object token, final ImageLoadHandler<JobItem, ImageSource> handler) {

        return loadImage(jobItem, token, handler, false);
    }

    /**
     * Returns true when a cached bitmap was set immediately. isWeakHandler makes the request hold
     * its handler only weakly, so a collected handler silently drops the result.
     */
    public boolean loadImage(final JobItem jobItem, final Object token, final ImageLoadHandler<JobItem, ImageSource> handler, boolean isWeakHandler) {

        if (jobItem == null || token == null || handler == null) {
            throw new IllegalArgumentException();
        }

        Bitmap cachedBitmap = null;
        final SoftReference<Bitmap> cachedBitmapReference = mJobItemBitmapCache.get(jobItem);
        if (cachedBitmapReference != null) {
            cachedBitmap = cachedBitmapReference.get();
        }
        // On a cache hit the token's pending mapping is removed, and a request with a null job
        // item still goes into the holding bay.
        if (cachedBitmap != null) {
            synchronized (mTokenCacheLock) {

                mTokenCache.remove(token);
            }
        }

        if (cachedBitmap != null) {
            handler.setBitmap(jobItem, token, cachedBitmap, true);
        }
        // The null-item request makes the token map to null once moved. Any in-flight load for an
        // item this token asked for earlier then fails the token checks and is not delivered over
        // the cached image.
        addItemToHoldingBay(cachedBitmap != null ? null : jobItem, token, handler, isWeakHandler);

        if (cachedBitmap != null) {
            log("cached bitmap for item: " + jobItem + " set against token: " + token);
        }
        return cachedBitmap != null;
    }

    /**
     * A null jobItem is allowed here and acts only as a cancel marker for the token.
     */
    protected void addItemToHoldingBay(final JobItem jobItem, final Object token, final ImageLoadHandler<JobItem, ImageSource> handler, final boolean isWeakHandler) {

        if (jobItem == null) {
            log("null item set against token after immediate set: " + token);
        }
        else {
            log("item added to holding bay: " + jobItem);
        }

        synchronized (mHoldingBayLock) {

            mHoldingBayItemQueue.add(new QueueItem<JobItem, ImageSource>(jobItem, token, handler, isWeakHandler));
        }

        // Called after every request so that a worker exists to drain the holding bay.
        balanceThreads();
    }

    /**
     * Holds the token weakly so queued requests never keep views alive; the handler is held either
     * weakly or strongly, never both.
     */
    protected static class QueueItem<JobItem, ImageSource> {

        protected JobItem mJobItem;
        protected WeakReference<Object> mToken;
        protected WeakReference<ImageLoadHandler<JobItem, ImageSource>> mWeaklyReferencedHandler;
        protected ImageLoadHandler<JobItem, ImageSource> mStronglyReferencedHandler;

        protected QueueItem(final JobItem jobItem, final Object token, final ImageLoadHandler<JobItem, ImageSource> handler, boolean isWeakHandler) {

            if (token == null || handler == null) {
                throw new IllegalArgumentException();
            }

            mJobItem = jobItem;
            mToken = new WeakReference<Object>(token);

            if (isWeakHandler) {
                mWeaklyReferencedHandler = new WeakReference<ImageLoadHandler<JobItem, ImageSource>>(handler);
            }
            else {
                mStronglyReferencedHandler = handler;
            }
        }

        public JobItem getJobItem() {
            return mJobItem;
        }

        public Object getToken() {
            return mToken.get();
        }

        public ImageLoadHandler<JobItem, ImageSource> getImageLoadHandler() {
            // Returns null when a weakly held handler has been collected; callers skip such items.
            return mStronglyReferencedHandler == null ? mWeaklyReferencedHandler.get() : mStronglyReferencedHandler;
        }
    }

    /**
     * Must run under the loader's monitor, because it writes mItemQueue and mJobItemTokensCache.
     */
    protected void moveItemsFromHoldingBay() {

        synchronized (this) {

            final List<QueueItem<JobItem, ImageSource>> moveList = new ArrayList<QueueItem<JobItem, ImageSource>>();
            synchronized (mHoldingBayLock) {

                // Copies in insertion order and pushes in that order, so the newest request ends
                // up on top of the item queue.
                moveList.addAll(mHoldingBayItemQueue);
                mHoldingBayItemQueue.clear();
            }
            for (final QueueItem<JobItem, ImageSource> item : moveList) {

                final Object token = item.mToken.get();
                if (token == null) {

                    log("queue item ignored in holding bay due to null token: " + item.mJobItem);
                }
                if (token == null) {
                    continue;
                }

                // Recorded before the null-item check, so cancel markers still overwrite the
                // token's earlier item.
                synchronized (mTokenCacheLock) {
                    mTokenCache.put(token, item.mJobItem);
                }
                // Cancel markers stop here and never reach the item queue, so every queued item
                // has a non-null job item.
                if (item.mJobItem == null) {
                    continue;
                }

                List<WeakReference<Object>> jobItemTokens = mJobItemTokensCache.get(item.mJobItem);
                if (jobItemTokens == null) {
                    jobItemTokens = new ArrayList<WeakReference<Object>>();
                }
                jobItemTokens.add(new WeakReference<Object>(token));
                mJobItemTokensCache.put(item.mJobItem, jobItemTokens);

                mItemQueue.push(item);
                log("item moved from holding bay into item queue: " + item.mJobItem);
            }
        }
    }

    /**
     * Only the first item with both a live handler and a live token decodes; its bitmap is then
     * shared by every token for that job item. Returns null if no such item exists.
     */
    protected Bitmap getBitmapFromQueueItemHandlers(final List<QueueItem<JobItem, ImageSource>> items, final ImageSource imageSource) throws Exception {

        for (final QueueItem<JobItem, ImageSource> item : items) {

            final ImageLoadHandler<JobItem, ImageSource> handler = item.getImageLoadHandler();
            if (handler == null) {
                continue;
            }

            final Object token = item.getToken();
            if (token == null) {
                continue;
            }

            return handler.getBitmap(item.mJobItem, token, imageSource);
        }
        return null;
    }

    /**
     * Only peeks; the item is removed together with its duplicates by pullItemsFromQueue.
     */
    protected synchronized QueueItem<JobItem, ImageSource> getItemFromQueueToLoad(final ImageLoaderThread thread) {

        return mItemQueue.peek();
    }

    /**
     * Removes every queued request for the same job item, so duplicates are served by a single job
     * run.
     */
    protected List<QueueItem<JobItem, ImageSource>> pullItemsFromQueue(final JobItem jobItem) {

        synchronized (this) {

            final List<QueueItem<JobItem, ImageSource>> items = new ArrayList<QueueItem<JobItem, ImageSource>>();
            for (final Iterator<QueueItem<JobItem, ImageSource>> iterator = mItemQueue.iterator(); iterator.hasNext();) {

                final QueueItem<JobItem, ImageSource> item = iterator.next();
                if (!item.mJobItem.equals(jobItem)) {
                    continue;
                }

                items.add(item);
                iterator.remove();
            }

            return items;
        }
    }

    /**
     * Keeps a request only if its token is alive and still maps to this job item. If view V asked
     * for A and then B, V maps to B, so the (A, V) request is dropped.
     */
    protected List<QueueItem<JobItem, ImageSource>> getItemsWithValidTokens(final List<QueueItem<JobItem, ImageSource>> items) {

        synchronized (this) {

            final List<QueueItem<JobItem, ImageSource>> tokensWithCurrentItemValues = new ArrayList<QueueItem<JobItem, ImageSource>>();
            for (final QueueItem<JobItem, ImageSource> item : items) {

                final Object token = item.mToken.get();
                if (token == null) {
                    continue;
                }

                final JobItem currentItem;
                synchronized (mTokenCacheLock) {
                    currentItem = mTokenCache.get(token);
                }
                if (currentItem == null) {
                    continue;
                }
                if (!currentItem.equals(item.mJobItem)) {
                    continue;
                }

                tokensWithCurrentItemValues.add(item);
            }
            return tokensWithCurrentItemValues;
        }
    }

    /**
     * Has no effect until a worker thread next loops, and leaves the bitmap cache and the holding
     * bay untouched.
     */
    public void clear() {

        mBackgroundAction |= BACKGROUND_ACTION_CLEAR;
    }

    protected synchronized void processBackgroundActions() {

        if (mBackgroundAction == 0) {
            return;
        }

        // Clears tokens and queued requests; items in the holding bay survive and are moved in
        // right afterwards.
        if ((mBackgroundAction & BACKGROUND_ACTION_CLEAR) != 0) {

            log("image loader cleared");

            synchronized (mTokenCacheLock) {
                mTokenCache.clear();
            }
            mJobItemTokensCache.clear();
            mItemQueue.clear();
        }

        mBackgroundAction = 0;
    }

    /**
     * Zero is allowed and starts no new threads. Running threads above the new limit exit at the
     * top of their next loop.
     */
    public void setMaxThreadCount(final int maxThreadCount) {

        if (maxThreadCount < 0) {
            throw new IllegalArgumentException();
        }
        synchronized (mThreadLock) {

            mMaxThreadCount = maxThreadCount;
        }
        balanceThreads();
    }

    public int getMaxThreadCount() {

        return mMaxThreadCount;
    }

    /**
     * Starts min(max minus running, queued) threads; with max 3, 1 running and 5 queued, 2 start.
     * They are started outside mThreadLock but already counted in mThreads, so concurrent calls do
     * not overshoot.
     */
    protected void balanceThreads() {

        final List<ImageLoaderThread> threadsToStart = new ArrayList<ImageLoaderThread>();
        synchronized (mThreadLock) {

            if (mThreads.size() >= mMaxThreadCount) {
                return;
            }
            final int queuedItemCount = mItemQueue.size() + mHoldingBayItemQueue.size();
            if (queuedItemCount == 0) {
                return;
            }

            final int threadToStartCount = Math.min(mMaxThreadCount - mThreads.size(), queuedItemCount);
            for (int i = 0; i < threadToStartCount; i++) {

                final ImageLoaderThread thread = newThread();
                threadsToStart.add(thread);
                mThreads.add(thread);
            }
        }
        for (final ImageLoaderThread thread : threadsToStart) {
            thread.start();
        }
    }

    protected ImageLoaderThread newThread() {

        final ImageLoaderThread thread = new ImageLoaderThread();
        // One below Thread.NORM_PRIORITY, so loading yields to normal-priority threads such as the
        // UI thread.
        thread.setPriority(4);

        return thread;
    }

    protected static int sNextLoaderThreadId;

    protected class ImageLoaderThread extends Thread {

        @Override
        public void run() {

            try {
                final String threadName = ImageLoaderThread.class.getSimpleName() + "-" + sNextLoaderThreadId++;
                Thread.currentThread().setName(threadName);

                logThread("thread started", threadName);

                // Each iteration serves one job item; the thread exits when it is interrupted,
                // when there are more threads than allowed, or when no work is left.
                for (;;) {

                    if (interrupted()) {
                        break;
                    }

                    final JobItem jobItem;
                    final List<QueueItem<JobItem, ImageSource>> itemsWithCurrentValues;

                    synchronized (JSAImageLoader.this) {
                        synchronized (mThreadLock) {
                            if (mThreads.size() > mMaxThreadCount) {
                                break;
                            }
                        }

                        // Runs before the move so that a clear never discards requests made after
                        // it.
                        processBackgroundActions();
                        moveItemsFromHoldingBay();

                        // An empty queue and holding bay end the thread; balanceThreads starts a
                        // new one on the next request.
                        if (mItemQueue.size() == 0) {
                            // Checked under mThreadLock, the lock balanceThreads uses. A request
                            // either is seen here, or arrives after this thread has left mThreads,
                            // in which case balanceThreads starts a replacement.
                            synchronized (mThreadLock) {
                                if (mHoldingBayItemQueue.size() == 0) {
                                    mThreads.remove(this);
                                    break;
                                }
                            }
                            continue;
                        }
                        jobItem = getItemFromQueueToLoad(this).mJobItem;

                        final List<QueueItem<JobItem, ImageSource>> items = pullItemsFromQueue(jobItem);
                        logThread(items.size() + " item(s) pulled from item queue for job item: " + jobItem, threadName);

                        itemsWithCurrentValues = getItemsWithValidTokens(items);
                        logThread(itemsWithCurrentValues.size() + " item(s) pulled and filtered for job item: " + jobItem, threadName);

                        // The pulled requests are already out of the queue, so stale ones are
                        // simply discarded.
                        if (itemsWithCurrentValues.size() == 0) {
                            continue;
                        }
                    }

                    try {
                    // Runs without the loader's monitor so other workers and callers are not
                    // blocked during the job; setAccessible allows a non-public constructor.
                    final Constructor<? extends JSABackgroundJob<ImageSource>> jobConstructor = mJobClass.getDeclaredConstructor();
                    jobConstructor.setAccessible(true);
                    final JSABackgroundJob<ImageSource> job = jobConstructor.newInstance();

                    final Bundle bundle = new Bundle();
                    bundle.putSerializable(ITEM, jobItem);

                    logThread("job executed for job item: " + jobItem, threadName);
                    final ImageSource imageSource = job.execute(mContext, bundle, mUiThreadHandler);
                    if (imageSource == null) {

                        logThread("job ignored due to null source: " + jobItem, threadName);
                    }
                    if (imageSource == null) {
                        continue;
                    }

                    synchronized (JSAImageLoader.this) {

                        final Bitmap result = getBitmapFromQueueItemHandlers(itemsWithCurrentValues, imageSource);
                        if (result == null) {

                            logThread("job ignored do to null bitmap: " + jobItem, threadName);
                        }
                        if (result == null) {
                            continue;
                        }

                        // Dropped as soon as a bitmap exists for this job item.
                        mJobItemTokensCache.remove(jobItem);

                        // Filtered again because tokens may have been reassigned while the job ran
                        // unlocked.
                        final List<QueueItem<JobItem, ImageSource>> validTokenItems = getItemsWithValidTokens(itemsWithCurrentValues);
                        if (validTokenItems.size() == 0) {

                            logThread("job ignored due to no items with valid tokens: " + jobItem, threadName);
                            continue;
                        }

                        for (final QueueItem<JobItem, ImageSource> item : validTokenItems) {

                            final Object token = item.mToken.get();
                            if (token == null) {

                                logThread("item ignored due to null token: " + jobItem, threadName);
                            }
                            if (token == null) {
                                continue;
                            }

                            final ImageLoadHandler<JobItem, ImageSource> handler = item.getImageLoadHandler();
                            if (handler == null) {

                                logThread("item ignored due to null image load handler: " + jobItem, threadName);
                            }
                            if (handler == null) {
                                continue;
                            }

                            // The final check and the removal happen together under the token
                            // lock, so a request made meanwhile is not overwritten by this result.
                            synchronized (mTokenCacheLock) {
                                if (!JSAObjectUtil.equals(jobItem, mTokenCache.get(token))) {
                                    continue;
                                }

                                mTokenCache.remove(token);
                            }

                            // Cached only once at least one token accepts it; the same put repeats
                            // for each further token.
                            mJobItemBitmapCache.put(jobItem, new SoftReference<Bitmap>(result));
                            logThread("bitmap for item: " + jobItem + " set against token: " + token, threadName);

                            mUiThreadHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    // Always reports isCached false, unlike the immediate delivery
                                    // in loadImage.
                                    handler.setBitmap(item.mJobItem, token, result, false);
                                }
                            });
                        }
                    }
                    }
                    catch (Exception e) {
                        // Errors in one job are logged and the worker moves on to the next item.
                        JSALogUtil.e("error loading image", e, JSAImageLoader.class);
                    }
                }
            }
            catch (Exception e) {
                JSALogUtil.e("error loading image", e, JSAImageLoader.class);
            }
            finally {
                // Removes the thread even after an error; removing one already gone through the
                // empty-queue path changes nothing.
                synchronized (mThreadLock) {

                    logThread("thread killed", Thread.currentThread().getName());
                    mThreads.remove(this);
                }
            }
        }
    }

    public void setLogging(boolean isLogging) {

        mLog = isLogging;
    }

    protected void log(final String message) {

        if (!mLog) {
            return;
        }

        JSALogUtil.v(message, JSAImageLoader.class);
    }

    protected void logThread(final String message, final String threadName) {

        if (!mLog) {
            return;
        }

        JSALogUtil.v(message + " [" + threadName + "]", JSAImageLoader.class);
    }
}
