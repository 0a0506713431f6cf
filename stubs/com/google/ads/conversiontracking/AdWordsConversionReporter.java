// Stand-in for the AdWords conversion-tracking SDK's reporter (com.google.ads.conversiontracking), a downloaded jar
// that no registry serves. Nothing goes to Google's servers: each report is written to the log. A conversion that is
// not repeatable is reported once per install (remembered in the app's SharedPreferences), as with the real SDK.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class AdWordsConversionReporter {

    private static final String TAG = "AdWordsConversion";
    private static final String PREFERENCES = "google_conversion_tracking";

    private AdWordsConversionReporter() {
    }

    public static synchronized void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        if (!isRepeatable) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String key = conversionId + "/" + label;
            if (preferences.getBoolean(key, false)) {
                return;
            }
            preferences.edit().putBoolean(key, true).apply();
        }
        Log.d(TAG, "Conversion: " + conversionId + "/" + label + " value=" + value + (isRepeatable ? " repeatable" : ""));
    }
}
