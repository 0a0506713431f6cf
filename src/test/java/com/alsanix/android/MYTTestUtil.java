package com.alsanix.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.service.MYTDownloadToursService;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTSplashActivity;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.MYTTourStopActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a device would under Robolectric: the services the app starts are created and
 * handed their intents, and the main looper is idled, until a condition holds.
 */
public class MYTTestUtil {

    /**
     * Checked before every step. It may throw, which fails the run.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private static Application sServicesApplication;
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static int sStartId;

    /**
     * Starts every service the app asked for, idles the main thread, and waits for the condition.
     * As on a device, a service that runs gets each further intent; one that stopped itself is
     * created anew.
     */
    @SuppressWarnings("unchecked")
    public static void runUntil(Application application, Condition condition, long timeoutMillis) throws Exception {
        ShadowApplication shadowApplication = shadowOf(application);
        // Each test gets a new Application. Controllers from an earlier one are dropped so that
        // its services are not reused.
        if (sServicesApplication != application) {
            sServicesApplication = application;
            sServices.clear();
        }
        // The condition is checked first, so one that already holds returns without starting
        // anything.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Only one started intent is handled per pass, so the main looper is idled after each
            // one.
            Intent intent = shadowApplication.getNextStartedService();
            if (intent != null) {
                String className = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = sServices.get(className);
                // A running service gets further intents, as on a device. Only one that stopped
                // itself is created again.
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create();
                    sServices.put(className, service);
                }
                // Start ids rise across all services and passes, so no two starts share an id.
                service.withIntent(intent).startCommand(0, ++sStartId);
            }
            // Runs the main-thread work that the services and activities have posted.
            shadowOf(Looper.getMainLooper()).idle();
            // When nothing was started, this waits 20 ms so background threads can progress
            // without a busy spin. With an intent just handled, more may be queued, so there is no
            // wait.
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
                // Finishing alone is not enough. The collections must be present and their items
                // fully parsed before the home is opened.
                return splash.get().isFinishing() && model.hasCollections() && !model.isParsingCollectionItems();
            }
        }, 30000);
        // This is the intent the splash started the home with. Robolectric records it but does not
        // launch it.
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /**
     * Runs the app until it has sent a broadcast of the action, e.g. "event_downloaded_tour" at the
     * end of a tour's download.
     */
    public static void runUntilBroadcast(final String action) throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        runUntil(application, new Condition() {
            @Override
            public boolean holds() {
                // Every broadcast sent so far is checked, so one of the same action sent earlier
                // in the test also counts.
                for (Intent broadcast : shadowOf(application).getBroadcastIntents()) {
                    if (action.equals(broadcast.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        }, 30000);
    }

    /**
     * Runs a splash of the intent (e.g. the update check Settings starts) until it has closed and
     * the collections job after it has ended with its "collections loaded" notification.
     */
    public static void runSplash(Intent intent) throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes a notification left by an earlier run, so the condition waits for this run's.
        notifications.cancel(-1);
        final ActivityController<MYTSplashActivity> splash = Robolectric.buildActivity(MYTSplashActivity.class, intent).setup();
        runUntil(application, new Condition() {
            @Override
            public boolean holds() {
                Notification loaded = shadowOf(notifications).getNotification(-1);
                // String.valueOf turns a missing title into "null", which never matches, instead
                // of throwing.
                return splash.get().isFinishing() && loaded != null
                        && application.getString(R.string.collections_loaded).equals(String.valueOf(loaded.extras.getCharSequence(Notification.EXTRA_TITLE)));
            }
        }, 30000);
    }

    /**
     * Downloads and installs the tour as the tour details' download button has it done
     * (MYTDownloadToursService), from the server a MYTTestServer rule points the app at, onto
     * mounted external storage. Returns the model's downloaded tour.
     */
    public static MYTTour downloadTour(final int tourVersionGroupId) throws Exception {
        // Tour downloads need mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application application = RuntimeEnvironment.getApplication();
        application.startService(new Intent(application, MYTDownloadToursService.class)
                .putExtra(MYTDownloadToursService.TOUR_VERSION_GROUP_ID_EXTRA, tourVersionGroupId)
                .putExtra(MYTDownloadToursService.ACTION_EXTRA, MYTDownloadToursService.Action.DOWNLOAD));
        runUntil(application, new Condition() {
            @Override
            public boolean holds() {
                MYTTour tour = MYTApplication.getApplicationModel().getTour(tourVersionGroupId);
                return tour != null && tour.isDownloaded();
            }
        }, 30000);
        // The tour is read again from the model once the download is done.
        return MYTApplication.getApplicationModel().getTour(tourVersionGroupId);
    }

    /**
     * Starts the app from its launcher, downloads the tour (downloadTour) and starts it with its
     * details screen's main button; returns the tour stop screen once it has the tour's stops.
     */
    public static ActivityController<MYTTourStopActivity> startTour(int tourVersionGroupId) throws Exception {
        Intent homeIntent = startFromLauncher();
        MYTTour tour = downloadTour(tourVersionGroupId);
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, homeIntent).setup().get();
        Activity details = Robolectric.buildActivity(MYTTourDetailsActivity.class, MYTTourDetailsActivity.startActivity(home, tour)).setup().get();
        details.findViewById(R.id.tourdetails_main_button).performClick();
        // The main button only records the tour stop intent, so the test builds that activity from
        // it itself.
        final ActivityController<MYTTourStopActivity> tourStop = Robolectric.buildActivity(MYTTourStopActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup();
        runUntil(RuntimeEnvironment.getApplication(), new Condition() {
            @Override
            public boolean holds() {
                return !tourStop.get().getTourStops().isEmpty();
            }
        }, 30000);
        return tourStop;
    }

    /**
     * The first fragment of this type in the manager or in its fragments' child managers, e.g. the
     * content of a home tab.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T findFragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
            // Null entries in getFragments are passed over. The search is depth first, so a child
            // of an earlier fragment is found before a later top-level fragment.
            T child = fragment == null ? null : findFragment(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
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
        // Views that are not visible are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. A view's own text comes before its children's texts.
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
