/*
 * Holds the application-wide state that the app's components share, in three stores. Flags and
 * timestamps are kept in the default shared preferences. Loaded content (app data, pages, tours,
 * colour palettes, current tour) is kept as persistent properties, keyed by the same strings used
 * as event names. Short-lived runtime state is held in transient fields: collection download and
 * parse tracking, current-tour geofences, billing inventory, user location and listener sets.
 * Several setters also dispatch an event or start the geofence-monitoring or cover-image intent
 * services, and tour lookups walk the nested tour and group tree depth-first.
 */
package com.alsanix.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.eo.object.MYTAppPageParent;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.billing.Inventory;
import com.alsanix.android.util.billing.Purchase;
import com.alsanix.android.util.billing.SkuDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * The central model for the entire MYT application. A single point between all components, delegating events as appropriate
 */

public class MYTApplicationModel extends JSAModel {

    // MODEL DATA
    private static final long serialVersionUID = -3752560823045997670L;
    /**
     * The transient fields below are left out of Java serialization, so after the model is
     * deserialized they start from their defaults rather than from saved values.
     */
    public transient boolean mIsCheckingForUpdates;
    private transient boolean mIsDownloadingCollections;
    private transient boolean mIsParsingCollectionItems;
    /**
     * Ids of the collections currently being downloaded; setDownloadingCollections replaces the
     * whole set and removeDownloadedCollection takes ids out one at a time.
     */
    private transient HashSet<Integer> mDownloadingCollections = new HashSet<>();
    private transient HashSet<Integer> mParsingCollections = new HashSet<>();
    /**
     * Ids waiting to be parsed; only added to here, and handed out as the live set by
     * getCollectionParsingQueue.
     */
    private transient HashSet<Integer> mCollectionParsingQueue = new HashSet<>();
    /**
     * Not transient, unlike the runtime fields around it; clearAppUpdated sets it to the installed
     * versionCode as well as writing that to the preferences.
     */
    private int mAppVersion;
    private transient boolean mIsRefreshingInventory;
    /**
     * Geofence-capable stops of the current tour, filtered by setCurrentTourStops; it is final, so
     * it is only ever cleared and refilled, never replaced.
     */
    private final transient List<MYTGeoFence> mCurrentTourStops = new ArrayList<>();
    /**
     * LinkedHashSet keeps triggers in the order they happened and drops repeats, which are judged
     * by TriggeredTourStopGeofence.equals.
     */
    private final transient Set<TriggeredTourStopGeofence> mTriggeredTourStopGeofences = new LinkedHashSet<>();
    /**
     * Geofence ids that have had a box-A line event during the current tour; reset with the tour
     * stops.
     */
    private final transient HashSet<Integer> mGeofenceLineAEvents = new HashSet<>();
    /**
     * Stops under close monitoring, keyed by stop version group id, so adding a second stop with
     * the same id replaces the first.
     */
    private final transient HashMap<Integer, MYTTourStop> mCloselyMonitoredFences = new HashMap<>();
    /**
     * Download progress from 0 to 100, keyed by tour mVersionGroupID; a tour with no entry makes
     * getDownloadPercentage return null.
     */
    public transient Map<Integer, Integer> downloadPercentages = new HashMap<>();
    /**
     * Three-state switch for the current tour: true or false when set, null when no per-tour
     * choice has been made.
     */
    @Nullable
    private transient Boolean mCurrentTourGeofencesEnabled;
    private transient Set<MYTTourGeofenceListener> mGeofenceListeners = new HashSet<>();
    private transient Set<MYTGeofenceLogListener> mGeofenceLogListeners = new HashSet<>();

    // DATA REQUEST PREFERENCES
    public static final transient String LANGUAGE_PREF = "language_preference";
    public static final transient String IS_FIRST_LAUNCH_PREF = "IS_FIRST_LAUNCH_PREF";
    private static final transient String APP_WIDE_COUPON_USED_PREF = "app_wide_coupon_used_pref";
    public static final transient String IS_FIRST_COLLECTIONS_LAUNCH_PREF = "IS_FIRST_COLLECTIONS_LAUNCH_PREF";
    public static final transient String HAS_COLLECTIONS_PREF = "HAS_COLLECTIONS_PREF";
    private static final transient String PREF_TOUR_GEOFENCES = "pref_tour_geofences";
    private static final transient String PREF_PLAY_STOP_AUDIO_FOR_GEOFENCE = "pref_play_stop_audio_for_geofence";
    public static final transient String IMAGES_PRE_CACHED = "IMAGES_PRE_CACHED";
    public static final transient String LAST_UPDATE_TIME_COLLECTIONS = "last_update_time_collections";
    public static final transient String HAS_GEOFENCES_PREF = "HAS_GEOFENCES_PREF";
    public static final transient String HAS_TOURS_PREF = "HAS_TOURS_PREF";
    public static final transient String APP_VERSION_PREF = "APP_VERSION_PREF";
    public static final transient String LAST_UPDATE_TIME = "last_update_time";
    private static final transient String PACKAGED_DATA_UPDATED_AT_DATE_PREF = "PACKAGED_DATA_UPDATED_AT_DATE_PREF";
    public static final transient long DEFAULT_LAST_UPDATE_TIME = 0;
    public static final transient String USE_MAPS_ONLINE_PREF = "USE_MAPS_ONLINE_PREF";

    // EVENTS
    public static final transient String EVENT_TOUR_COLORS_LOADED = "event_tour_colors_loaded";
    public static final transient String EVENT_APP_COLORS_LOADED = "event_app_colors_loaded";
    public static final transient String EVENT_TOURS_LOADED = "event_tours_loaded";
    public static final transient String EVENT_APP_PAGES_LOADED = "event_app_pages_loaded";
    public static final transient String EVENT_APP_DATA_LOADED = "event_app_data_loaded";
    public static final transient String EVENT_APP_UPDATED = "event_app_updated";
    public static final transient String EVENT_DELETED_TOUR = "event_deleted_tour";
    public static final transient String EVENT_DOWNLOADED_TOUR = "event_downloaded_tour";
    public static final transient String EVENT_DOWNLOADING_TOUR = "event_downloading_tour";
    public static final transient String EVENT_CHECKING_FOR_UPDATES = "event_checking_for_updates";
    public static final transient String CURRENT_TOUR = "current_tour";
    public static final transient String EVENT_TOUR_UPDATED = "event_tour_updated";
    public static final transient String EVENT_INVENTORY_UPDATED = "event_inventory_updated";
    public static final transient String EVENT_DOWNLOADING_COLLECTIONS = "event_downloading_collections";
    public static final transient String EVENT_PARSING_COLLECTION_ITEMS = "event_parsing_collection_items";
    public static final transient String EVENT_GEOFENCE_UPDATED = "EVENT_GEOFENCE_UPDATED";
    public static final transient String EVENT_WIFI_CONNECTED = "EVENT_WIFI_CONNECTED";
    public static final transient String INITIALISATION_EVENT = "initialisation_event";
    public static final transient String INITIALISATION_MESSAGE = "initialisation_message";

    public static final transient String EVENT_DOWNLOAD_PERCENTAGE = "download_percentage";

    /**
     * Supplies the preferences store the base class asks for: the application's default shared
     * preferences, taken from the global application context rather than the context passed to the
     * constructor.
     */
    @Override
    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext());
    }

    /**
     * Constructor for the MYT model object to wire up application-wide components together.
     */
    public MYTApplicationModel(Context context) {
        super(context);
    }

    /**
     * Defaults to true, so a fresh install reports a first launch until clearFirstLaunch stores
     * false.
     */
    public boolean isFirstLaunch() {
        return getCachedBooleanSharedPreference(IS_FIRST_LAUNCH_PREF, true);
    }

    public void clearFirstLaunch() {
        setSharedPreference(IS_FIRST_LAUNCH_PREF, false);
    }

    public boolean isFirstCollectionsLaunch() {
        return getCachedBooleanSharedPreference(IS_FIRST_COLLECTIONS_LAUNCH_PREF, true);
    }

    public void clearFirstCollectionsLaunch() {
        setSharedPreference(IS_FIRST_COLLECTIONS_LAUNCH_PREF, false);
    }

    public boolean hasCollections() {
        return getCachedBooleanSharedPreference(HAS_COLLECTIONS_PREF, false);
    }

    public void setHasCollections(boolean value) {
        setSharedPreference(HAS_COLLECTIONS_PREF, value);
    }

    public boolean imagesPreCached() {
        return getCachedBooleanSharedPreference(IMAGES_PRE_CACHED, false);
    }

    public void clearImagesPreCached() {
        setSharedPreference(IMAGES_PRE_CACHED, true);
    }

    public void resetImagesPreCached() {
        setSharedPreference(IMAGES_PRE_CACHED, false);
    }

    public boolean useMapsOnline() {
        return getCachedBooleanSharedPreference(USE_MAPS_ONLINE_PREF, false);
    }

    public void setUseMapsOnline(boolean value) {
        setSharedPreference(USE_MAPS_ONLINE_PREF, value);
    }

    /**
     * Returns "_" when no language has been chosen.
     */
    public String getPreferredLanguageCode() {
        return getStringSharedPreference(LANGUAGE_PREF, "_");
    }

    /**
     * Compares the installed versionCode with the one last saved by clearAppUpdated. The stored
     * value defaults to 0, so any nonzero versionCode reads as updated until clearAppUpdated runs;
     * e.g. installed 42, stored 41 gives true, and after clearing, 42 against 42 gives false. If
     * the package cannot be looked up it also reports true.
     */
    public boolean hasAppUpdated() {
        PackageInfo pInfo;
        try {
            pInfo = MYTApplication.getContext().getPackageManager().getPackageInfo(MYTApplication.getContext().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("MYT", "Unable to get package name for app update status.", e);
            return true;
        }

        int currentVersion = pInfo.versionCode;
        int prefVersion = getCachedIntSharedPreference(APP_VERSION_PREF, 0);
        JSALogUtil.e("has app updated - current:" + currentVersion + " pref:" + prefVersion);
        return (currentVersion - prefVersion != 0);
    }

    /**
     * Records the installed versionCode so hasAppUpdated returns false until the version changes
     * again; if the package lookup fails nothing is stored.
     */
    public void clearAppUpdated() {
        PackageInfo pInfo;
        try {
            pInfo = MYTApplication.getContext().getPackageManager().getPackageInfo(MYTApplication.getContext().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("MYT", "Unable to get package name for app update status.", e);
            return;
        }

        mAppVersion = pInfo.versionCode;
        setSharedPreference(APP_VERSION_PREF, mAppVersion);
    }

    public boolean isCheckingForUpdates() {
        return mIsCheckingForUpdates;
    }

    /**
     * Dispatches only on a real change, so calling it twice with true fires one event.
     */
    public void setIsCheckingForUpdates(boolean checking) {
        if (mIsCheckingForUpdates == checking) return;

        mIsCheckingForUpdates = checking;
        dispatchEvent(EVENT_CHECKING_FOR_UPDATES, Boolean.valueOf(mIsCheckingForUpdates), true);
    }

    public void dispatchInitialisationEvent(MYTLoadConfigJob.State state) {
        dispatchEvent(INITIALISATION_EVENT, state, true);
    }

    public void dispatchInitialisationMessage(String message) {
        dispatchEvent(INITIALISATION_MESSAGE, message, true);
    }

    public long getLastUpdateTime() {
        return getCachedLongSharedPreference(LAST_UPDATE_TIME, DEFAULT_LAST_UPDATE_TIME);
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        setSharedPreference(LAST_UPDATE_TIME, lastUpdateTime);
    }

    public void setPackagedDataUpdatedAtDate(@NonNull String updatedAtDate) {
        setSharedPreference(PACKAGED_DATA_UPDATED_AT_DATE_PREF, updatedAtDate);
    }

    @Nullable
    public String getPackagedDataUpdatedAtDate() {
        return getStringSharedPreference(PACKAGED_DATA_UPDATED_AT_DATE_PREF, null);
    }

    public long getLastCollectionsUpdateTime() {
        return getCachedLongSharedPreference(LAST_UPDATE_TIME_COLLECTIONS, DEFAULT_LAST_UPDATE_TIME);
    }

    public void setLastCollectionsUpdateTime(long lastUpdateTime) {
        setSharedPreference(LAST_UPDATE_TIME_COLLECTIONS, lastUpdateTime);
    }

    public boolean isDownloadingCollections() {
        return mIsDownloadingCollections;
    }

    /**
     * Same change-only dispatch as setIsCheckingForUpdates, but for the overall
     * collections-download flag.
     */
    public void setIsDownloadingCollections(boolean downloading) {
        if (mIsDownloadingCollections == downloading) return;

        mIsDownloadingCollections = downloading;
        dispatchEvent(EVENT_DOWNLOADING_COLLECTIONS, Boolean.valueOf(mIsDownloadingCollections), true);
    }

    /**
     * Replaces the tracked ids rather than adding to them; duplicate ids in the list collapse into
     * one entry.
     */
    public void setDownloadingCollections(@NonNull List<Integer> collectionIds) {
        mDownloadingCollections.clear();
        mDownloadingCollections.addAll(collectionIds);
    }

    public void removeDownloadedCollection(@NonNull Integer collectionId) {
        mDownloadingCollections.remove(collectionId);
    }

    public boolean isCollectionBeingDownloaded(@NonNull Integer collectionId) {
        return mDownloadingCollections.contains(collectionId);
    }

    public boolean isParsingCollectionItems() {
        return mIsParsingCollectionItems;
    }

    /**
     * Dispatches EVENT_PARSING_COLLECTION_ITEMS only when the flag actually changes.
     */
    public void setIsParsingCollectionItems(boolean parsing) {
        if (mIsParsingCollectionItems == parsing) return;

        mIsParsingCollectionItems = parsing;
        dispatchEvent(EVENT_PARSING_COLLECTION_ITEMS, Boolean.valueOf(mIsParsingCollectionItems), true);
    }

    public void setParsingCollections(@NonNull List<Integer> collectionIds) {
        mParsingCollections.clear();
        mParsingCollections.addAll(collectionIds);
    }

    public void removeParsedCollection(@NonNull Integer collectionId) {
        mParsingCollections.remove(collectionId);
        if (MYTApplication.isDebugging())
            Log.d("model", "removeParsedCollection " + collectionId);
    }

    public boolean isCollectionBeingParsed(@NonNull Integer collectionId) {
        return mParsingCollections.contains(collectionId);
    }

    /**
     * Returns the live set, not a copy, so a caller that drains or edits it changes the model's
     * queue.
     */
    public HashSet<Integer> getCollectionParsingQueue() {
        return mCollectionParsingQueue;
    }

    public void addToCollectionParsingQueue(Integer collectionId) {
        mCollectionParsingQueue.add(collectionId);
    }

    public MYTAppData getAppData() {
        // The EVENT_APP_DATA_LOADED string serves as the persistent-property key, so the getter
        // and setter must use the same constant.
        return (MYTAppData) getPersistentProperty(EVENT_APP_DATA_LOADED);
    }

    public void setAppData(MYTAppData data) {
        if (MYTApplication.isDebugging())
            JSALogUtil.e("MYTApplicationModel - setAppData");
        setPersistentProperty(EVENT_APP_DATA_LOADED, data);
    }

    public List<MYTAppPageParent> getAppPages() {
        return (List<MYTAppPageParent>) getPersistentProperty(EVENT_APP_PAGES_LOADED);
    }

    public void setAppPages(List<MYTAppPageParent> list) {
        if (MYTApplication.isDebugging())
            JSALogUtil.e("MYTApplicationModel - setAppPages");
        // The cast is needed because the property store takes a Serializable; the list passed in
        // must really be serializable at runtime.
        setPersistentProperty(EVENT_APP_PAGES_LOADED, (Serializable) list);
    }

    /**
     * Returns the pages of the first parent whose language starts with lang, so "en" matches
     * "en-NZ". If none matches, it retries once with the primary language, e.g. lang "fr" with
     * primary "en" becomes a second call with "en". That second call cannot recurse again: when
     * lang already equals the primary language and nothing matched, an empty list is returned.
     */
    public List<MYTAppPage> getAppPages(String lang) {
        for (MYTAppPageParent parent : getAppPages()) {
            if (parent.mLanguage.startsWith(lang)) {
                return parent.mPages;
            }
        }
        if (getAppData().mPrimaryLanguage.equals(lang)) {
            return new ArrayList<>();
        }
        return getAppPages(getAppData().mPrimaryLanguage);
    }

    // Determine whether geofences exist for any tours, or not, and set a preference on that
    public void setHasGeofences(boolean geofencesExist) {
        // The flag is always stored, but the monitoring service is started only when geofences
        // exist; passing false leaves any running monitoring untouched.
        setSharedPreference(HAS_GEOFENCES_PREF, geofencesExist);

        if (geofencesExist) {
            JSALogUtil.currentMethod("hasGeofences: " + geofencesExist);

            MYTLocalJobUtil.StartMonitoringGeofencesIntentService.startService(getContext());
        }
    }

    public boolean hasGeoFences() {
        return getCachedBooleanSharedPreference(HAS_GEOFENCES_PREF, false);
    }

    public void dispatchGeofenceUpdatedEvent(Integer tourVersionId) {
        dispatchEvent(EVENT_GEOFENCE_UPDATED, tourVersionId, true);
    }

    /**
     * Stores the switch and starts the monitoring service for either value.
     */
    public void setGlobalTourGeofencesEnabled(boolean enabled) {
        setSharedPreference(PREF_TOUR_GEOFENCES, enabled);
        JSALogUtil.currentMethod("enabled: " + enabled);
        MYTLocalJobUtil.StartMonitoringGeofencesIntentService.startService(getContext());
    }

    public boolean getGlobalTourGeofencesEnabled() {
        // Defaults to true, so tour geofences are on until the user turns them off.
        return getBooleanSharedPreference(PREF_TOUR_GEOFENCES, /* default */ true);
    }

    public void setGlobalAutoPlayStopAudioForGeofence(boolean autoPlay) {
        setSharedPreference(PREF_PLAY_STOP_AUDIO_FOR_GEOFENCE, autoPlay);
    }

    public boolean getGlobalAutoPlayStopAudioForGeofence() {
        return getBooleanSharedPreference(PREF_PLAY_STOP_AUDIO_FOR_GEOFENCE, /* default */ true);
    }

    public MYTColorPalette getColorPalette() {
        return (MYTColorPalette) getPersistentProperty(EVENT_APP_COLORS_LOADED);
    }

    public void setColorPalette(MYTColorPalette palette) {
        if (MYTApplication.isDebugging())
            JSALogUtil.e("MYTApplicationModel - setColorPalette");
        setPersistentProperty(EVENT_APP_COLORS_LOADED, palette);
    }

    public void setTourColorPalette(MYTColorPalette palette) {
        if (MYTApplication.isDebugging())
            JSALogUtil.e("MYTApplicationModel - setTourColorPalette");
        setPersistentProperty(EVENT_TOUR_COLORS_LOADED, palette);
    }

    public MYTColorPalette getTourColorPalette(boolean hasPage) {
        return getTourColorPalette(hasPage, null);
    }

    /**
     * Palette choice, in order: the tour palette whenever hasPage is true; else the override if
     * given; else the current tour's mUseAppColorScheme; else the app palette. For example,
     * hasPage false, no override and a current tour with mUseAppColorScheme false gives the tour
     * palette.
     */
    public MYTColorPalette getTourColorPaletteForTour(boolean hasPage, @Nullable Boolean useAppColorSchemeOverride) {
        if (hasPage) return (MYTColorPalette) getPersistentProperty(EVENT_TOUR_COLORS_LOADED);

        if (useAppColorSchemeOverride != null) {
            return getColorPaletteForTour(useAppColorSchemeOverride);
        }

        // Default to whichever palette is set for the current tour, if there is one
        if (getCurrentTour() != null) {
            return getColorPaletteForTour(getCurrentTour().mUseAppColorScheme);
        }

        return (MYTColorPalette) getPersistentProperty(EVENT_APP_COLORS_LOADED);
    }

    /**
     * Passes the tour's own flag as the override, or null when no tour is given, so the current
     * tour decides instead.
     */
    public MYTColorPalette getTourColorPalette(boolean hasPage, @Nullable MYTTour tour) {
        return getTourColorPaletteForTour(hasPage,
                tour != null ? tour.mUseAppColorScheme : null);
    }

    private MYTColorPalette getColorPaletteForTour(boolean useAppColorScheme) {
        if (useAppColorScheme) {
            return (MYTColorPalette) getPersistentProperty(EVENT_APP_COLORS_LOADED);
        } else {
            return (MYTColorPalette) getPersistentProperty(EVENT_TOUR_COLORS_LOADED);
        }
    }

    /**
     * Stores the list, then starts fetching cover images only when they are not yet pre-cached and
     * the list has at least one entry.
     */
    public void setTours(List<MYTTour> tours, boolean save) {
        if (MYTApplication.isDebugging())
            JSALogUtil.e("MYTApplicationModel - setTours");
        setPersistentProperty(EVENT_TOURS_LOADED, (Serializable) tours);

        if (!imagesPreCached() && !JSAArrayUtil.isEmpty(tours)) {
            MYTServerRequestUtil.FetchCoverImagesIntentService.startService(MYTApplication.getApplication().getApplicationContext(), tours);
        }
    }

    public List<MYTTour> getTours() {
        return (List<MYTTour>) getPersistentProperty(EVENT_TOURS_LOADED);
    }

    /**
     * Get list of children for a parent MYTTour. If the passed MYTTour is null, return the full list of tours.
     */
    public List<MYTTour> getTours(MYTTour parent) {
        try {
            if (parent == null) {
                return getTours();
            }
            return getToursRecursive(getTours(), parent);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Recursive algorithm for retrieving child tours for a given parent object in the hierarchy. Regardless of how deep hierarchy of categories
     * of tours is, this will always find the correct tour regardless of depth.
     */
    private List<MYTTour> getToursRecursive(List<MYTTour> tours, MYTTour parent) {
        List<MYTTour> results = null;
        for (MYTTour tour : tours) {
            if (tour.mID == parent.mID) {
                results = tour.getTours();
            } else if (tour.isGroup()) {
                results = getToursRecursive(tour.getTours(), parent);
            }

            if (results != null) {
                break;
            }
        }
        return results;
    }

    /**
     * Ids -1 and 0 return null at once without searching the tree.
     */
    public MYTTour getTour(int tourVersionId) {
        if (tourVersionId == -1 || tourVersionId == 0) {
            return null;
        }

        return getTourRecursive(getTours(), tourVersionId);
    }

    /**
     * Matches on mVersionGroupID, so a group with that id is returned too, not just a leaf tour. A
     * null list, at the top or inside a group, yields null.
     */
    private MYTTour getTourRecursive(List<MYTTour> tours, int tourVersionId) {
        MYTTour results = null;
        if (tours == null) {
            return null;
        }

        for (MYTTour tour : tours) {
            if (tour.mVersionGroupID == tourVersionId) {
                results = tour;
            } else if (tour.isGroup()) {
                results = getTourRecursive(tour.getTours(), tourVersionId);
            }
            if (results != null) {
                break;
            }
        }
        return results;
    }

    public MYTTour getTour(String sku) {
        return getTourRecursive(getTours(), sku);
    }

    /**
     * Only leaf tours are compared by SKU; groups are only descended into. The first match in
     * depth-first order is returned.
     */
    private MYTTour getTourRecursive(List<MYTTour> tours, String sku) {
        MYTTour results = null;
        for (MYTTour tour : tours) {
            if (tour.isTour() && tour.getSku().equals(sku)) {
                results = tour;
            } else if (tour.isGroup()) {
                results = getTourRecursive(tour.getTours(), sku);
            }
            if (results != null) {
                break;
            }
        }
        return results;
    }

    public boolean hasTours() {
        return getCachedBooleanSharedPreference(HAS_TOURS_PREF, false);
    }

    public void setHasTours(boolean hasTours) {
        setSharedPreference(HAS_TOURS_PREF, hasTours);
    }

    @Nullable
    public MYTTour getCurrentTour() {
        return (MYTTour) getPersistentProperty(CURRENT_TOUR);
    }

    public void setCurrentTour(@NonNull MYTTour tour) {
        setPersistentProperty(CURRENT_TOUR, tour);
    }

    /**
     * Switching tours resets the triggered-stop and box-A event records as well as the stop list,
     * so nothing carries over from the previous tour. A stop is kept only if its geofence is
     * enabled and it has at least one of: a beacon display, a geofence location or a map point.
     * Storing a MYTTourStop in the MYTGeoFence list requires MYTTourStop to be a MYTGeoFence. A
     * null list just leaves everything empty.
     */
    public void setCurrentTourStops(@Nullable List<MYTTourStop> geofences) {
        mCurrentTourStops.clear();
        mTriggeredTourStopGeofences.clear();
        mGeofenceLineAEvents.clear();
        if (geofences != null) {
            for (MYTTourStop tourStop : geofences) {
                if (tourStop.isGeofenceEnabled()
                    && (tourStop.shouldDisplayAsBeacon()
                        || tourStop.hasGeofenceLocation()
                        || tourStop.isPointOnMap())) {
                    mCurrentTourStops.add(tourStop);
                }
            }
        }
    }

    @NonNull
    public List<MYTGeoFence> getCurrentTourGeofences() {
        // Returns a copy, so callers can iterate while setCurrentTourStops rebuilds the internal
        // list.
        return new ArrayList<>(mCurrentTourStops);
    }

    /**
     * Starts the monitoring service on every call, including when the value is cleared to null.
     */
    public void setCurrentTourGeofencesEnabled(@Nullable Boolean currentTourGeofencesEnabled) {
        mCurrentTourGeofencesEnabled = currentTourGeofencesEnabled;
        JSALogUtil.currentMethod("enabled: " + currentTourGeofencesEnabled);
        MYTLocalJobUtil.StartMonitoringGeofencesIntentService.startService(getContext());
    }

    @Nullable
    public Boolean getCurrentTourGeofencesEnabled() {
        return mCurrentTourGeofencesEnabled;
    }

    public void addTriggeredTourStopGeofence(@NonNull MYTTourStop tourStop) {
        // Wraps the stop in a value snapshot; a second trigger of the same tour, stop, position
        // and title leaves the set unchanged.
        mTriggeredTourStopGeofences.add(new TriggeredTourStopGeofence(tourStop));
    }

    @NonNull
    public List<TriggeredTourStopGeofence> getTriggeredTourStopGeofences() {
        // The copy keeps the order in which stops were first triggered.
        return new ArrayList<>(mTriggeredTourStopGeofences);
    }

    public void addGeofenceLineEventForBoxA(int geofenceId) {
        mGeofenceLineAEvents.add(geofenceId);
    }

    public boolean hasGeofenceLineEventForBoxA(int geofenceId) {
        return mGeofenceLineAEvents.contains(geofenceId);
    }

    /**
     * Keyed by the stop's version group id, so removal works with any stop object carrying the
     * same id.
     */
    public void addCloselyMonitoredFence(MYTTourStop tourStop) {
        mCloselyMonitoredFences.put(tourStop.getVersionGroupId(), tourStop);
    }

    public void removeCloselyMonitoredFence(MYTTourStop tourStop) {
        mCloselyMonitoredFences.remove(Integer.valueOf(tourStop.getVersionGroupId()));
    }

    @NonNull
    public List<MYTTourStop> getCloselyMonitoredFences() {
        return new ArrayList<>(mCloselyMonitoredFences.values());
    }

    public void clearCloselyMonitoredFences() {
        mCloselyMonitoredFences.clear();
    }

    public Integer getDownloadPercentage(MYTTour tour) {
        return downloadPercentages.get(tour.mVersionGroupID);
    }

    /**
     * Values from 0 to 100 inclusive are stored and announced with the tour as payload. Any other
     * value, e.g. -1 or 101, removes the tour's entry without an event, and getDownloadPercentage
     * then returns null.
     */
    public void setDownloadPercentage(int progress, MYTTour tour) {
        if (progress <= 100 && progress >= 0) {
            downloadPercentages.put(tour.mVersionGroupID, progress);
            dispatchEvent(EVENT_DOWNLOAD_PERCENTAGE, tour);
        } else {
            if (downloadPercentages.containsKey(tour.mVersionGroupID))
                downloadPercentages.remove(tour.mVersionGroupID);
        }
    }

    public void tourUpdated(MYTTour updatedTour) {
        if (MYTApplication.isDebugging())
            JSALogUtil.currentMethod("MYTApplicationModel - Tour updated: " + updatedTour.mName + updatedTour.mVersionGroupID, "MYT");
        dispatchEvent(EVENT_TOUR_UPDATED, updatedTour, true);
    }

    public boolean isRefreshingInventory() {
        return mIsRefreshingInventory;
    }

    public void setRefreshingInventory(boolean refreshingInventory) {
        // Unlike the other flag setters, this one dispatches no event.
        mIsRefreshingInventory = refreshingInventory;
    }

    private transient Inventory mInventory;

    public Inventory getInventory() {
        return mInventory;
    }

    /**
     * Replaces the full inventory and always dispatches EVENT_INVENTORY_UPDATED, even when the
     * same object is set again.
     */
    public void setInventory(Inventory inventory) {
        mInventory = inventory;
        dispatchEvent(EVENT_INVENTORY_UPDATED);
    }

    // IAB Inventory is fetched in parts, this method will combine other partial inventories as they become available
    private transient Inventory mPartialInventory;

    /**
     * The first part is adopted as the accumulator object itself. Each later part has its SKU
     * details and purchases added into that first object, so the caller's first Inventory is
     * changed by later merges. clearPartialInventory resets this, so the next part starts a fresh
     * accumulation.
     */
    public void setPartialInventory(Inventory partialInventory) {
        if (mPartialInventory == null) {
            mPartialInventory = partialInventory;
        } else {
            for (SkuDetails sku : partialInventory.getAllSkuDetails()) {
                mPartialInventory.addSkuDetails(sku);
            }
            for (Purchase purchase : partialInventory.getAllPurchases()) {
                mPartialInventory.addPurchase(purchase);
            }
        }
    }

    public Inventory getPartialInventory() {
        return mPartialInventory;
    }

    public void clearPartialInventory() {
        mPartialInventory = null;
    }

    /**
     * Returns false while no inventory has been set, so a tour reads as unpurchased until billing
     * data arrives.
     */
    public boolean isTourPurchased(MYTTour tour) {
        if (mInventory == null) return false;

        return mInventory.hasPurchase(tour.getSku());
    }

    /**
     * Returns an empty list when no tours are loaded. Otherwise it collects the SKUs of leaf tours
     * in depth-first order.
     */
    public List<String> getAllSkus() {
        List<String> skus = new ArrayList<>();
        List<MYTTour> tours = getTours();
        if (tours == null) return skus;

        getAllSkusRecursive(skus, tours);
        return skus;
    }

    /**
     * Any entry that is not a tour is treated as a container and its child list is walked.
     */
    public void getAllSkusRecursive(List<String> skus, List<MYTTour> tours) {
        for (MYTTour tour : tours) {
            if (tour.isTour()) {
                skus.add(tour.getSku());
            } else {
                getAllSkusRecursive(skus, tour.getTours());
            }
        }
    }

    /**
     * Immutable snapshot of a triggered stop, copied from the MYTTourStop when it is created.
     * Later changes to the stop do not change it, which keeps its hash stable inside the
     * LinkedHashSet.
     */
    public static class TriggeredTourStopGeofence {
        private final int mTourId;
        private final int mStopId;
        private final int mPosition;
        @NonNull
        private final String mTitle;

        public TriggeredTourStopGeofence(@NonNull MYTTourStop tourStop) {
            mTourId = tourStop.getTourVersionGroupId();
            mStopId = tourStop.getVersionGroupId();
            mPosition = tourStop.getPosition();
            mTitle = tourStop.getTitle();
        }

        public int getTourId() {
            return mTourId;
        }

        public int getStopId() {
            return mStopId;
        }

        public int getPosition() {
            return mPosition;
        }

        @NonNull
        public String getTitle() {
            return mTitle;
        }

        /**
         * Equal only when tour id, stop id, position and title all match, so the same stop with a
         * changed title counts as a new trigger.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TriggeredTourStopGeofence that = (TriggeredTourStopGeofence) o;
            if (mTourId != that.mTourId) return false;
            if (mStopId != that.mStopId) return false;
            if (mPosition != that.mPosition) return false;
            return mTitle.equals(that.mTitle);
        }

        @Override
        public int hashCode() {
            int result = mTourId;
            result = 31 * result + mStopId;
            result = 31 * result + mPosition;
            result = 31 * result + mTitle.hashCode();
            return result;
        }
    }

    public void wifiConnected() {
        if (MYTApplication.isDebugging())
            JSALogUtil.currentMethod("MYTApplicationModel | wifiConnected");
        // The payload is always true; the event only signals that Wi-Fi connected.
        dispatchEvent(EVENT_WIFI_CONNECTED, true, true);
    }

    private transient Location mUserLocation;

    /**
     * The last known location is held in memory only and is null until first set.
     */
    public void setUserLocation(Location location) {
        mUserLocation = location;
    }

    public Location getUserLocation() {
        return mUserLocation;
    }

    public void addGeofenceListener(@NonNull MYTTourGeofenceListener listener) {
        // Listeners are kept in a HashSet, so adding one twice registers it once and notification
        // order is not defined.
        mGeofenceListeners.add(listener);
    }

    public void removeGeofenceListener(@NonNull MYTTourGeofenceListener listener) {
        mGeofenceListeners.remove(listener);
    }

    @NonNull
    public List<MYTTourGeofenceListener> getGeofenceListeners() {
        // Returns a copy, so a listener can remove itself while the list is being walked.
        return new ArrayList<>(mGeofenceListeners);
    }

    public void addGeofenceLogListener(@NonNull MYTGeofenceLogListener listener) {
        mGeofenceLogListeners.add(listener);
    }

    public void removeGeofenceLogListener(@NonNull MYTGeofenceLogListener listener) {
        mGeofenceLogListeners.remove(listener);
    }

    @NonNull
    public List<MYTGeofenceLogListener> getGeofenceLogListeners() {
        return new ArrayList<>(mGeofenceLogListeners);
    }

    public boolean hasUsedAppWideCoupon() {
        // Defaults to false until setHasUsedAppWideCoupon stores true.
        return getCachedBooleanSharedPreference(APP_WIDE_COUPON_USED_PREF, false);
    }

    public void setHasUsedAppWideCoupon(boolean hasUsed) {
        setSharedPreference(APP_WIDE_COUPON_USED_PREF, hasUsed);
    }
}
