/*
 * Warms the image loader's cache with the app's loading and header images, picking which ones by
 * device type. buildBundle stores the images data under IMAGES_EXTRA and execute reads it back,
 * loading each URL synchronously on the job's thread.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

public class MYTDownloadAppImagesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
	public static final String IMAGES_EXTRA = "IMAGES_EXTRA";

	public MYTDownloadAppImagesJob() {
	}

	@Override
	public Boolean execute(final Context context, final Bundle bundle, final Handler handler, final JSAStoppableProcess stoppableProcess) throws Exception {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.e("MYTDownloadAppImagesJob : JOB STARTED");
		}

		if (JSANetworkUtil.isNetworkConnected(context)) {

			ImageLoader imageLoader = MYTApplication.getImageLoader();

			final MYTAppData.ImagesData imagesData = (MYTAppData.ImagesData) bundle.getSerializable(IMAGES_EXTRA);

			// Missing images data ends the job with false before any image is loaded.
			if (imagesData == null) {
				return false;
			}

			// Tablets load both loading-screen orientations and the landscape header, phones just
			// the portrait loading image; both then load the portrait header.
			if (MYTUtil.isTablet()) {
				imageLoader.loadImageSync(imagesData.mLoadingTabletLandscape);
				imageLoader.loadImageSync(imagesData.mLoadingTabletPortrait);
				imageLoader.loadImageSync(imagesData.mHeaderLandscape);
			} else {
				imageLoader.loadImageSync(imagesData.mLoadingPhonePortrait);
			}

			imageLoader.loadImageSync(imagesData.mHeaderPortrait);

			if (MYTApplication.isDebugging()) {
				JSALogUtil.e("MYTDownloadAppImagesJob : JOB FINISHED");
			}

			// True means each load call returned, not that every image arrived; the loadImageSync
			// results are not checked.
			return true;
		} else {
			if (MYTApplication.isDebugging()) {
				JSALogUtil.e("MYTDownloadAppImagesJob : no network");
			}
			return false;
		}
	}

	/**
	 * Prints and reports the exception, then marks the job failed.
	 */
	@Override
	public Boolean handleException(final Context context, final Bundle bundle, final Exception e, final Handler handler, final JSAStoppableProcess stoppableProcess) {
		e.printStackTrace();

		MYTRaygunUtil.sendException(e);

		return false;
	}

	/**
	 * Pairs with execute, which reads the images data back from the same key.
	 */
	public static Bundle buildBundle(final MYTAppData.ImagesData imagesData) {
		final Bundle bundle = new Bundle();

		bundle.putSerializable(IMAGES_EXTRA, imagesData);

		return bundle;
	}
}
