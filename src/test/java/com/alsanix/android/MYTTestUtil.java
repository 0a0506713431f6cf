package com.alsanix.android;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTSplashActivity;

import com.j256.ormlite.dao.Dao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a device would under Robolectric: the services the app starts are created and
 * handed their intents, and the main looper is idled, until a condition holds.
 */
public class MYTTestUtil {

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts every service the app asked for, idles the main thread, and waits for the condition.
     */
    @SuppressWarnings("unchecked")
    public static void runUntil(Application application, Condition condition, long timeoutMillis) throws Exception {
        ShadowApplication shadowApplication = shadowOf(application);
        long end = System.currentTimeMillis() + timeoutMillis;
        int startId = 0;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Intent intent = shadowApplication.getNextStartedService();
            if (intent != null) {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(intent == null ? 20 : 0);
        }
    }

    /**
     * Starts the app from its launcher, as MYTSplashActivityTest does, until the splash has loaded
     * the packaged content and the collection items; returns the intent it opened the home with.
     */
    public static Intent startFromLauncher() throws Exception {
        final ActivityController<MYTSplashActivity> splash = Robolectric.buildActivity(MYTSplashActivity.class).setup();
        runUntil(RuntimeEnvironment.getApplication(), new Condition() {
            @Override
            public boolean holds() {
                MYTApplicationModel model = MYTApplication.getApplicationModel();
                return splash.get().isFinishing() && model.hasCollections() && !model.isParsingCollectionItems();
            }
        }, 30000);
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /**
     * Marks the model's tour downloaded as the end of MYTDownloadTourFileJob does (the download
     * itself is the server tests' part): the database row, then the model's tours, then an update
     * event. Returns the model's new copy of the tour.
     */
    public static MYTTour markDownloaded(MYTTour tour) throws Exception {
        tour.mDownloaded = true;
        tour.mCurrentVersion = tour.mLatestVersion;
        Dao<MYTTour, Integer> table = MYTApplication.getDbHelper().getTable(MYTTour.class);
        table.createOrUpdate(tour);
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        model.setTours(table.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query(), true);
        model.tourUpdated(table.queryForSameId(tour));
        shadowOf(Looper.getMainLooper()).idle();
        return model.getTour(tour.mVersionGroupID);
    }

    /**
     * The texts the screen shows, in the order of its views.
     */
    public static List<String> screenText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectText(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectText(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), texts);
            }
        }
    }
}
