// Stand-in for the Raygun crash reporter's client (main.java.com.mindscapehq.android.raygun4android.RaygunClient),
// which no registry serves under this package. Nothing goes to Raygun's servers: each report is kept in memory for
// the process, so a test can read it. As with the real client, nothing is reported before Init gives an API key.
// Init from a new Application object (as each Robolectric test makes) starts an empty list.
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RaygunClient {

    private static final String TAG = "RaygunClient";

    /** One report: the error, its tags and whether it was an uncaught crash. */
    public static final class Report {
        public final Throwable error;
        public final List<String> tags;
        public final boolean uncaught;
        public final long timeMillis;

        Report(Throwable error, List<String> tags, boolean uncaught) {
            this.error = error;
            this.tags = tags == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(tags));
            this.uncaught = uncaught;
            this.timeMillis = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return (uncaught ? "uncaught " : "") + error + " " + tags;
        }
    }

    private static final List<Report> sReports = new ArrayList<>();
    private static String sApiKey;
    private static Context sApplication;

    private RaygunClient() {
    }

    public static synchronized void Init(Context context, String apiKey) {
        if (context == null || apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("Init needs a context and an API key");
        }
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != sApplication) {
            sApplication = application;
            sReports.clear();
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
        sReports.add(new Report(error, tags, uncaught));
    }

    /** Stand-in hook (not in the real API): every report so far, oldest first. */
    public static synchronized List<Report> getReports() {
        return Collections.unmodifiableList(new ArrayList<>(sReports));
    }
}
