package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

/**
 * Builds common intents and checks whether anything on the device can handle them.
 */
public class JSAIntentUtil {

	public static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";

	/**
	 * @return true if at least one activity can handle the intent
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
		// ones startActivity can reach with this intent.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * @return intent viewing the url (in a browser)
	 */
	public static Intent getBrowserIntent(Context context, String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * Intent for the Google Maps app showing directions from the start to the end position, the end labelled with
	 * endName (may be null). Check with {@link #isIntentAvailable(Context, Intent)} that the app is installed.
	 */
	public static Intent getMapsIntent(Context context, Double startLatitude, Double startLongitude, Double endLatitude,
									   Double endLongitude, String endName) {
		// Locale.US keeps the decimal point a dot, since a comma would clash with the comma
		// between latitude and longitude. %f gives six decimals, for example -36.848461.
		String uri = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
				startLatitude, startLongitude, endLatitude, endLongitude);
		if (endName != null) {
			// The label goes in brackets right after the end longitude, encoded; for example "Home
			// Base" is appended as "(Home%20Base)".
			uri += "(" + Uri.encode(endName) + ")";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// With the package set, only that app can receive the intent; hence the availability
		// check.
		intent.setPackage(GOOGLE_MAPS_PACKAGE);
		return intent;
	}
}
