package nz.co.meldavia.android.background;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import nz.co.meldavia.android.service.JSAAwakeIntentService;
import nz.co.meldavia.android.service.JSAMultiThreadedService;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * An extension of {@link nz.co.meldavia.android.service.JSAAwakeIntentService} that handles background jobs
 * performed by {@link nz.co.meldavia.android.background.JSABackgroundJob} instances.
 * 
 * @see nz.co.meldavia.android.service.JSAAwakeIntentService
 * @see nz.co.meldavia.android.background.JSABackgroundJob
 */
public abstract class JSABackgroundJobIntentService<J extends JSABackgroundJob<?>> extends JSAAwakeIntentService {

    /**
     * Intent extra key under which startService stores the caller's bundle and onHandleIntent
     * reads it back; a missing extra yields a null bundle for the job.
     */
    protected static final String BUNDLE_NAME = "bundle";
    
    /**
     * Bound to the main looper so jobs can post UI work no matter which thread created the service
     * or runs the intent.
     */
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());
    
    private final boolean mAsynchronous;
    /**
     * Non-null only for the deprecated constructors; then that one instance is reused for every
     * intent instead of a fresh job per intent.
     */
    private final J mLegacyJob;
    private final Class<J> mJobClass;
    
    /**
     * Basic constructor.
     * 
     * @param job
     *     job to perform
     * 
     * @deprecated replaced with {@link #JSABackgroundJobIntentService(Class)}
     **/
    @Deprecated
    public JSABackgroundJobIntentService(J job) {
        super(job.getClass().getSimpleName(), job.getClass().getSimpleName());
        mLegacyJob = job;
        mJobClass = (Class<J>)mLegacyJob.getClass();
        // Fixed at construction: an asynchronous job keeps its handler thread alive after execute
        // returns until its terminator runs.
        mAsynchronous = (job instanceof JSABackgroundJob.AsynchronousBackgroundJob);
    }
    
    /**
     * Basic constructor.
     * 
     * @param job
     *     job to perform
     * @param corePoolSize
     *     core pool size
     * @param keepAliveTime
     *     thread time to alive (milliseconds)
     * 
     * @deprecated replaced with {@link #JSABackgroundJobIntentService(Class, int, long)}
     **/
    @Deprecated
    public JSABackgroundJobIntentService(J job, int corePoolSize, long keepAliveTime) {
        super(job.getClass().getSimpleName(), job.getClass().getSimpleName(), corePoolSize, keepAliveTime);
        mLegacyJob = job;
        mJobClass = (Class<J>)mLegacyJob.getClass();
        mAsynchronous = (job instanceof JSABackgroundJob.AsynchronousBackgroundJob);
    }
    
    /**
     * Basic constructor.
     * 
     * @param job
     *     job to perform
     * @param corePoolSize
     *     core pool size
     * @param keepAliveTime
     *     thread time to alive (milliseconds)
     * @param jobWaitTime
     *     the max time to wait for service workers to become idle (milliseconds)
     * 
     * @deprecated replaced with {@link #JSABackgroundJobIntentService(Class, int, long, long)}
     **/
    @Deprecated
    public JSABackgroundJobIntentService(J job, int corePoolSize, long keepAliveTime, long jobWaitTime) {
        super(job.getClass().getSimpleName(), job.getClass().getSimpleName(), corePoolSize, keepAliveTime, jobWaitTime);
        mLegacyJob = job;
        mJobClass = (Class<J>)mLegacyJob.getClass();
        mAsynchronous = (job instanceof JSABackgroundJob.AsynchronousBackgroundJob);
    }
    
    /**
     * Basic constructor.
     * 
     * @param job
     *     job to perform
     * @param corePoolSize
     *     core pool size
     * @param keepAliveTime
     *     thread time to alive (milliseconds)
     * @param type
     *     the service type
     * 
     * @deprecated replaced with {@link #JSABackgroundJobIntentService(Class, int, long, nz.co.meldavia.android.service.JSAMultiThreadedService.ThreadType)}
     **/
    @Deprecated
    public JSABackgroundJobIntentService(J job, int corePoolSize, long keepAliveTime, JSAMultiThreadedService.ThreadType type) {
        super(job.getClass().getSimpleName(), job.getClass().getSimpleName(), corePoolSize, keepAliveTime, type);
        mLegacyJob = job;
        mJobClass = (Class<J>)mLegacyJob.getClass();
        mAsynchronous = (job instanceof JSABackgroundJob.AsynchronousBackgroundJob);
    }
    
    /**
     * Basic constructor.
     * 
     * @param jobClass
     *     class for job to perform
     **/
    public JSABackgroundJobIntentService(Class<J> jobClass) {
        super(jobClass.getSimpleName(), jobClass.getSimpleName());
        mLegacyJob = null;
        mJobClass = jobClass;
        // Class-based check, so no job instance is needed to decide asynchrony; any subclass of
        // AsynchronousBackgroundJob counts.
        mAsynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
    }
    
    /**
     * Basic constructor.
     * 
     * @param jobClass
     *     class for job to perform
     * @param corePoolSize
     *     core pool size
     * @param keepAliveTime
     *     thread time to alive (milliseconds)
     **/
    public JSABackgroundJobIntentService(Class<J> jobClass, int corePoolSize, long keepAliveTime) {
        super(jobClass.getSimpleName(), jobClass.getSimpleName(), corePoolSize, keepAliveTime);
        mLegacyJob = null;
        mJobClass = jobClass;
        mAsynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
    }
    
    /**
     * Basic constructor.
     * 
     * @param jobClass
     *     class for job to perform
     * @param corePoolSize
     *     core pool size
     * @param keepAliveTime
     *     thread time to alive (milliseconds)
     * @param jobWaitTime
     *     the max time to wait for service workers to become idle (milliseconds)
     **/
    public JSABackgroundJobIntentService(Class<J> jobClass, int corePoolSize, long keepAliveTime, long jobWaitTime) {
        super(jobClass.getSimpleName(), jobClass.getSimpleName(), corePoolSize, keepAliveTime, jobWaitTime);
        mLegacyJob = null;
        mJobClass = jobClass;
        mAsynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
    }
    
    /**
     * Basic constructor.
     * 
     * @param jobClass
     *     class for job to perform
     * @param corePoolSize
     *     core pool size
     * @param keepAliveTime
     *     thread time to alive (milliseconds)
     * @param type
     *     the service type
     **/
    public JSABackgroundJobIntentService(Class<J> jobClass, int corePoolSize, long keepAliveTime, JSAMultiThreadedService.ThreadType type) {
        super(jobClass.getSimpleName(), jobClass.getSimpleName(), corePoolSize, keepAliveTime, type);
        mLegacyJob = null;
        mJobClass = jobClass;
        mAsynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
    }
    
    /**
     * Create an instance of the job class.
     * 
     * @param context
     *     context
     * @param jobClass
     *     job class
     * @return
     *     job instance
     * 
     * @throws RuntimeException
     *     if unable to instantiate
     **/
    private J newJob(Context context, Class<J> jobClass){
        // A constructor taking a Context is tried first, even if non-public; only when none is
        // declared does it fall back to the public no-arg constructor.
        try {
            // getDeclaredConstructor matches the exact parameter type, so a constructor taking a
            // Context subclass such as Service is not found here.
            final Constructor<J> contextConstructor = jobClass.getDeclaredConstructor(Context.class);
            contextConstructor.setAccessible(true);
            return contextConstructor.newInstance(context);
        }catch(final NoSuchMethodException nsme) {
            try{
                return jobClass.newInstance();
            }catch(final InstantiationException ie) {
                JSALogUtil.e("error creating new background job: " + jobClass);
                throw new RuntimeException(ie);
            }catch(final IllegalAccessException iae) {
                JSALogUtil.e("error creating new background job: " + jobClass);
                throw new RuntimeException(iae);
            }
        }catch(final InstantiationException ie) {
            JSALogUtil.e("error creating new background job: " + jobClass);
            throw new RuntimeException(ie);
        }catch(final IllegalAccessException iae) {
            JSALogUtil.e("error creating new background job: " + jobClass);
            throw new RuntimeException(iae);
        }catch(final InvocationTargetException ite) {
            JSALogUtil.e("error creating new background job: " + jobClass);
            throw new RuntimeException(ite);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With the class-based constructors each intent gets its own job, so state never carries
        // between intents; the service itself is passed as the Context.
        final JSABackgroundJob<?> job = (mLegacyJob == null ? (JSABackgroundJob<?>)JSABackgroundJobIntentService.this.newJob(JSABackgroundJobIntentService.this, mJobClass) : mLegacyJob);
        final Bundle bundle = intent.getBundleExtra(BUNDLE_NAME);
        final Context context = getApplicationContext();
        final JSABackgroundJob.AsynchronousBackgroundJob asynchronousJob = (mAsynchronous ? (JSABackgroundJob.AsynchronousBackgroundJob)job : null);
        try{
            if(asynchronousJob != null) {
                // The terminator must be set before execute so an asynchronous job can finish
                // itself from any thread; it captures the current thread as the owner.
                asynchronousJob.setJobTerminator(new JobTerminator(intent));
            }
            job.execute(context, bundle, mUiThreadHandler, JSABackgroundJobIntentService.this); // call wrapper
        }catch(final Exception e){
            // On failure the subclass hook runs first, then the job's own handler; an exception
            // from that handler is only logged so the terminate step below still runs.
            onHandleIntentException(e);
            try{
                job.handleException(context, bundle, e, mUiThreadHandler, JSABackgroundJobIntentService.this); // call wrapper to handle exception
            }catch(final Exception e2){
                JSALogUtil.e("error handling background job exception", e2);
            }
            // A failed asynchronous job would otherwise never release its handler thread, because
            // onHandlerThreadIntentHandled skips it.
            if(asynchronousJob != null) {
                asynchronousJob.getJobTerminator().terminate();
            }
        }
    }
    
    protected void onHandleIntentException(Exception e){
        JSALogUtil.e("error handling background job [" + mJobClass.getSimpleName() + "]", e, JSABackgroundJob.class);
    }
    
    @Override
    protected void onHandlerThreadIntentHandled(Looper handlerLooper, Intent handledIntent){
        // Asynchronous jobs report completion themselves through JobTerminator.terminate, which
        // calls the superclass method directly.
        if(mAsynchronous) {
            return;
        }else{
            super.onHandlerThreadIntentHandled(handlerLooper, handledIntent);
        }
    }
    
    /**
     * The receiver argument is ignored; this behaves like the two-argument overload.
     */
    public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> jobServiceClass, final Handler receiver){
        JSABackgroundJobIntentService.startService(context, jobServiceClass, (Bundle)null);
    }
    
    public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> jobServiceClass){
        JSABackgroundJobIntentService.startService(context, jobServiceClass, (Bundle)null);
    }
    
    public static void startService(final Context context, final JSABackgroundJobIntentService jobService){
        JSABackgroundJobIntentService.startService(context, jobService, null);
    }
    
    /**
     * The receiver argument is ignored; only the bundle is forwarded.
     */
    public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> jobServiceClass, final Bundle bundle, final Handler receiver){
        JSABackgroundJobIntentService.startService(context, jobServiceClass, bundle);
    }
    
    public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> jobServiceClass, final Bundle bundle){
        JSAThreadUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                final Intent launchIntent = new Intent(context, jobServiceClass);
                // fails early if the service class cannot be instantiated
                getServiceInstance(jobServiceClass);
                // A null bundle leaves the extra unset, so the job receives null rather than an
                // empty bundle.
                if(bundle != null){
                    launchIntent.putExtra(BUNDLE_NAME, bundle);
                }
                context.startService(launchIntent);
            }
        });
    }
    
    public static void startService(final Context context, final JSABackgroundJobIntentService jobService, final Bundle bundle){
        JSAThreadUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                final Intent launchIntent = new Intent(context, jobService.getClass());
                if(bundle != null){
                    launchIntent.putExtra(BUNDLE_NAME, bundle);
                }
                context.startService(launchIntent);
            }
        });
    }
    
    public static boolean stopService(Context context, JSABackgroundJobIntentService jobService){
        return context.stopService(new Intent(context, jobService.getClass()));
    }
    
    public static boolean stopService(Context context, Class<? extends JSABackgroundJobIntentService> jobServiceClass){
        return context.stopService(new Intent(context, jobServiceClass));
    }
    
    private static JSABackgroundJobIntentService getServiceInstance(final Class<? extends JSABackgroundJobIntentService> jobServiceClass){
        try{
            return jobServiceClass.newInstance();
        }catch(final IllegalAccessException iae){
            throw new IllegalStateException("service cannot be instantiated");
        }catch(final InstantiationException ie){
            throw new IllegalStateException("service cannot be instantiated");
        }
    }
    
    /**
     * Lets an asynchronous job end its intent's handler-thread work from any thread, at most once.
     */
    protected class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator {
        
        protected boolean mTerminated;
        protected final int mServiceThreadId;
        protected final Handler mServiceThreadHandler;
        protected final Intent mIntent;
        
        /**
         * Must be built on the service handler thread: it records that thread's id, and new
         * Handler() binds to that thread's looper.
         */
        protected JobTerminator(Intent intent) {
            mIntent = intent;
            mServiceThreadId = android.os.Process.myTid();
            mServiceThreadHandler = new Handler();
        }
        
        @Override
        public synchronized void terminate() {
            if(mTerminated) {
                return;
            }else{
                // Work is bounced to the owning thread because the cast to HandlerThread and the
                // looper handling below are only valid there.
                if(android.os.Process.myTid() != mServiceThreadId) {
                    mServiceThreadHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            terminate();
                        }
                    });
                }else{
                    final HandlerThread handlerThread = (HandlerThread)Thread.currentThread();
                    JSABackgroundJobIntentService.super.onHandlerThreadIntentHandled(handlerThread.getLooper(), JobTerminator.this.mIntent); // call super to bypass the asynchronous check of this class
                    // Set only after the superclass completion ran, so a repeat call after that is
                    // a no-op.
                    mTerminated = true;
                }
            }
        }
    }
}
