/*
 * Loads bitmaps for views or other targets in the background. Callers queue requests, a single
 * master thread sorts them into a work stack, and a bounded set of loader threads runs a job class
 * that turns each job item into an image source and then a bitmap. Public calls only push requests
 * into a synchronized holding bay and wake the master thread. The master thread drops requests
 * whose target has since asked for another item, serves soft-cached bitmaps directly, merges
 * requests for the same item and starts loader threads up to the thread limit. Results are posted
 * to a UI-thread handler, where an ImageLoadHandler decides what is desired or already applied for
 * a target before drawing, so a late result for a reused view is discarded. The nested handlers
 * keep that state in an ImageView tag and can cross-fade, and BaseImageLoader wraps everything in
 * ImageView-specific overloads.
 */
package nz.co.meldavia.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * JobItem must be Serializable because it travels to the job inside a Bundle; ImageSource is
 * whatever the job returns and the handler's getBitmap consumes, for example File in the File
 * variants.
 */
public class JSAImageLoader<JobItem extends Serializable, ImageSource>{

    /**
     * Bit flag OR-ed into mBackgroundActions by clear() and acted on by the master thread on its
     * next pass, so the queues are only cleared on the thread that owns them.
     */
    private static final int BACKGROUND_ACTION_CLEAR = 0x01;  // 00000001

    public static final boolean DEBUG = false;

    /**
     * Used until setMaxThreadCount changes it; with five queued items and this default, three
     * threads start and the other two items wait on the stack for whichever thread finishes first.
     */
    private static final int DEFAULT_MAX_THREAD_COUNT = 3;

    /**
     * Bundle key under which loadNextUnloadedImage hands the job item to each job instance.
     */
    public static final String ITEM = "item";

    /**
     * Latest job item asked for by each target, or null after an unload; weak keys let collected
     * views drop out on their own. Read and written only under mMasterThreadLock.
     */
    private final WeakHashMap<Object, JobItem> mTargetJobItemCache;
    /**
     * Every load request waiting on a job item, so one finished load can be delivered to all
     * targets that wanted it.
     */
    private final Map<JobItem, List<LoadImageRequest<JobItem, ImageSource>>> mJobItemRequestsCache;
    /**
     * Soft references let the collector reclaim bitmaps under memory pressure; a cleared reference
     * just means the item is loaded again.
     */
    private final Map<JobItem, SoftReference<Bitmap>> mJobItemBitmapCache;
    /**
     * Filled from any caller thread under its own monitor and drained by the master thread, so
     * callers never wait on mMasterThreadLock.
     */
    private final Stack<Request<JobItem>> mHoldingBayRequests;
    /**
     * Requests waiting for a loader thread, one per job item; guarded by mMasterThreadLock.
     */
    private final Stack<LoadImageRequest<JobItem, ImageSource>> mUnloadedRequests;
    /**
     * Requests whose job is currently running on a loader thread; guarded by mMasterThreadLock.
     */
    private final Stack<LoadImageRequest<JobItem, ImageSource>> mLoadingRequests;
    private final MasterThread mMasterThread;
    /**
     * Guards the queues, caches and thread count shared by the master thread and the loader
     * threads.
     */
    private final Object mMasterThreadLock;
    /**
     * Separate from mMasterThreadLock so a wake-up from a caller or a finished loader does not
     * block behind a pass of the master thread.
     */
    private final Object mWaitLock;
    /**
     * Created in the constructor, so bitmaps are delivered on the thread that built the loader.
     */
    private final Handler mUiThreadHandler;
    private final Class<? extends JSABackgroundJob<ImageSource>> mJobClass;
    /**
     * Passed to every job run and used to resolve default-image resources.
     */
    private final Context mContext;

    private int mMaxThreadCount;
    private boolean mLog;
    /**
     * Set by notifyMasterThread and cleared by the master thread after each wait, so a wake-up
     * sent while the master is busy is not lost.
     */
    private boolean mWakeLockNotified;
    /**
     * Counted up by the master thread before starting a loader and down by each loader as it
     * exits, both under mMasterThreadLock.
     */
    private int mRunningThreadCount;
    /**
     * Pending background action flags, consumed and reset by processBackgroundActions.
     */
    private int mBackgroundActions;

    /**
     * Shared by every loader instance; only used to name loader threads and passed as the index to
     * pullItemFromQueueToLoad.
     */
    private static int sNextLoaderThreadId;

    // Create a new JSAImageLoader with a job that outputs the image source.
    public JSAImageLoader(Context context, Class<? extends JSABackgroundJob<ImageSource>> jobClass){
        // Both are needed later: the job class is instantiated on every load and the context is
        // passed to every job.
        if(context == null || jobClass == null){
            throw new IllegalArgumentException();
        }
        mMasterThreadLock = new Object();
        mWaitLock = new Object();
        mTargetJobItemCache = new WeakHashMap<Object, JobItem>();
        mJobItemRequestsCache = new HashMap<JobItem, List<LoadImageRequest<JobItem, ImageSource>>>();
        mJobItemBitmapCache = new HashMap<JobItem, SoftReference<Bitmap>>();
        mHoldingBayRequests = new Stack<Request<JobItem>>();
        mUnloadedRequests = new Stack<LoadImageRequest<JobItem, ImageSource>>();
        mLoadingRequests = new Stack<LoadImageRequest<JobItem, ImageSource>>();
        mMaxThreadCount = DEFAULT_MAX_THREAD_COUNT;
        // A no-argument Handler binds to the calling thread's Looper, so the loader must be built
        // on a thread that has one, typically the main thread, and results are posted back there.
        mUiThreadHandler = new Handler();
        mJobClass = jobClass;
        // Prefers the application context so the loader does not keep an Activity alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mMasterThread = new MasterThread();
        // The master thread starts at once and loops for the life of the loader, waiting whenever
        // it has nothing to do.
        mMasterThread.start();
    }

    // Load an image into a target which will be used to produce the image from the job item.
    public void loadImage(JobItem jobItem,
                              Object target,
                              ImageLoadHandler<JobItem, ImageSource> imageLoadHandler){
        loadImage(jobItem, target, imageLoadHandler, false);
    }

    // Load an image into a target which will be used to produce the image from the job item.
    public void loadImage(JobItem jobItem,
            Object target,
            ImageLoadHandler<JobItem, ImageSource> imageLoadHandler,
            boolean weaklyReferenceImageLoadHandler){
        // The handler is held strongly and no listener is attached.
        loadImage(jobItem, target, imageLoadHandler, weaklyReferenceImageLoadHandler, null, false);
    }

    // Load an image into a target which will be used to produce the image from the job item.
    public void loadImage(JobItem jobItem,
            Object target,
            ImageLoadHandler<JobItem, ImageSource> imageLoadHandler,
            boolean weaklyReferenceImageLoadHandler,
            ImageLoadListener<JobItem> imageLoadListener,
            boolean weaklyReferenceImageLoadListener){
        if(jobItem == null || target == null || imageLoadHandler == null){
            throw new IllegalArgumentException();
        }
        // check what is already applied to this target -- if jobItem is the same and the bitmap is resampled identically -- ignore.
        JobItem appliedJobItem = imageLoadHandler.getAppliedJobItem(target);
        // Example: a view already showing item X with matching resampling gets loadImage(X) again;
        // the desired item is reset to X, so any result for another item still in flight is
        // rejected at delivery, and nothing new is queued.
        if(jobItem.equals(appliedJobItem) && isBitmapResampledIdentically(jobItem, appliedJobItem)){
            imageLoadHandler.setDesiredJobItem(jobItem, target);
            return;
        }
        // allow the target to track the job item for checks at point of render to the target.
        imageLoadHandler.setDesiredJobItem(jobItem, target);
        // A weak flag means the handler or listener may be collected while the load runs; delivery
        // then finds null and skips that target.
        ImageLoadHandlerRef<JobItem, ImageSource> imageLoadHandlerRef = new ImageLoadHandlerRef<JobItem, ImageSource>(imageLoadHandler, weaklyReferenceImageLoadHandler);
        ImageLoadListenerRef<JobItem> imageLoadListenerRef = new ImageLoadListenerRef<JobItem>(imageLoadListener, weaklyReferenceImageLoadListener);
        // Nothing loads here; the master thread picks the request up on its next pass.
        addItemToHoldingBay(new LoadImageRequest<JobItem, ImageSource>(jobItem, target, imageLoadHandlerRef, imageLoadListenerRef));
    }

    // Unload a target meaning that the Bitmap produced by the job item originally loaded against this target will no longer be loaded.
    public void unloadTarget(Object target, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler){
        unloadTarget(target, imageLoadHandler, null);
    }

    // Unload a target meaning that the Bitmap produced by the job item originally loaded against this target will no longer be loaded.
    public void unloadTarget(Object target, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, ImageLoadListener<JobItem> imageLoadListener){
        if(target == null || imageLoadHandler == null){
            throw new IllegalArgumentException();
        }
        // null out the job item for this target
        imageLoadHandler.setDesiredJobItem(null, target);
        if(imageLoadListener != null){
            imageLoadListener.onDesiredJobItemSet(null, target);
        }
        // null out the loaded job item for this target
        imageLoadHandler.setAppliedJobItem(null, target);
        if(imageLoadListener != null){
            imageLoadListener.onAppliedJobItemSet(null, target);
        }
        // An unload request has no job item, so the master thread maps this target to null and any
        // queued load for it no longer matches and is skipped.
        addItemToHoldingBay(new UnloadTargetRequest<JobItem>(target));
    }

    // Synchronously sets a Bitmap to a target, unless a job item is already desired for the target.
    public void setDefaultImage(Object target, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, Bitmap defaultBmp){
        setDefaultImage(target, imageLoadHandler, defaultBmp, null);
    }

    // Synchronously sets a Bitmap to a target, unless a job item is already desired for the target.
    public void setDefaultImage(Object target, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, Bitmap defaultBmp, ImageLoadListener<JobItem> imageLoadListener){
        if(target == null || imageLoadHandler == null || defaultBmp == null){
            throw new IllegalArgumentException();
        }
        // A pending load wins over a default image, so calling this after loadImage leaves the
        // view alone.
        if(imageLoadHandler.getDesiredJobItem(target) != null){
            // there is already a desired job item for this target
            return;
        }
        log("set default image against target: " + target + " using handler: " + imageLoadHandler);
        // The job item is null because a default image belongs to no item; the applied item is not
        // touched, so a later load of any item still proceeds.
        imageLoadHandler.setBitmap(null, target, defaultBmp);
        if(imageLoadListener != null){
            imageLoadListener.onBitmapSet(null, target, defaultBmp);
        }
    }

    // Synchronously sets a Bitmap to a target, unless a job item is already desired for the target.
    public void setDefaultImage(Object target, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, int resId){
        setDefaultImage(target, imageLoadHandler, resId, null);
    }

    // Synchronously sets a Bitmap to a target, unless a job item is already desired for the target.
    public void setDefaultImage(Object target, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, int resId, ImageLoadListener<JobItem> imageLoadListener){
        if(target == null || imageLoadHandler == null || resId == 0){
            throw new IllegalArgumentException();
        }
        if(imageLoadHandler.getDesiredJobItem(target) != null){
            // there is already a desired job item for this target
            return;
        }
        // Only resources that decode to a BitmapDrawable are used; any other drawable type makes
        // this call do nothing.
        Drawable drawable = mContext.getResources().getDrawable(resId);
        if(!(drawable instanceof BitmapDrawable)){
            return;
        }
        Bitmap defaultBmp = ((BitmapDrawable) drawable).getBitmap();
        if(defaultBmp == null){
            return;
        }
        log("set default image against target: " + target + " using handler: " + imageLoadHandler);
        imageLoadHandler.setBitmap(null, target, defaultBmp);
        if(imageLoadListener != null){
            imageLoadListener.onBitmapSet(null, target, defaultBmp);
        }
    }

    private void notifyMasterThread(){
        // Setting the flag inside the same lock as notify means a master thread that is not
        // waiting yet will see the flag and skip its next wait.
        synchronized(mWaitLock){
            mWakeLockNotified = true;
            mWaitLock.notify();
        }
    }

    // Add a request to the holding bay.
    private void addItemToHoldingBay(Request<JobItem> item){
        log("request added to holding bay: " + item);
        synchronized(mHoldingBayRequests){
            mHoldingBayRequests.push(item);
        }
        notifyMasterThread();
    }

    /**
     * Runs on the master thread under mMasterThreadLock. The first pass records the newest job
     * item per target; the second pass files each request against that record.
     */
    private void moveRequestsFromHoldingBay(){
        List<Request<JobItem>> requests = new ArrayList<Request<JobItem>>();
        synchronized(mHoldingBayRequests){
            // The stack is copied bottom to top, so requests keep the order they were pushed in.
            requests.addAll(mHoldingBayRequests);
            mHoldingBayRequests.clear();
        }
        JSAArrayUtil.removeDuplicatesInPlace(requests, false);
        for (Request<JobItem> request : requests) {
            final Object target = request.getTarget();
            if(target == null){
                log("request ignored, null target: " + request);
                continue;
            }
            // Later requests for the same target overwrite earlier ones; with load X then load Y
            // for one view, the map ends at Y and X's request is skipped below. An unload stores
            // null here.
            mTargetJobItemCache.put(target, request.getJobItem());
        }
        for (Request<JobItem> request : requests) {
            // Each request is either an unload or a load, so exactly one of these two casts is
            // non-null.
            UnloadTargetRequest<JobItem> unloadRequest = (request instanceof UnloadTargetRequest) ? (UnloadTargetRequest<JobItem>)request : null;
            LoadImageRequest<JobItem, ImageSource> loadRequest = (request instanceof LoadImageRequest) ? (LoadImageRequest<JobItem, ImageSource>)request : null;
            if(unloadRequest != null){
                moveRequestFromHoldingBay(unloadRequest);
            }
            else{
                moveRequestFromHoldingBay(loadRequest);
            }
        }
    }

    /**
     * Decides whether a load request is dropped, served from the bitmap cache, attached to a load
     * already under way, or pushed as new work.
     */
    private void moveRequestFromHoldingBay(LoadImageRequest<JobItem, ImageSource> request){
        Object target = request.getTarget();
        if(target == null){
            log("request ignored, null target: " + request);
            return;
        }
        // check if target has been bumped to another job item -- skip if so.
        JobItem targetJobItem = mTargetJobItemCache.get(target);
        // Also drops loads for targets that were unloaded afterwards, since their mapping is null.
        if(!request.getJobItem().equals(targetJobItem)){
            log("request for item: " + request.getJobItem() + " ignored, later item set: " + targetJobItem);
            return;
        }
        // check if a bitmap already exists for the queued item -- if so, use that bitmap and skip all below
        SoftReference<Bitmap> softBmp = mJobItemBitmapCache.get(request.getJobItem());
        // A cleared soft reference counts as a miss and falls through to loading.
        Bitmap bitmap = (softBmp != null ? softBmp.get() : null);
        if(bitmap != null){
            // Cache hits are delivered straight away without using a loader thread.
            setBitmap(bitmap, request.getJobItem(), request.getImageLoadHandler(), request.getImageLoadListener(), target);
            return;
        }
        // add the request to the requests cached against the job item. If the job item is not already unloaded or loading, add the request to the unloaded queue.
        List<LoadImageRequest<JobItem, ImageSource>> requests = mJobItemRequestsCache.get(targetJobItem);
        // Request equality is job item plus target hash code, so the same view asking twice for
        // the same item is only counted once.
        if(isRequestUnloadedOrLoading(request)){
            log("request ignored, identical request unloaded or loading: " + request);
            return;
        }
        if(requests == null){
            requests = new ArrayList<LoadImageRequest<JobItem, ImageSource>>();
        }
        // The request is recorded against its job item even when it is not queued, so it still
        // receives the bitmap when the existing load finishes.
        requests.add(request);
        mJobItemRequestsCache.put(targetJobItem, requests);
        // Only one request per job item goes onto the work stack; the others wait in
        // mJobItemRequestsCache.
        if(isJobItemUnloadedOrLoading(targetJobItem)){
            log("request not moved to unloaded, identical job item: " + request);
            return;
        }
        log("item moved from holding bay into item queue: " + targetJobItem);
        mUnloadedRequests.push(request);
    }

    /**
     * The effect of an unload already happened in moveRequestsFromHoldingBay, where the target was
     * mapped to null; this only logs when a later load replaced that null.
     */
    private void moveRequestFromHoldingBay(UnloadTargetRequest<JobItem> request){
        Object target = request.getTarget();
        if(target == null){
            log("request ignored, null target: " + request);
            return;
        }
        // check if target has been bumped to another job item
        JobItem targetJobItem = mTargetJobItemCache.get(target);
        if (targetJobItem != null) {
            log("request ignored, later target set: " + request);
        }
    }

    /**
     * Linear scans over both stacks; called only with mMasterThreadLock held.
     */
    private boolean isRequestUnloadedOrLoading(LoadImageRequest<JobItem, ImageSource> request){
        for(LoadImageRequest<JobItem, ImageSource> unloadedRequest : mUnloadedRequests){
            if(request.equals(unloadedRequest)){
                return true;
            }
        }
        for(LoadImageRequest<JobItem, ImageSource> loadingRequest : mLoadingRequests){
            if(request.equals(loadingRequest)){
                return true;
            }
        }
        return false;
    }

    /**
     * Like isRequestUnloadedOrLoading but matches on job item alone, whatever the target.
     */
    private boolean isJobItemUnloadedOrLoading(JobItem jobItem){
        for(LoadImageRequest<JobItem, ImageSource> unloadedRequest : mUnloadedRequests){
            if(jobItem.equals(unloadedRequest.getJobItem())){
                return true;
            }
        }
        for(LoadImageRequest<JobItem, ImageSource> loadingRequest : mLoadingRequests){
            if(jobItem.equals(loadingRequest.getJobItem())){
                return true;
            }
        }
        return false;
    }

    /**
     * Delivers one bitmap to every live target still waiting for this job item; targets already
     * collected or switched to another item are skipped.
     */
    private void setBitmap(Bitmap bitmap, JobItem jobItem){
        for (LoadImageRequest<JobItem, ImageSource> request : mJobItemRequestsCache.get(jobItem)) {
            Object target = request.getTarget();
            if(target == null){ // object destroyed
                continue;
            }
            // check if target has been bumped to another job item -- skip if so.
            JobItem targetJobItem = mTargetJobItemCache.get(target);
            if(!jobItem.equals(targetJobItem)){
                continue;
            }
            setBitmap(bitmap, request.getJobItem(), request.getImageLoadHandler(), request.getImageLoadListener(), target);
        }
    }

    /**
     * Resampling runs on the calling thread, and only the drawing step is posted to the UI thread.
     */
    private void setBitmap(Bitmap bitmap, final JobItem jobItem, final ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, final ImageLoadListener<JobItem> imageLoadListener, final Object target){
         if(bitmap == null || jobItem == null || target == null || imageLoadHandler == null){
             return;
         }
        log("bitmap for item: " + jobItem + " scheduled to set against target: " + target);
        final JobItemBitmapResampler<JobItem> jobItemBitmapResampler = (jobItem instanceof JobItemBitmapResampler ? (JobItemBitmapResampler<JobItem>)jobItem : null);
        // A job item that implements JobItemBitmapResampler can scale or change the bitmap per
        // item, for example to different thumbnail sizes; otherwise the decoded bitmap is used as
        // is.
        final Bitmap finalBitmap = (jobItemBitmapResampler != null ? jobItemBitmapResampler.resampleBitmap(bitmap) : bitmap);
        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read on the UI thread at run time, because the target may have been reused for
                // another item between posting and running.
                final JobItem desiredJobItem = imageLoadHandler.getDesiredJobItem(target);
                final JobItem appliedJobItem = imageLoadHandler.getAppliedJobItem(target);
                if(!jobItem.equals(desiredJobItem)){
                    log("bitmap for item: " + jobItem + " ignored, no longer desired for target: " + target + ". desired item: " + desiredJobItem);
                    return;
                }
                // Avoids redrawing, or fading twice, when the same bitmap reaches a target by two
                // paths.
                if(jobItem.equals(appliedJobItem)){
                    log("bitmap for item: " + jobItem + " ignored, already applied to target: " + target);
                    return;
                }
                log("bitmap for item: " + jobItem + " set against target: " + target + " using handler: " + imageLoadHandler);
                imageLoadHandler.setBitmap(jobItem, target, finalBitmap);
                if(imageLoadListener != null){
                    imageLoadListener.onBitmapSet(jobItem, target, finalBitmap);
                }
                // The applied item is recorded after drawing, so the shortcut in loadImage only
                // fires once the image is actually on the target.
                imageLoadHandler.setAppliedJobItem(jobItem, target);
                if(imageLoadListener != null){
                    imageLoadListener.onAppliedJobItemSet(jobItem, target);
                }
            }
        });
    }

    // Called by the ImageLoaderThreads. It's used to execute the 'job'.
    private void loadNextUnloadedImage(int index) throws Exception{
        // Called in a loop by loader threads. The pop and the loading push happen under
        // mMasterThreadLock; the job itself runs outside the lock so other threads can keep
        // working.
        LoadImageRequest<JobItem, ImageSource> request;
        JobItem jobItem;
        synchronized(mMasterThreadLock){
            // The index is the calling thread's id, only for subclasses that override
            // pullItemFromQueueToLoad.
            request = pullItemFromQueueToLoad(mUnloadedRequests, index);
            // If every waiting target was collected or switched to another item, the request is
            // dropped without running the job.
            if(!isJobItemLoadRequired(request.getJobItem())){
                // no target still wants this job item -- skip
                log("job item load not required: " + request);
                return;
            }
            jobItem = request.getJobItem();
            // Marking the request as loading stops the master thread from queuing the same job
            // item again while the job runs.
            mLoadingRequests.push(request);
            log("loading request added: " + request + ", loading request count: " + mLoadingRequests.size());
        }
        try{
            // A new job instance per load, built through its no-argument constructor;
            // setAccessible allows that constructor to be non-public.
            Constructor<? extends JSABackgroundJob<ImageSource>> cnstr = mJobClass.getDeclaredConstructor();
            cnstr.setAccessible(true);
            JSABackgroundJob<ImageSource> jobInstance = cnstr.newInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable(ITEM, jobItem);
            log("job executed for job item: " + jobItem);
            // The job's result is the image source; exceptions propagate out and end this loader
            // thread.
            ImageSource source = jobInstance.execute(mContext, bundle, mUiThreadHandler, null);
            // A null source is a failure for every target waiting on this item; nothing is drawn
            // and they keep their current image.
            if(source == null){
                // failure
                log("job ignored due to null source: " + jobItem);
                return;
            }
            synchronized(mMasterThreadLock){
                // create the bitmap now for jobItem. However, use the ImageLoadHandler.getBitmap()
                // of the first request cached against the job item. This is a fail safe
                // mechanism in the event that multiple different ImageLoadHandlers were set for the
                // same job item for different targets (which would be bug'sville).
                Bitmap bmp = getBitmapForJobItem(jobItem, source);
                if(bmp == null){
                    // failed to create bitmap, ignore source
                    log("job ignored do to null bitmap: " + jobItem);
                    return;
                }
                // Cached before delivery so requests arriving while this delivery is in flight are
                // served from the cache.
                mJobItemBitmapCache.put(jobItem, new SoftReference<Bitmap>(bmp));
                setBitmap(bmp, jobItem);
            }
        }
        finally{
            // Runs on every exit from the try, so the request is always removed from the loading
            // stack whether the job succeeded, returned null or threw.
            synchronized(mMasterThreadLock){
                if(request == null){
                    return;
                }
                mLoadingRequests.remove(request);
                log("loading request removed: " + request + ", loading request count: " + mLoadingRequests.size());
            }
        }
    }


    /**
     * True when at least one waiting target is still alive and still mapped to this job item.
     */
    private boolean isJobItemLoadRequired(JobItem jobItem){
        for (LoadImageRequest<JobItem, ImageSource> request : mJobItemRequestsCache.get(jobItem)) {
            Object target = request.getTarget();
            if(target == null){ // object destroyed
                continue;
            }
            // check if target has been bumped to another job item -- skip if so.
            JobItem targetJobItem = mTargetJobItemCache.get(target);
            if(!jobItem.equals(targetJobItem)){
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the first request whose handler is still reachable; if every handler was collected,
     * null is returned and the load is ignored.
     */
    private Bitmap getBitmapForJobItem(JobItem jobItem, ImageSource source) throws Exception{
        Bitmap bmp = null;
        for (LoadImageRequest<JobItem, ImageSource> request : mJobItemRequestsCache.get(jobItem)) {
            ImageLoadHandler<JobItem, ImageSource> imageLoadHandler = request.getImageLoadHandler();
            if (imageLoadHandler == null) {
                continue;
            }
            bmp = getBitmapFromHandler(imageLoadHandler, jobItem, source);
            break;
        }
        return bmp;
    }

    /**
     * Out-of-memory during decoding is turned into a null bitmap when catchOutOfMemoryError
     * agrees, so one oversized image does not end the loader thread.
     */
    private Bitmap getBitmapFromHandler(ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, JobItem jobItem, ImageSource source) throws Exception{
        try{
            return imageLoadHandler.getBitmap(jobItem, source);
        }
        catch(OutOfMemoryError err){
            // Returning false from an override rethrows the error and ends the loader thread.
            if(catchOutOfMemoryError(jobItem)){
                return null;
            }
            throw err;
        }
    }

    // pulls the most recently queued request off the stack
    protected LoadImageRequest<JobItem, ImageSource> pullItemFromQueueToLoad(Stack<LoadImageRequest<JobItem, ImageSource>> unloadedQueue, int index){
        // Most recent first means views that asked last, often the ones now on screen, load first;
        // the index lets subclasses pick a different element.
        return unloadedQueue.pop();
    }

    /**
     * Only raises a flag; the actual clearing runs later on the master thread under its lock.
     */
    public void clear(){
        mBackgroundActions |= BACKGROUND_ACTION_CLEAR;
        notifyMasterThread();
    }

    /**
     * Called by the master thread with mMasterThreadLock held, before holding-bay requests are
     * moved.
     */
    private void processBackgroundActions(){
        int backgroundActions = mBackgroundActions;
        if(backgroundActions == 0){
            return;
        }
        if((backgroundActions & BACKGROUND_ACTION_CLEAR) != 0){
            log("image loader cleared");
            // Clears target mappings, waiting requests and the work stack; the bitmap cache and
            // requests already loading are left as they are.
            mTargetJobItemCache.clear();
            mJobItemRequestsCache.clear();
            mUnloadedRequests.clear();
        }

        // Resets all flags after handling them, so each clear() request is acted on once.
        mBackgroundActions = 0;
    }

    /**
     * Two items match when neither resamples, or when whichever side resamples says the other
     * would produce the same bitmap; the left side is asked first if both resample.
     */
    private boolean isBitmapResampledIdentically(JobItem itemLhs, JobItem itemRhs){
        if(itemLhs == null || itemRhs == null){
            throw new IllegalArgumentException();
        }
        JobItemBitmapResampler<JobItem> resamplerLhs = (itemLhs instanceof JobItemBitmapResampler ? (JobItemBitmapResampler<JobItem>) itemLhs : null);
        JobItemBitmapResampler<JobItem> resamplerRhs = (itemRhs instanceof JobItemBitmapResampler ? (JobItemBitmapResampler<JobItem>) itemRhs : null);
        if(resamplerLhs == null && resamplerRhs == null){
            return true;
        }
        else if(resamplerLhs != null){
            return resamplerLhs.isBitmapResampledIdentically(itemRhs);
        }
        else{
            return resamplerRhs.isBitmapResampledIdentically(itemLhs);
        }
    }

    /**
     * Zero is allowed and stops new loader threads from starting, and running ones leave once they
     * see the count exceeded.
     */
    public void setMaxThreadCount(int maxThreadCount){
        if(maxThreadCount < 0){
            throw new IllegalArgumentException();
        }
        mMaxThreadCount = maxThreadCount;
        // Wakes the master thread so a raised limit starts threads at once.
        notifyMasterThread();
    }

    public int getMaxThreadCount(){
        return mMaxThreadCount;
    }

    /**
     * Called by the master thread under mMasterThreadLock after the holding bay is drained.
     */
    private void startRequiredThreads(){
        if(mRunningThreadCount >= mMaxThreadCount){
            // no new threads required
            return;
        }
        int unloadedCount = mUnloadedRequests.size();
        if(unloadedCount == 0){
            // no new threads required
            return;
        }
        // Example: limit 3, one running, five unloaded gives min(2, 5) = 2 new threads; with one
        // unloaded item only one starts.
        int newThreadCount = Math.min(mMaxThreadCount - mRunningThreadCount, unloadedCount);
        for(int index = 0; index < newThreadCount; ++index){
            ImageLoaderThread thread = newImageLoaderThread();
            // Counted before start so a loader that exits immediately cannot push the count below
            // zero.
            ++mRunningThreadCount;
            thread.start();
        }
    }

    private ImageLoaderThread newImageLoaderThread(){
        // Incremented only by master threads, which run under their own loader's lock.
        int nextLoaderThreadId = sNextLoaderThreadId++;
        return new ImageLoaderThread(nextLoaderThreadId);
    }

    public void setLogging(boolean log){
        mLog = log;
    }

    /**
     * Messages are built even when logging is off; only the output is skipped.
     */
    private void log(String message){
        if(!mLog){
            return;
        }
        logInner(message);
    }

    private void log(String message, Exception e){
        if(!mLog){
            return;
        }
        logInner(message, e);
    }

    private static void logInner(String message){
        // The thread name is added so lines from the master and from each loader thread can be
        // told apart.
        String threadTitle = Thread.currentThread().getName();
        JSALogUtil.v(JSALogUtil.getCurrentMethodName(2) + ": " + message + " [" + threadTitle + "]", JSAImageLoader.class);
    }

    private static void logInner(String message, Exception e){
        String threadTitle = Thread.currentThread().getName();
        JSALogUtil.v(JSALogUtil.getCurrentMethodName(2) + ": " + message + " [" + threadTitle + "]", e, JSAImageLoader.class);
    }

    /**
     * Default true means every out-of-memory error while decoding is swallowed and treated as a
     * failed load.
     */
    protected boolean catchOutOfMemoryError(JobItem jobItem){
        return true;
    }

    /**
     * Implemented by a job item to change the bitmap before it is drawn and to say whether another
     * item would be resampled the same way.
     */
    public static interface JobItemBitmapResampler<JobItem>{
        public Bitmap resampleBitmap(Bitmap bitmap);
        public boolean isBitmapResampledIdentically(JobItem jobItem);
    }

    /**
     * Shared shape of holding-bay entries; a null job item marks an unload.
     */
    private static interface Request<JobItem>{
        public JobItem getJobItem();
        public Object getTarget();
    }

    /**
     * Holds the target weakly so a queued request never keeps a view alive.
     */
    protected static class LoadImageRequest<JobItem, ImageSource> implements Request<JobItem>{
        private final JobItem mJobItem;
        private final WeakReference<Object> mTarget;
        private final ImageLoadHandlerRef<JobItem, ImageSource> mImageLoadHandlerRef;
        private final ImageLoadListenerRef<JobItem> mImageLoadListenerRef;
        /**
         * Captured at construction so equality and hashing keep working after the target is
         * collected; two targets with the same hash code compare equal.
         */
        private final int mTargetHashCode;

        private LoadImageRequest(JobItem jobItem,
                          Object target,
                          ImageLoadHandlerRef<JobItem, ImageSource> imageLoadHandlerRef,
                          ImageLoadListenerRef<JobItem> imageLoadListenerRef){
            if(jobItem == null || target == null || imageLoadHandlerRef == null || imageLoadListenerRef == null){
                throw new IllegalArgumentException();
            }
            mJobItem = jobItem;
            mTarget = new WeakReference<Object>(target);
            mImageLoadHandlerRef = imageLoadHandlerRef;
            mImageLoadListenerRef = imageLoadListenerRef;
            mTargetHashCode = target.hashCode();
        }

        @Override
        public JobItem getJobItem() {
            return mJobItem;
        }

        @Override
        public Object getTarget() {
            return mTarget.get();
        }

        private ImageLoadHandler<JobItem, ImageSource> getImageLoadHandler(){
            return mImageLoadHandlerRef.getImageLoadHandler();
        }

        private ImageLoadListener<JobItem> getImageLoadListener(){
            return mImageLoadListenerRef.getImageLoadListener();
        }

        @Override
        public boolean equals(Object o){
            if(!(o instanceof LoadImageRequest)){
                return false;
            }
            LoadImageRequest<JobItem, ImageSource> that = (LoadImageRequest<JobItem, ImageSource>)o;
            // Handler and listener are ignored, so two requests for the same item and target are
            // equal whatever handler they carry.
            return mJobItem.equals(that.mJobItem) && mTargetHashCode == that.mTargetHashCode;
        }

        @Override
        public int hashCode(){
            return mJobItem.hashCode() + mTargetHashCode;
        }

        @Override
        public String toString(){
            return "LoadImage{" + mJobItem + ":" + mTarget.get() + "}";
        }
    }

    private static class UnloadTargetRequest<JobItem>  implements Request<JobItem>{
        private final WeakReference<Object> mTarget;
        private final int mTargetHashCode;

        private UnloadTargetRequest(Object target){
            if(target == null){
                throw new IllegalArgumentException();
            }
            mTarget = new WeakReference<Object>(target);
            mTargetHashCode = target.hashCode();
        }

        @Override
        public JobItem getJobItem() {
            // Null makes the master thread map the target to null, which is how an unload cancels
            // queued loads.
            return null;
        }

        @Override
        public Object getTarget(){
            return mTarget.get();
        }

        @Override
        public boolean equals(Object o){
            if(!(o instanceof UnloadTargetRequest)){
                return false;
            }
            UnloadTargetRequest<JobItem> that = (UnloadTargetRequest<JobItem>)o;
            // Compared by target hash code only, so repeated unloads of one target are equal.
            return mTargetHashCode == that.mTargetHashCode;
        }

        @Override
        public int hashCode(){
            return mTargetHashCode;
        }

        @Override
        public String toString(){
            return "UnloadTarget{" + mTarget.get() + "}";
        }
    }

    /**
     * The single coordinator thread that drains the holding bay, applies background actions and
     * starts loaders.
     */
    private class MasterThread extends Thread{

        private MasterThread(){
            // One below Thread.NORM_PRIORITY, so loading yields to the UI thread.
            setPriority(4);
        }

        public void run(){
            Thread.currentThread().setName("JSAImageLoader.MasterThread");
            // No exit condition: each pass does its work under mMasterThreadLock, then waits on
            // mWaitLock until notified.
            while(true){
                synchronized(mMasterThreadLock){
                    log("master thread woken");
                    processBackgroundActions();
                    moveRequestsFromHoldingBay();
                    startRequiredThreads();
                }
                synchronized(mWaitLock){
                    try{
                        // Skips the wait when a wake-up arrived during the pass; otherwise that
                        // request would sit until the next unrelated wake-up.
                        if(!mWakeLockNotified){
                            mWaitLock.wait();
                        }
                    }
                    catch(InterruptedException e){
                        log("error waiting on master thread", e);
                    }
                    finally{
                        // Reset whether the wait ended normally or by interrupt, so the next pass
                        // starts with no pending signal.
                        mWakeLockNotified = false;
                    }
                }
            }
        }
    }

    /**
     * Worker thread that keeps loading items until none are left or the thread limit drops below
     * the running count.
     */
    private class ImageLoaderThread extends Thread{

        private final int mThreadId;

        private ImageLoaderThread(int threadId){
            setPriority(4);
            mThreadId = threadId;
        }

        public void run(){
            try{
                Thread.currentThread().setName("JSAImageLoader.ImageLoaderThread-" + mThreadId);
                log("image loader thread started");
                while(true){
                    // Thread.interrupted also clears the interrupt flag.
                    if(Thread.interrupted()){
                        log("thread interrupted, leaving loop");
                        break;
                    }
                    synchronized(mMasterThreadLock){
                        // Example: three running and the limit lowered to one; loaders leave one
                        // by one at this check until the count is no longer above the limit.
                        boolean excessiveRunningThreadCount = mRunningThreadCount > mMaxThreadCount;
                        if(excessiveRunningThreadCount){
                            log("excessive threads running, leaving loop");
                            break;
                        }
                        // Checked under the lock, but the pop in loadNextUnloadedImage takes the
                        // lock again separately.
                        boolean unloadedImagesLeftToLoad = mUnloadedRequests.size() != 0;
                        if(!unloadedImagesLeftToLoad){
                            log("no next image to load, leaving loop");
                            break;
                        }
                    }
                    // Runs outside the lock so the job and decoding do not hold up the master
                    // thread's bookkeeping.
                    loadNextUnloadedImage(mThreadId);
                }
            }
            catch(Exception e){
                // Any exception from a job or a handler's getBitmap ends this thread after
                // logging; the finally block still runs.
                JSALogUtil.e("error loading image", e, JSAImageLoader.class);
            }
            finally{
                log("thread killed");
                synchronized(mMasterThreadLock){
                    // Decrementing and then waking the master thread lets it start a replacement
                    // if work remains.
                    --mRunningThreadCount;
                }
                notifyMasterThread();
            }
        }
    }

    /**
     * Holds exactly one of the two fields, chosen at construction.
     */
    private static class ImageLoadHandlerRef<JobItem, ImageSource>{
        private WeakReference<ImageLoadHandler<JobItem, ImageSource>> mWeaklyReferencedHandler;
        private ImageLoadHandler<JobItem, ImageSource> mStronglyReferencedHandler;

        private ImageLoadHandlerRef(ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, boolean weaklyReferenceHandler){
            if(weaklyReferenceHandler){
                mWeaklyReferencedHandler = new WeakReference<ImageLoadHandler<JobItem, ImageSource>>(imageLoadHandler);
            }
            else{
                mStronglyReferencedHandler = imageLoadHandler;
            }
        }

        private ImageLoadHandler<JobItem, ImageSource> getImageLoadHandler(){
            // For a weak reference this can return null once the handler has been collected.
            return mStronglyReferencedHandler == null ? mWeaklyReferencedHandler.get() : mStronglyReferencedHandler;
        }
    }

    /**
     * Like ImageLoadHandlerRef, but also accepts a null listener, which simply resolves to null.
     */
    private static class ImageLoadListenerRef<JobItem>{
        private WeakReference<ImageLoadListener<JobItem>> mWeaklyReferencedListener;
        private ImageLoadListener<JobItem> mStronglyReferencedListener;

        private ImageLoadListenerRef(ImageLoadListener<JobItem> imageLoadListener, boolean weaklyReferenceListener){
            if(weaklyReferenceListener){
                mWeaklyReferencedListener = new WeakReference<ImageLoadListener<JobItem>>(imageLoadListener);
            }
            else{
                mStronglyReferencedListener = imageLoadListener;
            }
        }

        /**
         * The strong reference is checked first; a weak reference that was never set or has been
         * cleared gives null.
         */
        private ImageLoadListener<JobItem> getImageLoadListener(){
            if(mStronglyReferencedListener != null){
                return mStronglyReferencedListener;
            }
            if(mWeaklyReferencedListener == null){
                return null;
            }
            return mWeaklyReferencedListener.get();
        }
    }

    /**
     * Callbacks fired on the UI thread for loaded bitmaps, and on the calling thread for unloads
     * and default images.
     */
    public static interface ImageLoadListener<JobItem>{
        public void onBitmapSet(JobItem jobItem, Object target, Bitmap bitmap);
        public void onDesiredJobItemSet(JobItem jobItem, Object target);
        public void onAppliedJobItemSet(JobItem jobItem, Object target);
        public void onFailure(JobItem jobItem, Object target);
    }

    /**
     * getBitmap runs on a loader thread; the setters and getters for desired and applied items run
     * on the calling thread or the UI thread.
     */
    public static interface ImageLoadHandler<JobItem, ImageSource>{
        public Bitmap getBitmap(JobItem jobItem, ImageSource imageSource) throws Exception;
        public void setBitmap(JobItem jobItem, Object target, Bitmap bitmap);
        public JobItem getDesiredJobItem(Object target);
        public void setDesiredJobItem(JobItem jobItem, Object target);
        public JobItem getAppliedJobItem(Object target);
        public void setAppliedJobItem(JobItem jobItem, Object target);
    }

    /**
     * Stores desired and applied items in the view's tag, so any handler instance sees the same
     * state for a given view; a tag of another type reads as null for both.
     */
    public static abstract class ImageViewImageLoadHandler<JobItem, ImageSource> implements ImageLoadHandler<JobItem, ImageSource>{

        @Override
        public void setBitmap(JobItem jobItem, Object target, Bitmap bitmap) {
            // Shows the view as part of drawing, so targets hidden until their image arrives
            // become visible.
            ImageView imageView = (ImageView)target;
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);

        }

        @Override
        @SuppressWarnings("unchecked")
        public JobItem getDesiredJobItem(Object target) {
            ImageView imageView = (ImageView)target;
            boolean hasLoadedLocalPhotoData = imageView.getTag() instanceof ImageViewTagContainer;
            if(!hasLoadedLocalPhotoData){
                return null;
            }
            ImageViewTagContainer<JobItem> container = (ImageViewTagContainer<JobItem>)imageView.getTag();
            if(container == null){
                return null;
            }
            return container.mDesiredJobItem;
        }

        @Override
        public void setDesiredJobItem(JobItem jobItem, Object target) {
            ImageView imageView = (ImageView)target;
            JobItem appliedJobItem = getAppliedJobItem(target);
            // Each setter builds a new container that copies the other value, so setting one item
            // never loses the other.
            imageView.setTag(new ImageViewTagContainer(jobItem, appliedJobItem));
        }

        @Override
        @SuppressWarnings("unchecked")
        public JobItem getAppliedJobItem(Object target) {
            ImageView imageView = (ImageView)target;
            boolean hasLoadedLocalPhotoData = imageView.getTag() instanceof ImageViewTagContainer;
            if(!hasLoadedLocalPhotoData){
                return null;
            }
            ImageViewTagContainer<JobItem> container = (ImageViewTagContainer<JobItem>)imageView.getTag();
            if(container == null){
                return null;
            }
            return container.mAppliedJobItem;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void setAppliedJobItem(JobItem jobItem, Object target) {
            ImageView imageView = (ImageView)target;
            JobItem desiredJobItem = getDesiredJobItem(target);
            // Reads the desired item first so it is carried over into the replacement container.
            imageView.setTag(new ImageViewTagContainer(desiredJobItem, jobItem));
        }
    }

    /**
     * The value stored in an ImageView tag; it replaces any tag the app had set on that view.
     */
    private static class ImageViewTagContainer<JobItem>{
        private JobItem mDesiredJobItem;
        private JobItem mAppliedJobItem;

        private ImageViewTagContainer(JobItem desiredJobItem, JobItem appliedJobItem){
            mDesiredJobItem = desiredJobItem;
            mAppliedJobItem = appliedJobItem;
        }
    }

    /**
     * Draws by cross-fading from the current drawable to the new bitmap after an optional delay;
     * desired and applied state still come from ImageViewImageLoadHandler.
     */
    public static abstract class CrossFadeImageViewImageLoadHandler<JobItem, ImageSource> extends ImageViewImageLoadHandler<JobItem, ImageSource>{

        /**
         * Milliseconds, used as the postDelayed delay and as the transition duration.
         */
        protected static final long DEFAULT_DELAY = 100;
        protected static final long DEFAULT_DURATION = 600;

        private final long mFadeDelay;
        private final long mFadeDuration;

        public CrossFadeImageViewImageLoadHandler(){
            this(DEFAULT_DELAY, DEFAULT_DURATION);
        }

        public CrossFadeImageViewImageLoadHandler(long fadeDelay, long fadeDuration){
            mFadeDelay = fadeDelay;
            mFadeDuration = fadeDuration;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setBitmap(JobItem jobItem, Object target, Bitmap bitmap){
            if(bitmap == null){
                return;
            }
            ImageView imageView = (ImageView)target;
            if(imageView == null){
                return;
            }
            Context context = imageView.getContext();
            // A view not attached to a window has no handler, so the bitmap is not shown.
            Handler handler = imageView.getHandler();
            if(context == null || handler == null){
                return;
            }
            CrossFadeImageViewRunnable runnable =
                    new CrossFadeImageViewRunnable(this, jobItem, target, bitmap, mFadeDuration);
            // A zero or negative delay draws immediately on the current thread, which is already
            // the UI thread when called from delivery.
            if(mFadeDelay > 0){
                handler.postDelayed(runnable, mFadeDelay);
            }
            else{
                runnable.run();
            }
        }
    }

    /**
     * Does the actual cross-fade, either straight away or after the handler's delay.
     */
    public static class CrossFadeImageViewRunnable<JobItem, ImageSource> implements Runnable{
        private final ImageLoadHandler<JobItem, ImageSource> mImageLoadHandler;
        private final JobItem mJobItem;
        private final WeakReference<Object> mTarget;
        private final Bitmap mBitmap;
        private final long mDuration;

        protected CrossFadeImageViewRunnable(ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, final JobItem jobItem, Object target, Bitmap bitmap, long duration){
            if(imageLoadHandler == null || target == null || bitmap == null){
                throw new IllegalArgumentException();
            }
            mImageLoadHandler = imageLoadHandler;
            mJobItem = jobItem;
            // Weak so a delayed fade does not keep a detached view alive.
            mTarget = new WeakReference<Object>(target);
            mBitmap = bitmap;
            mDuration = duration;
        }

        @Override
        public void run() {
            // The view may have been collected during the delay.
            final Object target = mTarget.get();
            if(target == null){
                return;
            }
            JobItem desiredJobItem;
            ImageView imageView = (ImageView)target;
            desiredJobItem = mImageLoadHandler.getDesiredJobItem(target);
            // Checked again when the runnable runs because the delay allows another item to be
            // requested; a null item, such as a default image, only draws while nothing is
            // desired.
            if(mJobItem == null ? desiredJobItem != null : !mJobItem.equals(desiredJobItem)){
                return;
            }
            // Fades from the current image so a change between images never flashes empty.
            Drawable layer1 = getInitialDrawable(target);
            Drawable layer2 = new BitmapDrawable(imageView.getResources(), mBitmap);
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{layer1, layer2});
            transition.setCrossFadeEnabled(true);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(transition);
            // The long duration is cast to int milliseconds.
            transition.startTransition((int)mDuration);
        }

        /**
         * When a fade is already in progress, its top layer is used so a second fade starts from
         * the image that was being faded in.
         */
        protected Drawable getInitialDrawable(Object target){
            Drawable drawable = ((ImageView)target).getDrawable();
            if(drawable instanceof BitmapDrawable){
                return drawable;
            }
            TransitionDrawable transitionDrawable = drawable instanceof TransitionDrawable ? (TransitionDrawable)drawable : null;
            if(transitionDrawable != null){
                return transitionDrawable.getDrawable(transitionDrawable.getNumberOfLayers() - 1);
            }
            return new ColorDrawable(0xFFFFFF);
        }
    }

    /**
     * getBitmap for a File source; subclasses still supply how bitmaps are drawn and how desired
     * and applied items are stored.
     */
    public static abstract class FileImageLoadHandler<JobItem> implements ImageLoadHandler<JobItem, File>{

        @Override
        public Bitmap getBitmap(JobItem jobItem, File imageSource) throws Exception{
            // Exceptions from decoding propagate to the loader thread and end it.
            return JSAImageUtil.loadImageFileWithException(imageSource, 1);
        }
    }

    /**
     * Plain ImageView drawing with a File source.
     */
    public static class FileImageViewImageLoadHandler<JobItem> extends ImageViewImageLoadHandler<JobItem, File> {

        @Override
        public Bitmap getBitmap(JobItem jobItem, File imageSource) throws Exception{
            return JSAImageUtil.loadImageFileWithException(imageSource, 1);
        }
    }

    /**
     * Cross-fading ImageView drawing with a File source.
     */
    public static class FileCrossFadeImageViewImageLoadHandler<JobItem> extends CrossFadeImageViewImageLoadHandler<JobItem, File>{

        public FileCrossFadeImageViewImageLoadHandler(){
            super();
        }

        public FileCrossFadeImageViewImageLoadHandler(long fadeDelay, long fadeDuration){
            super(fadeDelay, fadeDuration);
        }

        @Override
        public Bitmap getBitmap(JobItem jobItem, File imageSource) throws Exception{
            return JSAImageUtil.loadImageFileWithException(imageSource, 1);
        }
    }

    /**
     * No-op listener for callers that only need some callbacks.
     */
    public static class SimpleImageLoadListener<JobItem> implements ImageLoadListener<JobItem>{

        @Override
        public void onBitmapSet(JobItem jobItem, Object target, Bitmap bitmap) {}

        @Override
        public void onDesiredJobItemSet(JobItem jobItem, Object target) {}

        @Override
        public void onAppliedJobItemSet(JobItem jobItem, Object target) {}

        @Override
        public void onFailure(JobItem jobItem, Object target) {}
    }

    /**
     * Loader whose jobs return a File; chooses the cross-fade or plain handler for each call.
     */
    public static class FileImageLoader<JobItem extends Serializable> extends BaseImageLoader<JobItem, File>{

        public FileImageLoader(Context context, Class<? extends JSABackgroundJob<File>> jobClass){
            super(context, jobClass);
        }

        @Override
        protected ImageLoadHandler<JobItem, File> getImageViewImageLoadHandler(boolean crossFade, long fadeDelay, long fadeDuration){
            if(crossFade){
                return new FileCrossFadeImageViewImageLoadHandler<JobItem>(fadeDelay, fadeDuration);
            }
            return new FileImageViewImageLoadHandler<JobItem>();
        }
    }

    /**
     * Adds ImageView overloads; each call makes a fresh handler, which works because the state
     * lives in the view's tag and not in the handler.
     */
    public static abstract class BaseImageLoader<JobItem extends Serializable, ImageSource> extends JSAImageLoader<JobItem, ImageSource> {

        public BaseImageLoader(Context context, Class<? extends JSABackgroundJob<ImageSource>> jobClass){
            super(context, jobClass);
        }

        public void loadImage(JobItem jobItem, ImageView imageView){
            loadImage(jobItem, imageView, (ImageLoadListener<JobItem>)null);
        }

        public void loadImage(JobItem jobItem, ImageView imageView, ImageLoadListener<JobItem> loadListener){
            loadImage(jobItem, imageView, loadListener, false);
        }

        public void loadImage(JobItem jobItem, ImageView imageView, boolean crossFade){
            loadImage(jobItem, imageView, (ImageLoadListener<JobItem>)null, crossFade);
        }

        public void loadImage(JobItem jobItem, ImageView imageView, ImageLoadListener<JobItem> loadListener, boolean crossFade){
            loadImage(jobItem, imageView, loadListener, crossFade, CrossFadeImageViewImageLoadHandler.DEFAULT_DELAY, CrossFadeImageViewImageLoadHandler.DEFAULT_DURATION);
        }

        public void loadImage(JobItem jobItem, ImageView imageView, boolean crossFade, long fadeDelay, long fadeDuration){
            loadImage(jobItem, imageView, null, crossFade, fadeDelay, fadeDuration);
        }

        public void loadImage(JobItem jobItem, ImageView imageView, ImageLoadListener<JobItem> loadListener, boolean crossFade, long fadeDelay, long fadeDuration){
            // The handler is held strongly because nothing else refers to it; the listener is held
            // weakly, so the caller must keep its own reference or callbacks may stop.
            loadImage(jobItem, imageView, getImageViewImageLoadHandler(crossFade, fadeDelay, fadeDuration), false, loadListener, true);
        }

        public void unloadTarget(ImageView imageView){
            unloadTarget(imageView, (ImageLoadListener<JobItem>)null);
        }

        public void unloadTarget(ImageView imageView, ImageLoadListener<JobItem> unloadListener){
            // The plain handler is used because unloading only clears desired and applied items,
            // which are the same for every ImageView handler.
            ImageLoadHandler<JobItem, ImageSource> handler = getImageViewImageLoadHandler();
            // Clears the view synchronously so it shows nothing while the unload request is still
            // queued.
            imageView.setImageDrawable(null);
            unloadTarget(imageView, handler, unloadListener);
        }

        public void setDefaultImage(ImageView imageView, Bitmap bmp){
            setDefaultImage(imageView, bmp, null);
        }

        public void setDefaultImage(ImageView imageView, Bitmap bmp, ImageLoadListener<JobItem> loadListener){
            setDefaultImage(imageView, bmp, loadListener, false);
        }

        public void setDefaultImage(ImageView imageView, Bitmap bmp, boolean crossFade){
            setDefaultImage(imageView, bmp, null, crossFade);
        }

        public void setDefaultImage(ImageView imageView, Bitmap bmp, ImageLoadListener<JobItem> loadListener, boolean crossFade){
            setDefaultImage(imageView, bmp, loadListener, crossFade, CrossFadeImageViewImageLoadHandler.DEFAULT_DELAY, CrossFadeImageViewImageLoadHandler.DEFAULT_DURATION);
        }

        public void setDefaultImage(ImageView imageView, Bitmap bmp, ImageLoadListener<JobItem> loadListener, boolean crossFade, long fadeDelay, long fadeDuration){
            // The crossFade, delay and duration values only affect how the default bitmap is
            // drawn.
            ImageLoadHandler<JobItem, ImageSource> handler = getImageViewImageLoadHandler(crossFade, fadeDelay, fadeDuration);
            setDefaultImage(imageView, handler, bmp, loadListener);
        }

        public void setDefaultImage(ImageView imageView, int resId){
            setDefaultImage(imageView, resId, (ImageLoadListener<JobItem>)null);
        }

        public void setDefaultImage(ImageView imageView, int resId, ImageLoadListener<JobItem> loadListener){
            setDefaultImage(imageView, resId, loadListener, false);
        }

        public void setDefaultImage(ImageView imageView, int resId, boolean crossFade){
            setDefaultImage(imageView, resId, (ImageLoadListener<JobItem>)null, crossFade);
        }

        public void setDefaultImage(ImageView imageView, int resId, ImageLoadListener<JobItem> loadListener, boolean crossFade){
            setDefaultImage(imageView, resId, loadListener, crossFade, CrossFadeImageViewImageLoadHandler.DEFAULT_DELAY, CrossFadeImageViewImageLoadHandler.DEFAULT_DURATION);
        }

        public void setDefaultImage(ImageView imageView, int resId, ImageLoadListener<JobItem> loadListener, boolean crossFade, long fadeDelay, long fadeDuration){
            ImageLoadHandler<JobItem, ImageSource> handler = getImageViewImageLoadHandler(crossFade, fadeDelay, fadeDuration);
            setDefaultImage(imageView, handler, resId, loadListener);
        }

        /**
         * Zero delay and duration with crossFade off gives the plain, non-fading handler.
         */
        protected ImageLoadHandler<JobItem, ImageSource> getImageViewImageLoadHandler(){
            return getImageViewImageLoadHandler(false, 0L, 0L);
        }

        protected abstract ImageLoadHandler<JobItem, ImageSource> getImageViewImageLoadHandler(boolean crossFade, long fadeDelay, long fadeDuration);
    }
}
