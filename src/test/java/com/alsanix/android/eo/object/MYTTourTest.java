package com.alsanix.android.eo.object;

import android.os.Environment;

import com.alsanix.android.util.MYTTourUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static com.alsanix.android.eo.object.MYTTour.TourState.COUPON_AND_PURCHASABLE;
import static com.alsanix.android.eo.object.MYTTour.TourState.COUPON_ONLY;
import static com.alsanix.android.eo.object.MYTTour.TourState.DELETING;
import static com.alsanix.android.eo.object.MYTTour.TourState.DOWNLOADABLE;
import static com.alsanix.android.eo.object.MYTTour.TourState.DOWNLOADING;
import static com.alsanix.android.eo.object.MYTTour.TourState.INITIALISING_DOWNLOAD;
import static com.alsanix.android.eo.object.MYTTour.TourState.INSTALLING;
import static com.alsanix.android.eo.object.MYTTour.TourState.PURCHASABLE_ONLY;
import static com.alsanix.android.eo.object.MYTTour.TourState.RESUME_DOWNLOAD;
import static com.alsanix.android.eo.object.MYTTour.TourState.STARTABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The state the tour details follow: deleting, downloaded, free, purchased (billing answers
 * unpaid), used coupon, app-wide coupon, then what is on offer; an unlocked tour's download steps.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourTest {

    @Test
    public void currentStateTakesItsChecksInOrder() throws Exception {
        // Locked: what is offered follows the coupons and the price; a zero price is no price.
        assertEquals(COUPON_AND_PURCHASABLE, tour("2.99", true).getCurrentState(false));
        // A price of "0.00" counts as no price, so only the coupon is on offer.
        assertEquals(COUPON_ONLY, tour("0.00", true).getCurrentState(false));
        assertEquals(PURCHASABLE_ONLY, tour("2.99", false).getCurrentState(false));

        // Unlocked: free, a used tour coupon or the app-wide coupon.
        assertEquals(DOWNLOADABLE, tour("0", false).getCurrentState(false));
        MYTTour usedCoupon = tour("2.99", true);
        usedCoupon.mUsedCoupons = true;
        assertEquals(DOWNLOADABLE, usedCoupon.getCurrentState(false));
        // The app-wide coupon (the argument) unlocks the tour even with a price and unused
        // coupons.
        assertEquals(DOWNLOADABLE, tour("2.99", true).getCurrentState(true));

        // Downloaded outranks the locks, and deleting outranks downloaded.
        MYTTour downloaded = tour("2.99", true);
        downloaded.mDownloaded = true;
        assertEquals(STARTABLE, downloaded.getCurrentState(false));
        downloaded.setDeleting(true);
        assertEquals(DELETING, downloaded.getCurrentState(false));
    }

    @Test
    public void unlockedTourStateFollowsItsDownloadSteps() throws Exception {
        // A null price makes the tour free, so only the download flags decide its state.
        MYTTour tour = tour(null, false);
        tour.setInitialisingDownload(true);
        tour.setDownloading(true);
        tour.setInstalling(true);
        // With all three flags set, initialising wins over installing, and installing over
        // downloading.
        assertEquals(INITIALISING_DOWNLOAD, tour.getCurrentState(false));
        tour.setInitialisingDownload(false);
        assertEquals(INSTALLING, tour.getCurrentState(false));
        tour.setInstalling(false);
        assertEquals(DOWNLOADING, tour.getCurrentState(false));

        // Stopped with part of the package on disk: the download resumes.
        tour.setDownloading(false);
        // External storage must read as mounted before the package file is looked up and created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File partial = MYTTourUtil.latestNormativeTourFile(tour);
        assertTrue(partial.createNewFile());
        assertEquals(RESUME_DOWNLOAD, tour.getCurrentState(false));
        assertTrue(partial.delete());
        // With the partial file gone, the tour is back to a fresh download.
        assertEquals(DOWNLOADABLE, tour.getCurrentState(false));
    }

    private static MYTTour tour(String price, boolean hasCoupons) {
        MYTTour tour = new MYTTour();
        tour.mVersionGroupID = 23;
        tour.mPrice = price;
        tour.mHasCoupons = hasCoupons;
        return tour;
    }
}
