/*
 * Brings the app's configuration and tour list up to date at startup by running a loop over State
 * values. Each step reads flags from the application model, does one piece of work, and returns
 * the next state, until the loop reaches SUCCESS or ERROR. Depending on those flags, network
 * access and the update request, a run may re-parse app data, download the main and per-language
 * app data files, or copy packaged JSON assets into app storage. It then either parses the file
 * into pages, palette, geofences and tours and saves the tours, or reads the tours back from the
 * database. The tour list lives in mTours across steps, is sorted, is handed to the application
 * model and returned, and a collections service is then started with the update flags.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.eo.object.MYTAppPageParent;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.job.MYTDownloadAppDataFileJob;
import com.alsanix.android.server.job.MYTLoadEventsFromServerJob;
import com.alsanix.android.server.model.MYTJsonGeoFence;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

public class MYTLoadConfigJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTTour>> {

    /* CONSTANTS */
    public static final String EXTRA_CHECK_FOR_UPDATES = "EXTRA_CHECK_FOR_UPDATES";

    /* MEMBER VARIABLES */
    private List<MYTTour> mTours;

    /**
     * Read from the bundle at the start of execute. When online, it decides whether
     * processAppStarted goes to DOWNLOAD_CONFIG, and it is passed on to the collections service.
     */
    private boolean mCheckForUpdates;

    /**
     * Set only when processCopyPackagedAppData succeeds. It lets processLoadAppDataFile fall back
     * to LOAD_CONFIG_DB instead of returning to IS_FIRST_TIME and copying again.
     */
    private boolean mPackagedConfigCopied;

    /**
     * Builds the bundle that execute reads. A bundle without this key reads as false, so the
     * server is not checked.
     */
    public static Bundle buildBundle(boolean checkForUpdates) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_CHECK_FOR_UPDATES, checkForUpdates);
        return bundle;
    }

    /**
     * The bundle must be non-null, because getBoolean is called on it directly. Example runs:
     * first launch, online, with checks on goes APP_STARTED, DOWNLOAD_CONFIG, LOAD_CONFIG_FILE,
     * SAVE_CONFIG_DB, SUCCESS. A later offline launch goes APP_STARTED, IS_FIRST_TIME,
     * LOAD_CONFIG_DB, SUCCESS.
     */
    @Override
    public List<MYTTour> execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
        MYTFileUtil.createNoMediaFile();

        //Whether to check the server for updated app data.
        //Also passed on to the post-load jobs.
        mCheckForUpdates = bundle.getBoolean(EXTRA_CHECK_FOR_UPDATES);
        // Cleared at the start of each run, so a copy made by an earlier execute on this instance
        // cannot trigger the database fallback.
        mPackagedConfigCopied = false;

        State state = State.APP_STARTED;
        // Every non-terminal State has a case below, so each pass moves to the state returned by
        // its step. The loop exits only on SUCCESS or ERROR.
        while (state != State.SUCCESS && state != State.ERROR) {
            if (MYTApplication.isDebugging()) {
                JSALogUtil.i("MYTLoadConfigJob.State = " + state);
            }

            //Send job status Broadcast
            MYTApplication.getApplicationModel().dispatchInitialisationEvent(state);

            //Process States
            switch (state) {
                case APP_STARTED:
                    state = processAppStarted(context, handler, stoppableProcess);
                    break;
                case IS_FIRST_TIME:
                    state = processIsFirstTime();
                    break;
                case DOWNLOAD_CONFIG:
                    state = processDownloadAppData(context, handler, stoppableProcess);
                    break;
                case COPY_PACKAGED_CONFIG:
                    state = processCopyPackagedAppData(context);
                    break;
                case LOAD_CONFIG_FILE:
                    state = processLoadAppDataFile(context, handler, stoppableProcess);
                    break;
                case SAVE_CONFIG_DB:
                    state = processSaveToursToDatabase(context, handler, stoppableProcess);
                    break;
                case LOAD_CONFIG_DB:
                    // App data is re-parsed from the stored file here for pages, palette and
                    // geofence flags, but the tours come from the database.
                    // loadAppDataWithoutTours catches its own exceptions, so a parse failure does
                    // not stop the tours from loading.
                    loadAppDataWithoutTours(context, handler, stoppableProcess);
                    state = processLoadToursFromDatabase();
                    break;
                default:
                    break;
            }
        }

        if (MYTApplication.isDebugging()) {
            JSALogUtil.i("MYTLoadConfigJob.State" + " (JOB FINISHED) = " + state);
        }

        // Read before the flags are cleared below, so the collections service still learns that
        // this launch followed an update.
        boolean hasAppUpdated = MYTApplication.getApplicationModel().hasAppUpdated();

        //On completion of Job, ensure 'first launch' and 'app updated' flags are cleared.
        if (state == MYTLoadConfigJob.State.SUCCESS) {
            // A first launch clears both flags, and an update-only launch clears just the update
            // flag. After ERROR neither flag is cleared, so the next launch repeats the
            // first-launch or update path.
            if (MYTApplication.getApplicationModel().isFirstLaunch()) {
                MYTApplication.getApplicationModel().clearFirstLaunch();
                MYTApplication.getApplicationModel().clearAppUpdated();
            } else if (MYTApplication.getApplicationModel().hasAppUpdated()) {
                MYTApplication.getApplicationModel().clearAppUpdated();
            }
        }

        // Sort the tours
        if (mTours != null) {
            // Sorts by MYTTour's natural ordering. This is applied on top of the position order
            // that the database queries return.
            Collections.sort(mTours);
        }

        // Update model
        MYTApplication.getApplicationModel().setTours(mTours, true);
        // mTours may still be null here after an ERROR run, and it is passed to the model as is.
        MYTApplication.getApplicationModel().setHasTours(!JSAArrayUtil.isEmpty(mTours));

        //Initialise Post Load Intent Jobs
        MYTLocalJobUtil.LoadCollectionsIntentService.startService(context, mCheckForUpdates, hasAppUpdated);

        // The result can be a list even when the run ended in ERROR, for example when saving
        // failed after the reload query ran.
        return mTours;
    }

    /**
     * Re-parses app data with MYTParseAppDataJobOld when the model has none, or on a first launch
     * or update. If that parse fails, the whole run ends in ERROR. The remaining outcome depends
     * only on connectivity and mCheckForUpdates.
     */
    private State processAppStarted(Context context, Handler handler, JSAStoppableProcess stoppableProcess) {
        //If we have no current app data, or this is a first launch or update, parse the file first.
        if (MYTApplication.getApplicationModel().getAppData() == null ||
                MYTApplication.getApplicationModel().isFirstLaunch() ||
                MYTApplication.getApplicationModel().hasAppUpdated()) {
            // Stays false if the parse throws, so an exception is treated the same as a false
            // result.
            boolean parseAppJsonJob = false;
            try {
                parseAppJsonJob = new MYTParseAppDataJobOld().execute(context, null, handler, stoppableProcess);
            } catch (Exception e) {
                Log.e("MYT", "Exception MYTParseAppDataJobOld: ", e);
                MYTRaygunUtil.sendException(e);
            }
            if (!parseAppJsonJob) {
                return State.ERROR;
            }
        }

        // Downloading needs both a connection and mCheckForUpdates. For example, being online with
        // checks off still goes to IS_FIRST_TIME.
        if (JSANetworkUtil.isNetworkConnected(context)) {
            if (mCheckForUpdates) {
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Checking for updated app.json");
                }
                return State.DOWNLOAD_CONFIG;
            } else {
                return State.IS_FIRST_TIME;
            }
        } else {
            return State.IS_FIRST_TIME;
        }
    }

    /**
     * On a first launch or update, the packaged assets are copied; otherwise the tours already
     * saved in the database are used.
     */
    private State processIsFirstTime() {
        // First launch or app update, copy the packaged app data
        if (MYTApplication.getApplicationModel().isFirstLaunch() ||
                MYTApplication.getApplicationModel().hasAppUpdated()) {
            return State.COPY_PACKAGED_CONFIG;
        }
        return State.LOAD_CONFIG_DB;
    }

    /**
     * Downloads the main app data file. If it succeeds, the time is recorded as the last update
     * and the per-language downloads follow. If it fails or throws, the run drops to
     * IS_FIRST_TIME, so packaged or stored data is used instead.
     */
    private State processDownloadAppData(Context context, Handler handler, JSAStoppableProcess stoppableProcess) {
        boolean downloadAppJsonJob = false;
        try {
            downloadAppJsonJob = new MYTDownloadAppDataFileJob().execute(context, null, handler, stoppableProcess);
        } catch (Exception e) {
            Log.e("MYT", "Exception MYTDownloadConfigFileJob processDownloadAppData", e);
            MYTRaygunUtil.sendException(e);
        }

        if (downloadAppJsonJob) {
            MYTApplication.getApplicationModel().setLastUpdateTime(System.currentTimeMillis());
            return processDownloadSupportedLanguagesAppData(context, handler, stoppableProcess);
        }

        return State.IS_FIRST_TIME;
    }

    /**
     * Parses the freshly downloaded data to learn the supported languages, then downloads a file
     * for each one. It also loads the events feed when enabled; a feed failure is reported but
     * does not affect the next state. If the parse throws, the method returns IS_FIRST_TIME
     * without reporting.
     */
    private State processDownloadSupportedLanguagesAppData(Context context, Handler handler, JSAStoppableProcess stoppableProcess) {
        MYTParseAppDataJob mytParseAppDataJob = new MYTParseAppDataJob();
        MYTAppData mytAppData;

        try {
            mytAppData = mytParseAppDataJob.execute(context, null, handler, stoppableProcess);
        } catch (Exception e) {
            return State.IS_FIRST_TIME;
        }

        boolean downloadAppJsonJob = true;
        List<String> supportedLanguages = mytAppData.getSupportedLanguages();
        for (String language : supportedLanguages) {
            try {
                // The compound &= always evaluates its right side, so every language is attempted
                // even after one returns false. For example, en returning true and fr returning
                // false leaves the flag false, so the next state is IS_FIRST_TIME. A language
                // whose download throws is reported and leaves the flag as it was.
                downloadAppJsonJob &= new MYTDownloadAppDataFileJob().execute(context, MYTParseAppDataJob.buildBundle(language), handler, stoppableProcess);
            } catch (Exception e) {
                Log.e("MYT", "Exception MYTDownloadConfigFileJob [language : " + language + "]", e);
                List<String> additionalInformation = new ArrayList<>();
                additionalInformation.add("AppPage Language : " + language);
                MYTRaygunUtil.sendException(e, additionalInformation);
            }
        }

        if (mytAppData.isEventsFeedEnabled()) {
            try {
                Bundle bundle = MYTLoadEventsFromServerJob.buildBundle(mytAppData.mEventsFeedUrl);
                new MYTLoadEventsFromServerJob().execute(context, bundle, handler, stoppableProcess);
            } catch (Exception e) {
                Log.e("MYT", "Exception MYTLoadEventsFromServerJob", e);
                MYTRaygunUtil.sendException(e);
            }
        }

        if (downloadAppJsonJob) {
            return State.LOAD_CONFIG_FILE;
        }

        return State.IS_FIRST_TIME;
    }

    /**
     * Lists the root of the assets folder and copies each file whose name contains both "app" and
     * "json" into internal storage. The copied flag holds the result of the last matching file. If
     * no asset matches or listing throws, the result is ERROR.
     */
    private State processCopyPackagedAppData(Context context) {
        boolean copied = false;
        try {
            String[] files = context.getAssets().list("");

            for (String file : files) {
                if (file.contains("app") && file.contains("json")) {
                    copied = copyAppDataFromAssets(context, file);
                }
            }
        } catch (Exception e) {
            Log.e("MYT", "Exception copying APP_JSON_FILE file: ", e);
            MYTRaygunUtil.sendException(e);
        }

        if (copied) {
            mPackagedConfigCopied = true;
            return State.LOAD_CONFIG_FILE;
        }

        return State.ERROR;
    }

    private State processLoadAppDataFile(Context context, Handler handler, JSAStoppableProcess stoppableProcess) {
        try {
            // The current app data is read before the new parse replaces it in the model, so
            // copyValues can carry values over from it.
            MYTAppData mytCurrentAppData = MYTApplication.getApplicationModel().getAppData();
            MYTAppData mytAppData = new MYTParseAppDataJob().execute(context, null, handler, stoppableProcess);
            // The colour palette is built only after copyColorValues and copyValues have run on
            // the new data.
            mytAppData.copyColorValues();
            mytAppData.copyValues(mytCurrentAppData);
            MYTServerRequestUtil.FetchAppImagesIntentService.startService(context, mytAppData.mImagesData);

            /* Set Color Pallet */
            MYTColorPalette mytColorPalette = new MYTColorPalette(mytAppData);
            MYTApplication.getApplicationModel().setColorPalette(mytColorPalette);

            setupAppPages(mytAppData, context, handler, stoppableProcess);

            parseGeoFences(mytAppData, context, handler, stoppableProcess);

            mTours = mytAppData.mTours;

            // Pre-cached images are reset before the new app data is stored in the model.
            MYTApplication.getApplicationModel().resetImagesPreCached();
            mytAppData.clearLists();
            MYTApplication.getApplicationModel().setAppData(mytAppData);

            //Configure tours
            // Set the parent tour for each tour
            if (mTours != null) {
                // Top-level tours are given a null parent; configureTours links the nested tours
                // to their parents.
                configureTours(mTours, null);
            }
        } catch (Exception e) {
            Log.e("MYT", "Exception loading file: " , e);
            MYTRaygunUtil.sendException(e);
        }

        // Any exception above leaves mTours at its previous value, usually null. On a first launch
        // there is no database fallback, so the job fails. If the packaged file was already copied,
        // it falls back to the database. Otherwise it retries via IS_FIRST_TIME.
        if (mTours != null) {
            return State.SAVE_CONFIG_DB;
        }

        if (MYTApplication.getApplicationModel().isFirstLaunch()) {
            return State.ERROR;
        }

        if (mPackagedConfigCopied) {
            return State.LOAD_CONFIG_DB;
        }

        return State.IS_FIRST_TIME;
    }

    /**
     * The primary language's pages come from data that is already parsed. Each other supported
     * language is parsed separately and appended in list order. For example, primary en with
     * supported [en, fr] gives [en, fr]. A language that fails to parse is reported and left out,
     * so the list can be shorter than the supported list.
     */
    private void setupAppPages(MYTAppData mytAppData, Context context, Handler handler, JSAStoppableProcess stoppableProcess) {
        List<MYTAppPage> sortedPages = sortAppPages(mytAppData.getPages());
        MYTAppPageParent mytAppPageParent = new MYTAppPageParent(mytAppData.mPrimaryLanguage, sortedPages);

        ArrayList<MYTAppPageParent> mytAppPageParents = new ArrayList<>();
        mytAppPageParents.add(mytAppPageParent);

        List<String> supportedLanguages = mytAppData.getSupportedLanguages();
        for (String supportedLanguage : supportedLanguages) {
            try {
                // The primary language is already the first entry, so it is skipped here to avoid
                // a duplicate.
                if (supportedLanguage.equals(mytAppData.mPrimaryLanguage)) {
                    continue;
                }

                MYTAppData languageAppData = new MYTParseAppDataJob().execute(context, MYTParseAppDataJob.buildBundle(supportedLanguage), handler, stoppableProcess);
                sortedPages = sortAppPages(languageAppData.getPages());
                mytAppPageParent = new MYTAppPageParent(supportedLanguage, sortedPages);
                mytAppPageParents.add(mytAppPageParent);
            } catch (Exception e) {
                Log.e("MYT", "Exception loading AppJson file [language: " + supportedLanguage + "]", e);
                List<String> additionalInformation = new ArrayList<>();
                additionalInformation.add("AppPage Language : " + supportedLanguage);
                MYTRaygunUtil.sendException(e, additionalInformation);
            }
        }

        MYTApplication.getApplicationModel().setAppPages(mytAppPageParents);
    }

    /**
     * Converts the JSON geofences to database rows. Each row keeps the triggered flag of the
     * stored geofence with the same uniqueId; a geofence not found in the database starts
     * untriggered. The stored set is then replaced wholesale and the model's has-geofences flag is
     * set from the new list.
     */
    private void parseGeoFences(MYTAppData mytAppData, Context context, Handler handler, JSAStoppableProcess stoppableProcess) {
        //Get geofences from the app data
        List<MYTJsonGeoFence> geofenceList = mytAppData.getGeoFences();

        //Compare current Geofence list with database, map items that have same uniqueIds, so they can be updated with current 'triggered' statuses.
        final ArrayList<MYTDbGeoFence> currentDbGeofences = getGeoFencesFromDatabase();
        ArrayList<MYTDbGeoFence> dbGeofenceList = JSAArrayUtil.map(geofenceList, new JSAArrayUtil.MapFunction<MYTJsonGeoFence, MYTDbGeoFence>() {
            @Override
            public MYTDbGeoFence map(MYTJsonGeoFence item) {
                boolean triggered = false;
                // Linear scan per geofence; the first stored match by uniqueId decides the flag.
                for (MYTDbGeoFence dbGeoFence : currentDbGeofences) {
                    if (dbGeoFence.getUniqueId().equals(item.getUniqueId())) {
                        triggered = dbGeoFence.isTriggered();
                        break;
                    }
                }
                return new MYTDbGeoFence(item).setTriggered(triggered);
            }
        });

        //Update geofences
        updateGeofencesInDatabase(dbGeofenceList);

        //Update model
        boolean hasGeoFences = !JSAArrayUtil.isEmpty(dbGeofenceList);
        MYTApplication.getApplicationModel().setHasGeofences(hasGeoFences);
    }

    /**
     * Builds a page tree whose top-level pages keep their first-seen order through the
     * LinkedHashSet. A child is attached to a matching top-level page already in the set.
     * Otherwise its parent is searched in the full input list and, if that parent is top-level,
     * added to the set early. A child whose parent is missing is reported and dropped.
     */
    @NonNull
    private List<MYTAppPage> sortAppPages(@NonNull List<MYTAppPage> pages) {
        Set<MYTAppPage> sortedPages = new LinkedHashSet<>();
        for (MYTAppPage page : pages) {
            if (!page.isChildPage()) {
                sortedPages.add(page);
            } else {
                Integer parentId = page.getParentId();
                boolean found = false;
                for (MYTAppPage sortedPage : sortedPages) {
                    if (sortedPage.mId.equals(parentId)) {
                        sortedPage.addChildPage(page);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (MYTAppPage parentPage : pages) {
                        if (parentPage.mId.equals(parentId)) {
                            parentPage.addChildPage(page);
                            // A parent that is itself a child gets the page attached but is not
                            // added at top level; it appears only under its own parent.
                            if (!parentPage.isChildPage()) {
                                sortedPages.add(parentPage);
                            }
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        List<String> additionalInformation = new ArrayList<>();
                        additionalInformation.add("Child page : " + page.mId);
                        additionalInformation.add("Parent page : " + page.getParentId());
                        MYTRaygunUtil.sendException(new IllegalArgumentException("Could not find parent App Page"), additionalInformation);
                    }
                }
            }
        }
        List<MYTAppPage> returnList = new ArrayList<>(sortedPages);
        orderAppPages(returnList);
        return returnList;
    }

    /**
     * Sorts depth-first: child lists with more than one page are ordered recursively, then the
     * given list is sorted by MYTAppPage's natural ordering.
     */
    private void orderAppPages(@NonNull List<MYTAppPage> appPages) {
        for (MYTAppPage appPage : appPages) {
            if (appPage.getChildPages().size() > 1) {
                orderAppPages(appPage.getChildPages());
            }
        }
        Collections.sort(appPages);
    }

    /**
     * Copies the stored geofences into a fresh ArrayList, which parseGeoFences then reads while
     * building the new rows.
     */
    private ArrayList<MYTDbGeoFence> getGeoFencesFromDatabase() {
        ArrayList<MYTDbGeoFence> currentDbGeofences = new ArrayList<>();
        currentDbGeofences.addAll(MYTGetGeofencesDbJob.execute());
        return currentDbGeofences;
    }

    /**
     * Deletes every stored geofence before inserting the new list, so any geofence missing from
     * the new list is removed along with its triggered flag.
     */
    private Boolean updateGeofencesInDatabase(ArrayList<MYTDbGeoFence> newGeofences) {
        MYTDeleteGeofencesDbJob.execute();
        return MYTInsertOrUpdateGeofencesDbJob.execute(newGeofences);
    }

    /**
     * Saves the parsed tours, then reloads the top-level tours (parent_tour null) ordered by
     * position, so the model holds the database objects. Only the save result decides between
     * SUCCESS and ERROR; if the reload throws after a successful save, the result is still
     * SUCCESS.
     */
    private State processSaveToursToDatabase(Context context, Handler handler, JSAStoppableProcess stoppableProcess) {
        boolean success = false;
        try {
            //Resave tour configuration to database, ensures sub-items are set saved
            success = new MYTSaveConfigDBJob().execute(context, MYTSaveConfigDBJob.buildBundle(mTours), handler, stoppableProcess);

            //Reload our tours from database. Ensures our model is aligned with saved data.
            mTours = MYTApplication.getDbHelper().getTable(MYTTour.class).queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
        } catch (Exception e) {
            Log.e("MYT", "Exception saving tours to database: " , e);
            MYTRaygunUtil.sendException(e);
        }

        if (success) {
            return State.SUCCESS;
        }
        return State.ERROR;
    }

    /**
     * Any list returned by the query gives SUCCESS, including an empty one. If the query throws,
     * mTours keeps its earlier value, which decides the result.
     */
    private State processLoadToursFromDatabase() {
        try {
            mTours = MYTApplication.getDbHelper().getTable(MYTTour.class).queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
        } catch (Exception e) {
            Log.e("MYT", "Exception loading tours from database: " , e);
            MYTRaygunUtil.sendException(e);
        }

        if (mTours != null) {
            return State.SUCCESS;
        }
        return State.ERROR;
    }

    /**
     * Follows the same steps as processLoadAppDataFile, except geofence presence is read from the
     * database without rewriting it and the parsed tours are not used. Every exception is caught
     * and reported here.
     */
    private void loadAppDataWithoutTours(Context context, Handler handler, JSAStoppableProcess stoppableProcess) {
        try {
            MYTAppData mytCurrentAppData = MYTApplication.getApplicationModel().getAppData();
            MYTAppData mytAppData = new MYTParseAppDataJob().execute(context, null, handler, stoppableProcess);
            mytAppData.copyColorValues();
            mytAppData.copyValues(mytCurrentAppData);
            MYTServerRequestUtil.FetchAppImagesIntentService.startService(context, mytAppData.mImagesData);

            /* Set Color Pallet */
            MYTColorPalette mytColorPalette = new MYTColorPalette(mytAppData);
            MYTApplication.getApplicationModel().setColorPalette(mytColorPalette);

            setupAppPages(mytAppData, context, handler, stoppableProcess);

            ArrayList<MYTDbGeoFence> geoFences = getGeoFencesFromDatabase();
            boolean hasGeoFences = !JSAArrayUtil.isEmpty(geoFences);
            MYTApplication.getApplicationModel().setHasGeofences(hasGeoFences);

            mytAppData.clearLists();
            MYTApplication.getApplicationModel().setAppData(mytAppData);
        } catch (Exception e) {
            Log.e("MYT", "Exception loading config file: " , e);
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * Reports the exception, announces ERROR to listeners and returns null in place of a tour
     * list. It does not set the model's tours or clear the first-launch and update flags.
     */
    @Override
    public List<MYTTour> handleException(Context context, Bundle bundle, Exception e, Handler handler, JSAStoppableProcess stoppableProcess) {
        Log.e("MYT", "Exception loading config file: ", e);
        MYTRaygunUtil.sendException(e);
        MYTApplication.getApplicationModel().dispatchInitialisationEvent(State.ERROR);
        // No collections job follows to end the loading screen, so a splash stopped meanwhile
        // sees it ended when it starts again.
        MYTApplication.getApplicationModel().setIsCheckingForUpdates(false);
        return null;
    }

    /**
     * Writes the asset into the app's files directory under the same name, replacing any earlier
     * copy. An IOException while opening or copying returns false. An exception from close or
     * flush in the finally block propagates to the caller, which catches it in
     * processCopyPackagedAppData.
     */
    private boolean copyAppDataFromAssets(Context context, String fileName) throws IOException {
        boolean success;

        AssetManager assets = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(fileName);
            File outFile = new File(context.getFilesDir(), fileName);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            success = true;
        } catch (IOException ex) {
            Log.e("tag", "Failed to move file from assets to local storage: " + fileName, ex);
            MYTRaygunUtil.sendException(ex);
            success = false;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.flush();
                out.close();
            }
        }
        return success;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read. For
     * example, a 2500-byte file is written as 1024, 1024 and 452 bytes.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Tours of type "tour" take sizes and image URLs from their platform data. Non-empty image
     * URLs then override those values, and colours are copied when a colours object exists. Any
     * other type is treated as a container, and its related sub-tours are configured recursively
     * with it as parent.
     */
    private void configureTours(Collection<MYTTour> tours, MYTTour parentTour) {
        for (MYTTour tour : tours) {

            // Link the parent
            tour.mParentTour = parentTour;

            // Update ID
            if (parentTour != null) {
                // Only nested tours get a parent ID; top-level tours keep whatever mParentTourId
                // they were parsed with.
                tour.mParentTourId = parentTour.mID;
            }

            // Configure tour's properties based on the type of tour
            if (tour.mType.equals("tour")) {

                //Attributes from platform object.
                tour.mSize = tour.mPlatformData.mSize;
                tour.mUpdateSize = tour.mPlatformData.mUpdateSize;
                tour.mPreviewMapUrl = tour.mPlatformData.mPreviewMapUrl;
                tour.mThumbImageSmall = tour.mPlatformData.mCoverImageSmallUrl;
                tour.mThumbImageLarge = tour.mPlatformData.mCoverImageLargeUrl;
                // The large cover image is the default for every header variant until the images
                // data overrides it.
                tour.mHeaderImagePortrait = tour.mPlatformData.mCoverImageLargeUrl;
                tour.mHeaderImageLandscape = tour.mPlatformData.mCoverImageLargeUrl;
                tour.mHeaderImagePhone = tour.mPlatformData.mCoverImageLargeUrl;

                //Attributes from images object.
                if (tour.mImagesData != null) {
                    if (!TextUtils.isEmpty(tour.mImagesData.mThumbSmall)) {
                        tour.mThumbImageSmall = tour.mImagesData.mThumbSmall;
                    }
                    if (!TextUtils.isEmpty(tour.mImagesData.mThumbLarge)) {
                        tour.mThumbImageLarge = tour.mImagesData.mThumbLarge;
                    }
                    if (!TextUtils.isEmpty(tour.mImagesData.mHeaderPortrait)) {
                        tour.mHeaderImagePortrait = tour.mImagesData.mHeaderPortrait;
                        // A portrait header also becomes the phone header; a landscape header
                        // changes only the landscape variant.
                        tour.mHeaderImagePhone = tour.mImagesData.mHeaderPortrait;
                    }
                    if (!TextUtils.isEmpty(tour.mImagesData.mHeaderLandscape)) {
                        tour.mHeaderImageLandscape = tour.mImagesData.mHeaderLandscape;
                    }
                }

                //Attributes from colors object.
                if (tour.mColorsData != null) {
                    // Every colour field is copied as is, including empty values, whenever a
                    // colours object exists.
                    tour.mPageBackgroundColor = tour.mColorsData.mPageBackgroundColor;
                    tour.mTitleBarColor = tour.mColorsData.mTitleBarColor;
                    tour.mTextColor = tour.mColorsData.mTextColor;
                    tour.mAccentColor = tour.mColorsData.mAccentColor;
                    tour.mDownloadButtonColor = tour.mColorsData.mDownloadButtonColor;
                    tour.mStartButtonColor = tour.mColorsData.mStartButtonColor;
                    tour.mDeleteButtonColor = tour.mColorsData.mDeleteButtonColor;
                    tour.mCouponButtonColor = tour.mColorsData.mCouponButtonColor;
                    tour.mUseAppColorScheme = tour.mColorsData.mUseAppColorScheme;
                }

            } else {
                if (!JSAArrayUtil.isEmpty(tour.mRelatedSubTours)) {
                    configureTours(tour.mRelatedSubTours, tour);
                }
            }
        }
    }

    /**
     * ERROR and SUCCESS end the loop in execute; each other value selects one step there. Each
     * value is also sent to listeners through dispatchInitialisationEvent.
     */
    public enum State {
        APP_STARTED, IS_FIRST_TIME, DOWNLOAD_CONFIG, COPY_PACKAGED_CONFIG, LOAD_CONFIG_FILE, SAVE_CONFIG_DB, LOAD_CONFIG_DB, ERROR, SUCCESS
    }
}
