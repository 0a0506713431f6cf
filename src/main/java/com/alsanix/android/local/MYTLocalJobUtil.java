/*
 * Wraps each local background job in a runnable form: an async task that runs a fresh job instance
 * with a Context and an argument bundle, or an intent service that is given the job class and is
 * started through a static startService helper. Callers pass typed arguments, which each job's own
 * static buildBundle packs into the bundle handed to the base class. Every intent service goes
 * through LoggedBackgroundJobIntentService, so all of them share one job-count and delay setup
 * that depends on whether the application is in debugging mode. Tasks built without a Context
 * parameter use the application-wide context from MYTApplication.
 */
package com.alsanix.android.local;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.job.MYTGenerateShareScoreUrlJob;
import com.alsanix.android.local.job.MYTGetCategoriesDbJob;
import com.alsanix.android.local.job.MYTGetCollectionItemDbJob;
import com.alsanix.android.local.job.MYTGetCollectionItemsForMapDbJob;
import com.alsanix.android.local.job.MYTGetCollectionsDbJob;
import com.alsanix.android.local.job.MYTGetScoreSummaryJob;
import com.alsanix.android.local.job.MYTGetTourFromDBJob;
import com.alsanix.android.local.job.MYTGetTourHasQuizzesJob;
import com.alsanix.android.local.job.MYTGetTourStopDBJob;
import com.alsanix.android.local.job.MYTImportImageJob;
import com.alsanix.android.local.job.MYTInsertUsersAnswerJob;
import com.alsanix.android.local.job.MYTLoadCollectionsJob;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.local.job.MYTLoadEventsFromFileJob;
import com.alsanix.android.local.job.MYTLoadTourStopImageJob;
import com.alsanix.android.local.job.MYTLoadToursFromDBJob;
import com.alsanix.android.local.job.MYTMonitorGeofencesJob;
import com.alsanix.android.local.job.MYTParseAppDataJobOld;
import com.alsanix.android.local.job.MYTParseAppPagesJob;
import com.alsanix.android.local.job.MYTResetQuizForTourJob;
import com.alsanix.android.local.job.MYTSetYourStopQuizCorrectJob;
import com.alsanix.android.local.job.MYTUpdateToursWithInventoryPricesJob;
import com.alsanix.android.local.job.MYTUpgradeFromOldAppJob;
import com.alsanix.android.ui.collectionmap.MYTMapCollectionItem;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

/**
 * Holds no state of its own; it only groups nested task and service classes, each bound to exactly
 * one job type.
 */
public class MYTLocalJobUtil {
    /**
     * The intent service that runs the upgrade job; it takes no arguments, so no bundle is built.
     */
    public static class UpgradeFromOldAppIntentService extends LoggedBackgroundJobIntentService {
        public UpgradeFromOldAppIntentService() {
            super(MYTUpgradeFromOldAppJob.class);
        }

        /**
         * Starts the service through the inherited two-argument startService, passing the concrete
         * class so the base knows which service to launch.
         */
        public static void startService(Context context) {
            startService(context, UpgradeFromOldAppIntentService.class);
        }
    }

    //region Categories
    public static class GetCategoriesAsyncTask extends JSABackgroundJobAsyncTask<List<MYTDbCategory>> {
        /**
         * Takes no Context because it uses the application context, so callers outside an activity
         * or fragment can still create it; the tour id is packed into the bundle by the job
         * itself.
         */
        public GetCategoriesAsyncTask(int tourId) {
            super(new MYTGetCategoriesDbJob(), MYTApplication.getContext(), MYTGetCategoriesDbJob.buildBundle(tourId));
        }

        @Override
        protected void onPostExecute(List<MYTDbCategory> result) {
            // The base handling must run first so the result still reaches the base class before
            // the debug log prints the list size, or null when the job returned no list.
            super.onPostExecute(result);

            // Testing
            if (MYTApplication.isDebugging()) Log.d("MYT", "GetCategoriesAsyncTask: " + (result != null ? result.size() : null));
        }
    }
    //endregion

    //region Tours
    public static class GetTourStopDBAsyncTask extends JSABackgroundJobAsyncTask<MYTTourStop> {
        /**
         * Unlike most tasks here, the caller must supply a non-null Context, which is passed to
         * the base class together with the stop id bundle.
         */
        public GetTourStopDBAsyncTask(@NonNull Context context, int id) {
            super(new MYTGetTourStopDBJob(), context, MYTGetTourStopDBJob.buildBundle(id));
        }
    }

    /**
     * Result is a single tour looked up by the given id; the Context comes from the caller rather
     * than the application.
     */
    public static class GetTourFromDBAsyncTask extends JSABackgroundJobAsyncTask<MYTTour> {
        public GetTourFromDBAsyncTask(Context context, int id) {
            super(new MYTGetTourFromDBJob(), context, MYTGetTourFromDBJob.buildBundle(id));
        }
    }

    /**
     * Takes no arguments; the job class alone decides what is loaded.
     */
    public static class LoadToursFromDBIntentService extends LoggedBackgroundJobIntentService {
        public LoadToursFromDBIntentService() {
            super(MYTLoadToursFromDBJob.class);
        }

        public static void startService(Context context) {
            startService(context, LoadToursFromDBIntentService.class);
        }
    }
    //endregion

    //region User answer/score
    public static class InsertUserAnswerIntentService extends LoggedBackgroundJobIntentService {
        public InsertUserAnswerIntentService() {
            super(MYTInsertUsersAnswerJob.class);
        }

        /**
         * Both ids are packed by the job's buildBundle, so the key names stay defined in one
         * place, the job, and not here.
         */
        public static void startService(Context context, long questionId, long answerId) {
            startService(context, InsertUserAnswerIntentService.class,
                    MYTInsertUsersAnswerJob.buildBundle(questionId, answerId));
        }
    }

    /**
     * The result type is the summary class nested inside the score job, so the job and the task
     * always agree on its shape.
     */
    public static class GetQuizScoreSummaryAsyncTask extends JSABackgroundJobAsyncTask<MYTGetScoreSummaryJob.MYTQuizScoreSummary> {
        public GetQuizScoreSummaryAsyncTask(long tourId) {
            super(new MYTGetScoreSummaryJob(), MYTApplication.getContext(), MYTGetScoreSummaryJob.buildBundle(tourId));
        }
    }

    public static class ResetTourIntentService extends LoggedBackgroundJobIntentService {
        public ResetTourIntentService() {
            super(MYTResetQuizForTourJob.class);
        }

        /**
         * The tour id is an int here, while the score and quiz lookups take a long tour id.
         */
        public static void startService(final Context context, int tourId) {
            startService(context, ResetTourIntentService.class, MYTResetQuizForTourJob.buildBundle(tourId));
        }
    }

    /**
     * Yields a Boolean result from the quiz check job for the given tour; the id is widened to
     * long by the constructor signature.
     */
    public static class GetTourHasQuizzesAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        public GetTourHasQuizzesAsyncTask(long tourId) {
            super(new MYTGetTourHasQuizzesJob(), MYTApplication.getContext(), MYTGetTourHasQuizzesJob.buildBundle(tourId));
        }
    }

    public static class SetTourStopQuizCorrectIntentService extends LoggedBackgroundJobIntentService {
        public SetTourStopQuizCorrectIntentService() {
            super(MYTSetYourStopQuizCorrectJob.class);
        }

        /**
         * Records for one stop whether its quiz was answered correctly; both values travel in the
         * bundle.
         */
        public static void startService(Context context, long tourStopId, boolean isCorrect) {
            startService(context, SetTourStopQuizCorrectIntentService.class,
                    MYTSetYourStopQuizCorrectJob.buildBundle(tourStopId, isCorrect));
        }
    }
    //endregion

    //region Categories / collections
    public static class GetCollectionItemAsyncTask extends JSABackgroundJobAsyncTask<MYTDbCollectionItem> {
        /**
         * Loads one collection item by id using the application context.
         */
        public GetCollectionItemAsyncTask(int id) {
            super(new MYTGetCollectionItemDbJob(), MYTApplication.getContext(), MYTGetCollectionItemDbJob.buildBundle(id));
        }

        @Override
        protected void onPostExecute(MYTDbCollectionItem result) {
            // Only calls the base handling; unlike the list tasks it writes no debug log.
            super.onPostExecute(result);
        }
    }

    public static class GetAllCollectionsAsyncTask extends JSABackgroundJobAsyncTask<List<MYTDbCollection>> {
        public GetAllCollectionsAsyncTask() {
            // Uses the two-argument base constructor, so no bundle is passed: the job lists every
            // collection without input.
            super(new MYTGetCollectionsDbJob(), MYTApplication.getContext());
        }

        @Override
        protected void onPostExecute(List<MYTDbCollection> result) {
            super.onPostExecute(result);

            // Testing
            if (MYTApplication.isDebugging()) Log.d("MYT", "GetAllCollectionsAsyncTask: " + (result != null ? result.size() : null));
        }
    }

    public static class GetCollectionItemsForMapAsyncTask extends JSABackgroundJobAsyncTask<List<MYTMapCollectionItem>> {
        public GetCollectionItemsForMapAsyncTask(int collectionId, MYTDbCategory filterCategory, String filterTerm) {
            // The collection id, category and search term are all packed by the job's buildBundle;
            // how a missing category or term is treated is up to that job.
            super(new MYTGetCollectionItemsForMapDbJob(), MYTApplication.getContext(),
                    MYTGetCollectionItemsForMapDbJob.buildBundle(collectionId, filterCategory, filterTerm));
        }

        @Override
        protected void onPostExecute(List<MYTMapCollectionItem> result) {
            // As in the other list tasks, the base handling runs before the debug log of the
            // result size, which prints null for a missing list.
            super.onPostExecute(result);

            // Testing
            if (MYTApplication.isDebugging()) Log.d("MYT", "GetCollectionItemsForMapAsyncTask: " + (result != null ? result.size() : null));
        }
    }
    //endregion

    //region Collections
    public static class LoadCollectionsIntentService extends LoggedBackgroundJobIntentService {
        public LoadCollectionsIntentService() {
            super(MYTLoadCollectionsJob.class);
        }

        public static void startService(Context context, boolean forceRefresh, boolean parseFile) {
            // Both flags are passed through to the job untouched; this class does not interpret
            // them.
            startService(context, LoadCollectionsIntentService.class, MYTLoadCollectionsJob.buildBundle(forceRefresh, parseFile));
        }

        @Override @SuppressWarnings("deprecation")
        public void onTaskRemoved(Intent rootIntent) {
            super.onTaskRemoved(rootIntent);

            // Clear all notifications when the app's task is removed
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }
    //endregion

    //region Images
    public static class ImportImageAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        public ImportImageAsyncTask(Context context, Uri imageUri, String fileName,
                                    int requestedWidth, int requestedHeight, boolean resample) {
            // Passes the image source, the target file name, the requested size and the resample
            // flag to the import job; the result is a Boolean.
            super(new MYTImportImageJob(), context, MYTImportImageJob.buildBundle(imageUri, fileName, requestedWidth, requestedHeight, resample));
        }
    }

    public static class LoadTourStopImageAsyncTask extends JSABackgroundJobAsyncTask<Bitmap> {
        public LoadTourStopImageAsyncTask(Context context, Bitmap imageBitmap) {
            // Hands an already decoded bitmap to the job in the bundle and gets a Bitmap back as
            // the result.
            super(new MYTLoadTourStopImageJob(), context, MYTLoadTourStopImageJob.buildBundle(imageBitmap));
        }
    }
    //endregion

    //region Events
    public static class LoadCalendarEventsAsyncTask extends JSABackgroundJobAsyncTask<List<MYTEvent>> {
        public LoadCalendarEventsAsyncTask(@NonNull Context context) {
            // Needs a non-null Context and no bundle, as the events job takes no input.
            super(new MYTLoadEventsFromFileJob(), context);
        }
    }
    //endregion

    //region Geofencing
    public static class StartMonitoringGeofencesIntentService extends LoggedBackgroundJobIntentService {
        public StartMonitoringGeofencesIntentService() {
            // Starts the geofence job with no arguments; like the other services, it uses the
            // shared debug-dependent setup.
            super(MYTMonitorGeofencesJob.class);
        }

        public static void startService(Context context) {
            startService(context, StartMonitoringGeofencesIntentService.class);
        }
    }
    //endregion

    //region Quiz leaderboard
    public static class GenerateShareUrlAsyncTask extends JSABackgroundJobAsyncTask<String> {
        public GenerateShareUrlAsyncTask(MYTGenerateShareScoreUrlJob.Params shareParams) {
            // The share parameters object goes into the bundle through the job's buildBundle, and
            // the task yields the generated URL as a String.
            super(new MYTGenerateShareScoreUrlJob(), MYTApplication.getContext(), MYTGenerateShareScoreUrlJob.buildBundle(shareParams));
        }
    }
    //endregion

    //region Inventory Prices
    public static class UpdateToursWithInventoryPrices extends LoggedBackgroundJobIntentService {
        public UpdateToursWithInventoryPrices() {
            // Service that runs the inventory price update job over the tours; it takes no
            // arguments.
            super(MYTUpdateToursWithInventoryPricesJob.class);
        }

        public static void startService(Context context) {
            startService(context, UpdateToursWithInventoryPrices.class);
        }
    }
    //endregion

    //region Other
    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {
        /**
         * Base for every service here; it is private, so only the nested classes of this util can
         * extend it.
         */
        LoggedBackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> serviceJobClass) {
            // Passes 1 as the second argument, the same slot the other constructor names
            // maxServiceJobs. The third argument is 30000L when MYTApplication.isDebugging() is
            // true and 0L otherwise, so a release build gets 0.
            super(serviceJobClass,
                    1,
                    MYTApplication.isDebugging() ? 30000L : 0L); // 30 sec
        }

        LoggedBackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> serviceJobClass, int maxServiceJobs) {
            // Same as the one-argument form, but the caller picks the job count; the third
            // argument follows the same debug rule.
            super(serviceJobClass, maxServiceJobs, MYTApplication.isDebugging() ? 30000L : 0L); // 30 sec
        }
    }

    public static class LoadAppDataAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        /**
         * Runs the old app data parsing job once as an async task with the caller's Context; the
         * same job also backs LoadAppDataIntentService.
         */
        public LoadAppDataAsyncTask(Context context) {
            super(new MYTParseAppDataJobOld(), context);
        }
    }

    public static class LoadAppDataIntentService extends LoggedBackgroundJobIntentService {
        /**
         * Service form of the same app data job that LoadAppDataAsyncTask runs, for callers that
         * start it through an Intent.
         */
        public LoadAppDataIntentService() {
            super(MYTParseAppDataJobOld.class);
        }

        public static void startService(Context context) {
            startService(context, LoadAppDataIntentService.class);
        }
    }

    @Deprecated
    public static class LoadAppPagesIntentService extends LoggedBackgroundJobIntentService {
        /**
         * Runs the app pages parsing job; the class is marked deprecated but can still be started.
         */
        public LoadAppPagesIntentService() {
            super(MYTParseAppPagesJob.class);
        }

        public static void startService(Context context) {
            startService(context, LoadAppPagesIntentService.class);
        }
    }

    public static class LoadConfigIntentService extends LoggedBackgroundJobIntentService {
        public LoadConfigIntentService() {
            super(MYTLoadConfigJob.class);
        }

        /**
         * The delay flag is packed into the bundle and handed to the config job, which decides
         * what it means.
         */
        public static void startService(Context context, boolean delayLoad) {
            startService(context, LoadConfigIntentService.class, MYTLoadConfigJob.buildBundle(delayLoad));
        }
    }
    //endregion
}
