// Stand-in for the Raygun crash reporter's client (main.java.com.mindscapehq.android.raygun4android.RaygunClient),
// which no registry serves under this package. Nothing goes to Raygun's servers: each report is written to the log.
// As with the real client, nothing is reported before Init gives an API key.
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.util.Log;

import java.util.List;

public final class RaygunClient {

    private static final String TAG = "RaygunClient";

    private static String sApiKey;

    private RaygunClient() {
    }

    public static synchronized void Init(Context context, String apiKey) {
        if (context == null || apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("Init needs a context and an API key");
        }
        sApiKey = apiKey;
    }

    public static void Send(Throwable error, List<String> tags) {
        record(error, tags, false);
    }

    /** Reports crashes that nothing catches with these tags, then hands them on to the handler installed before. */
    public static void AttachExceptionHandler(final List<String> tags) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                record(error, tags, true);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    private static synchronized void record(Throwable error, List<String> tags, boolean uncaught) {
        if (sApiKey == null) {
            Log.w(TAG, "Not initialised with an API key, report dropped: " + error);
            return;
        }
        Log.d(TAG, (uncaught ? "Uncaught: " : "Report: ") + error + " " + tags);
    }
}
