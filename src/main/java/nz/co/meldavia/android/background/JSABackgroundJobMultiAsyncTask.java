package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * JSABackgroundJobMultiAsyncTask is like an {@link android.os.AsyncTask} in that it executes a
 * background task and runs some specific code in the UI thread. It allows you to incorporate
 * background jobs into UI-driven workflow.
 * <p>
 * However, JSABackgroundJobMultiAsyncTask is unlike an {@link android.os.AsyncTask} in that it executes
 * multiple {@link JSABackgroundJob}s, each in its own thread, and waits for all of them to finish.
 * It also allows for cancellation of the jobs by the caller.
 * </p>
 * 
 * @see JSABackgroundJob
 **/
public class JSABackgroundJobMultiAsyncTask extends JSANamedAsyncTask<Void, Void, List<Object>> implements JSAStoppableProcess {
    
    /**
     * Platform thread.
     **/
    public static enum ThreadType {
        HANDLER_THREAD,
        THREAD
    }
    
    /**
     * Job result and params
     **/
    protected static class TaskInfo {
        protected int mJobIndex;
        protected List<Object> mResultList;
        protected JSABackgroundJob<?> mJob;
        protected Bundle mJobBundle;
        protected Context mContext;
        protected Handler mUIThreadHandler;
    }
    
    /*
     * Handler for {@link nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask.ThreadType.HANDLER_THREAD} type.
     */
    protected static final class ServiceHandler extends Handler {
        
        private final JSAStoppableProcess mStoppable;
        
        public ServiceHandler(Looper backgroundThreadLooper, JSAStoppableProcess stoppable) {
            super(backgroundThreadLooper);
            mStoppable = stoppable;
        }
        
        @Override
        public void handleMessage(Message msg) {
            // msg.obj always carries the TaskInfo sent by runHandlerThread.
            final TaskInfo taskInfo = (TaskInfo)msg.obj;
            try{
                onHandleHandlerThreadTask(taskInfo, mStoppable);
                // For synchronous jobs this ends the thread right after execute; asynchronous jobs
                // leave it running until their terminator fires.
                onHandlerThreadTaskHandled(getLooper(), taskInfo);
            }catch(final Exception e){
                // Any failure, including one rethrown after handleException, quits the looper so
                // join() in doInBackground can return.
                killHandlerThread(getLooper(), taskInfo);
            }
        }
    }
    
    /*
     * JobTerminator for {@link nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask.ThreadType.HANDLER_THREAD} type.
     */
    protected static final class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator {
        
        /**
         * Not synchronized, unlike the service's terminator, so concurrent calls from the owning
         * thread are not guarded against.
         */
        protected boolean mTerminated;
        protected final TaskInfo mInfo;
        protected final int mServiceThreadId;
        protected final Handler mServiceThreadHandler;
        
        protected JobTerminator(TaskInfo info) {
            mInfo = info;
            mServiceThreadId = android.os.Process.myTid();
            // Binds to the current thread's looper, so this must be built on the job's handler
            // thread, which onHandleHandlerThreadTask does.
            mServiceThreadHandler = new Handler();
        }
        
        @Override
        public void terminate() {
            if(mTerminated) {
                return;
            }else{
                if(android.os.Process.myTid() != mServiceThreadId) {
                    mServiceThreadHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            JobTerminator.this.terminate();
                        }
                    });
                }else{
                    final HandlerThread handlerThread = (HandlerThread)Thread.currentThread();
                    killHandlerThread(handlerThread.getLooper(), mInfo);
                    mTerminated = true;
                }
            }
        }
    }
    
    /*
     * task context
     */
    private final Context mContext;
    
    /*
     * type of thread to use
     */
    private final ThreadType mThreadType;
    
    /*
     * conveniency handler for posting UI thread handlers
     */
    private final Handler mUIThreadHandler;
    
    /*
     * bundles
     */
    private final List<Bundle> mBundles;
    
    /*
     * jobs
     */
    private final List<JSABackgroundJob<?>> mJobs;
    
    /**
     * Basic constructor.
     * 
     * @param method
     *     a method to perform
     * @param context
     *     {@link Context}
     **/
    public JSABackgroundJobMultiAsyncTask(BackgroundJobMethod<?> method, Context context) {
        // A single method becomes a one-element list with one empty bundle, run on a plain thread.
        this(new BackgroundJobMethod<?>[]{ method }, context);
    }
    
    /**
     * Basic constructor.
     * 
     * @param methods
     *     an array of methods to perform
     * @param context
     *     {@link Context}
     **/
    public JSABackgroundJobMultiAsyncTask(BackgroundJobMethod<?>[] methods, Context context) {
        this(JSAArrayUtil.toArrayList(methods), context);
    }
    
    /**
     * Basic constructor.
     * 
     * @param methods
     *     a list of methods to perform
     * @param context
     *     {@link Context}
     **/
    public JSABackgroundJobMultiAsyncTask(List<BackgroundJobMethod<?>> methods, Context context) {
        this(JSAArrayUtil.map(methods, new JSAArrayUtil.MapFunction<BackgroundJobMethod<?>, JSABackgroundJob<?>>(){
            @Override
            public JSABackgroundJob<?> map(BackgroundJobMethod<?> method) {
                return new MethodBackgroundJob(method);
            }
        }), context, JSAArrayUtil.generate(methods.size(), new JSAArrayUtil.GenerationFunction<Bundle>(){
            @Override
            public Bundle generate(int index) {
                return new Bundle();
            }
        }));
    }
    
    /**
     * Basic constructor.
     * 
     * @param job
     *     a job to perform
     * @param context
     *     {@link Context}
     * @param bundle
     *     params
     **/
    public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?> job, Context context, Bundle bundle) {
        this(job, context, bundle, ThreadType.THREAD);
    }
    
    /**
     * Basic constructor.
     * 
     * @param job
     *     a job to perform
     * @param context
     *     {@link Context}
     * @param bundle
     *     params
     * @param threadType
     *     type of thread
     **/
    public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?> job, Context context, Bundle bundle, ThreadType threadType) {
        // A null bundle is allowed here; the job receives null params.
        this(JSAArrayUtil.toArrayList(new JSABackgroundJob<?>[]{ job }), context, JSAArrayUtil.toArrayList(new Bundle[]{ bundle }), threadType);
    }
    
    /**
     * Basic constructor.
     * 
     * @param jobs
     *     an array of jobs to perform
     * @param context
     *     {@link Context}
     * @param bundles
     *     params
     **/
    public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?>[] jobs, Context context, Bundle[] bundles) {
        this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(bundles));
    }
    
    /**
     * Basic constructor.
     * 
     * @param jobs
     *     an array of jobs to perform
     * @param context
     *     {@link Context}
     * @param bundles
     *     params
     * @param threadType
     *     type of thread
     **/
    public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?>[] jobs, Context context, Bundle[] bundles, ThreadType threadType) {
        this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(bundles), threadType);
    }
    
    /**
     * Basic constructor.
     * 
     * @param jobs
     *     a list of jobs to perform
     * @param context
     *     {@link Context}
     * @param bundles
     *     params
     **/
    public JSABackgroundJobMultiAsyncTask(List<JSABackgroundJob<?>> jobs, Context context, List<Bundle> bundles) {
        this(jobs, context, bundles, ThreadType.THREAD);
    }
    
    /**
     * Basic constructor.
     * 
     * @param jobs
     *     a list of jobs to perform
     * @param context
     *     {@link Context}
     * @param bundles
     *     params
     * @param threadType
     *     the type of thread
     **/
    public JSABackgroundJobMultiAsyncTask(List<JSABackgroundJob<?>> jobs, Context context, List<Bundle> bundles, ThreadType threadType) {
        // Rules: at least one job, exactly one bundle per job at the same index, and a non-null
        // thread type; otherwise IllegalArgumentException.
        if((jobs == null) || (jobs.size() == 0)) {
            throw new IllegalArgumentException(this.getClass().toString() + ": jobs cannot be null or empty");
        }else{
            if((bundles == null) || (bundles.size() != jobs.size())) {
                throw new IllegalArgumentException(this.getClass().toString() + ": bundles cannot be null or different size to jobs");
            }else{
                if(threadType == null) {
                    throw new IllegalArgumentException("thread type cannot be null");
                }else{
                    // A null context throws NullPointerException here. The application context is
                    // kept so jobs don't hold on to the caller's Activity.
                    mContext = context.getApplicationContext();
                    // Bound to the constructing thread's looper, so the task must be created on a
                    // thread with a looper, normally the UI thread.
                    mUIThreadHandler = new Handler();
                    
                    mThreadType = threadType;
                    // The lists are kept as passed, not copied, so a caller changing them before
                    // the task runs changes the jobs run.
                    mBundles = bundles;
                    mJobs = jobs;
                }
            }
        }
    }
    
    @Override
    protected List<Object> doInBackground(Void... param) {
        // Pre-filled with one null per job so each thread can set its own index; e.g. three jobs
        // give [null, null, null] and job 1 writes only slot 1. A job that never sets its slot
        // leaves null there.
        final List<Object> resultObject = JSAArrayUtil.add(new ArrayList<Object>(), null, 0, mJobs.size());
        final List<Thread> threads = new ArrayList<Thread>(mJobs.size());
        
        // The superclass call comes after the result list is built and before any thread starts.
        super.doInBackground(param);
        
        try{
            for(int i = 0; i < mJobs.size(); i++) {
                final TaskInfo info = new TaskInfo();
                
                info.mContext = mContext;
                info.mUIThreadHandler = mUIThreadHandler;
                info.mResultList = resultObject;
                info.mJob = mJobs.get(i);
                info.mJobBundle = mBundles.get(i);
                info.mJobIndex = i;
                threads.add(runThread(info));
            }
            
            // All jobs are started before any join, so they run at the same time and the result
            // returns only after every thread has ended.
            for (final Thread thread : threads) {
                try{
                    thread.join();
                }catch(final InterruptedException ie){}
            }
        }catch(final Exception e){
            onDoInBackgroundException(e);
        }
        
        return resultObject;
    }
    
    protected void onDoInBackgroundException(final Exception e) {
        JSALogUtil.e("error handling background job", e, JSABackgroundJob.class);
    }
    
    protected Thread runThread(final TaskInfo taskInfo) {
        if (mThreadType == ThreadType.HANDLER_THREAD) {
            return runHandlerThread(taskInfo);
        }
        return runPlainThread(taskInfo);
    }
    
    protected HandlerThread runHandlerThread(TaskInfo taskInfo) {
        final HandlerThread handlerThread = new HandlerThread(getThreadName(taskInfo.mJob));
        handlerThread.start();
        final ServiceHandler serviceHandler = new ServiceHandler(handlerThread.getLooper(), this);
        // The single message carries the TaskInfo; ServiceHandler runs the job on the new thread's
        // looper.
        final Message message = serviceHandler.obtainMessage(0, taskInfo);
        serviceHandler.sendMessage(message);
        // Join on a HandlerThread waits until its looper quits, which killHandlerThread does.
        return handlerThread;
    }
    
    protected Thread runPlainThread(final TaskInfo info) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    executeTask(info, JSABackgroundJobMultiAsyncTask.this);
                }catch (final Exception e) {
                    JSALogUtil.e("error running plain thread", e);
                }
            }
        });
        thread.start();
        return thread;
    }
    
    protected static void executeTask(final TaskInfo info, final JSAStoppableProcess stop) throws Exception {
        try{
            // Each thread writes only its own index, so no two threads write the same slot.
            info.mResultList.set(info.mJobIndex, info.mJob.execute(info.mContext, info.mJobBundle, info.mUIThreadHandler, stop));
        }catch(final Exception e){
            // The handleException result takes the failed job's slot, then the original exception
            // is rethrown to the caller.
            info.mResultList.set(info.mJobIndex, info.mJob.handleException(info.mContext, info.mJobBundle, e, info.mUIThreadHandler, stop));
            throw e;
        }
    }
    
    protected static void onHandleHandlerThreadTask(TaskInfo info, JSAStoppableProcess stop) throws Exception {
        final JSABackgroundJob.AsynchronousBackgroundJob asynchronousJob = (info.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob ? (JSABackgroundJob.AsynchronousBackgroundJob)info.mJob : null);
        if(asynchronousJob != null) {
            // The terminator is created here on the job's handler thread, which is the thread it
            // records as its owner.
            asynchronousJob.setJobTerminator(new JobTerminator(info));
        }
        executeTask(info, stop);
    }
    
    protected static void onHandlerThreadTaskHandled(Looper handlerLooper, TaskInfo info) {
        if(info.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob) {
            return;
        }else{
            killHandlerThread(handlerLooper, info);
        }
    }
    
    protected static void killHandlerThread(Looper handlerLooper, TaskInfo info) {
        final Message completeMessage = info.mUIThreadHandler.obtainMessage(0, info);
        // dispatchMessage runs the UI handler's code on the calling background thread, not on the
        // UI thread, before the looper quits.
        info.mUIThreadHandler.dispatchMessage(completeMessage);
        // Quitting ends the handler thread and releases the join in doInBackground.
        handlerLooper.quit();
    }
    
    protected Context getContext() {
        return mContext;
    }
    
    protected String getThreadName(JSABackgroundJob<?> job) {
        return "JSABackgroundJobMultiAsyncTask [" + job.getClass().getSimpleName() + "]";
    }
    
    @Override
    public boolean isStopped() {
        // Jobs stop cooperatively through isStopped; cancelling the task does not interrupt the
        // job threads.
        return isCancelled();
    }
    
    /**
     * A simple method called by a proxy {@link JSABackgroundJob}
     * for {@link JSABackgroundJobMultiAsyncTask} jobs.
     **/
    public static interface BackgroundJobMethod<T> {
        
        /**
         * Perform a task.
         * 
         * @return
         *     a result object
         **/
        public T execute();
    }
    
    /**
     * Simple method proxy {@link JSABackgroundJob} for {@link JSABackgroundJobMultiAsyncTask} jobs.
     **/
    public static class MethodBackgroundJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T> {
        
        private final BackgroundJobMethod<T> mMethod;
        
        public MethodBackgroundJob(BackgroundJobMethod<T> method) {
            mMethod = method;
        }
        
        @Override
        public T execute(Context context, Bundle params, Handler uiHandler) throws Exception {
            // Context, params and UI handler are ignored; only the method's own return value is
            // the result.
            return mMethod.execute();
        }
    }
}
