package nz.co.meldavia.android.os;

import android.os.Handler;
import android.os.Looper;

/**
 * Like an {@link android.os.AsyncTask}, runs {@link #doInBackground(Object[])} off the UI thread
 * and hands the result to {@link #onPostExecute(Object)} on the main thread.
 * <p>
 * Unlike an AsyncTask, every task runs on a thread of its own instead of the application-wide
 * serial executor, so a long task (e.g. a download) does not hold up the other tasks. The
 * caller directs it: {@link #execute(Object[])} starts it (once only), {@link #cancel(boolean)}
 * marks it cancelled and optionally interrupts its thread. The background work is expected to
 * poll {@link #isCancelled()} and give up; a cancelled task never gets onPostExecute.
 * </p>
 * No progress is published; Progress is kept so subclasses read like AsyncTasks.
 */
public abstract class JSADirectedAsyncTask<Params, Progress, Result> {

    /**
     * Volatile so the background thread's isCancelled() sees a cancel from another thread without
     * taking the lock.
     */
    private volatile boolean mCancelled;
    /**
     * Set once under this lock and never cleared, so a finished task cannot be executed again.
     */
    private Thread mThread;

    @SafeVarargs
    public final synchronized JSADirectedAsyncTask<Params, Progress, Result> execute(final Params... params) {
        // Also thrown after the task has finished, since mThread stays set.
        if (mThread != null) {
            throw new IllegalStateException("task has already been executed");
        }
        // Posting through the main Looper runs onPostExecute on the main thread, whichever thread
        // called execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs even if the task was cancelled before its thread started. If this throws,
                // the thread ends and nothing is posted.
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, so a cancel made there before this runs
                        // always suppresses the result.
                        if (!mCancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        }, "JSADirectedAsyncTask");
        mThread.start();
        return this;
    }

    /**
     * @param mayInterruptIfRunning whether to interrupt the task's thread (blocking I/O and
     *                              sleeps then end early)
     * @return false if the task was already cancelled, true otherwise
     */
    public final synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (mCancelled) {
            return false;
        }
        mCancelled = true;
        // mThread is null when cancel comes before execute; a later execute still runs
        // doInBackground, but onPostExecute is never called.
        if (mayInterruptIfRunning && mThread != null) {
            mThread.interrupt();
        }
        return true;
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Runs on the task's own thread.
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the main thread with the result of doInBackground, unless the task was cancelled.
     */
    protected void onPostExecute(Result result) {
        // the result is the subclass's to handle; nothing is done with it here
    }

}
