/*
 * Loads a tour's custom map marker from <tour storage>/custom_markers/<folder>/thumb.png and wraps
 * it in a BitmapDrawable.
 */
package com.alsanix.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alsanix.android.core.MYTApplication;

import java.io.File;
import java.io.IOException;

public class MYTCustomMarkerUtil
{
	public final static int MAGIC_DENSITY = 300;
	public static       String DEFAULT_DIRNAME = "custom_markers";
	public static       String DEFAULT_FILENAME = "thumb.png";
	public static       String NONE = "";

	public static Drawable getDrawable(int tourId, String folder, Resources res) throws IOException {
		String markerFolder = MYTFileUtil.getTourStorageFolder(tourId).getPath() + File.separator + DEFAULT_DIRNAME;
		String markerPath = markerFolder + File.separator + folder + File.separator + DEFAULT_FILENAME;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The file is treated as 300 dpi and scaled to the screen density, e.g. at 480 dpi a 100
		// px image becomes 160 px; if decoding fails, decodeFile returns null and the drawable has
		// no bitmap.
		options.inDensity = MAGIC_DENSITY;
		options.inTargetDensity = MYTApplication.getContext().getResources().getDisplayMetrics().densityDpi;
		options.inScaled = true;

		Bitmap bitmap = BitmapFactory.decodeFile(markerPath, options);

		return new BitmapDrawable(res, bitmap);
	}
}
