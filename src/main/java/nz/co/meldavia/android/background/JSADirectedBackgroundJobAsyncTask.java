package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.os.JSADirectedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * JSADirectedBackgroundJobAsyncTask is like an {@link android.os.AsyncTask} in that it executes a
 * background task and runs some specific code in the UI thread. It allows you to incorporate
 * background jobs into UI-driven workflow.
 * <p>
 * However, JSADirectedBackgroundJobAsyncTask is unlike an {@link android.os.AsyncTask} in that it executes
 * a {@link JSABackgroundJob} in its own thread and allows for cancellation of the job by the
 * caller.
 * </p>
 * <p>
 * This task is a wrapper around {@link nz.co.meldavia.android.os.JSADirectedAsyncTask}
 * that runs a {@link JSABackgroundJob} with params and error handling.
 * </p>
 * 
 * @see JSABackgroundJob
 */
public class JSADirectedBackgroundJobAsyncTask<T> extends JSADirectedAsyncTask<Bundle, Void, T> implements JSAStoppableProcess {
    
    /*
     * context
     */
    protected final Context mContext;
    
    /*
     * handler for posting UI thread handlers
     */
    protected final Handler mUIThreadHandler;
    
    /*
     * params
     */
    protected Bundle mBundle;
    
    /*
     * job
     */
    protected final JSABackgroundJob<T> mJob;
    
    /**
     * Basic constructor.
     * 
     * @param job
     *     a job to perform
     * @param context
     *     {@link Context}
     **/
    public JSADirectedBackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context) {
        if(job == null) {
            throw new IllegalArgumentException(this.getClass().toString() + ": job cannot be null");
        }else{
            mUIThreadHandler = new Handler();
            // A null context throws NullPointerException here; the application context avoids
            // holding the caller's Activity.
            mContext = context.getApplicationContext();
            mJob = job;
        }
    }
    
    /**
     * Basic constructor.
     * 
     * @param job
     *     a job to perform
     * @param context
     *     {@link android.content.Context}
     * @param bundle
     *     params
     **/
    public JSADirectedBackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context, Bundle bundle) {
        // The bundle here is the default; a non-null bundle passed to execute overrides it.
        if(job == null) {
            throw new IllegalArgumentException(this.getClass().toString() + ": job cannot be null");
        }else{
            mUIThreadHandler = new Handler();
            mContext = context.getApplicationContext();
            mBundle = bundle;
            mJob = job;
        }
    }
    
    @Override
    protected T doInBackground(final Bundle... params) {
        // The task's class name is appended to the worker thread's name, which makes its thread
        // easy to spot in logs.
        Thread.currentThread().setName(Thread.currentThread().getName() + " [" + this.getClass().getSimpleName() + "]");
        // An empty params array and a null first element both fall back to the constructor bundle,
        // which may itself be null.
        final Bundle bundle = (params.length != 0 ? params[0] : null);
        final Bundle processParams = (bundle == null ? mBundle : bundle);
        try{
            return mJob.execute(mContext, processParams, mUIThreadHandler, JSADirectedBackgroundJobAsyncTask.this); // the wrapper method
        }catch(final Exception e){
            // Logging runs before the job's handler; the handler's return value becomes the task
            // result, and an exception from it is not caught here.
            onDoInBackgroundException(e);
            return mJob.handleException(mContext, processParams, e, mUIThreadHandler, JSADirectedBackgroundJobAsyncTask.this);
        }
    }
    
    protected void onDoInBackgroundException(final Exception e) {
        JSALogUtil.e("error handling background job [" + mJob.getClass().getSimpleName() + "]", e, JSABackgroundJob.class, mJob.getClass());
    }
    
    @Override
    public boolean isStopped() {
        // Jobs stop cooperatively by polling this; cancelling the task does not stop a job that
        // never checks it.
        return this.isCancelled();
    }
}
