package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;

/**
 * Class to create and run {@link nz.co.meldavia.android.background.JSABackgroundJob}s via
 * an asynchronous task.
 * 
 * @see JSABackgroundJob
 * @see JSABackgroundJobAsyncTask
 **/
public abstract class JSABackgroundJobLauncher {
    
    /**
     * Callback interface for simple task handling.
     **/
    public interface AsyncTaskListener<Result> {
        /**
         * Called when an asynchronous task has finished.
         * 
         * @param task
         *     the task
         * @param result
         *     task result
         **/
        public void onPostExecute(JSABackgroundJobAsyncTask<Result> task, Result result);
        /**
         * Called when an asynchronous task has been cancelled.
         * 
         * @param task
         *     the task
         * @param result
         *     task result
         **/
        public void onCancelled(JSABackgroundJobAsyncTask<Result> task, Result result);
    }
    
    /**
     * Simple callback interface base implementation of {@link AsyncTaskListener}.
     **/
    public static class SimpleAsyncTaskListener<Result> implements AsyncTaskListener<Result> {
        
        /**
         * Both callbacks do nothing, so subclasses override only the one they need.
         */
        @Override
        public void onPostExecute(JSABackgroundJobAsyncTask<Result> task,
                                  Result result) { }
        
        @Override
        public void onCancelled(JSABackgroundJobAsyncTask<Result> task,
                                Result result) { }
    }
    
    /*
     * context
     */
    private final Context mContext;
    
    /**
     * Basic constructor.
     * 
     * @param context
     *     {@link android.content.Context}
     **/
    public JSABackgroundJobLauncher(Context context) {
        mContext = context;
    }
    
    /**
     * Get context.
     * 
     * @return
     *     {@link android.content.Context}
     **/
    protected Context getContext() {
        return mContext;
    }
    
    /**
     * Create an asynchronous task that runs the job.
     * 
     * @param job
     *     job to perform
     * @param bundle
     *     arguments
     * @param listener
     *     completion listener
     * @return
     *     asynchronous task
     **/
    protected <Result> JSABackgroundJobAsyncTask<Result> getAsyncTask(final JSABackgroundJob<Result> job,
                                                                     final Bundle bundle,
                                                                     final AsyncTaskListener<Result> listener) {
        // Each call returns a new task; an AsyncTask can run only once, so callers need a fresh
        // one per run.
        return new JSABackgroundJobAsyncTask<Result>(job, mContext, bundle) {
            @Override
            protected void onPostExecute(Result result) {
                // The superclass hook runs before the listener, so the listener sees the task
                // after its own post-execute handling.
                super.onPostExecute(result);
                if(listener != null) {
                    listener.onPostExecute(this, result);
                }
            }
            @Override
            protected void onCancelled(Result result) {
                // The superclass onCancelled is not called here, unlike onPostExecute; the
                // listener, if any, is the only cancellation handling.
                if(listener != null) {
                    listener.onCancelled(this, result);
                }
            }
        };
    }
}
