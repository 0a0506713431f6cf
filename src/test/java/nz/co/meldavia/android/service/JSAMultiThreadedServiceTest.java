/*
 * Starts a service of thread type THREAD and checks, from inside its handler, the worker thread's
 * priority, then checks that the test thread's priority is unchanged. A latch passes the handled
 * signal from the worker to the test thread.
 */
package nz.co.meldavia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A service that handles its intents on plain threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSAMultiThreadedServiceTest {

    public static class PlainThreadService extends JSAMultiThreadedService {

        /**
         * Counted down by the worker only after it has stored its priority, so the field is set
         * once await returns true.
         */
        final CountDownLatch mHandled = new CountDownLatch(1);
        /**
         * Written on the worker thread and read on the test thread.
         */
        volatile int mWorkerPriority;

        public PlainThreadService() {
            super("plain", 1, ThreadType.THREAD);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            mWorkerPriority = Process.getThreadPriority(Process.myTid());
            mHandled.countDown();
        }
    }

    @Test
    public void workerRunsInTheBackgroundAndTheStartingThreadKeepsItsPriority() throws Exception {
        PlainThreadService service = Robolectric.buildService(PlainThreadService.class).create().get();
        // Read before the start, so any change made to the calling thread shows in the last
        // assertion.
        int priority = Process.getThreadPriority(Process.myTid());
        service.onStartCommand(new Intent(), 0, 1);
        // Waits at most 5 seconds; false means the intent was never handled and fails the test.
        assertTrue(service.mHandled.await(5, TimeUnit.SECONDS));
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, service.mWorkerPriority);
        assertEquals(priority, Process.getThreadPriority(Process.myTid()));
    }
}
