/*
 * Intent-service form of JSAMultiThreadedService with constructors that default to one thread. It
 * reports that the service may stop itself only when no intents are queued or running and no
 * handler threads are parked.
 */
package nz.co.meldavia.android.service;

public abstract class JSAMultiThreadedIntentService extends JSAMultiThreadedService
{
    public JSAMultiThreadedIntentService(String name)
    {
        this(name, 1);
    }

    public JSAMultiThreadedIntentService(String name, int threadCount)
    {
        super(name, threadCount);
    }

    public JSAMultiThreadedIntentService(String name, int threadCount, long parkTimeoutMillis)
    {
        // A park timeout always implies handler threads, so HANDLER_THREAD is fixed here.
        super(name, threadCount, ThreadType.HANDLER_THREAD, parkTimeoutMillis);
    }

    public JSAMultiThreadedIntentService(String name, int threadCount, ThreadType type)
    {
        super(name, threadCount, type);
    }

    @Override
    protected String getThreadName()
    {
        return "JSAMultiThreadedIntentService [" + getName() + "]";
    }

    @Override
    protected boolean onThreadEndStopSelf()
    {
        return getQueuedIntentCount() == 0 && getRunningIntentCount() == 0 && getParkedHandlerThreadCount() == 0;
    }
}
