/*
 * Shifts a Gallery leftward by giving it a negative left margin computed from the screen width.
 */
package nz.co.meldavia.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Gallery;

public class JSAGalleryUtil {

	/**
	 * Example: on a 480 px wide screen with xPixels 100, if the dips convert to 15 px, then 480 -
	 * 100 - 30 = 350 and the left margin becomes -350.
	 */
	public static void initialiseGalleryLeftAligned(Activity activity, int xPixels, int xDpisFails2Reachitem, Gallery gallery) {
		gallery.setSpacing(JSADimensionUtil.getPixelsForDips(2.0f, activity));

		// base the positioning on the screen width
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// calculate the x positioning
		int xValue = displayMetrics.widthPixels - xPixels - (JSADimensionUtil.getPixelsForDips(xDpisFails2Reachitem, activity) * 2);

		// The cast throws ClassCastException unless the gallery's layout params are
		// MarginLayoutParams; only the left margin is replaced.
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
		if (displayMetrics.widthPixels > displayMetrics.heightPixels)
			marginLayoutParams.setMargins(-xValue, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
		else
			marginLayoutParams.setMargins(-xValue, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
	}
}
