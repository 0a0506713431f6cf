package com.alsanix.android.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.service.MYTGeofenceIntentService;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.util.MYTRaygunUtil;

import org.simpleframework.xml.core.Persister;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.util.JSADeviceUtil;

/**
 * The application object: owns the model and the app-wide singletons (database helper, image
 * loader, JSON/XML mappers, media player) and tracks whether the app is in the foreground.
 */
public class MYTApplication extends JSAApplication {

    /**
     * Sent by the "Pause" action of the audio player notification (MYTMediaPlayerService).
     */
    private static final String ACTION_PAUSE_AUDIO = "com.alsanix.android.app1351.pause";
    /**
     * Fade-in length in milliseconds for the options returned by getFadeInImageLoaderOptions.
     */
    private static final int IMAGE_FADE_IN_MILLIS = 300;

    /**
     * Set as soon as the base context is attached, so the model built in super.onCreate can
     * already reach the context and preferences.
     */
    private static MYTApplication sInstance;

    /**
     * Created on first use by their getters, under the class lock.
     */
    private static ObjectMapper sJsonMapper;
    private static Persister sXmlMapper;
    /**
     * Set in onCreate by initialiseImageLoader, so it is null before that.
     */
    private static DisplayImageOptions sFadeInImageLoaderOptions;

    /**
     * Set by the uncaught exception handler; while the process dies, background jobs then stop
     * posting their (ongoing) notifications.
     */
    private static volatile boolean sAppCrashed = false;

    /**
     * Started minus stopped activities; above zero while any activity of the app is visible.
     * Written only on the main thread by the lifecycle callbacks, read from any thread.
     */
    private static volatile int sStartedActivityCount = 0;

    /**
     * Created on first use by their getters and then kept for the life of the process.
     */
    private PendingIntent mGeofencePendingIntent;
    private MYTDbHelper mDbHelper;
    private MYTMediaMixin mMediaMixin;

    // =============================================================================================
    // JSAApplication
    // =============================================================================================

    @Override
    protected void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        sInstance = this;
    }

    @Override
    protected JSAModel constructModel() {
        return new MYTApplicationModel(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // crash reporting before the rest of the set-up, so that is covered too
        MYTRaygunUtil.configure();
        // Installed after the crash reporter, so this handler runs first and then hands the crash
        // on to the reporter's.
        initialiseCrashFlag();

        initialiseImageLoader();
        initialiseFresco();

        // Registered in onCreate, before any activity starts, so every counted stop has a counted
        // start.
        registerActivityLifecycleCallbacks(new ForegroundCounter());

        // the audio notification's pause action
        addBroadcastReceiver(ACTION_PAUSE_AUDIO, new JSABroadcastReceiver() {
            @Override
            public void onReceiveBroadcast(String action, Intent intent) {
                // The shared player; it is created here if nothing has played yet.
                getMediaPlayerMixin().pause();
            }
        });
    }

    @Override
    protected boolean isCheckOnUpgrade() {
        // Opts in to the version check that leads to onUpgrade.
        return true;
    }

    /**
     * Runs on the first start after install or update (oldVersion is -1 on the first start of this
     * app), removing what an older version of the app left on the device.
     */
    @Override
    protected void onUpgrade(int oldVersion, int newVersion) {
        super.onUpgrade(oldVersion, newVersion);
        MYTLocalJobUtil.UpgradeFromOldAppIntentService.startService(this);
    }

    // =============================================================================================
    // Initialisation
    // =============================================================================================

    /**
     * Chained in front of the handler installed before (the crash reporter's, then the system's),
     * which still handles the crash.
     */
    private static void initialiseCrashFlag() {
        // Captured once: a handler that someone else sets later replaces this chain rather than
        // joining it.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                sAppCrashed = true;
                if (previousHandler != null) {
                    // With no previous handler, only the flag is set here.
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * Every image is cached in memory and on disk by default, so the pre-cached loading, header and
     * cover images are found again later without the network.
     */
    private void initialiseImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Cloned from the defaults, so fading images are also cached in memory and on disk.
        sFadeInImageLoaderOptions = new DisplayImageOptions.Builder()
                .cloneFrom(defaultOptions)
                .displayer(new FadeInBitmapDisplayer(IMAGE_FADE_IN_MILLIS))
                .build();

        // The defaults apply to any display call that passes no options of its own.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Without a native library folder (the app hosted on a JVM, e.g. under Robolectric) SoLoader
     * has nothing to load, so Fresco runs on its Java code alone: no native libraries, pooled
     * memory in Java buffers.
     */
    private void initialiseFresco() {
        // A non-null folder means a normal install, where SoLoader can find Fresco's native
        // libraries.
        if (getApplicationInfo().nativeLibraryDir != null) {
            Fresco.initialize(this);
            return;
        }

        // Called before Fresco.initialize, which would otherwise set SoLoader up to look for
        // native libraries.
        SoLoader.setInTestMode();
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config);
    }

    // =============================================================================================
    // Instance API
    // =============================================================================================

    /**
     * Sets up the Facebook SDK for the app id from the build attributes and logs the app
     * activation.
     */
    public void activateFacebook(String facebookAppId) {
        // The id is set before initialising, so the initialisation picks up this id.
        FacebookSdk.setApplicationId(facebookAppId);
        // A second activation skips the initialisation the SDK has already done.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(this);
        }
        AppEventsLogger.activateApp(this, facebookAppId);
    }

    /**
     * The one PendingIntent geofences are added and removed with, so removing finds what was
     * added. Location services fill in the transition, so it must stay mutable (the default at the
     * app's target SDK).
     */
    public synchronized PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent == null) {
            Intent intent = new Intent(this, MYTGeofenceIntentService.class);
            // The component and request code 0 are the same every time, so a call after a process
            // restart matches the intent the system still holds; FLAG_UPDATE_CURRENT keeps that
            // token and refreshes its extras.
            mGeofencePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mGeofencePendingIntent;
    }

    // =============================================================================================
    // Static API
    // =============================================================================================

    public static MYTApplication getApplication() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance;
    }

    public static MYTApplicationModel getApplicationModel() {
        // The cast holds because constructModel always returns an MYTApplicationModel.
        return (MYTApplicationModel) sInstance.getModel();
    }

    /**
     * False until the base context is attached, then whether the build is debuggable.
     */
    public static boolean isDebugging() {
        return sInstance != null && sInstance.isDebug();
    }

    /**
     * Needs sInstance, so it only works after the base context is attached; the class lock makes
     * concurrent first calls share one helper.
     */
    public static synchronized MYTDbHelper getDbHelper() {
        if (sInstance.mDbHelper == null) {
            sInstance.mDbHelper = new MYTDbHelper(getContext());
        }
        return sInstance.mDbHelper;
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static DisplayImageOptions getFadeInImageLoaderOptions() {
        return sFadeInImageLoaderOptions;
    }

    /**
     * The models map only part of the server JSON, so unknown properties are skipped.
     */
    public static synchronized ObjectMapper getJsonMapper() {
        if (sJsonMapper == null) {
            sJsonMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return sJsonMapper;
    }

    public static synchronized Persister getXmlMapper() {
        if (sXmlMapper == null) {
            // Default Persister settings; one instance is shared by all callers.
            sXmlMapper = new Persister();
        }
        return sXmlMapper;
    }

    /**
     * One player for the whole app, so a stop's audio keeps playing between screens.
     */
    public static synchronized MYTMediaMixin getMediaPlayerMixin() {
        // Same lock and create-once rule as getDbHelper.
        if (sInstance.mMediaMixin == null) {
            sInstance.mMediaMixin = new MYTMediaMixin();
        }
        return sInstance.mMediaMixin;
    }

    /**
     * Large and extra large screens count as tablets.
     */
    public static boolean getIsTablet(Context context) {
        return JSADeviceUtil.isLarge(context);
    }

    public static boolean didAppCrash() {
        // Never reset once set, since the process is ending by then.
        return sAppCrashed;
    }

    public static boolean isAppInForeground() {
        // Example: one activity is shown and opens another; the count goes 1, 2 on the new start,
        // then 1 when the first stops, so the app stays in the foreground throughout.
        return sStartedActivityCount > 0;
    }

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells the main thread apart from any other thread, including threads
        // with loopers of their own.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // A posted runnable runs after the current main-thread work, in posting order, so the
            // caller returns before it runs.
            sInstance.getUiThreadHandler().post(runnable);
        }
    }

    // =============================================================================================
    // Foreground tracking
    // =============================================================================================

    private static class ForegroundCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            // Counting start and stop rather than resume and pause: when one activity opens
            // another, the new one starts before the old one stops, so the count never drops to
            // zero in between.
            sStartedActivityCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            sStartedActivityCount--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
