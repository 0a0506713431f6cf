/*
 * Tests the background-job runner with one job, EchoJob, which returns its bundle's "value" and
 * records the thread it ran on. The helper tests call the job directly and check both its normal
 * result and the fallback from handleException. The AsyncTask test runs the same job through a
 * paused executor, so the background step and the main-thread delivery can be advanced one at a
 * time and their threads compared.
 */
package nz.co.meldavia.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * The background-job runner: the synchronous helper and the AsyncTask path the app's jobs use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSABackgroundJobTest {

    /** Returns the bundle's "value", or throws when there is none. */
    static class EchoJob extends JSABackgroundJob.SimpleBackgroundJob<String> {

        /**
         * Set by execute so the AsyncTask test can check the work ran off the main thread; it
         * stays null until execute runs.
         */
        Thread mThread;

        @Override
        public String execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess process) throws Exception {
            mThread = Thread.currentThread();
            String value = bundle.getString("value");
            // An empty bundle makes this throw, which is how the second helper test reaches
            // handleException with the message "no value".
            if (value == null)
                throw new IllegalStateException("no value");
            return value;
        }

        @Override
        public String handleException(Context context, Bundle bundle, Exception exception, Handler handler, JSAStoppableProcess process) {
            // Prefixes the exception's message, so a throw of "no value" yields "handled no
            // value", the string the helper test expects.
            return "handled " + exception.getMessage();
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        return bundle;
    }

    @Test
    public void helperReturnsTheJobResult() {
        assertEquals("tour", JSABackgroundJob.Helper.execute(new EchoJob(), mContext, bundle("tour"), null));
    }

    @Test
    public void helperReturnsHandleExceptionResultWhenTheJobThrows() {
        assertEquals("handled no value", JSABackgroundJob.Helper.execute(new EchoJob(), mContext, new Bundle(), null, false));
    }

    @Test
    public void asyncTaskRunsOffTheMainThreadAndDeliversOnIt() {
        PausedExecutorService executor = new PausedExecutorService();
        // From here AsyncTask work queues in this executor and runs only at runAll, so the test
        // decides when the background step happens.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        final List<String> results = new ArrayList<String>();
        final List<Thread> threads = new ArrayList<Thread>();
        EchoJob job = new EchoJob();

        new JSABackgroundJobAsyncTask<String>(job, mContext, bundle("tour")) {
            @Override
            protected void onPostExecute(String result) {
                results.add(result);
                threads.add(Thread.currentThread());
            }
        }.execute();
        // After runAll the job has run, but onPostExecute is still queued on the main looper, so
        // results stays empty until that looper is idled.
        executor.runAll();
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("tour", results.get(0));
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
        // job.mThread was set inside execute, so this shows the job ran on the executor's thread
        // and not the main one.
        assertNotEquals(Looper.getMainLooper().getThread(), job.mThread);
    }
}
