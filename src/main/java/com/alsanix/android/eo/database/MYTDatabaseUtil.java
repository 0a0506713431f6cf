/*
 * Wraps each local database job in a ready-made runner, so a caller only picks a class and passes
 * arguments. Each runner builds a fresh job and turns its arguments into a bundle through that
 * job's static buildBundle. It then hands both to a JSABackgroundJobAsyncTask subclass, or to a
 * JSABackgroundJobIntentService subclass through the private base declared here. The
 * intent-service runners are started through a static startService that passes only the service
 * class and the bundle, and they get their job from a no-argument constructor. The runners share
 * no state, and some reuse one job class with different bundles, such as MYTDeleteToursJob for a
 * list of tours or for a single tour.
 */
package com.alsanix.android.eo.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.job.MYTDeleteToursJob;
import com.alsanix.android.local.job.MYTGetGeofenceDbJob;
import com.alsanix.android.local.job.MYTGetGeofencesDbJob;
import com.alsanix.android.local.job.MYTInsertOrUpdateGeofenceDbJob;
import com.alsanix.android.local.job.MYTInsertOrUpdateGeofencesDbJob;
import com.alsanix.android.local.job.MYTUpdateTourCouponDBJob;
import com.alsanix.android.local.job.MYTUpdateTourGeofencesDBJob;
import com.alsanix.android.local.job.MYTUpdateToursJob;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

public final class MYTDatabaseUtil {
    /**
     * Base for the three intent services here. The second super argument is the retry count, named
     * maxRetryCount in the second constructor, and the third is the keep-alive time chosen from
     * MYTApplication.isDebugging().
     */
    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {

        // while debugging, the service is kept around for 30 seconds after its job
        LoggedBackgroundJobIntentService(@NonNull JSABackgroundJob<?> job) {
            // Fixes the retry count at 1, so with debugging off this call is super(job, 1, 0L).
            super(job, 1, (MYTApplication.isDebugging()) ?
                    30000L : 0L);
        }

        /**
         * Lets a subclass choose its own retry count while keeping the same debugging keep-alive
         * rule.
         */
        LoggedBackgroundJobIntentService(@NonNull JSABackgroundJob<?> job,
                                         int maxRetryCount) {
            super(job, maxRetryCount, (MYTApplication.isDebugging()) ?
                    30000L : 0L);
        }
    }

    // =============================================================================================
    // DeleteToursIntentService
    // =============================================================================================

    public static class DeleteToursIntentService extends LoggedBackgroundJobIntentService {
        /**
         * A null list stays null in the bundle. Otherwise the tours are copied into a new
         * ArrayList, so buildBundle always gets an ArrayList even when the caller passes some
         * other List type. Later adds or removes on the caller's list do not reach the copy.
         */
        public static void startService(@NonNull final Context context,
                                        @Nullable final List<MYTTour> toursToDelete) {
            startService(context, DeleteToursIntentService.class,
                    MYTDeleteToursJob.buildBundle(toursToDelete == null ? null : new ArrayList<>(toursToDelete)));
        }

        /**
         * The job comes only from this constructor, and its arguments reach it only through the
         * bundle given to startService.
         */
        public DeleteToursIntentService() {
            super(new MYTDeleteToursJob());
        }
    }

    // =============================================================================================
    // DeleteTourFileAsyncTask
    // =============================================================================================

    public static class DeleteTourFileAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        /**
         * Reuses the tour deletion job for one tour through the other buildBundle overload.
         * deleteAssets may be null and is passed into the bundle unchanged.
         */
        public DeleteTourFileAsyncTask(@NonNull final Context context,
                                       @NonNull final MYTTour tourToDelete,
                                       @Nullable final Boolean deleteAssets) {
            super(new MYTDeleteToursJob(), context,
                    MYTDeleteToursJob.buildBundle(tourToDelete, deleteAssets));
        }
    }

    // =============================================================================================
    // UpdateTourCouponDBAsyncTask
    // =============================================================================================

    public static class UpdateTourCouponDBAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        /**
         * Runs the coupon update job for the single tour named by tourId, typed by a Boolean.
         */
        public UpdateTourCouponDBAsyncTask(@NonNull final Context context,
                                           @NonNull final String tourId) {
            super(new MYTUpdateTourCouponDBJob(), context,
                    MYTUpdateTourCouponDBJob.buildBundle(tourId));
        }
    }

    // =============================================================================================
    // UpdateTourGeofencesDBAsyncTask
    // =============================================================================================

    public static class UpdateTourGeofencesDBAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        /**
         * Both flags are nullable and go into the bundle unchanged, together with the tourId that
         * picks the tour.
         */
        public UpdateTourGeofencesDBAsyncTask(@NonNull final Context context,
                                              @NonNull final String tourId,
                                              @Nullable final Boolean destroyTour,
                                              @Nullable final Boolean deleteDependency) {
            super(new MYTUpdateTourGeofencesDBJob(), context,
                    MYTUpdateTourGeofencesDBJob.buildBundle(tourId, destroyTour, deleteDependency));
        }
    }

    // =============================================================================================
    // UpdateToursAsyncTask
    // =============================================================================================

    public static class UpdateToursAsyncTask extends JSABackgroundJobAsyncTask<Integer> {
        /**
         * Needs no arguments and builds no bundle, and it takes its context from MYTApplication
         * rather than from the caller. The task is typed by an Integer, unlike the Boolean tasks
         * here.
         */
        public UpdateToursAsyncTask() {
            super(new MYTUpdateToursJob(), MYTApplication.getContext());
        }
    }

    // =============================================================================================
    // UpdateToursIntentService
    // =============================================================================================

    public static class UpdateToursIntentService extends LoggedBackgroundJobIntentService {
        /**
         * Starts the service with only its class and no bundle, which matches the argument-free
         * tour update job.
         */
        public static void startService(@NonNull final Context context) {
            startService(context, UpdateToursIntentService.class);
        }

        public UpdateToursIntentService() {
            super(new MYTUpdateToursJob());
        }
    }

    // =============================================================================================
    // GetGeofencesAsyncTask
    // =============================================================================================

    public static class GetGeofencesAsyncTask extends JSABackgroundJobAsyncTask<List<MYTDbGeoFence>> {
        /**
         * Builds no bundle, so the job gets no filter, and the task is typed by a list of
         * MYTDbGeoFence.
         */
        public GetGeofencesAsyncTask() {
            super(new MYTGetGeofencesDbJob(), MYTApplication.getContext());
        }
    }

    // =============================================================================================
    // GetGeofenceAsyncTask
    // =============================================================================================

    public static class GetGeofenceAsyncTask extends JSABackgroundJobAsyncTask<MYTDbGeoFence> {
        /**
         * geofenceId may be null and is placed in the bundle unchanged. The task is typed by a
         * single MYTDbGeoFence.
         */
        public GetGeofenceAsyncTask(@Nullable final Integer geofenceId) {
            super(new MYTGetGeofenceDbJob(), MYTApplication.getContext(),
                    MYTGetGeofenceDbJob.buildBundle(geofenceId));
        }
    }

    // =============================================================================================
    // InsertOrUpdateGeofencesAsyncTask
    // =============================================================================================

    public static class InsertOrUpdateGeofencesAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        /**
         * Takes an ArrayList directly, so no copy is made here before buildBundle, unlike
         * DeleteToursIntentService.startService.
         */
        public InsertOrUpdateGeofencesAsyncTask(@Nullable final ArrayList<MYTDbGeoFence> dbGeoFences) {
            super(new MYTInsertOrUpdateGeofencesDbJob(), MYTApplication.getContext(),
                    MYTInsertOrUpdateGeofencesDbJob.buildBundle(dbGeoFences));
        }
    }

    // =============================================================================================
    // InsertOrUpdateGeofenceAsyncTask
    // =============================================================================================

    public static class InsertOrUpdateGeofenceAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {
        /**
         * Single-geofence form of the insert-or-update task, using its own job class instead of
         * the list job.
         */
        public InsertOrUpdateGeofenceAsyncTask(@Nullable final MYTDbGeoFence dbGeoFence) {
            super(new MYTInsertOrUpdateGeofenceDbJob(), MYTApplication.getContext(),
                    MYTInsertOrUpdateGeofenceDbJob.buildBundle(dbGeoFence));
        }
    }

    // =============================================================================================
    // InsertOrUpdateGeofenceIntentService
    // =============================================================================================

    public static class InsertOrUpdateGeofenceIntentService extends LoggedBackgroundJobIntentService {
        /**
         * Takes no Context and starts the service with MYTApplication's context. It builds the
         * same bundle as InsertOrUpdateGeofenceAsyncTask, but the job runs inside the intent
         * service.
         */
        public static void startService(@Nullable final MYTDbGeoFence dbGeoFence) {
            startService(MYTApplication.getContext(), InsertOrUpdateGeofenceIntentService.class,
                    MYTInsertOrUpdateGeofenceDbJob.buildBundle(dbGeoFence));
        }

        public InsertOrUpdateGeofenceIntentService() {
            // The service runs this job on the bundle built in startService.
            super(new MYTInsertOrUpdateGeofenceDbJob());
        }
    }

}
