package com.alsanix.android.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

/**
 * Generic utility methods for the app.
 */
public class MYTUtil {

    public static final String DEFAULT_FRAGMENT_TAG = "dialog";

    public static final float MILES_TO_KM = 1.60934f;

    /**
     * SimpleDateFormat is not thread-safe, and these shared instances are used from static methods
     * with no locking. They format in the default time zone, and Z writes a numeric offset such as
     * +1300.
     */
    public static final SimpleDateFormat COLLECTION_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

    public static final SimpleDateFormat APP_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    /**
     * Show a DialogFragment inside an activity. Uses a single DEFAULT_FRAGMENT_TAG string.
     * Prefer specific fragment tags where more than one dialog fragment may be shown.
     * @param activity Support FragmentActivity
     * @param dialogFragment DialogFragment to show
     */
    public static void showDialogFragment(FragmentActivity activity, DialogFragment dialogFragment) {
        showDialogFragment(activity, dialogFragment, DEFAULT_FRAGMENT_TAG);
    }

    /**
     * Show a DialogFragment inside an activity.
     * @param activity Support FragmentActivity
     * @param dialogFragment DialogFragment to show
     * @param fragmentTag String to identify the fragment with
     */
    public static void showDialogFragment(FragmentActivity activity, DialogFragment dialogFragment, String fragmentTag) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, fragmentTag);
        // Allowing state loss means the call does not throw after onSaveInstanceState, but the
        // dialog may be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    /**
     * Function to determine if the current language locale is Right to Left (RTL)
     * @return boolean indicating if the language is Right to Left
     */
    @Deprecated
    public static boolean isRTL() {
        return isRTL(Locale.getDefault());
    }

    /**
     * Function to determine if the given language locale is Right to Left (RTL)
     * @return boolean indicating if the language is Right to Left
     */
    @Deprecated
    public static boolean isRTL(Locale locale) {
        // This tests the first character of the locale's display name, which is in the default
        // locale's language. It throws if that name is empty.
        return Character.getDirectionality(locale.getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT;
    }

    /**
     * Get the preferred language from the settings. If set to default ("_"), the device
     * language is returned. Otherwise the system default e.g. "en" is returned if the language is
     * not one of the currently supported languages.
     */
    public static String getPreferredMenuLanguage() {
        String preferredLanguageCode = MYTApplication.getApplicationModel().getPreferredLanguageCode();
        // "_" means follow the device. If the stored code is null, this call throws
        // NullPointerException.
        if (preferredLanguageCode.equals("_")) {
            return Locale.getDefault().getLanguage();
        }

        // First check for Languages we support in MYTConstants
        for (String languageCode : MYTConstants.SUPPORTED_LANGUAGE_CODES) {
            if (languageCode.equals(preferredLanguageCode)) {
                return preferredLanguageCode;
            }
        }

        return Locale.getDefault().getLanguage();
    }

    @NonNull
    public static Locale getPreferredLocale() {
        // The result can be "zh-Hans" or "zh-Hant" only if those codes appear in
        // SUPPORTED_LANGUAGE_CODES. Those values are split into a language and a country below.
        final String preferredLanguageCode = getPreferredMenuLanguage();

        // Chinese variants map to the zh language with a country; other languages get no country.
        String language;
        String country;
        if (preferredLanguageCode.equals("zh")) {
            language = preferredLanguageCode;
            // Plain "zh" keeps the device's country, so the regional script choice still comes
            // from the device.
            country = Locale.getDefault().getCountry();
        } else if (preferredLanguageCode.equals("zh-Hans")) {
            language = "zh";
            country = "CN";
        } else if (preferredLanguageCode.equals("zh-Hant")) {
            language = "zh";
            country = "TW";
        } else {
            language = preferredLanguageCode;
            country = "";
        }
        return new Locale(language, country);
    }

    /**
     * Get the language for info pages. Will be either:
     * 1. the device language if the preference is "_" or no app data is loaded
     * 2. the selected code from preferences e.g. "es" if the app data supports it
     * 3. otherwise the primary language of the app data
     */
    public static String getPreferredInfoPageLanguage() {
        String preferredLanguageCode = MYTApplication.getApplicationModel().getPreferredLanguageCode();
        if (preferredLanguageCode.equals("_")) {
            return getDeviceLanguage();
        }

        if (MYTApplication.getApplicationModel().getAppData() != null) {
            for (String languageCode : MYTApplication.getApplicationModel().getAppData().getSupportedLanguages()) {
                if (languageCode.equals(preferredLanguageCode)) {
                    return preferredLanguageCode;
                }
            }
            // Languages the app data does not support fall back to its primary language, not to
            // the device language.
            return MYTApplication.getApplicationModel().getAppData().mPrimaryLanguage;
        }

        return getDeviceLanguage();
    }

    /**
     * Applies the preferred locale to the app's resources and notifies listeners.
     */
    public static void setAppLanguage() {
        final Locale locale = getPreferredLocale();
        // The JVM default is changed first, so later Locale.getDefault() calls, including
        // getDeviceLanguage, see the preferred locale.
        Locale.setDefault(locale);

        Resources res = MYTApplication.getContext().getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();

        // Save the preference for the locale in the configuration which will be used by getResources()
        final Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and above, this creates a context and then discards it, so res itself is
            // updated directly below as well.
            MYTApplication.getContext().createConfigurationContext(conf);
            res.updateConfiguration(conf, dm);
        } else {
            res.updateConfiguration(conf, dm);
        }

        // Notify listeners that the language preference changed
        JSABroadcastSender.sendBroadcast(MYTApplication.getContext(), "language_preference");
    }

    /**
     * Device language code, with Hebrew and Chinese script variants normalised.
     */
    private static String getDeviceLanguage() {
        String deviceLanguageCode = Locale.getDefault().getLanguage();

        // Android reports Hebrew with the legacy code "iw"
        if (deviceLanguageCode.equals("iw")) {
            deviceLanguageCode = "he";
        }

        // This matches the whole locale string, including script and region, so variants such as
        // zh_Hant_HK map to the codes the app data uses. Any other zh form, such as zh_Hans_TW,
        // keeps "zh".
        switch (Locale.getDefault().toString()) {
            case "zh":
            case "zh_CN":
            case "zh_SG":
            case "zh_Hans":
            case "zh_Hans_CN":
            case "zh_Hans_HK":
            case "zh_Hans_MO":
            case "zh_Hans_SG":
                deviceLanguageCode = "zh-Hans";
                break;
            case "zh_HK":
            case "zh_Hant":
            case "zh_Hant_HK":
            case "zh_Hant_MO":
            case "zh_Hant_TW":
            case "zh_MO":
            case "zh_TW":
                deviceLanguageCode = "zh-Hant";
                break;
            default:
        }

        return deviceLanguageCode;
    }

    /**
     * Open the device's default browser app to visit the URL
     * @param url The hyperlink as a string
     */
    public static void openUrlInBrowser(String url) {
        try {
            // Any failure, such as having no activity to handle the URL, is caught and reported,
            // so the caller gets no signal.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // If no current task (activity) exists for the intent, start it as a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Start the target activity in the context of the current app
            MYTApplication.getContext().startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * Open the device's default email app...
     * @param emailAddress The destination email recipient
     */
    public static void startEmailIntent(String emailAddress) {
        try {
            // A mailto SENDTO intent pre-fills the recipient
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", emailAddress, null));

            // If no current task (activity) exists for the intent, start it as a new task
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Start the target activity in the context of the current app
            MYTApplication.getContext().startActivity(emailIntent);
        } catch (Exception e){
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * Open the device's default phone app and dial the destination phone number
     * @param phoneNumber The destination phone number
     */
    public static void startPhoneIntent(String phoneNumber) {
        try {
            // Using ACTION_DIAL does not need any permission
            Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));

            // If no current task (activity) exists for the intent, start it as a new task
            phoneCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MYTApplication.getContext().startActivity(phoneCallIntent);

        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * Returns true if the current device is running on a tablet, and false otherwise.
     *
     * @return boolean indicating if the app is running on tablet
     */
    public static boolean isTablet() {
        return MYTApplication.getIsTablet(MYTApplication.getContext());
    }

    /**
     * Format a timestamp in milliseconds in the collection format yyyy-MM-dd'T'HH:mm:ss.SSSZ
     * @param milliseconds Timestamp in milliseconds
     * @return Formatted timestamp for collection endpoint
     */
    public static String formatCollectionTime(long milliseconds) {
        return COLLECTION_DATE_FORMATTER.format(milliseconds);
    }

    /**
     * Parse a timestamp string in the collection format yyyy-MM-dd'T'HH:mm:ss.SSSZ as milliseconds.
     * @param timestamp Timestamp string
     * @return Milliseconds timestamp, or 0 if it cannot be parsed
     */
    public static long formatCollectionTime(@NonNull String timestamp) {
        try {
            // A parse that succeeds but is followed by trailing text still returns a value,
            // because parse(String) reads only a prefix. A null result cannot occur here.
            return COLLECTION_DATE_FORMATTER.parse(timestamp).getTime();

        } catch (ParseException pe) {
            pe.printStackTrace();
            MYTRaygunUtil.sendException(pe);
            // A 0 is returned on failure, which cannot be told apart from the epoch itself.
            return 0l;
        }
    }

    /**
     * Parse a timestamp string in the app format yyyy-MM-dd'T'HH:mm:ssZ as milliseconds.
     * @param timestamp Timestamp string
     * @return Milliseconds timestamp, or 0 if it cannot be parsed
     */
    public static long formatAppTime(@NonNull String timestamp) {
        try {
            return APP_DATE_FORMATTER.parse(timestamp).getTime();

        } catch (ParseException pe) {
            pe.printStackTrace();
            MYTRaygunUtil.sendException(pe);
            return 0l;
        }
    }

    public enum DistanceUnits { IMPERIAL, METRIC }

    /**
     * Distance units for the device's default locale.
     */
    @NonNull
    public static DistanceUnits getDefaultDistanceUnits() {
        return getDistanceUnitsForLocale(Locale.getDefault());
    }

    /**
     * Returns imperial units for the US, Liberia, Myanmar and the UK, metric otherwise.
     */
    @NonNull
    public static DistanceUnits getDistanceUnitsForLocale(@NonNull Locale locale) {
        String country = locale.getCountry();
        // Only the country is checked. A locale with no country, such as "en", gives METRIC.
        if ("US".equals(country)) {
            return DistanceUnits.IMPERIAL;
        } else if ("LR".equals(country)) { // Liberia
            return DistanceUnits.IMPERIAL;
        } else if ("MM".equals(country)) { // Myanmar
            return DistanceUnits.IMPERIAL;
        } else if ("UK".equals(country)) { // Not the ISO 3166 code, but checked as well
            return DistanceUnits.IMPERIAL;
        } else if ("GB".equals(country)) { // Great Britain
            return DistanceUnits.IMPERIAL;
        } else {
            return DistanceUnits.METRIC;
        }
    }

    /**
     * @param km Distance in kilometers
     * @return The distance in miles
     */
    public static float convertKMToMI(float km) {
        // This divides by miles-to-km, so 10 km gives about 6.21 mi.
        return km / MYTUtil.MILES_TO_KM;
    }

    public enum WalkingTourSubType {
        GRADE_1("grade_1", R.string.grade_1, R.drawable.ic_grade_1),
        GRADE_2("grade_2", R.string.grade_2, R.drawable.ic_grade_2),
        GRADE_3("grade_3", R.string.grade_3, R.drawable.ic_grade_3),
        GRADE_4("grade_4", R.string.grade_4, R.drawable.ic_grade_4),
        GRADE_5("grade_5", R.string.grade_5, R.drawable.ic_grade_5);

        @NonNull private final String mId;
        @StringRes private final int mGradeValue;
        @DrawableRes private final int mIcon;

        WalkingTourSubType(@NonNull String id, @StringRes final int gradeValue, @DrawableRes final int icon) {
            mId = id;
            mGradeValue = gradeValue;
            mIcon = icon;
        }

        @NonNull
        public String getId() {
            return mId;
        }

        @StringRes
        public int getGradeValue() {
            return mGradeValue;
        }

        @DrawableRes
        public int getIcon() {
            return mIcon;
        }

        @NonNull
        public static WalkingTourSubType getById(@NonNull String id) {
            for (WalkingTourSubType type : values()) {
                if (type.mId.equals(id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown WalkingTourSubType for id: " + id);
        }
    }

    public enum TourType {
        CYCLING("cycling", R.string.cycling, R.drawable.ic_tour_type_bicycle),
        CANOEING("canoeing", R.string.canoeing, R.drawable.ic_tour_type_canoe),
        DRIVING("driving", R.string.driving, R.drawable.ic_tour_type_driving),
        FOUR_WHEEL_DRIVE("4wd", R.string.four_wheel_drive, R.drawable.ic_tour_type_4wd),
        HORSE_TRAIL("horse_trail", R.string.horse_trail, R.drawable.ic_tour_type_horse),
        HISTORIC_HOUSE("historic_house", R.string.historic_house, R.drawable.ic_tour_type_historic_house),
        ABORIGINAL_SITE("aboriginal_site", R.string.aboriginal_site, R.drawable.ic_tour_type_aboriginal),
        SCAVENGER_HUNT("scavenger_hunt", R.string.scavenger_hunt, R.drawable.ic_tour_type_find_me),
        MUSEUM("museum", R.string.museum, R.drawable.ic_tour_type_museum),
        GALLERY("gallery", R.string.gallery, R.drawable.ic_tour_type_gallery),
        WALKING("walking", R.string.walking, R.drawable.ic_tour_type_walking);

        @NonNull private final String mId;
        @StringRes private final int mShortTitle;
        @DrawableRes private final int mIcon;

        TourType(@NonNull String id, @StringRes final int shortTitle, @DrawableRes final int icon) {
            mId = id;
            mShortTitle = shortTitle;
            mIcon = icon;
        }

        @NonNull
        public String getId() {
            return mId;
        }

        @StringRes
        public int getShortTitle() {
            return mShortTitle;
        }

        @DrawableRes
        public int getIcon() {
            return mIcon;
        }

        @NonNull
        public static TourType getById(@NonNull String id) {
            for (TourType type : values()) {
                if (type.mId.equals(id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown TourType for id: " + id);
        }
    }

}
