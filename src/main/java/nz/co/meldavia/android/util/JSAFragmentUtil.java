/*
 * Looks up a fragment by tag, returning null instead of propagating any exception the
 * FragmentManager throws.
 */
package nz.co.meldavia.android.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class JSAFragmentUtil {

    public static Fragment findFragmentByTag(FragmentManager fm, String tag) {
        try {
            return fm.findFragmentByTag(tag);
        } catch (Exception ex) {
            return null;
        }
    }

}
