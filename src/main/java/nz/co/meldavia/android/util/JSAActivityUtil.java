/*
 * Builds and dispatches a debug menu. Debug items are added with a "[DEBUG] " title prefix and
 * recognised later by comparing the selected item's whole title with the same prefixed string.
 * onDebugCreateOptionsMenu and onDebugOptionsItemSelected work as a pair, since the same five
 * string resources decide both the titles added and the matches. Each match starts an emailing,
 * dialog or table-printing action in the util classes. invalidateOptionsMenu calls the activity
 * method by reflection and only logs failures.
 */
package nz.co.meldavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.widget.dialog.JSAConfigureProxyDialog;

public class JSAActivityUtil {

    public static void invalidateOptionsMenu(Activity activity) {
        try {
            // Looked up by name on the runtime class, so a missing method or a failing call is
            // caught and logged instead of thrown.
            Method invalidateOptionsMenu = activity.getClass().getMethod(
                    "invalidateOptionsMenu");
            invalidateOptionsMenu.invoke(activity, (Object[]) null);
        } catch (Exception e) {
            JSALogUtil.e("options menu could not be invalidated", e, JSAActivityUtil.class);
        }
    }

    public static void onDebugCreateOptionsMenu(Context context, Menu menu) {
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_application_info_bundle);
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_database);
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_preferences);
        addDebugMenuItem(context, menu, R.string.JSAActivity_configure_proxy);
        addDebugMenuItem(context, menu, R.string.JSAActivity_print_database_table);
    }

    /**
     * A null context or menu throws IllegalArgumentException rather than quietly skipping the
     * item.
     */
    public static void addDebugMenuItem(Context context, Menu menu, int stringResourceId) {
        if (context != null && menu != null) {
            addDebugMenuItem(context, menu, context.getString(stringResourceId));
        } else
            throw new IllegalArgumentException();
    }

    public static void addDebugMenuItem(Context context, Menu menu, String title) {
        if (context != null && menu != null && title != null) {
            // The title is the only key, since no item id is given, so the prefix here must match
            // the one built in isDebugMenuItem.
            menu.add("[DEBUG] " + title);
        } else
            throw new IllegalArgumentException();
    }

    public static boolean isDebugMenuItem(Context context, MenuItem menuItem, int stringResourceId) {
        if (context != null && menuItem != null) {
            return isDebugMenuItem(context, menuItem, context.getString(stringResourceId));
        } else
            throw new IllegalArgumentException();
    }

    public static boolean isDebugMenuItem(Context context, MenuItem menuItem, String title) {
        if (context != null && menuItem != null && title != null) {
            // An item with a null title is never a debug item. The equals check is exact, so any
            // difference in case or spacing fails to match.
            return menuItem.getTitle() == null
                    ? false
                    : menuItem.getTitle().equals("[DEBUG] " + title);
        } else
            throw new IllegalArgumentException();
    }

    /**
     * Returns true once an item has matched and its action has started. Returns false when none of
     * the five titles match, so the caller can handle the item itself.
     */
    public static boolean onDebugOptionsItemSelected(Activity activity, MenuItem menuItem) {
        if (isDebugMenuItem(activity, menuItem, R.string.JSAActivity_email_application_info_bundle)) {
            JSAApplicationUtil.emailApplicationInfoBundle(activity);
            return true;
        }
        if (isDebugMenuItem(activity, menuItem, R.string.JSAActivity_email_database)) {
            JSADatabaseUtil.emailDatabase(activity);
            return true;
        }
        if (isDebugMenuItem(activity, menuItem, R.string.JSAActivity_email_preferences)) {
            JSAPreferenceUtil.emailPreferences(activity);
            return true;
        }
        if (isDebugMenuItem(activity, menuItem, R.string.JSAActivity_configure_proxy)) {
            // The fragment-based dialog needs a FragmentActivity; any other activity gets the
            // plain dialog.
            FragmentActivity fragmentActivity = activity instanceof FragmentActivity
                    ? (FragmentActivity)activity
                    : null;
            if(fragmentActivity != null)
                JSAConfigureProxyDialog.DialogFragment.create(activity).showNoCallback(fragmentActivity);
            else
                JSAConfigureProxyDialog.create(activity).show();
            return true;
        }
        if (isDebugMenuItem(activity, menuItem, R.string.JSAActivity_print_database_table)) {
            // only the first database helper found on the application is used
            List<SQLiteOpenHelper> applicationDatabaseHelpers = JSAApplicationUtil.getApplicationDatabaseHelpers(activity.getApplication());
            // With no helper fields on the application, db stays null and a toast is shown in
            // place of the dialog.
            SQLiteDatabase db = applicationDatabaseHelpers.size() == 0 ? null : applicationDatabaseHelpers.get(0).getReadableDatabase();
            if(db != null)
                JSAPrintDatabaseTableUtil.createPrintDatabaseTableDialog(activity, db).show();
            else
                Toast.makeText(activity, R.string.JSAPrintDatabaseTableDialog_application_database_not_found, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

}
