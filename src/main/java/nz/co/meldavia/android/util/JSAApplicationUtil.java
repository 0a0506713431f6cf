/*
 * Application-level helpers: the debuggable flag and version lookups through the package manager,
 * a reflection scan of the Application's fields for database helpers, and building and emailing a
 * zip of diagnostic files. The email path runs from emailApplicationInfoBundle to
 * createApplicationInfoBundle, which picks a fresh zip name in the external cache folder. It then
 * reaches createApplicationInfoBundleFiles, which writes device info, preferences, database copies
 * and the log into that folder. The parts are zipped and then deleted, and the zip is attached to
 * a send-multiple chooser intent. Each part is written on its own, so one failing part leaves the
 * others in the bundle.
 */
package nz.co.meldavia.android.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class JSAApplicationUtil {

    /**
     * Any failure, a missing package included, counts as not a debug build.
     */
    public static boolean isDebugBuild(Context context) {
        try {
            return isDebugBuildWithException(context);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDebugBuildWithException(Context context)
            throws PackageManager.NameNotFoundException {
        // Reads FLAG_DEBUGGABLE from the installed package's application info; a package name
        // unknown to the package manager throws NameNotFoundException.
        return (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static List<SQLiteOpenHelper> getApplicationDatabaseHelpers(Application application) {
        if (application != null) {
            List<SQLiteOpenHelper> databaseHelpers = new ArrayList<SQLiteOpenHelper>();
            // Only fields declared on the application's own class are scanned, not inherited ones.
            // Each is made accessible so private fields are read too, and null values are skipped.
            // The list follows getDeclaredFields order, which Java does not fix, and that order
            // decides which helper JSAActivityUtil uses.
            for (Field field : application.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (SQLiteOpenHelper.class.isAssignableFrom(field.getType())) {
                    try {
                        SQLiteOpenHelper fieldValue = (SQLiteOpenHelper) field.get(application);
                        if (fieldValue != null)
                            databaseHelpers.add(fieldValue);
                    } catch (IllegalAccessException e) {
                        //do nothing
                    }
                }
            }
            return databaseHelpers;
        } else
            throw new IllegalArgumentException();
    }

    public static PackageInfo getAppPackageInfo(Context context) {
        // Falls back to the given context when it has no application context.
        if (context.getApplicationContext() != null)
            context = context.getApplicationContext();
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Integer getAppVersionCode(Context context) {
        PackageInfo packageInfo = getAppPackageInfo(context);
        // Null when the package lookup failed; versionCode is boxed into an Integer so that null
        // can be returned.
        return packageInfo != null
                ? packageInfo.versionCode
                : null;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getAppPackageInfo(context);
        return packageInfo != null
                ? packageInfo.versionName
                : null;
    }

    public static boolean emailApplicationInfoBundle(Context context) {
        try {
            File applicationInfoBundle = createApplicationInfoBundle(context);
            ArrayList<Uri> attachments = JSAArrayUtil.toArrayList(new Uri[]{Uri.fromFile(applicationInfoBundle)});
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("*/*");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " application info bundle");
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooserIntent = Intent.createChooser(emailIntent, "send email");
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
            return true;
        } catch (Exception e) {
            JSALogUtil.e("error emailing application info bundle", e, JSAApplicationUtil.class);
            return false;
        }
    }

    public static File createApplicationInfoBundle(Context context) {
        // The app's own cache folder on external storage, not a shared one: the email app can
        // still read the bundle, and it goes with the app.
        File compressedBundle = context.getExternalCacheDir();
        File tempBundleFolder = compressedBundle;
        // Takes the next name in the appbundle zip sequence that does not exist yet, so earlier
        // bundles are not overwritten, while the cache folder itself still holds the parts.
        compressedBundle = JSAFileUtil.getNextNonExistentFileInSequence(
                compressedBundle, "appbundle", 3, "zip", 1);
        return createApplicationInfoBundle(context, tempBundleFolder, compressedBundle);
    }

    public static File createApplicationInfoBundle(Context context,
                                                   File tempBundleFolder, File compressedBundle) {
        List<File> appInfoBundleFiles = createApplicationInfoBundleFiles(
                context, tempBundleFolder);
        // With no part written, no zip is made and null is returned.
        if (appInfoBundleFiles.size() == 0)
            return null;
        try {
            JSAFileUtil.zipFiles(appInfoBundleFiles, compressedBundle);
            return compressedBundle;
        } catch (IOException e) {
            JSALogUtil.e("error compressing application info bundle", e);
            return null;
        } finally {
            // The parts are copies of private data: only the zip is kept, for the email app.
            for (File appInfoBundleFile : appInfoBundleFiles) {
                appInfoBundleFile.delete();
            }
        }
    }

    public static List<File> createApplicationInfoBundleFiles(Context context, File tempBundleFolder) {
        List<File> appInfoBundleFiles = new ArrayList<File>();
        // Each part has its own try block, so a failure is logged and that part is left out while
        // later parts still run. A file is added to the list only after its write succeeds. The
        // preferences step catches only FileNotFoundException, so any other exception from it
        // reaches the caller.
        try {
            File deviceInfoFile = new File(tempBundleFolder, "device_info.txt");
            JSADeviceUtil.writeDeviceInfoLogToFile(context, deviceInfoFile);
            appInfoBundleFiles.add(deviceInfoFile);
        } catch (IOException e) {
            JSALogUtil.e("error writing device info file", e);
        }
        try {
            File sharedPreferencesFile = new File(tempBundleFolder, "shared_preferences.txt");
            JSAPreferenceUtil.writePreferencesToFile(
                    PreferenceManager.getDefaultSharedPreferences(context),
                    sharedPreferencesFile);
            appInfoBundleFiles.add(sharedPreferencesFile);
        } catch (FileNotFoundException e) {
            JSALogUtil.e("error writing shared preferences file", e);
        }
        try {
            appInfoBundleFiles.addAll(JSADatabaseUtil.copyDatabaseFiles(context, tempBundleFolder));
        } catch (IOException e) {
            JSALogUtil.e("error copying database files", e);
        }
        try {
            File logFile = new File(tempBundleFolder, "logcat.txt");
            JSALogUtil.writeLogToFile(logFile);
            appInfoBundleFiles.add(logFile);
        } catch (IOException e) {
            JSALogUtil.e("error writing log files", e);
        }
        return appInfoBundleFiles;
    }

}
