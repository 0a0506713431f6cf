/*
 * Adds a fixed set of debug options menu items and runs the action for whichever one is selected.
 * Items carry no ids and are known only by their title: each is added as "[DEBUG] " plus a
 * resource string, and selection compares the item's title with that same prefixed text. So
 * onDebugCreateOptionsMenu and onDebugOptionsItemSelected must use the same resource ids. The
 * resource-id overloads resolve the text through the context and then delegate to the String
 * overloads, which do the prefixing.
 */
package nz.co.meldavia.android.appcompat.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import nz.co.meldavia.android.appcompat.R;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSADatabaseUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;
import nz.co.meldavia.android.util.JSAPrintDatabaseTableUtil;
import nz.co.meldavia.android.widget.dialog.JSAConfigureProxyDialog;

public class JSAAppCompatActivityUtil {

    /**
     * Adds five items in this order, with no check for ones already present, so a second call on
     * the same menu adds them again.
     */
    public static void onDebugCreateOptionsMenu(Context context,
                                                Menu menu) {
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_application_info_bundle);
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_database);
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_preferences);
        addDebugMenuItem(context, menu, R.string.JSAActivity_configure_proxy);
        addDebugMenuItem(context, menu, R.string.JSAActivity_print_database_table);
    }

    public static void addDebugMenuItem(Context context,
                                        Menu menu,
                                        int stringResId) {
        // The context is checked here because it is needed to resolve the string before the String
        // overload runs its own checks.
        if (context == null || menu == null)
            throw new IllegalArgumentException();
        addDebugMenuItem(context, menu, context.getString(stringResId));
    }

    public static void addDebugMenuItem(Context context,
                                        Menu menu,
                                        String title) {
        if (context == null || menu == null || title == null)
            throw new IllegalArgumentException();
        // The prefix is the only mark that sets these items apart, so renaming it also changes
        // what isDebugMenuItem matches.
        menu.add("[DEBUG] " + title);
    }

    public static boolean isDebugMenuItem(Context context,
                                           MenuItem item,
                                           int stringResId) {
        if (context == null || item == null)
            throw new IllegalArgumentException();
        return isDebugMenuItem(context, item, context.getString(stringResId));
    }

    public static boolean isDebugMenuItem(Context context,
                                           MenuItem item,
                                           String title) {
        if (context == null || item == null || title == null)
            throw new IllegalArgumentException();
        // The match is exact and case-sensitive against the prefixed text, so an item whose title
        // was changed after creation no longer dispatches.
        return item.getTitle().equals("[DEBUG] " + title);
    }

    public static boolean onDebugOptionsItemSelected(Activity activity,
                                                     MenuItem item) {
        // Titles are checked in a fixed order and the first match wins; each matched item returns
        // true, even when its action only shows a toast.
        if (isDebugMenuItem(activity, item, R.string.JSAActivity_email_application_info_bundle)) {
            JSAApplicationUtil.emailApplicationInfoBundle(activity);
            return true;
        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_email_database)) {
            JSADatabaseUtil.emailDatabase(activity);
            return true;
        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_email_preferences)) {
            JSAPreferenceUtil.emailPreferences(activity);
            return true;
        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_configure_proxy)) {
            // The dialog-fragment variant needs a FragmentActivity to show it, so a plain activity
            // gets the plain dialog instead.
            FragmentActivity fragmentActivity = activity instanceof FragmentActivity ? (FragmentActivity)activity : null;
            if (fragmentActivity != null)
                JSAConfigureProxyDialog.DialogFragment.create(activity).showNoCallback(fragmentActivity);
            else
                JSAConfigureProxyDialog.create(activity).show();
            return true;
        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_print_database_table)) {
            // Only the first registered helper's database is printed; with no helpers the toast is
            // shown instead of the dialog.
            List<SQLiteOpenHelper> applicationDatabaseHelpers =
                    JSAApplicationUtil.getApplicationDatabaseHelpers(activity.getApplication());
            SQLiteDatabase applicationDatabase =
                    applicationDatabaseHelpers.size() == 0
                            ? null
                            : applicationDatabaseHelpers.get(0).getReadableDatabase();
            if (applicationDatabase != null)
                JSAPrintDatabaseTableUtil.createPrintDatabaseTableDialog(activity, applicationDatabase).show();
            else
                Toast.makeText(activity, R.string.JSAPrintDatabaseTableDialog_application_database_not_found, Toast.LENGTH_LONG).show();
            return true;
        } else {
            // False tells the caller the item was not a debug item, so JSAActionBarActivity passes
            // it on to its default handling.
            return false;
        }
    }

}
