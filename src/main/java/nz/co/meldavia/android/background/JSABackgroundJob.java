package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * An interface that represents a background job.
 * 
 */
public interface JSABackgroundJob<T> {

	/**
	 * Executes the background job.
	 * 
	 * @param context the context
	 * @param bundle the data
	 * @param handler the handler
	 * @return the result (if any)
	 * @throws Exception if an exception occurs while executing the background job
	 */
	public T execute(Context context, Bundle bundle, Handler handler) throws Exception;

	/**
	 * Executes the background job.
	 * 
	 * @param context the context
	 * @param bundle the data
	 * @param handler the handler
	 * @param process the process that requested the background job (may be <code>null</code>)
	 * @return the result (if any)
	 * @throws Exception if an exception occurs while executing the background job
	 */
	public T execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess process) throws Exception;

	/**
	 * Handles an exception that was thrown while executing this background job.
	 * 
	 * @param context the context
	 * @param bundle the data
	 * @param exception the exception
	 * @param handler the handler
	 * @return the result (if any)
	 */
	public T handleException(Context context, Bundle bundle, Exception exception, Handler handler);

	/**
	 * Handles an exception that was thrown while executing this background job.
	 * 
	 * @param context the context
	 * @param bundle the data
	 * @param exception the exception
	 * @param handler the handler
	 * @param process the process that requested the background job (may be <code>null</code>)
	 * @return the result (if any)
	 */
	public T handleException(Context context, Bundle bundle, Exception exception, Handler handler, JSAStoppableProcess process);



	/**
	 * An interface that represents an asynchronous background job.
	 * 
	 */
	public static interface AsynchronousBackgroundJob<T> {

		/**
		 * Sets the job terminator.
		 * 
		 * @param terminator the job terminator ({@code null} to clear)
		 */
		public void setJobTerminator(JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator terminator);

		/**
		 * Gets the job terminator.
		 * 
		 * @return the job terminator ({@code null} if not set)
		 */
		public JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator getJobTerminator();



		/**
		 * An interface that terminates a job.
		 * 
		 */
		public static interface JobTerminator {

			/**
			 * Terminates job execution.
			 */
			public void terminate();

		}

	}

	/**
	 * Helper class that provides methods to handle {@link JSABackgroundJob} instances.
	 * 
	 */
	public static class Helper {

		/**
		 * Executes the specified job.
		 * 
		 * @param job the job
		 * @param context the context
		 * @param bundle the data
		 * @param handler the handler
		 * @return the result (if any)
		 */
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler handler) {
			// Errors are logged by default.
			return execute(job, context, bundle, handler, true);
		}

		/**
		 * Executes the specified job.
		 * 
		 * @param job the job
		 * @param context the context
		 * @param bundle the data
		 * @param handler the handler
		 * @param logErrors {@code true} if error messages should be logged; {@code false} otherwise
		 * @return the result (if any)
		 */
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler handler, boolean logErrors) {
			return execute(job, context, bundle, handler, null, logErrors);
		}

		/**
		 * Executes the specified job.
		 * 
		 * @param job the job
		 * @param context the context
		 * @param bundle the data
		 * @param handler the handler
		 * @param process the process that requested the background job (may be <code>null</code>)
		 * @return the result (if any)
		 */
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler handler, JSAStoppableProcess process) {
			return execute(job, context, bundle, handler, process, true);
		}

		/**
		 * Executes the specified job.
		 * 
		 * @param job the job
		 * @param context the context
		 * @param bundle the data
		 * @param handler the handler
		 * @param process the process that requested the background job (may be <code>null</code>)
		 * @param logErrors {@code true} if error messages should be logged; {@code false} otherwise
		 * @return the result (if any)
		 */
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler handler, JSAStoppableProcess process, boolean logErrors) {
			// Only the job is checked; context, bundle, handler and process are handed to the job
			// as given, and process may be null.
			if (job == null)
				throw new IllegalArgumentException("job cannot be null");
			try {
				// Any exception from the job is caught and turned into the job's own
				// handleException result, so this method never throws a checked exception.
				return job.execute(context, bundle, handler, process);
			} catch (Exception e) {
				String errorMessage = "error handling background job [" + job.getClass().getSimpleName() + "]";
				if (logErrors)
					JSALogUtil.e(errorMessage, e, JSABackgroundJob.class, job.getClass());
				// The exception handler's result is returned in place of the execute result; an
				// exception thrown by the handler itself propagates.
				return job.handleException(context, bundle, e, handler, process);
			}
		}

	}

	/**
	 * Routes the process-aware overloads to the older overloads, so a subclass may override either
	 * form; if it overrides neither, both execute and handleException return null.
	 */
	public static abstract class SimpleBackgroundJob<T> implements JSABackgroundJob<T> {

		@Override
		public T execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess process)
				throws Exception {
			// The process argument is dropped here; subclasses needing it must override this
			// overload.
			return execute(context, bundle, handler);
		}

		@Deprecated
		@Override
		public T execute(Context context, Bundle bundle, Handler handler)
				throws Exception {
			return null;
		}

		@Override
		public T handleException(Context context, Bundle bundle, Exception exception, Handler handler, JSAStoppableProcess process) {
			return handleException(context, bundle, exception, handler);
		}

		@Deprecated
		@Override
		public T handleException(Context context, Bundle bundle, Exception exception, Handler handler) {
			return null;
		}

	}

	public static abstract class SimpleAsynchronousBackgroundJob<T>
			extends JSABackgroundJob.SimpleBackgroundJob<T> implements JSABackgroundJob.AsynchronousBackgroundJob<T> {

		// ------------------------------------
		// JSABackgroundJob.AsynchronousBackgroundJob implementation
		// ------------------------------------

		/**
		 * The job terminator.
		 * 
		 */
		private JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator mJobTerminator;



		// ------------------------------------
		// JSABackgroundJob.AsynchronousBackgroundJob Members
		// ------------------------------------

		public void setJobTerminator(JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator terminator) {
			// Not synchronised; set and read from whichever thread runs the job.
			mJobTerminator = terminator;
		}
		public JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator getJobTerminator() {
			return mJobTerminator;
		}

	}

}
