package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;

/**
 * A handler which throttles the actual calls to dispatch.
 * Dispatch requests will be throttled to only dispatching at most a certain frequency
 *  still receiving the requests. This is useful if you want a handler to perhaps be fed a data structure that's 
 *  constantly changing, but also when things stop changing you still know where it's at.
 *  This class is thread-safe.
 */
public abstract class JSAThrottledDispatcher
{
	private final Handler mHandler;
	private final Runnable mInFlightRunnable;
	private final long mMaxDispatchFrequency;

	private long mEarliestNextDispatchTime;
	private boolean mDispatchInFlight;
	private boolean mStopped;

	/**
	 * Constructor.
	 * @param handler					handler to dispatch the runnables on.
	 * @param maxDispatchFrequency		maximum dispatch frequency, specified in ms
	 */
	public JSAThrottledDispatcher(@NonNull Handler handler, long maxDispatchFrequency)
	{
		// -1 lets the very first dispatch run at once, because uptime is never negative.
		mEarliestNextDispatchTime = -1;
		mHandler = handler;
		mMaxDispatchFrequency = maxDispatchFrequency;

		mInFlightRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				long currentTime = SystemClock.uptimeMillis();

				synchronized (JSAThrottledDispatcher.this)
				{
					// Completing a delayed dispatch also restarts the throttle window from the
					// time it actually ran.
					mEarliestNextDispatchTime = currentTime + mMaxDispatchFrequency;
					mDispatchInFlight = false;
				}

				// onDispatch is called outside the monitor, so a subclass may call dispatch()
				// again without holding this object's lock.
				onDispatch();
			}
		};
	}

	/**
	 * Constructor. Dispatches on a new handler bound to the looper of the calling thread.
	 * @param maxDispatchFrequency		maximum dispatch frequency, specified in ms
	 */
	public JSAThrottledDispatcher(long maxDispatchFrequency)
	{
		// new Handler() binds to the calling thread's looper, so this constructor needs a thread
		// that has a looper.
		this(new Handler(), maxDispatchFrequency);
	}

	/**
	 * Request a change in the data structure. Will either dispatch immediately and set a timer for the next
	 *  dispatch or if not in time for the next dispatch, will mark that there has been a change
	 *  which will result in only one more dispatch (eventually) that brings all the changes over.
	 */
	public void dispatch()
	{
		// All state changes funnel onto the handler thread. From another thread the call is
		// queued, so it does not take effect before this method returns.
		JSAThreadUtil.runOnThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{
				innerDispatch();
			}
		});
	}

	private void innerDispatch()
	{
		long currentTime = SystemClock.uptimeMillis();
		boolean dispatchNow = false;

		synchronized (this)
		{
			// If the dispatcher has been stopped, return immediately.
			if (mStopped) return;

			// If the dispatch is current in flight, return immediately.
			if (mDispatchInFlight) return;

			if (currentTime >= mEarliestNextDispatchTime)
			{
				// Can dispatch now.
				mEarliestNextDispatchTime = currentTime + mMaxDispatchFrequency;
				dispatchNow = true;
			}
			else
			{
				// Need to wait for dispatch.
				mHandler.postAtTime(mInFlightRunnable, mEarliestNextDispatchTime);
				mDispatchInFlight = true;
			}
		}

		// onDispatch is called after leaving the synchronized block, for the same reason as in
		// mInFlightRunnable.
		if (dispatchNow) onDispatch();
	}

	/**
	 * Clear any pending dispatch of the dispatcher and restart it.
	 * Must be called on the handler thread.
	 */
	public void clear()
	{
		assertHandlerThread();

		// Stopping cancels any pending delayed dispatch, and restarting clears the stopped flag.
		// The throttle window in mEarliestNextDispatchTime is kept.
		stop();
		restart();
	}

	/**
	 * Restart the dispatcher. Must be called on the handler thread.
	 */
	public void restart()
	{
		assertHandlerThread();

		synchronized (this)
		{
			mStopped = false;
		}
	}

	/**
	 * Stop the dispatcher, meaning it will no longer respond with dispatches. Must be called on the handler thread.
	 */
	public void stop()
	{
		assertHandlerThread();

		synchronized (this)
		{
			mStopped = true;

			if (mDispatchInFlight)
			{
				// The pending runnable must be removed together with clearing the flag. Otherwise
				// a later dispatch would be ignored while the removed runnable never fires.
				mHandler.removeCallbacks(mInFlightRunnable);
				mDispatchInFlight = false;
			}
		}
	}

	private void assertHandlerThread()
	{
		if (mHandler.getLooper().getThread() != Thread.currentThread())
		{
			throw new RuntimeException("throttled limited dispatcher expected handler thread: " + mHandler.getLooper().getThread().getName() + ", was: " + Thread.currentThread().getName());
		}
	}

	protected abstract void onDispatch();

	/**
	 * A dispatcher which runs the given runnable on each dispatch.
	 */
	public static class RunnableDispatcher extends JSAThrottledDispatcher
	{
		private final Runnable mRunnable;

		/**
		 * Constructor.
		 * @param handler					handler to dispatch the runnable on
		 * @param runnable					runnable to run on dispatch
		 * @param maxDispatchFrequency		maximum dispatch frequency, specified in ms
		 */
		public RunnableDispatcher(@NonNull Handler handler, @NonNull Runnable runnable, long maxDispatchFrequency)
		{
			super(handler, maxDispatchFrequency);

			mRunnable = runnable;
		}

		/**
		 * Constructor.
		 * @param runnable					runnable to run on dispatch
		 * @param maxDispatchFrequency		maximum dispatch frequency, specified in ms
		 */
		public RunnableDispatcher(@NonNull Runnable runnable, long maxDispatchFrequency)
		{
			super(maxDispatchFrequency);

			mRunnable = runnable;
		}

		@Override
		protected final void onDispatch()
		{
			mRunnable.run();
		}
	}
}
