package nz.co.meldavia.android.util;

import android.content.Context;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

/**
 * Action bar helpers.
 */
public abstract class JSAActionBarUtil {

    /**
     * Makes the action bar show its overflow button even on devices with a hardware menu key, by
     * clearing the framework's cached "has permanent menu key" flag. Where the framework has no
     * such field the failure is logged and nothing changes.
     */
    public static void forceActionBarOverflow(Context context) {
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            // Searched for on ViewConfiguration and then its superclasses, and made accessible so
            // that setBoolean can write it whatever its visibility.
            Field menuKeyField = JSAObjectUtil.getDeclaredOrInheritedField(ViewConfiguration.class, "sHasPermanentMenuKey", true);
            if (menuKeyField == null) {
                JSALogUtil.d("no permanent menu key field, action bar overflow not forced", JSAActionBarUtil.class);
                return;
            }
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            JSALogUtil.d("error forcing action bar overflow", e, JSAActionBarUtil.class);
        }
    }

}
