package nz.co.meldavia.android.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for lists of weak references. Items are compared with equals(); references whose
 * object has been collected never match and are dropped from the list as they are met.
 */
public abstract class JSAWeakUtil {

    /**
     * @return true if the list holds a live reference to the item
     */
    public static <T> boolean contains(List<WeakReference<T>> list, T item) {
        // Removes through the iterator, so the list must support remove. The walk stops at the
        // first match, so collected references after it stay in the list.
        for (Iterator<WeakReference<T>> it = list.iterator(); it.hasNext(); ) {
            T referent = it.next().get();
            if (referent == null) {
                it.remove();
            } else if (referent.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first reference to the item.
     *
     * @return true if a reference was removed
     */
    public static <T> boolean remove(List<WeakReference<T>> list, T item) {
        // Only the first match is removed; later duplicates stay.
        for (Iterator<WeakReference<T>> it = list.iterator(); it.hasNext(); ) {
            T referent = it.next().get();
            if (referent == null) {
                it.remove();
            } else if (referent.equals(item)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Drops collected references from the list.
     *
     * @return a new list of the live objects, in list order
     */
    public static <T> ArrayList<T> strip(List<WeakReference<T>> list) {
        // Sized for the case where every reference is still live.
        ArrayList<T> result = new ArrayList<T>(list.size());
        for (Iterator<WeakReference<T>> it = list.iterator(); it.hasNext(); ) {
            T referent = it.next().get();
            if (referent == null) {
                it.remove();
            } else {
                result.add(referent);
            }
        }
        return result;
    }

}
