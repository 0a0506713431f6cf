/*
 * Shows header and loading images, preferring URLs from the app data model over images bundled in
 * resources. Each display method first picks a bundled drawable from device type and orientation.
 * It shows that drawable when the app data or its images data is missing. Otherwise it picks the
 * matching URL and loads it only if shouldLoadUpdatedImage finds it in a cache or finds a network
 * connection. A LayerDrawable subclass also tints itself white on pressed, checked or zero state
 * entries.
 */
package com.alsanix.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.nostra13.universalimageloader.core.ImageLoader;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

public class MYTImageUtil {
	/**
	 * A null view is ignored; phones always use the portrait header, even in landscape, and only a
	 * tablet in landscape gets the landscape one.
	 */
	public static void displayHeaderImage(ImageView imageView) {
		if (imageView == null) {
			return;
		}

		Context context = MYTApplication.getContext();
		ImageLoader imageLoader = MYTApplication.getImageLoader();

		// The bundled drawable is chosen first because both fallback paths below use it.
		int drawableId = R.drawable.header_portrait;
		if (MYTUtil.isTablet() && JSADeviceUtil.isOrientationLandscape(context)) {
			drawableId = R.drawable.header_landscape;
		}

		MYTAppData.ImagesData imagesData;
		if (MYTApplication.getApplicationModel().getAppData() == null || MYTApplication.getApplicationModel().getAppData().mImagesData == null) {
			imageLoader.displayImage("drawable://" + drawableId, imageView);
			return;
		}

		imagesData = MYTApplication.getApplicationModel().getAppData().mImagesData;

		String imageUrl;
		if (MYTUtil.isTablet() && JSADeviceUtil.isOrientationLandscape(context)) {
			imageUrl = imagesData.mHeaderLandscape;
		} else {
			imageUrl = imagesData.mHeaderPortrait;
		}

		// When the remote image can be neither found in a cache nor fetched, the bundled drawable
		// is shown instead, so the view is never left without an image.
		if (shouldLoadUpdatedImage(imageUrl)) {
			imageLoader.displayImage(imageUrl, imageView);
		} else {
			imageLoader.displayImage("drawable://" + drawableId, imageView);

		}
	}

	/**
	 * Three bundled cases: tablet in landscape, tablet in portrait, and phone in either
	 * orientation.
	 */
	public static void displayLoadingImage(ImageView imageView) {
		if (imageView == null) {
			return;
		}

		Context context = MYTApplication.getContext();

		int drawableId;
		if (MYTUtil.isTablet() && JSADeviceUtil.isOrientationLandscape(context)) {
			drawableId = R.drawable.loading_tablet_landscape;
		} else if (MYTUtil.isTablet()) {
			drawableId = R.drawable.loading_tablet_portrait;
		} else {
			drawableId = R.drawable.loading_phone_portrait;
		}

		MYTAppData.ImagesData imagesData;
		if (MYTApplication.getApplicationModel().getAppData() == null || MYTApplication.getApplicationModel().getAppData().mImagesData == null) {
			MYTApplication.getImageLoader().displayImage("drawable://" + drawableId, imageView);
			return;
		}

		imagesData = MYTApplication.getApplicationModel().getAppData().mImagesData;

		String imageUrl;
		// Mirrors the drawable choice above, so the remote image and its fallback always match in
		// layout.
		if (MYTUtil.isTablet()) {
			if (JSADeviceUtil.isOrientationLandscape(context)) {
				imageUrl = imagesData.mLoadingTabletLandscape;
			} else {
				imageUrl = imagesData.mLoadingTabletPortrait;
			}
		} else {
			imageUrl = imagesData.mLoadingPhonePortrait;
		}

		if (shouldLoadUpdatedImage(imageUrl)) {
			MYTApplication.getImageLoader().displayImage(imageUrl, imageView);
		} else {
			MYTApplication.getImageLoader().displayImage("drawable://" + drawableId, imageView);
		}
	}

	/**
	 * True when the image is in the memory cache or the disk cache, or when the network is
	 * connected; the cache checks come first, so cached images still show offline, and the disk is
	 * only checked after a memory miss.
	 */
	private static boolean shouldLoadUpdatedImage(String imageUrl) {
		ImageLoader imageLoader = MYTApplication.getImageLoader();

		// check memory and disk cache, otherwise the network
		return (imageLoader.getMemoryCache().get(imageUrl) != null || imageLoader.getDiscCache().get(imageUrl).exists() || JSANetworkUtil.isNetworkConnected(MYTApplication.getContext()));
	}


	/**
	 * Layer drawable that applies a colour filter on state changes
	 */
	public static class StateDrawable extends LayerDrawable {

		public StateDrawable(Drawable[] layers) {
			super(layers);
		}

		@Override
		protected boolean onStateChange(int[] states) {
			// Calls the parent first so the layers still receive the new state, and returns its
			// result unchanged.
			boolean isStateful = super.onStateChange(states);
			// The first entry that is pressed, checked or zero applies a white SRC_ATOP filter and
			// ends the loop; if no entry matches, the filter already set is left as it was.
			for (final int state : states) {
				if (state == android.R.attr.state_pressed) {
					super.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
					break;
				} else if (state == android.R.attr.state_checked) {
					super.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
					break;
				} else if (state == 0x0) {
					super.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
					break;
				}
			}
			return isStateful;
		}

		/**
		 * Returning true makes the framework deliver state changes to onStateChange.
		 */
		@Override
		public boolean isStateful() {
			return true;
		}
	}
}
