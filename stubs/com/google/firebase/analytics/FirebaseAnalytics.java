// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics); the served Firebase releases
// are AndroidX-based and report to Google's servers. This one keeps, in memory for the process, the events logged,
// the user properties and the current screen, so a test can read them. As in Firebase, an event whose name is not
// 1 to 40 letters, digits and underscores starting with a letter is dropped, and so is a reserved prefix. There is
// one instance per Application object (a new one, as each Robolectric test makes, starts empty).
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final String SCREEN_VIEW = "screen_view";

    /** One logged event; screen changes are logged as "screen_view" with screen_name and screen_class. */
    public static final class Event {
        public final String name;
        public final Bundle params;
        public final long timeMillis;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
            this.timeMillis = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static FirebaseAnalytics sInstance;

    private final Context mApplication;
    private final List<Event> mEvents = new ArrayList<>();
    private final Map<String, String> mUserProperties = new HashMap<>();
    private String mCurrentScreen;

    private FirebaseAnalytics(Context application) {
        mApplication = application;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseAnalytics(application);
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}") || name.startsWith("firebase_") || name.startsWith("google_") || name.startsWith("ga_")) {
            Log.e(TAG, "Invalid event name, event dropped: " + name);
            return;
        }
        synchronized (mEvents) {
            mEvents.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    public void setUserProperty(String name, String value) {
        synchronized (mUserProperties) {
            if (value == null) {
                mUserProperties.remove(name);
            } else {
                mUserProperties.put(name, value);
            }
        }
    }

    /** screenClassOverride null means the activity's class name. */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        String screenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
        mCurrentScreen = screenName;
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClass);
        logEvent(SCREEN_VIEW, params);
    }

    /** Stand-in hook (not in the real API): every event logged so far, oldest first. */
    public List<Event> getEvents() {
        synchronized (mEvents) {
            return Collections.unmodifiableList(new ArrayList<>(mEvents));
        }
    }

    /** Stand-in hook (not in the real API): the user properties set. */
    public Map<String, String> getUserProperties() {
        synchronized (mUserProperties) {
            return Collections.unmodifiableMap(new HashMap<>(mUserProperties));
        }
    }

    /** Stand-in hook (not in the real API): the screen last set, or null. */
    public String getCurrentScreen() {
        return mCurrentScreen;
    }
}
