package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A task that executes a background job.
 * 
 * @param <T> the result type
 */
public class JSABackgroundJobAsyncTask<T> extends JSANamedAsyncTask<Bundle, Void, T> implements JSAStoppableProcess {

	/**
	 * The handler that executes on the UI thread.
	 * 
	 */
	private final Handler mUIThreadHandler;

	/**
	 * The context.
	 * 
	 */
	private final Context mContext;

	/**
	 * The bundle (may be <code>null</code>).
	 * 
	 */
	private final Bundle mBundle;

	/**
	 * The background job.
	 * 
	 */
	private final JSABackgroundJob<T> mJob;



	/**
	 * Creates a new instance.
	 * 
	 * @param job the background job
	 * @param context the context
	 * @param bundle the data (may be <code>null</code>)
	 */
	public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context, Bundle bundle) {
		// A null context fails below with a NullPointerException rather than this argument
		// exception.
		if (job == null)
			throw new IllegalArgumentException(getClass().toString() + ": job cannot be null");
		// The handler binds to the constructing thread's looper, so the task must be created on
		// the UI thread for this field to post there.
		mUIThreadHandler = new Handler();
		// The application context is kept so the task does not hold an activity across its
		// lifetime.
		mContext = context.getApplicationContext();
		mBundle = bundle;
		mJob = job;
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param job the background job
	 * @param context the context
	 */
	public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context) {
		if (job == null)
			throw new IllegalArgumentException(getClass().toString() + ": job cannot be null");
		mUIThreadHandler = new Handler();
		mContext = context.getApplicationContext();
		mBundle = null;
		mJob = job;
	}

	@Override
	protected T doInBackground(Bundle... params) {

		// get bundle

		Bundle bundle = mBundle;
		// A non-null bundle passed to execute() overrides the one given to the constructor.
		if (params.length != 0 && params[0] != null)
			bundle = params[0];

		// do in background

		super.doInBackground(params);

		try {
			// The task itself is passed as the process so the job can poll isStopped to detect
			// cancellation.
			return mJob.execute(mContext, bundle, mUIThreadHandler, this);
		} catch (Exception e) {
			onDoInBackgroundException(e);
			return mJob.handleException(mContext, bundle, e, mUIThreadHandler, this);
		}

	}

	/** 
	 * Called when an exception is caught while handling this task.
	 * 
	 * @param e the exception
	 */
	protected void onDoInBackgroundException(Exception e) {
		JSALogUtil.e("error handling background job [" + mJob.getClass().getSimpleName() + "]", e, JSABackgroundJob.class, mJob.getClass());
	}

	/** 
	 * Gets the context used by this task.
	 * 
	 * @return the context
	 */
	protected Context getContext() {
		return mContext;
	}

	// ------------------------------------
	// JSAStoppableProcess implementation
	// ------------------------------------

	@Override
	public boolean isStopped() {
		// Stopping is tied to AsyncTask cancellation; cancel(...) is what makes running jobs see
		// isStopped as true.
		return isCancelled();
	}

}
