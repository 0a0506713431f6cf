package nz.co.meldavia.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Conversions between density independent pixels and pixels, and the sizes of the display.
 */
public class JSADimensionUtil {

	/**
	 * Used when the theme gives no list item height (the platform's default).
	 */
	private static final int DEFAULT_LIST_PREFERRED_ITEM_HEIGHT_DIPS = 64;

	/**
	 * @param dips size in density independent pixels
	 * @param context any context, e.g. the activity
	 * @return the size in pixels for the display density, rounded to the nearest pixel
	 */
	public static int getPixelsForDips(float dips, Context context) {
		// For example, 10 dips at density 1.5 gives 15 pixels, and 10.3 dips gives 15.45, which
		// rounds to 15.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics()));
	}

	/**
	 * @return width (A) and height (B) of the default display in pixels, for its current rotation
	 */
	public static JSATuple<Integer, Integer> getDefaultDisplayDimensions(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// getMetrics may leave out system decorations, so these sizes can be smaller than the
		// physical screen.
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		return new JSATuple<Integer, Integer>(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	/**
	 * @return width of the default display in pixels, for its current rotation
	 */
	public static int getDefaultDisplayWidth(Context context) {
		return getDefaultDisplayDimensions(context).getA();
	}

	/**
	 * @return the theme's preferred list item height (android:listPreferredItemHeight) in pixels
	 */
	public static int getListPreferredItemHeight(Context context) {
		TypedValue value = new TypedValue();
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Passing true follows references to the final value. A value that is not a dimension,
		// such as a plain integer, falls through to the default.
		if (context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true)
				&& value.type == TypedValue.TYPE_DIMENSION) {
			// complexToDimensionPixelSize rounds, and keeps any non-zero size at least 1 pixel.
			return TypedValue.complexToDimensionPixelSize(value.data, displayMetrics);
		}
		return getPixelsForDips(DEFAULT_LIST_PREFERRED_ITEM_HEIGHT_DIPS, context);
	}
}
