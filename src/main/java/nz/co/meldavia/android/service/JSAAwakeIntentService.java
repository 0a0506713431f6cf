/*
 * Keeps one lazily created partial wake lock held from each onStart until onDestroy, and can log
 * how long the service has been running. onStart acquires the lock if it is not already held and
 * records the start time; when logging is enabled, it also stops any existing ticker and starts a
 * new one from constructTickerRunnable. Each tick logs the elapsed time. onDestroy releases the
 * lock if it is held and, when logging is on, logs the total run time and stops the ticker.
 */
package nz.co.meldavia.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

/**
 * Intent service that holds a partial wake lock while it runs and can periodically
 * log how long it has been running.
 */
public abstract class JSAAwakeIntentService extends JSAMultiThreadedIntentService
{
    /**
     * Floor for positive log intervals: 200 becomes 1000, 5000 stays 5000, and zero or a negative
     * value disables logging.
     */
    protected static final long MIN_LOG_RUNNING_FREQUENCY = 1000;
    private final String mWakeLockName;
    private final String mServiceName;
    private PowerManager.WakeLock mWakeLock;
    private JSATickerRunnable mTickerRunnable;
    private long mStartTime;
    /**
     * A value of 0 disables logging; the two- and three-argument constructors leave it at 0.
     */
    private long mLogFrequencyMillis;

    public JSAAwakeIntentService(String name, String wakeLockName)
    {
        this(name, wakeLockName, 1);
    }

    public JSAAwakeIntentService(String name, String wakeLockName, int threadCount)
    {
        super(name, threadCount);
        mServiceName = name;
        mWakeLockName = wakeLockName;
    }

    public JSAAwakeIntentService(String name, String wakeLockName, int threadCount, long logEveryMillis)
    {
        super(name, threadCount);
        mServiceName = name;
        mWakeLockName = wakeLockName;
        // For example, logEveryMillis 300 gives Math.max(1000, 300) = 1000, while -5 gives 0.
        mLogFrequencyMillis = logEveryMillis > 0 ? Math.max(MIN_LOG_RUNNING_FREQUENCY, logEveryMillis): 0;
    }

    public JSAAwakeIntentService(String name, String wakeLockName, int threadCount, long logEveryMillis, long parkTimeoutMillis)
    {
        super(name, threadCount, parkTimeoutMillis);
        mServiceName = name;
        mWakeLockName = wakeLockName;
        mLogFrequencyMillis = logEveryMillis > 0 ? Math.max(MIN_LOG_RUNNING_FREQUENCY, logEveryMillis): 0;
    }

    public JSAAwakeIntentService(String name, String wakeLockName, int threadCount, long logEveryMillis, ThreadType type)
    {
        super(name, threadCount, type);
        mServiceName = name;
        mWakeLockName = wakeLockName;
        mLogFrequencyMillis = logEveryMillis > 0 ? Math.max(MIN_LOG_RUNNING_FREQUENCY, logEveryMillis): 0;
    }


    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);

        // The lock is reference counted, so acquiring only when it is not held keeps the count at
        // one across repeated starts, letting the single release in onDestroy free it.
        if(!getWakeLock(getApplicationContext()).isHeld())
        {
            getWakeLock(getApplication()).acquire();
        }

        // Reset on every start, so logged durations count from the most recent start.
        mStartTime = System.currentTimeMillis();
        if(mLogFrequencyMillis == 0)
        {
            return;
        }

        JSALogUtil.i("acquiring wake lock (" + mServiceName +")", getClass());
        // The previous ticker is stopped before being replaced, so only one ticker logs at a time.
        if(mTickerRunnable != null)
        {
            mTickerRunnable.stop();
        }
        mTickerRunnable = constructTickerRunnable();
        mTickerRunnable.start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(getWakeLock(getApplicationContext()).isHeld())
        {
            getWakeLock(getApplicationContext()).release();
        }

        // A start time of 0 means onStart never ran, so there is no duration to report.
        if(mLogFrequencyMillis == 0 || mStartTime == 0)
        {
            return;
        }

        JSALogUtil.i("releasing wake lock (" + mServiceName + ")", getClass());
        JSALogUtil.i("service run for " + JSATimeUtil.humanReadableDuration(System.currentTimeMillis() - mStartTime) + " (" + mServiceName +")", getClass());
        if(mTickerRunnable != null)
        {
            mTickerRunnable.stop();
        }
    }

    protected String getServiceName()
    {
        return mServiceName;
    }

    /**
     * Synchronized so the lock is created only once; the context argument is used only on that
     * first call.
     */
    protected synchronized PowerManager.WakeLock getWakeLock(Context context)
    {
        if(mWakeLock != null)
        {
            return mWakeLock;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mWakeLockName);
        // With reference counting, every acquire needs a matching release before the lock is
        // freed.
        mWakeLock.setReferenceCounted(true);
        return mWakeLock;
    }

    protected JSATickerRunnable constructTickerRunnable()
    {
        // Ticks at the clamped interval, and reads mStartTime at each tick, so a restart is
        // reflected in later log lines.
        return new JSATickerRunnable(mLogFrequencyMillis)
        {
            @Override
            public void tick()
            {
                JSALogUtil.v("service running for " +JSATimeUtil.humanReadableDuration(System.currentTimeMillis() - mStartTime) + " (" + mServiceName +")", JSAAwakeIntentService.class, getClass());
            }
        };
    }
}
