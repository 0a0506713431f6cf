/*
 * The top-level settings screen: it loads preferences from XML, wires the update, coupon and tour
 * update entries, and syncs the location and auto-play checkboxes from the application model.
 * updateView rebuilds the language list and removes entries that depend on app data and on the
 * build's rental mode, on every start and again when app data loads. Shared preference changes and
 * model events are handled only between onStart and onStop. The host activity must implement
 * FragmentListener: it shows the coupon dialog and requests location permission, then reports the
 * outcome through handleLocationPermissionResult. Any running tour update task is cancelled when
 * the view is destroyed.
 */
package com.alsanix.android.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.ui.MYTSettingsActivity;
import com.alsanix.android.ui.MYTSplashActivity;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

/**
 * Settings Fragment for the top level preference fragment on the settings activity
 */
public class MYTSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Key used by the checkbox lookup, the change listener and the permission result, which must
     * all agree on it.
     */
    private static final String PREFERENCE_LOCATION = "location_preference";

    /**
     * Callbacks the host activity must provide; the coupon and location entries call them
     * directly.
     */
    public interface FragmentListener {
        void showEnterCouponDialog();
        void checkLocationPermission(boolean enable);
    }

    /**
     * Arguments are an empty bundle; the fragment reads everything it needs from the application
     * model.
     */
    public static MYTSettingsFragment newInstance() {
        Bundle bundle = new Bundle();
        MYTSettingsFragment advancedSettingsFragment = new MYTSettingsFragment();
        advancedSettingsFragment.setArguments(bundle);
        return advancedSettingsFragment;
    }

    private FragmentListener mFragmentListener;

    private UpdateToursTask mUpdateToursTask;

    private ArrayList<String> mSupportedLanguageCodes = new ArrayList<>();
    private ArrayList<String> mSupportedLanguageNames = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the attaching context does not implement
        // FragmentListener.
        mFragmentListener = (FragmentListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        // Text size
        findPreference("text_size_preference");

        // Check for updates
        findPreference("check_for_updates").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The checks run in order: no network, collections still downloading, then items
                // still being parsed. The analytics event is sent and the update flow started only
                // when none applies.
                if (!JSANetworkUtil.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                } else if (MYTApplication.getApplicationModel().isDownloadingCollections()) {
                    Toast.makeText(getActivity(), getString(R.string.collection_updates_downloading), Toast.LENGTH_SHORT).show();
                } else if (MYTApplication.getApplicationModel().isParsingCollectionItems()) {
                    Toast.makeText(getActivity(), getString(R.string.collections_being_loaded), Toast.LENGTH_SHORT).show();
                } else {
                    sendGAEvent("settings_check_for_updates","/app/%s/settings/check_for_updates",0L);
                    MYTSplashActivity.startActivityForUpdates(getActivity());
                }
                // Returning true marks the click as handled in every branch, including the ones
                // that only show a toast.
                return true;
            }
        });

        findPreference("enter_coupon").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Relies on mFragmentListener having been set in onAttach.
                mFragmentListener.showEnterCouponDialog();
                return true;
            }
        });

        // Check for Tour updates
        findPreference("check_for_tour_updates").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!JSANetworkUtil.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                } else {
                    // Only network state is checked here; startUpdateToursTask itself cancels any
                    // task still running.
                    startUpdateToursTask();
                }
                return true;
            }
        });

        // Location preference property
        ((CheckBoxPreference) findPreference(PREFERENCE_LOCATION)).setChecked(MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled());

        // Auto play stop audio preference
        ((CheckBoxPreference) findPreference("auto_play_stop_audio_preference")).setChecked(MYTApplication.getApplicationModel().getGlobalAutoPlayStopAudioForGeofence());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so events and preference changes are handled only
        // while the fragment is started.
        MYTApplication.getApplicationModel().registerListener(this);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Rerun on every start so the screen reflects whatever app data is loaded now.
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cancelUpdateToursTask();
    }

    private void updateView() {

        // Cleared first because updateView runs on every start and on every app data event;
        // without this the lists would grow duplicates.
        mSupportedLanguageCodes.clear();
        mSupportedLanguageNames.clear();

        // Add static supported languages
        String[] languageArray = MYTConstants.SUPPORTED_LANGUAGE_CODES;
        mSupportedLanguageCodes.addAll(Arrays.asList(languageArray));

        // Add local language names
        String[] languageNamesArray = getResources().getStringArray(R.array.supported_language_names);
        // Names are paired with codes by index, so the resource array must match
        // SUPPORTED_LANGUAGE_CODES in order and length.
        mSupportedLanguageNames.addAll(Arrays.asList(languageNamesArray));

        // Check dynamic language codes that may now be required for the caller to use
        if (MYTApplication.getApplicationModel().getAppData() != null) {
            // Each code from app data that is not already listed is appended, named by
            // Locale.getDisplayLanguage in the device locale. For example, "fr" on an English
            // device adds "French".
            for (String suppportedLanguageIso2Code : MYTApplication.getApplicationModel().getAppData().getSupportedLanguages()) {
                boolean found = false;
                for (String languageCode : mSupportedLanguageCodes) {
                    if (languageCode.equals(suppportedLanguageIso2Code)) {
                        found = true;
                    }
                }
                if (!found) {
                    // Add dynamic language code and calculate only language name
                    mSupportedLanguageCodes.add(suppportedLanguageIso2Code);
                    Locale locale = new Locale(suppportedLanguageIso2Code);
                    mSupportedLanguageNames.add(locale.getDisplayLanguage());
                }
            }
        }

        // A non-empty forced language removes the language picker entirely; otherwise the picker
        // is filled from the two lists.
        if ((MYTApplication.getApplicationModel().getAppData()!=null) && !TextUtils.isEmpty(MYTApplication.getApplicationModel().getAppData().mForcedLanguage)) {
            removeLanguagePreference();
        } else {
            setLanguageListPreferenceData();
        }

        // Coupons are hidden only when app data is loaded and has no coupons; while app data is
        // null the entry stays.
        if ((MYTApplication.getApplicationModel().getAppData() != null) && !MYTApplication.getApplicationModel().getAppData().hasAppCoupons()) {
            removeCouponsPreference();
        }

        // Only rental mode applications enable tours management
        boolean showTourManagement = false;
        MYTAdTrackingUtil.BuildAttributes buildAttributes = MYTAdTrackingUtil.getBuildAttributes();
        // Tour management appears only when build attributes exist and rental_mode is true;
        // otherwise the tour update entry is removed.
        if (buildAttributes != null && buildAttributes.rental_mode) {
            showTourManagement = true;
        }
        if (!showTourManagement) {
            removeUpdateToursPreference();
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        final String propertyName = event.getPropertyName();

        switch (propertyName) {
            // Only the app data loaded event is acted on; every other property change is ignored.
            case "event_app_data_loaded":{
                // App data loaded
                updateView();
            }
            break;

            default:
            break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("text_size_preference")) {
            // The stored string is parsed to an int, mapped to a dp size by calculateTextSize and
            // sent as the analytics value.
            String textSize = sharedPreferences.getString(key, String.valueOf(R.integer.normal_text));
            sendGAEvent("settings_text_size", "/app/%s/settings/text_size", calculateTextSize(Integer.parseInt(textSize)));
        } else if (key.equals("language_preference")) {
            sendGAEvent("settings_change_language", "/app/%s/settings/change_language", 0L);

            // User has changed language, update the view if necessary
            MYTUtil.setAppLanguage();
            
            // The new language is applied first, then the activity is restarted so its screens
            // reload with it.
            restartActivity();
        } else if (key.equals(PREFERENCE_LOCATION)) {
            handleLocationEnabled(sharedPreferences, key);
        } else if (key.equals("auto_play_stop_audio_preference")) {
            // The stored checkbox value is copied to the model, and false is used when the key is
            // absent.
            final boolean autoPlayStopAudioEnabled = sharedPreferences.getBoolean(key, false);
            MYTApplication.getApplicationModel().setGlobalAutoPlayStopAudioForGeofence(autoPlayStopAudioEnabled);
        }
    }

    /**
     * Handle user defined geofenced functionality, ensure permission is granted
     *
     * @param sharedPreferences Preferences
     * @param key               Preference key
     */
    private void handleLocationEnabled(SharedPreferences sharedPreferences, String key) {
        // Only turning the option on asks for permission, and handleLocationPermissionResult later
        // sets the final value; turning it off takes effect at once.
        boolean enabled = sharedPreferences.getBoolean(key, false);
        // Only turning the option on asks for permission, and its stored value is finally set by
        // handleLocationPermissionResult; turning it off takes effect at once.
        if (enabled) {
            mFragmentListener.checkLocationPermission(true);
        } else {
            MYTApplication.getApplicationModel().setGlobalTourGeofencesEnabled(false);
        }
    }

    private void sendGAEvent(String action, String labelFormat, long value) {
        // The app_id string fills the %s in the label. For example, app id "abc" turns
        // "/app/%s/settings/text_size" into "/app/abc/settings/text_size".
        MYTGoogleAnalyticsUtil.sendEvent("app_settings", action,String.format(labelFormat, getString(R.string.app_id)), value);
    }

    private long calculateTextSize(int textSize) {
        // Medium is the default; only an exact match with the small or large integer resource
        // picks another size.
        int dimenRes = R.dimen.application_text_medium;
        if (textSize == getResources().getInteger(R.integer.small_text))
            dimenRes = R.dimen.application_text_small;
        if (textSize == getResources().getInteger(R.integer.large_text))
            dimenRes = R.dimen.application_text_large;

        long dimension = (long) getResources().getDimension(dimenRes);

        if (MYTApplication.isDebugging()) {
            JSALogUtil.i("text_size_preference : dimension : " + dimension);
        }

        // Convert to density independent pixels
        dimension = (long) (getResources().getDimension(dimenRes) / getResources().getDisplayMetrics().density);

        if (MYTApplication.isDebugging()) {
            JSALogUtil.i("text_size_preference : dimension : density : " + dimension);
        }

        return dimension;
    }

    private void setLanguageListPreferenceData() {

        ListPreference listPreference = (ListPreference) findPreference("language_preference");
        // Entries shown to the user are the display names, and the stored values are the matching
        // codes at the same index.
        CharSequence[] identifiers = mSupportedLanguageNames.toArray(new String[mSupportedLanguageNames.size()]);
        CharSequence[] values = mSupportedLanguageCodes.toArray(new String[mSupportedLanguageCodes.size()]);

        listPreference.setEntries(identifiers);
        listPreference.setEntryValues(values);

        // When the preferred code is "_", that value is selected explicitly in the list.
        if (MYTApplication.getApplicationModel().getPreferredLanguageCode().equals("_")) {
            listPreference.setValue("_");
        }
    }

    /**
     * Restarts the activity
     */
    private void restartActivity() {
        MYTSettingsActivity.restartActivity(getActivity());
    }

    private void removeLanguagePreference() {
        // "preferenceScreen" is the root screen from the XML. The null check makes repeated
        // updateView calls harmless once the entry is gone.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
        ListPreference languagePreference = (ListPreference) findPreference("language_preference");
        if (languagePreference != null) {
            preferenceScreen.removePreference(languagePreference);
        }
    }

    /**
     * Called by the host after the permission request, so the checkbox and the model both end up
     * matching the result; a denial leaves the option off.
     */
    public void handleLocationPermissionResult(boolean permissionGrantedResult) {
        ((CheckBoxPreference) findPreference(PREFERENCE_LOCATION)).setChecked(permissionGrantedResult);
        MYTApplication.getApplicationModel().setGlobalTourGeofencesEnabled(permissionGrantedResult);
    }

    private void removeCouponsPreference() {
        // Remove the coupons preference
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
        Preference couponsPreference = findPreference("enter_coupon");
        if (couponsPreference != null) {
            preferenceScreen.removePreference(couponsPreference);
        }
    }

    private void removeUpdateToursPreference() {
        // Remove the update tours preference
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
        Preference updateToursPreference = findPreference("check_for_tour_updates");
        if (updateToursPreference != null) {
            preferenceScreen.removePreference(updateToursPreference);
        }
    }

    private void startUpdateToursTask() {
        // Any running task is cancelled first, so at most one task is tracked at a time.
        cancelUpdateToursTask();
        mUpdateToursTask = new UpdateToursTask();
        mUpdateToursTask.execute();
    }

    private void cancelUpdateToursTask() {
        // Only a RUNNING task is cancelled; a pending or finished one is simply dropped by
        // clearing the field.
        if (mUpdateToursTask != null && mUpdateToursTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mUpdateToursTask.cancel(true);
        }
        mUpdateToursTask = null;
    }

    /**
     * A static nested class, so the task holds no reference to the fragment; it gets its context
     * from its base class.
     */
    private static class UpdateToursTask extends MYTDatabaseUtil.UpdateToursAsyncTask {

        @Override
        protected void onPostExecute(Integer numberToursToUpdate) {
            super.onPostExecute(numberToursToUpdate);

            String message;
            // A result of zero shows the no-updates message; any other count is put into the
            // formatted message. For example, 3 fills the count in R.string.updating_d_tours.
            if (numberToursToUpdate == 0) {
                message = getContext().getString(R.string.no_tours_updates_available);
            } else {
                message = String.format(getContext().getString(R.string.updating_d_tours), numberToursToUpdate);
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
