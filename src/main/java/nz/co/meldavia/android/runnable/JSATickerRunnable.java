/*
 * Runs a repeating timer on an Android Handler. start() records when the first tick is due and
 * posts this Runnable. run() checks that the ticker is still running and the tick is due, counts
 * it, schedules the next one and then calls the subclass's tick(). mRunning, mTicks and mNextTick
 * are shared across threads and changed only under this object's monitor. SimpleTicker makes the
 * tick-on-start and tick-limit options public and forwards each tick to a listener.
 */
package nz.co.meldavia.android.runnable;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Calls {@link #tick()} every tick interval on a Handler's thread between {@link #start()} and
 * {@link #stop()}. The first tick comes one interval after start (unless built to tick on
 * start), and a ticker can be restarted after it stops. start and stop may be called from any
 * thread; ticks are dispatched outside the ticker's lock, so tick() may call stop() or start().
 */
public abstract class JSATickerRunnable implements Runnable {

    /**
     * Told of each tick of a {@link SimpleTicker}.
     */
    public interface OnTickListener {
        void onTick();
    }

    /**
     * A ticker that forwards its ticks to a listener, optionally ticking at once on start and
     * stopping by itself after a number of ticks.
     */
    public static class SimpleTicker extends JSATickerRunnable {

        private final OnTickListener mListener;

        /**
         * @param tickOnStart true to tick as soon as started, false to wait one interval first
         * @param tickCount   number of ticks after which the ticker stops itself, or 0 for no limit
         */
        public SimpleTicker(Handler handler, long tickInterval, boolean tickOnStart, int tickCount, OnTickListener listener) {
            super(handler, tickInterval, tickOnStart, tickCount);
            // Rejecting null here means tick() never needs to check the listener.
            if (listener == null) {
                throw new IllegalArgumentException("listener cannot be null");
            }
            mListener = listener;
        }

        @Override
        public void tick() {
            mListener.onTick();
        }
    }

    private final Handler mHandler;
    private final long mTickInterval;
    private final boolean mTickOnStart;
    /**
     * Zero means no limit. Otherwise run() stops scheduling once mTicks reaches this count.
     */
    private final int mTickCount;
    private boolean mRunning;
    private int mTicks;
    /**
     * Uptime in milliseconds at which the pending tick is due. run() drops any callback that
     * arrives before this time.
     */
    private long mNextTick;

    /**
     * Ticks on the Looper of the constructing thread, or on the main Looper if that thread has
     * none.
     */
    public JSATickerRunnable(long tickInterval) {
        // Looper.myLooper() is null on a thread that has no Looper, so that case falls back to the
        // main thread.
        this(new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()), tickInterval);
    }

    public JSATickerRunnable(Handler handler, long tickInterval) {
        this(handler, tickInterval, false, 0);
    }

    protected JSATickerRunnable(Handler handler, long tickInterval, boolean tickOnStart, int tickCount) {
        if (handler == null) {
            throw new IllegalArgumentException("handler cannot be null");
        }
        // A zero interval is accepted, and each next tick is then posted with no delay.
        if (tickInterval < 0 || tickCount < 0) {
            throw new IllegalArgumentException("tick interval and count cannot be negative");
        }
        mHandler = handler;
        mTickInterval = tickInterval;
        mTickOnStart = tickOnStart;
        mTickCount = tickCount;
    }

    public long getTickInterval() {
        return mTickInterval;
    }

    /**
     * Starting a running ticker has no effect; a restart counts its ticks from zero again.
     */
    public synchronized void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mTicks = 0;
        // Example: with an interval of 1000 and tickOnStart false, the first tick is due 1000 ms
        // after start.
        long delay = mTickOnStart ? 0 : mTickInterval;
        // Uses uptimeMillis, the same clock that postDelayed schedules by, so the due-time check
        // in run() compares like with like.
        mNextTick = SystemClock.uptimeMillis() + delay;
        mHandler.postDelayed(this, delay);
    }

    /**
     * Removes the pending tick; a tick already being dispatched still completes.
     */
    public synchronized void stop() {
        mRunning = false;
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        synchronized (this) {
            // a tick posted before stop() may still arrive here; it is dropped
            if (!mRunning || SystemClock.uptimeMillis() < mNextTick) {
                return;
            }
            mTicks++;
            // Example: with a count of 3, the third run sets mTicks to 3 and clears mRunning
            // without posting again, but tick() still fires for that third tick.
            if (mTickCount != 0 && mTicks >= mTickCount) {
                mRunning = false;
            } else {
                // The next tick is measured from now, so each gap runs from one dispatch to the
                // next, and any handler latency adds to the period.
                mNextTick = SystemClock.uptimeMillis() + mTickInterval;
                // Removing first keeps at most one callback of this runnable queued.
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, mTickInterval);
            }
        }
        // Called after the lock is released, so user code never runs while holding the monitor. If
        // tick() calls stop(), the next tick just posted above is removed.
        tick();
    }

    /**
     * Runs on the Handler's thread, once per counted tick.
     */
    public abstract void tick();

}
