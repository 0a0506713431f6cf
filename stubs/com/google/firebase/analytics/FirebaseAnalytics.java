// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics); the served Firebase releases
// are AndroidX-based and report to Google's servers. This one writes each event, user property and screen to the
// log instead. As in Firebase, an event whose name is not 1 to 40 letters, digits and underscores starting with a
// letter is dropped, and so is a reserved prefix.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final String SCREEN_VIEW = "screen_view";

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}") || name.startsWith("firebase_") || name.startsWith("google_") || name.startsWith("ga_")) {
            Log.e(TAG, "Invalid event name, event dropped: " + name);
            return;
        }
        Log.d(TAG, "Event: " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        // Firebase refuses a user property name over 24 characters or a value over 36; this logs
        // any.
        Log.d(TAG, "User property: " + name + "=" + value);
    }

    /** screenClassOverride null means the activity's class name; the change is logged as a "screen_view" event. */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        String screenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClass);
        logEvent(SCREEN_VIEW, params);
    }
}
