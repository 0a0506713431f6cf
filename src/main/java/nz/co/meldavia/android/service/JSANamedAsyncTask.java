package nz.co.meldavia.android.service;

import android.os.AsyncTask;

/**
 * An AsyncTask that tags the worker thread it runs on with its name, so the task is easy to spot
 * in thread dumps and logs. Subclasses call super.doInBackground(...) from their own
 * doInBackground to apply the name.
 */
public abstract class JSANamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * @return the name the worker thread is tagged with; the simple class name unless overridden.
     */
    protected String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Renames the current (pool) thread to "thread name [task name]". A tag left by an earlier
     * task on the same pool thread is replaced rather than appended to.
     *
     * @return null, subclasses return their own result
     */
    @Override
    protected Result doInBackground(Params... params) {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        // Pool threads are reused by later tasks, so everything from the first " [" on is cut
        // before the new tag is added. For example, "worker [Load]" becomes "worker [Save]" rather
        // than "worker [Load] [Save]".
        int tagIndex = threadName.indexOf(" [");
        if (tagIndex != -1) {
            threadName = threadName.substring(0, tagIndex);
        }
        thread.setName(threadName + " [" + getName() + "]");
        return null;
    }

}
