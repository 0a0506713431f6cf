// Stand-in for the AdWords conversion-tracking SDK's reporter (com.google.ads.conversiontracking), a downloaded jar
// that no registry serves. Nothing goes to Google's servers: each report is kept in memory for the process, so a
// test can read it. A conversion that is not repeatable is reported once per install (remembered in the app's
// SharedPreferences), as with the real SDK. A report from a new Application object (as each Robolectric test makes)
// starts an empty list.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdWordsConversionReporter {

    private static final String PREFERENCES = "google_conversion_tracking";

    /** One reported conversion. */
    public static final class Report {
        public final String conversionId;
        public final String label;
        public final String value;
        public final boolean repeatable;

        Report(String conversionId, String label, String value, boolean repeatable) {
            this.conversionId = conversionId;
            this.label = label;
            this.value = value;
            this.repeatable = repeatable;
        }

        @Override
        public String toString() {
            return conversionId + "/" + label + " value=" + value + (repeatable ? " repeatable" : "");
        }
    }

    private static final List<Report> sReports = new ArrayList<>();
    private static Context sApplication;

    private AdWordsConversionReporter() {
    }

    public static synchronized void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != sApplication) {
            sApplication = application;
            sReports.clear();
        }
        if (!isRepeatable) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String key = conversionId + "/" + label;
            if (preferences.getBoolean(key, false)) {
                return;
            }
            preferences.edit().putBoolean(key, true).apply();
        }
        sReports.add(new Report(conversionId, label, value, isRepeatable));
    }

    /** Stand-in hook (not in the real API): every conversion reported so far, oldest first. */
    public static synchronized List<Report> getReports() {
        return Collections.unmodifiableList(new ArrayList<>(sReports));
    }
}
