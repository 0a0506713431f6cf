package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for running work on the main looper's thread or on a handler's thread, for
 * parallel mapping that keeps input order, and for a small wait-and-notify lock.
 */
public abstract class JSAThreadUtil
{
	/**
	 * Assert the current thread is the UI thread.
	 */
	public static void assertUiThread()
	{
		Thread currentThread = Thread.currentThread();
		// Identity comparison with the main looper's thread is the whole test, so this works on
		// any thread, whether or not it has a looper.
		Thread uiThread = Looper.getMainLooper().getThread();

		if (currentThread != uiThread)
		{
			throw new IllegalStateException("expected ui thread but was " + currentThread.getName());
		}
	}

	/**
	 * Run the runnable on the UI thread.
	 * @param runnable					runnable to run on the UI thread
	 */
	public static void runOnUiThread(Runnable runnable)
	{
		Thread uiThread = Looper.getMainLooper().getThread();
		Thread currentThread = Thread.currentThread();

		// Off the UI thread the runnable is queued and this returns before it runs. On the UI
		// thread it runs inline, so the caller sees different ordering depending on where it calls
		// from.
		if (currentThread != uiThread)
		{
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(runnable);
		}
		else
		{
			runnable.run();
		}
	}

	/**
	 * Run the runnable on the UI thread after a specified delay.
	 * @param delay						delay in milliseconds
	 * @param runnable					runnable to run on the UI thread
	 */
	public static void runOnUiThread(Runnable runnable, long delay)
	{
		// This always posts, even from the UI thread, so with a delay of 0 the runnable still
		// waits until the current message has finished.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.postDelayed(runnable, delay);
	}

	/**
	 * Run the given runnable on the given thread of the handler. If on the thread, the runnable will be run imediately.
	 * @param handler					handler to run the runnable on
	 * @param runnable					runnable to run
	 */
	public static void runOnThread(@NonNull Handler handler, @NonNull Runnable runnable)
	{
		Thread handlerThread = handler.getLooper().getThread();
		Thread currentThread = Thread.currentThread();

		// Running inline on the handler's own thread avoids queueing behind the caller's own
		// message. It also means callers on that thread get synchronous behaviour.
		if (handlerThread == currentThread) runnable.run();
		else handler.post(runnable);
	}

	/**
	 * Run the given runnable on the given thread of the handler. If on the thread, the runnable will be run immediately.
	 * The runnable will be executed before the method returns.
	 * @param handler					handler to run the runnable on
	 * @param runnable					runnable to run
	 */
	public static void waitUntilRunOnThread(@NonNull Handler handler, @NonNull final Runnable runnable)
	{
		Thread handlerThread = handler.getLooper().getThread();
		Thread currentThread = Thread.currentThread();

		// Running inline here is required, not just quicker. Posting and then waiting on the
		// handler's own thread would block the only thread that can drain the queue, and it would
		// never return.
		if (handlerThread == currentThread) runnable.run();
		else
		{
			final BinaryLock lock = new BinaryLock();

			// The lock must be taken before posting. Otherwise the posted runnable could unlock
			// first, and unlock() throws when the lock is not held.
			lock.lock();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// If runnable.run() throws, unlock is never reached and waitOnLock() below
					// blocks forever. The shown code has no finally around it.
					runnable.run();
					lock.unlock();
				}
			});

			// Returns only after the posted runnable has called unlock. Interrupts do not end this
			// wait (see BinaryLock.waitOnLock()).
			lock.waitOnLock();
		}
	}

	/**
	 * Check if the current thread is the UI thread.
	 * @return							whether the current thread is the UI thread
	 */
	public static boolean isUiThread()
	{
		Thread currentThread = Thread.currentThread();
		Thread uiThread = Looper.getMainLooper().getThread();

		return currentThread == uiThread;
	}

	/**
	 * Post a runnable identified by a token to the handler, to run as soon as possible.
	 * @param handler					handler to receive the runnable
	 * @param runnable					runnable to run
	 * @param token						token object to identify the message by
	 * 
	 * @return							whether the runnable was placed in the message queue.
	 */
	public static boolean postRunnable(@NonNull Handler handler, @NonNull Runnable runnable, @NonNull Object token)
	{
		// Posting at the current uptime lets the token be attached, because plain post() takes no
		// token. The token can later be passed to Handler.removeCallbacksAndMessages to cancel.
		return handler.postAtTime(runnable, token, SystemClock.uptimeMillis());
	}

	/**
	 * Post a runnable identified by a token to the handler, to run after a delay.
	 * @param handler					handler to receive the runnable
	 * @param runnable					runnable to run
	 * @param delay						delay before running the runnable in ms
	 * @param token						token object to identify the message by
	 * 
	 * @return							whether the runnable was placed in the message queue.
	 */
	public static boolean postRunnable(@NonNull Handler handler, @NonNull Runnable runnable, @NonNull Object token, long delay)
	{
		// The delay is relative to SystemClock.uptimeMillis(), so time spent in deep sleep does
		// not count toward it. For example, a delay of 500 posts at now+500 ms of uptime.
		return handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delay);
	}

	/**
	 * Post a runnable identified by a token to the handler, to run at the given uptime.
	 * @param handler					handler to receive the runnable
	 * @param runnable					runnable to run
	 * @param uptime					uptime at which the runnable should run.
	 * @param token						token object to identify the message by
	 * 
	 * @return							whether the runnable was placed in the message queue.
	 */
	public static boolean postRunnableAtTime(@NonNull Handler handler, @NonNull Runnable runnable, @NonNull Object token, long uptime)
	{
		// uptime must be on the SystemClock.uptimeMillis() time base, not wall-clock time.
		return handler.postAtTime(runnable, token, uptime);
	}

	/**
	 * Call Array.map over the array using a number of threads.
	 * 
	 * @param items				array to map over
	 * @param mapper			function which maps each item in the list.
	 * @param maxThreadCount	maximum amount of threads to use for mapping over the array
	 * @return					the mapped items, in the order of the input
	 */
	public static <S, T> List<T> map(S[] items, JSAArrayUtil.MapFunction<S, T> mapper, int maxThreadCount)
	{
		return map(items, mapper, maxThreadCount, null);
	}

	/**
	 * Call Array.map over the array using a number of threads.
	 * @param items				array to map over
	 * @param mapper			function which maps each item in the list.
	 * @param maxThreadCount	maximum amount of threads to use for mapping over the array
	 * @param threadName		name to give to the threads that execute the map
	 * @return					the mapped items, in the order of the input
	 */
	public static <S, T> List<T> map(S[] items, JSAArrayUtil.MapFunction<S, T> mapper, int maxThreadCount, String threadName)
	{
		// Arguments are checked here, before the array is converted, so a null array fails with
		// IllegalArgumentException rather than failing inside the conversion.
		if (items == null || mapper == null || maxThreadCount <= 0) throw new IllegalArgumentException();

		return map(JSAArrayUtil.toArrayList(items), mapper, maxThreadCount, threadName);
	}

	/**
	 * Call Array.map over the items using a number of threads.
	 * 
	 * @param items				items to map over
	 * @param mapper			function which maps each item in the list.
	 * @param maxThreadCount	maximum amount of threads to use for mapping over the array
	 * @return					the mapped items, in the order of the input
	 */
	public static <S, T> List<T> map(List<S> items, JSAArrayUtil.MapFunction<S, T> mapper, int maxThreadCount)
	{
		return map(items, mapper, maxThreadCount, null);
	}

	/**
	 * Call Array.map over the items using a number of threads.
	 * @param items				items to map over
	 * @param mapper			function which maps each item in the list.
	 * @param maxThreadCount	maximum amount of threads to use for mapping over the array
	 * @param threadName		name to give to the threads that execute the map
	 * @return					the mapped items, in the order of the input
	 */
	public static <S, T> List<T> map(List<S> items, JSAArrayUtil.MapFunction<S, T> mapper, int maxThreadCount, String threadName)
	{
		if (items == null || mapper == null || maxThreadCount <= 0) throw new IllegalArgumentException();
		// An empty input returns a new empty list and starts no threads.
		if (items.size() == 0) return new ArrayList<T>();

		// execute() blocks the calling thread until every worker has joined. Calling it from the
		// UI thread stalls the UI for the whole map.
		MapImpl<S, T> slaveMap = new MapImpl<S, T>(items, mapper, maxThreadCount, threadName);

		return slaveMap.execute();
	}

	/**
	 * Call Array.map over the array using a number of threads.
	 * 
	 * @param items				array to map over
	 * @param mapper			function which maps each item and its index in the list.
	 * @param maxThreadCount	maximum amount of threads to use for mapping over the array
	 * @return					the mapped items, in the order of the input
	 */
	public static <S, T> List<T> map(S[] items, JSAArrayUtil.MapIndexedFunction<S, T> mapper, int maxThreadCount)
	{
		return map(items, mapper, maxThreadCount, null);
	}

	/**
	 * Call Array.map over the array using a number of threads.
	 * 
	 * @param items				array to map over
	 * @param mapper			function which maps each item and its index in the list.
	 * @param maxThreadCount	maximum amount of threads to use for mapping over the array
	 * @param threadName		name to give to the threads that execute the map
	 *  
	 * @return					the mapped items, in the order of the input
	 */
	public static <S, T> List<T> map(S[] items, JSAArrayUtil.MapIndexedFunction<S, T> mapper, int maxThreadCount, String threadName)
	{
		// The checks are the same as in the non-indexed array overload: null items or mapper, or a
		// non-positive thread count, is rejected.
		if (items == null || mapper == null || maxThreadCount <= 0) throw new IllegalArgumentException();

		return map(JSAArrayUtil.toArrayList(items), mapper, maxThreadCount, threadName);
	}

	/**
	 * Call Array.map over the items using a number of threads.
	 * 
	 * @param items				items to map over
	 * @param mapper			function which maps each item and its index in the list.
	 * @param maxThreadCount	maximum amount of threads to use for mapping over the array
	 * @return					the mapped items, in the order of the input
	 */
	public static <S, T> List<T> map(List<S> items, JSAArrayUtil.MapIndexedFunction<S, T> mapper, int maxThreadCount)
	{
		return map(items, mapper, maxThreadCount, null);
	}

	/**
	 * Call Array.map over the items using a number of threads.
	 * 
	 * @param items				items to map over
	 * @param mapper			function which maps each item and its index in the list.
	 * @param maxThreadCount	maximum amount of threads to use for mapping over the array
	 * @param threadName		name prefix for the executing threads.
	 * @return					the mapped items, in the order of the input
	 */
	public static <S, T> List<T> map(List<S> items, JSAArrayUtil.MapIndexedFunction<S, T> mapper, int maxThreadCount, String threadName)
	{
		if (items == null || mapper == null || maxThreadCount <= 0) throw new IllegalArgumentException();
		// Empty input short-circuits, just as in the non-indexed list overload.
		if (items.size() == 0) return new ArrayList<T>();

		MapImpl<S, T> slaveMap = new MapImpl<S, T>(items, mapper, maxThreadCount, threadName);

		return slaveMap.execute();
	}

/*
 *	CHILD CLASSES
 */

	/**
	 * Lock which allows for waiting for a condition.
	 */
	public static class BinaryLock
	{
		private boolean mLocked;

		/**
		 * Lock the binary lock. Throws {@link IllegalStateException} if the lock is already locked.
		 */
		public synchronized void lock()
		{
			if (mLocked) throw new IllegalStateException("binary lock already locked");
			mLocked = true;
		}

		/**
		 * Unblock the binary lock. Throws {@link IllegalStateException} if the lock is already unlocked.
		 */
		public synchronized void unlock()
		{
			if (!mLocked) throw new IllegalStateException("binary lock not locked");
			mLocked = false;
			// notifyAll wakes every thread blocked in waitOnLock, not just one, so all waiters see
			// the release.
			notifyAll();
		}

		/**
		 * Unblock the binary lock. Does not do anything if already unlocked.
		 */
		public synchronized void unlockIfLocked()
		{
			// The check and the unlock both run under the same monitor, because synchronized is
			// re-entrant. Another thread cannot unlock in between and cause unlock() to throw.
			if (!mLocked) return;

			unlock();
		}

		/**
		 * Method to determine if the lock is currently locked. 
		 * Bad method to use for controlling synchronized access due to race conditions, consider
		 * locked as guidance only and lock/unlock accordingly.
		 * @return						whether the lock is currently locked
		 */
		public synchronized boolean isLocked()
		{
			return mLocked;
		}

		/**
		 * Wait for the the lock to be released.
		 */
		public void waitOnLock()
		{
			// The monitor is re-acquired on each pass, and the flag is re-checked after every
			// wake-up, so spurious wake-ups are handled. Interrupts are swallowed and waiting
			// continues, so this returns only once the lock is released.
			while (true)
			{
				synchronized (this)
				{
					if (!mLocked) return;

					try
					{
						wait();
					}
					catch (InterruptedException e)
					{}
				}
			}
		}

		/**
		 * Wait for the lock to be released. Ending criteria for the method is 
		 *  the lock being released or the wait time elapsing.
		 * @param waitTimeMS			longest time this method will spend waiting for the lock to be unlocked.
		 */
		public synchronized void waitOnLock(long waitTimeMS)
		{
			// A zero wait returns immediately without waiting, because the elapsed time of 0 is
			// already >= 0.
			if (waitTimeMS < 0) throw new IllegalArgumentException("negative wait time: " + waitTimeMS);

			long startTime = System.currentTimeMillis();

			while (mLocked)
			{
				// Elapsed time is measured with the wall clock, so a system clock change can
				// shorten or lengthen the wait.
				long elapsedTime = System.currentTimeMillis() - startTime;
				if (elapsedTime >= waitTimeMS) break;

				// Only the remaining time is waited, so repeated wake-ups do not extend the total.
				// For example, with a limit of 1000 ms and a wake-up after 300 ms, the next wait
				// is 700 ms.
				long timeLeftMS = waitTimeMS - elapsedTime;

				try
				{
					// timeLeftMS is always at least 1 here. Passing 0 to wait() would block with
					// no timeout.
					wait(timeLeftMS);
				}
				catch (InterruptedException e)
				{}
			}
		}
	}

	/**
	 * Map thread implementation.
	 */
	private static class MapImplThread<S, T> extends Thread
	{
		private final MapImpl<S, T> mMap;

		public MapImplThread(MapImpl<S, T> map)
		{
			super();
			mMap = map;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run()
		{
			int nextIndex;

			// The claim and increment must happen as one step under mThreadLock, so that no two
			// workers ever map the same index.
			synchronized (mMap.mThreadLock)
			{
				nextIndex = mMap.mNextItemIndex++;
			}

			// mResult was pre-filled to the input size, so its size is the item count. Indices at
			// or beyond it mean all the work has been claimed.
			while (nextIndex < mMap.mResult.size())
			{
				T value;

				// Exactly one of mMap and mIndexedMap is non-null, depending on which MapImpl
				// constructor was used.
				if (mMap.mMap != null) value = mMap.mMap.map(mMap.mItems.get(nextIndex));
				else value = mMap.mIndexedMap.map(mMap.mItems.get(nextIndex), nextIndex);
				// Each worker writes only to the index it claimed, so the result keeps input order
				// no matter how the threads interleave.
				mMap.mResult.set(nextIndex, value);

				synchronized (mMap.mThreadLock)
				{
					nextIndex = mMap.mNextItemIndex++;
				}
			}
		}
	}

	/**
	 * Map which operates in the background on another or multiple threads.
	 */
	private static class MapImpl<S, T>
	{
		private final Object mThreadLock = new Object();

		private final List<S> mItems;
		private final JSAArrayUtil.MapFunction<S, T> mMap;
		private final JSAArrayUtil.MapIndexedFunction<S, T> mIndexedMap;
		private final int mMaxThreadCount;
		private final List<T> mResult;
		private final String mThreadName;
		private int mNextItemIndex;

		public MapImpl(List<S> items, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount, String threadName)
		{
			super();

			mItems = items;
			mMap = map;
			mIndexedMap = null;
			mMaxThreadCount = maxThreadCount;
			// The result is pre-filled with one null per item, so that set(index, ...) works for
			// any index. set() would throw on an empty list.
			mResult = JSAArrayUtil.add(new ArrayList<T>(), null, 0, mItems.size());
			// Worker threads are named "<name>_<i>", with the class's simple name as the prefix
			// when none is given.
			mThreadName = threadName != null ? threadName : JSAThreadUtil.class.getSimpleName();
		}

		public MapImpl(List<S> items, JSAArrayUtil.MapIndexedFunction<S, T> indexedMap, int maxThreadCount, String threadName)
		{
			super();

			mItems = items;
			mMap = null;
			mIndexedMap = indexedMap;
			mMaxThreadCount = maxThreadCount;
			mResult = JSAArrayUtil.add(new ArrayList<T>(), null, 0, mItems.size());
			mThreadName = threadName != null ? threadName : JSAThreadUtil.class.getSimpleName();
		}

		public List<T> execute()
		{
			// Never starts more threads than there are items. For example, 3 items with a limit of
			// 8 gives 3 threads.
			int threadCount = Math.min(mItems.size(), mMaxThreadCount);
			List<Thread> slaveThreads = new ArrayList<Thread>(threadCount);

			for (int i = 0; i < threadCount; i++)
			{
				MapImplThread<S, T> thread = new MapImplThread<S, T>(this);
				thread.setName(mThreadName + "_" + i);
				slaveThreads.add(thread);

				thread.start();
			}

			for (Thread thread : slaveThreads)
			{
				try
				{
					// An InterruptedException is swallowed and the join moves on to the next
					// thread. In that case the result could be returned before that worker has
					// finished writing.
					thread.join();
				}
				catch (InterruptedException e)
				{}
			}

			// An exception thrown by the mapper ends only its own worker thread. The indices it
			// had claimed then stay null in the result.
			return mResult;
		}
	}
}
