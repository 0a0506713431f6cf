/*
 * Preloads tour cover thumbnails into the image loader's cache. execute takes the tours from the
 * application model rather than from its bundle and walks them with loadTourImage, which descends
 * into nested tour lists. It then calls clearImagesPreCached on the model. It returns false
 * without a network or with no tours.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

public class MYTFetchCoverImagesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
	private static final String TOURS_EXTRA = "tours_extra";

	public MYTFetchCoverImagesJob() {
	}

	/**
	 * Set at the start of execute; loadTourImage relies on it being set first.
	 */
	private ImageLoader mImageLoader;

	@Override
	public Boolean execute(final Context context, final Bundle bundle, final Handler handler, final JSAStoppableProcess stoppableProcess) throws Exception {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.e("MYTFetchCoverImagesJob : JOB STARTED");
		}

		long now = System.currentTimeMillis();

		if (JSANetworkUtil.isNetworkConnected(context)) {

			mImageLoader = MYTApplication.getImageLoader();

			List<MYTTour> tours = MYTApplication.getApplicationModel()
					.getTours();

			if (JSAArrayUtil.isEmpty(tours)) {
				if (MYTApplication.isDebugging()) {
					JSALogUtil.e("MYTFetchCoverImagesJob - tours == null or size 0");
				}
				return false;
			}

			loadTourImage(tours, context);

			MYTApplication.getApplicationModel().clearImagesPreCached();

			if (MYTApplication.isDebugging()) {
				JSALogUtil.e("MYTFetchCoverImagesJob : JOB FINISHED : " + (System.currentTimeMillis() - now));
			}

			return true;

		} else {
			if (MYTApplication.isDebugging()) {
				JSALogUtil.e("MYTFetchCoverImagesJob : no network");
			}
			return false;
		}

	}

	@Override
	public Boolean handleException(final Context context, final Bundle bundle, final Exception e, final Handler handler, final JSAStoppableProcess stoppableProcess) {
		// Reports the exception and returns null, not a Boolean, as the job result.
		MYTRaygunUtil.sendException(e);

		return null;
	}

	public static Bundle buildBundle(final List<MYTTour> tours) {
		final Bundle bundle = new Bundle();

		bundle.putParcelableArray(TOURS_EXTRA, tours.toArray(new MYTTour[tours.size()]));

		return bundle;
	}

	/**
	 * Entries that are not tours, or that lack a small thumbnail, are treated as groups, and their
	 * child tours are loaded recursively.
	 */
	public void loadTourImage(final List<MYTTour> tours, final Context context) {
		for (MYTTour tour : tours) {
			if (tour.isTour() && tour.mThumbImageSmall != null) {

				if (MYTApplication.isDebugging()) {
					JSALogUtil.i("MYTFetchCoverImagesJob - get image for tour: " + tour.mID);
				}

				String imageUrl;

				if (tour.mParentTourId == 0) {
					// Top-level tours take the large image on tablets, and on phones only when
					// this list has 10 or fewer entries; a phone list of 12 tours, for example,
					// loads small images. Child tours always take the small one.
					imageUrl = MYTUtil.isTablet() ? tour.mThumbImageLarge : tours.size() <= 10 ? tour.mThumbImageLarge : tour.mThumbImageSmall;
				} else {
					imageUrl = tour.mThumbImageSmall;
				}

				if (imageUrl == null) {
					continue;
				}

				// The cache lookup only feeds the debug log; the load below runs either way.
				File cachedImage = mImageLoader.getDiscCache()
						.get(imageUrl);

				if (MYTApplication.isDebugging()) {
					JSALogUtil.i("get image for tour file exists: " + cachedImage.exists());
				}

				mImageLoader.loadImageSync(imageUrl);

			} else {
				loadTourImage(tour.getTours(), context);
			}
		}
	}
}
