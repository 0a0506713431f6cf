package nz.co.meldavia.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility to manage loader ids.
 *
 */
public class JSALoaderUtil {

	/**
	 * Created lazily and only accessed under the class lock.
	 */
	private static Map<String, Integer> sIdMap;

	/**
	 * Generate a unique loader id for the specific class.
	 *
	 * @param clazz
	 * @return the loader id (same id for a given clazz)
	 */
	public static synchronized int getLoaderId(Class<?> clazz) {
		return getLoaderId(clazz, 0);
	}

	/**
	 * Generate a unique loader id for the specific class.
	 *
	 * @param clazz
	 * @param position
	 * @return the loader id (same id for a given clazz)
	 */
	public static synchronized int getLoaderId(Class<?> clazz, int position) {
		if (sIdMap == null) {
			sIdMap = new HashMap<String, Integer>();
		}
		// The key is the canonical name plus position, so each class/position pair gets its own
		// id. An anonymous class has a null canonical name, so all anonymous classes share "null:"
		// keys.
		String name = clazz.getCanonicalName() + ":" + position;
		if (sIdMap.containsKey(name)) {
			return sIdMap.get(name);
		}
		// ids start at 1000 and grow by one for each new class/position pair
		int id = sIdMap.size() + 1000;
		sIdMap.put(name, id);
		return id;
	}

	/**
	 * Generate the loader ids for a collection of positions of a given class
	 *
	 * @param clazz
	 * @param positions
	 * @return list of loader ids, in the order of the positions
	 */
	public static List<Integer> getLoaderIds(Class<?> clazz, int... positions) {
		// Holding the class lock for the whole loop keeps a batch's ids consecutive for new pairs;
		// the nested synchronized calls re-enter the same lock.
		synchronized (JSALoaderUtil.class) {
			List<Integer> ids = new ArrayList<Integer>(positions.length);
			for (int i : positions) {
				int id = getLoaderId(clazz, i);
				ids.add(id);
			}
			return ids;
		}
	}
}
