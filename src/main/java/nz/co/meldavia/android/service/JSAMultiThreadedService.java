package nz.co.meldavia.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * A multi-threaded service which handles its intents on a limited number of worker threads.
 *  
 */
public abstract class JSAMultiThreadedService extends Service implements JSAStoppableProcess {
	
	private static final boolean DEBUG = false;
	
	private static final long DEFAULT_HANDLER_THREAD_TIMEOUT = 2000;
	/** indicates that the intent should not be handled - ideal for unloading intents on a redeliver-able intent */
	private static final String IGNORE_INTENT_ACTION = "JSAMultiThreadedService_IgnoreIntentAction";
	
	/**
	 * The supported thread types.
	 */
	public enum ThreadType {
		/**
		 * Starts a {@link HandlerThread} for every run intent.
		 * The Thread is re-used for upcoming intents.
		 * Threads can be parked for some time or idle until the service terminates.
		 */
		HANDLER_THREAD,
		/**
		 * Starts a {@link Thread} for every run intent. 
		 */
		THREAD
	}
	
	/**
	 * The result of an {@link OnRunIntentListener}.
	 * 
	 */
	public static class OnRunIntentAction {
		
		private final boolean mRun;
		
		/**
		 * Constructor.
		 * @param run true if the intent should processed/thread started for this intent, false if not. If false then it may be queued.
		 */
		public OnRunIntentAction(boolean run) {
			mRun = run;
		}
		
	}
	
	/**
	 * The result of an {@link OnQueueIntentListener}.
	 * 
	 */
	public static class OnQueueIntentAction {
		
		private final boolean mQueue;
		private final Collection<Intent> mDeleteQueuedIntents;
		
		/**
		 * Constructor.
		 * @param queue true if the intent should be queued, false to disregard this intent.
		 */
		public OnQueueIntentAction(boolean queue) {
			this(queue, (Collection<Intent>) null);
		}
		
		/**
		 * Constructor.
		 * @param queue true if the intent should be queued, false to disregard this intent.
		 * @param deleteQueuedIntent - an intent to delete from the queue.
		 */
		public OnQueueIntentAction(boolean queue, Intent deleteQueuedIntent) {
			this(queue, JSAArrayUtil.toArrayList(new Intent[] { deleteQueuedIntent }));
		}
		
		/**
		 * Constructor.
		 * @param queue true if the intent should be queued, false to disregard this intent.
		 * @param deleteQueuedIntents - (optional) a list of intents to delete from the queue.
		 */
		public OnQueueIntentAction(boolean queue, Collection<Intent> deleteQueuedIntents) {
			mQueue = queue;
			mDeleteQueuedIntents = deleteQueuedIntents;
		}
		
	}
	
	/**
	 * Used to setup thread runtime control
	 * e.g. can use to dynamically determine if a Intent should be run based on
	 * other running or possibly queued Intents (e.g. which might be running for a specific account)
	 *
	 */
	public interface OnRunIntentListener {
		/**
		 * Called to determine if a Intent should be processed/thread started.
		 * Only called while fewer Intents are running than the maximum thread count.
		 * @param intent - the new Intent to be fired.
		 * @param runningIntents - the Intents currently running.
		 * @param queuedIntents - the Intents currently queued.
		 * @return the action to take; if it does not run the Intent then the Intent may be queued.
		 */
		public OnRunIntentAction onRunIntent(Intent intent, Collection<Intent> runningIntents, Collection<Intent> queuedIntents);
	}
	
	/**
	 * Used to control whether an Intent which is not run is queued.
	 * 
	 */
	public interface OnQueueIntentListener {
		/**
		 * Called to determine if a Intent should be queued. (will not be called if {@link OnRunIntentAction} has returned true)
		 * Not called for redelivered Intents.
		 * @param intent - the intent to be queued or disregarded.
		 * @param runningIntents - the Intents currently running.
		 * @param queuedIntents - the other Intents currently queued.
		 * @return the action to take, or null for the default behaviour.
		 */
		public OnQueueIntentAction onQueueIntent(Intent intent, Collection<Intent> runningIntents, Collection<Intent> queuedIntents);
	}
	
	
	private final int mMaxThreadCount;
	private final ThreadType mThreadType;
	private final String mName;
	private final long mHandlerThreadTimeout;
	private final Handler mHandler;
	private boolean mRedeliver;
	private int mMostRecentStartId;
	private int mMaxQueueLength = Integer.MAX_VALUE;
	private boolean mStopped;
	private OnRunIntentListener mOnRunIntentListener;
	private OnQueueIntentListener mOnQueueIntentListener;
	
	private final Queue<Intent> mQueuedIntents = new LinkedList<Intent>();
	private final List<Intent> mRunningIntents = new ArrayList<Intent>();
	private final Object mServiceLock = new Object();
	private final List<TimedHandlerThread> mParkedHandlerThreads = new ArrayList<TimedHandlerThread>();
	
	/**
	 * Constructor.
	 * @param name - the service name used for profiling and exceptions purposes.
	 */
	public JSAMultiThreadedService(String name) {
		this(name, 1);
	}
	
	/**
	 * Constructor.
	 * Creates a multi-threaded service.
	 * Allows N intents to be processed simultaneously.. but subsequent intents are queued.
	 * Special consideration is required when using intent-redelivery because it might keep redelivering and preventing the service from finishing.
	 * 
	 * @param name - the service name used for profiling and exceptions purposes.
	 * @param maxThreadCount - maximum number of Threads to process simultaneously (must be >= 1).  Default implementation when intent maxed out is to store the Intents on a max Queue until an existing thread finishes (DANGEROUS IN THAT IF INTENT REDELIVERY IS USED THEN AN INTENT CAN BE HANDLED TWICE).
	 * @throws IllegalArgumentException if {@code maxThreadCount} is < 1.
	 */
	public JSAMultiThreadedService(String name, int maxThreadCount) {
		this(name, maxThreadCount, ThreadType.HANDLER_THREAD);
	}
	
	/**
	 * See {@link #JSAMultiThreadedService(String, int)}
	 * @param name - the service name used for profiling and exceptions purposes.
	 * @param maxThreadCount - maximum number of Threads to process simultaneously (must be >= 1).  Default implementation when intent maxed out is to store the Intents on a max Queue until an existing thread finishes (DANGEROUS IN THAT IF INTENT REDELIVERY IS USED THEN AN INTENT CAN BE HANDLED TWICE).
	 * @param threadType - the type of thread to start/re-use up to the max count.
	 * @throws IllegalArgumentException if {@code maxThreadCount} is < 1 or if {@code threadType} is null.
	 */
	public JSAMultiThreadedService(String name, int maxThreadCount, ThreadType threadType) {
		this(name, maxThreadCount, threadType, DEFAULT_HANDLER_THREAD_TIMEOUT);
	}
	
	/**
	 * See {@link #JSAMultiThreadedService(String, int)}
	 * @param name - the service name used for profiling and exceptions purposes.
	 * @param maxThreadCount - maximum number of Threads to process simultaneously (must be >= 1).  Default implementation when intent maxed out is to store the Intents on a max Queue until an existing thread finishes (DANGEROUS IN THAT IF INTENT REDELIVERY IS USED THEN AN INTENT CAN BE HANDLED TWICE).
	 * @param threadType - the type of thread to start/re-use up to the max count.
	 * @param handlerThreadParkTimeout - (for HandlerThreads only) the time in ms that an idle Thread is parked for (if not 0).
	 * @throws IllegalArgumentException if {@code maxThreadCount} is < 1 or if {@code threadType} is null.
	 */
	public JSAMultiThreadedService(String name, int maxThreadCount, ThreadType threadType, long handlerThreadParkTimeout) {
		if (maxThreadCount < 1) { throw new IllegalArgumentException(); }
		if (threadType == null) { throw new IllegalArgumentException(); }
		mName = name;
		mThreadType = threadType;
		mMaxThreadCount = maxThreadCount;
		mHandlerThreadTimeout = handlerThreadParkTimeout;
		// The Handler binds to the constructing thread's Looper and drives the park timers, so a
		// HANDLER_THREAD service must be constructed on a thread with a Looper.
		mHandler = (!mThreadType.equals(ThreadType.HANDLER_THREAD) ? null : new Handler()); // NOTE: handler of the constructing thread
	}
	
	/**
	 * Whether onStartCommand will be called with the last intent if the service is terminated unexpectedly.
	 * Use Service.START_FLAG_REDELIVERY for the flags argument to distinguish intent redeliveries.
	 * 
	 * @param redeliver - true to redeliver the last intent when unexpectedly terminated false to not redeliver.
	 */
	public void setIntentRedelivery(boolean redeliver) {
		mRedeliver = redeliver;
	}
	
	/**
	 * Sets the maximum intent queue length i.e. maximum number of queued intents for the {@link Service#onStartCommand(Intent, int, int)}.
	 * NOTE: if this limit is reached the intent will not be queued (unless it is redelivered).
	 * 
	 * @param maxQueueLength - the maximum queue length.
	 */
	public void setMaxQueueLength(int maxQueueLength) {
		mMaxQueueLength = maxQueueLength;
	}

	/**
	 * Gets the maximum intent queue length i.e. maximum number of queued intents for the {@link Service#onStartCommand(Intent, int, int)}.
	 * 
	 * @return the maximum queue length.
	 */
	public int getMaxQueueLength() {
		return mMaxQueueLength;
	}

	/**
	 * Sets the (optional) listener to be used to determine if a new Intent should be run/handled.
	 * Called before {@link OnQueueIntentListener} - there is precedence over running Intents rather than queueing them.
	 * @param listener - the listener to use, can be null for default implementation.
	 */
	public void setOnRunIntentListener(OnRunIntentListener listener) {
		mOnRunIntentListener = listener;
	}

	/**
	 * Gets the (optional) listener to be used to determine if a new Intent should be run/handled.
	 * See {@link #setOnRunIntentListener(OnRunIntentListener)}.
	 * @return the listener used, null if not used.
	 */
	public OnRunIntentListener getOnRunIntentListener() {
		return mOnRunIntentListener;
	}

	/**
	 * Sets the (optional) listener to be used to determine if a new Intent which is not run should be queued.
	 * @param listener - the listener to use, can be null for default implementation.
	 */
	public void setOnQueueIntentListener(OnQueueIntentListener listener) {
		mOnQueueIntentListener = listener;
	}

	/**
	 * Gets the (optional) listener to be used to determine if a new Intent should be queued (note it is only called for Intents which are not run).
	 * See {@link #setOnQueueIntentListener(OnQueueIntentListener)}.
	 * @return the listener used, null if not used.
	 */
	public OnQueueIntentListener getOnQueueIntentListener() {
		return mOnQueueIntentListener;
	}
	
	/**
	 * Gets the name.
	 * @return the name.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Gets the handler thread timeout (in ms) set in {@link #JSAMultiThreadedService(String, int, ThreadType, long)}
	 * @return the handler thread timeout (in ms) (if 0 then handler threads are not parked)
	 */
	public long getHandlerThreadTimeout() {
		return mHandlerThreadTimeout;
	}
	
	/**
	 * Gets the number of Intents currently queued (excludes the currently running ones).
	 * @return the queued intent count.
	 */
	public int getQueuedIntentCount() {
		return mQueuedIntents.size();
	}
	
	/**
	 * Gets the number of Intents currently runnning (excludes the currently queued ones).
	 * @return the running count (which will be &lt;= max threads set on {@link #JSAMultiThreadedService(String, int)}).
	 */
	public int getRunningIntentCount() {
		return mRunningIntents.size();
	}
	
	// NOTE: for HandlerThread ONLY
	/**
	 * Gets the number of Threads that are parked.
	 * @return the number of parked Threads.
	 */
	public int getParkedHandlerThreadCount() {
		return mParkedHandlerThreads.size();
	}
	
	/**
	 * Gets the Thread Name of a started Thread.
	 * @return the thread name.
	 */
	protected String getThreadName() {
		return "JSAMultiThreadedService [" + mName + "]";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mMostRecentStartId = startId;
		mStopped = false;
		boolean run = false;
		boolean queue = false;
		synchronized (mServiceLock) {
			// A slot is free only while fewer intents run than the thread limit; the run listener
			// is never asked once the limit is reached.
			run = mRunningIntents.size() < mMaxThreadCount;
			if (run && mOnRunIntentListener != null) {
				final OnRunIntentAction action = mOnRunIntentListener.onRunIntent(intent, Collections.unmodifiableCollection(mRunningIntents), Collections.unmodifiableCollection(mQueuedIntents));
				run = action.mRun;
			}
			if (run) {
				// mark as running
				mRunningIntents.add(intent);
			}
			// A non-zero flags value marks a redelivery or retry, which is queued even past the
			// queue limit and never offered to the queue listener.
			queue = !run && (flags != 0 || mQueuedIntents.size() < mMaxQueueLength); // only put on queue if doesn't exceed queue limit (unless redelivered)
			OnQueueIntentAction action = null;
			if (queue && flags == 0 && mOnQueueIntentListener != null) {
				action = mOnQueueIntentListener.onQueueIntent(intent, Collections.unmodifiableCollection(mRunningIntents), Collections.unmodifiableCollection(mQueuedIntents));
			}

			if (action != null && action.mDeleteQueuedIntents != null) {
				mQueuedIntents.removeAll(action.mDeleteQueuedIntents);
			}
			// A non-null queue action overrides the default decision, so a listener can queue past
			// the limit or drop an intent that had room.
			queue = (action != null ? action.mQueue : queue);
			if (queue) {
				// add to queue
				mQueuedIntents.add(intent);
			} else if (!run) {
				// A dropped intent is renamed rather than discarded so a redelivered copy of it is
				// skipped by the handling thread and still counted as handled.
				intent.setAction(IGNORE_INTENT_ACTION);
			}
		}
		// The thread is started outside the lock; the intent is already in the running list, so
		// concurrent calls cannot exceed the thread limit.
		if (run) {
			startThread(intent);
		}

		return mRedeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}
	
	private Thread startThread(final Intent intent) {
		return mThreadType == ThreadType.HANDLER_THREAD ? startHandlerThread(intent) : startPlainThread(intent);
	}

	private Thread startPlainThread(final Intent intent) {
		Thread createdThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Lowers the worker's own priority, not that of the calling (main) thread.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try {
					if (!JSAObjectUtil.equals(intent.getAction(), IGNORE_INTENT_ACTION)) {
						JSAMultiThreadedService.this.onHandleIntent(intent);
					}
				} finally {
					// Runs even if onHandleIntent throws, so the intent always leaves the running
					// list and the next queued intent still starts.
					boolean stopService = false;
					synchronized (mServiceLock) {
						stopService = onIntentHandled(intent);
						if (!stopService) {
							// if still to do work then start another thread
							startNextQueuedIntent();
						}
					}
					if (stopService) {
						stopService();
					}
				}
				
			}
		});
		createdThread.start();
		return createdThread;
	}
		
	private TimedHandlerThread startHandlerThread(Intent intent) {
		TimedHandlerThread ht = null;
		synchronized (mServiceLock) {
			// A parked thread is reused before a new one is made; its timer is stopped under the
			// lock so it cannot time out while being handed work.
			if (this.mParkedHandlerThreads.size() != 0) {
				ht = this.mParkedHandlerThreads.remove(0);
				ht.stopTimer();
			}
		}
		if (ht == null) {
			ht = new TimedHandlerThread();
			ht.start();
		}
		// Each intent gets a fresh handler on the chosen thread's Looper, so a reused thread
		// processes the message after its current one finishes.
		Handler handler = new ServiceHandler(ht.getLooper()); // NOTE: uses same Looper as running Thread
		Message msg = handler.obtainMessage(0, intent);
		handler.sendMessage(msg);
		return ht;
	}
	
	/**
	 * Called when an intent has been handled by a Thread looper.
	 * @param threadLooper - the looper of the Thread that it had just finished using.
	 * @param intent - the intent that was handled (same one as delivered via onStartCommand).
	 */
	protected void onHandlerThreadIntentHandled(Looper threadLooper, Intent intent) {
		boolean stopService = false;
		// Only valid when called from a TimedHandlerThread, as ServiceHandler guarantees.
		TimedHandlerThread ht = (TimedHandlerThread) Thread.currentThread();
		// A timeout of 0 means threads are never parked and each thread quits after its intent
		// unless it takes the next queued one.
		final boolean keepThread = ht.getTimeout() != 0;
		synchronized (mServiceLock) {
			if (keepThread) {
				// add thread to be re-used
				mParkedHandlerThreads.add(ht);
			}
			stopService = onIntentHandled(intent);	// do before startNextQueuedIntent so easy for subclasses to differentiate stopping service or queueing thread
			final boolean parkThread = keepThread && !stopService;
			// start next thread
			final Thread nextThread = (stopService ? null : startNextQueuedIntent());
			// True when the next queued intent was handed back to this very thread.
			final boolean usingNextThread = (ht == nextThread);
			if (parkThread && !usingNextThread) {
				// we're parking this thread and not using
				ht.startTimer();
			}
			// if parking and not using then when this thread times out it will dispose looper and exit thread
			// if parking and using then stop timer on re-use
			// if not parking and using then keep looping
			// if not parking and not using then just stop looping - next handler looper thread will continue
			if (!parkThread && !usingNextThread) {
				threadLooper.quit();
			}
		}
		if (stopService) {
			stopService();
		}
	}
	
	/**
	 * Fired through the constructor-thread Handler once the park timeout elapses.
	 */
	private void onHandlerThreadTimeout(TimedHandlerThread handlerThread) {
		boolean stopService = false;

		synchronized (mServiceLock) {
			// remove from parked list
			boolean removed = mParkedHandlerThreads.remove(handlerThread);
			// A thread already taken for reuse is no longer parked, so a late tick must not quit
			// its Looper.
			if (removed) {
				// is in parked list
				if (handlerThread.getLooper() != null) {
					// only quit a real running thread
					handlerThread.getLooper().quit();
				}
			}
			// Gives subclasses a chance to stop the service once an idle thread has retired.
			stopService = onThreadEndStopSelf();
		}
		
		if (stopService) {
			stopService();
		}
	}
	
	/**
	 * Called when intent handled (i.e. thread finished).
	 * @return true if the service should be stopped (see {@link #onThreadEndStopSelf()}) otherwise false.
	 */
	private boolean onIntentHandled(Intent intent) {
		boolean stopService = false;
		synchronized (mServiceLock) {
			// remove from running intents
			mRunningIntents.remove(intent);
			stopService = onThreadEndStopSelf();
		}
		return stopService;
	}
	
	/**
	 * Default implementation (will only get called when inside a synchronized(mServiceLock) block). Determines if the Thread should stop running its Looper and terminate the service. Common implementations will check if any Intents are currently running (e.g. {@link JSAMultiThreadedService#getRunningIntentCount()} > 0) and if there are no queued Intents (e.g. {@link JSAMultiThreadedService#getQueuedIntentCount()} > 0).
	 * @return true to stop the Thread Looper and terminate the service otherwise leave alive.
	 */
	protected boolean onThreadEndStopSelf() {
		return false;
	}
	
	/**
	 * Parked loopers are quit so no pending message runs after the stop; running threads are not
	 * interrupted and their intents are merely forgotten.
	 */
	private void stopService() {
		synchronized (mServiceLock) {
			// clean up loopers
			// NOTE: make sure HandlerThread Looper doesn't serve pending handler messages (i.e. in a queue) by explicitly quitting the Looper
			for (TimedHandlerThread ht : mParkedHandlerThreads) {
				if (ht.getLooper() != null) {
					// only quit a real running thread
					ht.getLooper().quit(); // NOTE: accesses Looper which can be blocking
				}
				ht.stopTimer();
			}
			mParkedHandlerThreads.clear();
			mRunningIntents.clear();
			mQueuedIntents.clear();
		}
		// Uses the latest start id so a start that arrived after it keeps the service alive.
		stopSelf(mMostRecentStartId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isStopped() {
		return mStopped;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clearing the queue stops finishing threads from starting queued work after destruction.
		mStopped = true;
		synchronized (mServiceLock) {
			mQueuedIntents.clear();
		}
	}
	
	/**
	 * The intent moves from queue to running under the lock, so no two threads can take the same
	 * one.
	 */
	private Thread startNextQueuedIntent() {
		Intent intent = null;
		synchronized (mServiceLock) {
			if (mQueuedIntents.size() != 0) {
				// there's an intent in the queue
				intent = mQueuedIntents.remove();
				mRunningIntents.add(intent);
			}
		}
		if (intent != null) {
			return startThread(intent);
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// we don't provide binding, so return null
		return null;
	}
	
	/**
	 * Handles the Intent on a worker thread.
	 * @param intent - the Intent to process.
	 */
	protected abstract void onHandleIntent(Intent intent);
	
	/**
	 * Handles the delivered Intents on a HandlerThread, note the HandlerThread will remove this ServiceHandler's messages when it quits (i.e. loses Looper).
	 * 
	 */
	@SuppressLint("HandlerLeak")
	private final class ServiceHandler extends Handler {
		
	    public ServiceHandler(Looper looper) {
	        super(looper);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	Intent intent = (Intent) msg.obj;
	    	try {
	            if (!JSAObjectUtil.equals(intent.getAction(), IGNORE_INTENT_ACTION)) {
	            	JSAMultiThreadedService.this.onHandleIntent(intent);
	            }
	        } finally {
	        	// Runs in finally so a failing onHandleIntent still releases the slot and parks or
	        	// quits the thread.
	        	onHandlerThreadIntentHandled(this.getLooper(), intent);
	        }
	    }
	    
	}
	
	/**
	 * A HandlerThread that pings a listener after a timeout.
	 *
	 */
	private final class TimedHandlerThread extends HandlerThread implements JSATickerRunnable.OnTickListener {
		
		/**
		 * With a timeout of 0 the ticker is still built but never started.
		 */
		private final JSATickerRunnable.SimpleTicker mTicker = new JSATickerRunnable.SimpleTicker(mHandler, mHandlerThreadTimeout, false, 1, this);
		
		/**
		 * Constructor.
		 * Underlying thread will be created and set to the background.
		 */
		public TimedHandlerThread() {
			super(JSAMultiThreadedService.this.getThreadName(), Process.THREAD_PRIORITY_BACKGROUND);
		}
		
		/**
		 * Gets the timeout for this thread to live.
		 * @return the timeout for this thread to live.
		 */
		public long getTimeout() {
			return mTicker.getTickInterval();
		}
		
		/**
		 * Starts the underlying timer i.e. thread start timing out.
		 */
		public void startTimer() {
			mTicker.start();
		}
		
		/**
		 * Stops the underlying timer i.e. aborts the timeout.
		 */
		public void stopTimer() {
			mTicker.stop();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onTick() {
			onHandlerThreadTimeout(this);
		}
		
	}
	
}
