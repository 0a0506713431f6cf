/*
 * Shows a swipeable or auto-playing set of images for either a tour stop or a collection item,
 * depending on which extra the launching intent carries. The static starters pack the extras.
 * onCreate reads them back into mIndex, mTourStop, mCollectionItem and mImages, and the gallery
 * fragments then read that state through the FragmentListener getters. Video playback sits on top
 * of the gallery: an MYTVideoFragment is added over android.R.id.content and pushed on the back
 * stack, so Back removes the video and returns to the images. For a collection item whose starting
 * entry is a video, that video opens at once on first creation.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.imagegallery.MYTImageGalleryFragment;
import com.alsanix.android.ui.imagegallery.MYTImageSlideshowGalleryFragment;
import com.alsanix.android.ui.tourdetails.MYTVideoFragment;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.util.List;

/**
 * Activity to view the image gallery of a tour stop or a collection item.
 */
public class MYTImageGalleryActivity extends AppCompatActivity
        implements MYTImageGalleryFragment.FragmentListener, MYTImageSlideshowGalleryFragment.FragmentListener {

    /**
     * Index of the image to show first. It defaults to 0 when absent, so the slideshow starter,
     * which never sets it, always begins at the first image.
     */
    private static final String EXTRA_IMAGE_INDEX = "extra_image_index";

    private static final String EXTRA_TOUR_STOP = "extra_tour_stop";

    private static final String EXTRA_COLLECTION_ITEM = "extra_collection_item";

    /**
     * When true, onCreate inflates the slideshow layout instead of the paged gallery layout.
     */
    private static final String EXTRA_FOR_SLIDESHOW = "extra_for_slideshow";

    private static final String EXTRA_TOUR_NAME = "extra_tour_name";

    /**
     * Used both as the fragment tag and as the back stack entry name of the video overlay.
     */
    private static final String VIDEO_TAG = "video_tag";

    private int mIndex;

    private MYTTourStop mTourStop;

    private MYTDbCollectionItem mCollectionItem;

    /**
     * Holds the images of whichever source was supplied, and stays null if the intent held neither
     * a tour stop nor a collection item.
     */
    private List<? extends MYTPagerImage> mImages;

    /**
     * Start the activity
     */
    public static Intent startActivity(Activity activity, MYTTourStop tourStop, int index, @NonNull String tourName) {
        // The tour stop is cast to Parcelable so the Parcelable overload of putExtra is chosen,
        // which matches getParcelableExtra in onCreate.
        Intent intent = new Intent(activity, MYTImageGalleryActivity.class);
        intent.putExtra(EXTRA_TOUR_STOP, (Parcelable) tourStop);
        intent.putExtra(EXTRA_IMAGE_INDEX, index);
        intent.putExtra(EXTRA_TOUR_NAME, tourName);
        intent.putExtra(EXTRA_FOR_SLIDESHOW, false);

        activity.startActivity(intent);
        return intent;
    }

    /**
     * Start activity for auto playing slideshow mode
     */
    public static Intent startActivityForSlideshow(
            Activity activity,
            MYTTourStop tourStop,
            @NonNull String tourName) {
        // No image index is sent, so onCreate falls back to 0.
        Intent intent = new Intent(activity, MYTImageGalleryActivity.class);
        intent.putExtra(EXTRA_TOUR_STOP, (Parcelable) tourStop);
        intent.putExtra(EXTRA_TOUR_NAME, tourName);
        intent.putExtra(EXTRA_FOR_SLIDESHOW, true);

        activity.startActivity(intent);
        return intent;
    }

    /**
     * Start an image gallery for MYTDbCollectionItems
     */
    public static Intent startActivity(Activity activity, MYTDbCollectionItem item, int index) {
        // Neither a tour name nor the slideshow flag is set, so onCreate uses the paged layout and
        // sendGAScreen reports nothing for this source.
        Intent intent = new Intent(activity, MYTImageGalleryActivity.class);
        intent.putExtra(EXTRA_COLLECTION_ITEM, item);
        intent.putExtra(EXTRA_IMAGE_INDEX, index);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean forSlideshow = getIntent().getBooleanExtra(EXTRA_FOR_SLIDESHOW, false);
        int layoutId = R.layout.photogallery_activity;
        if (forSlideshow) {
            layoutId = R.layout.gallery_slideshow_activity;
        }
        setContentView(layoutId);

        mIndex = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        mTourStop = getIntent().getParcelableExtra(EXTRA_TOUR_STOP);
        mCollectionItem = getIntent().getParcelableExtra(EXTRA_COLLECTION_ITEM);

        // If both extras were present, the tour stop would win over the collection item.
        if (mTourStop != null) {
            mImages = mTourStop.getTourStopImages();
        } else if (mCollectionItem != null) {
            mImages = mCollectionItem.getMediaObjects();
        }

        // The screen is reported only on first creation, so a rotation or other recreation does
        // not report the same screen again.
        if (savedInstanceState == null) {
            sendGAScreen();
        }

        // if this is a video collection item, immediately show the video
        if (mCollectionItem != null && savedInstanceState == null) {
            // mIndex is used directly with get, so it must be a valid position in the collection
            // item's media list. The savedInstanceState check keeps a restored activity from
            // adding a second video over the one the fragment manager restores.
            MYTPagerImage pagerImage = mImages.get(mIndex);
            if (pagerImage instanceof MYTDbMediaObject && pagerImage.isVideo()) {
                startVideo((MYTDbMediaObject) pagerImage);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();;
        if (MYTApplication.isDebugging()) {
            Log.e("ImageGalleryActivity", "onStop");
        }

        // These checks only log the current overlay and back stack depth in debug builds and
        // change no state.
        final Fragment fragmentById = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragmentById != null && fragmentById instanceof MYTVideoFragment) {
            if (MYTApplication.isDebugging()) {
                Log.e("ImageGalleryActivity", "fragmentById " + fragmentById);
            }
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (MYTApplication.isDebugging()) {
                Log.e("ImageGalleryActivity", "getBackStackEntryCount " + getSupportFragmentManager().getBackStackEntryCount());
            }
        }
    }

    private void sendGAScreen() {
        if (mTourStop != null) {
            String mobileTourTitle = getIntent().getStringExtra(EXTRA_TOUR_NAME);
            // The four %s slots are filled in order with the app id string, the stop's tour
            // version group id, the tour name passed to the starter and the stop name.
            String screenString = String.format("/app/%s/tour/%s/image_browser [%s|%s (image_browser)]",
                    getString(R.string.app_id),
                    mTourStop.getTourVersionGroupId(),
                    mobileTourTitle,
                    mTourStop.getName());
            MYTGoogleAnalyticsUtil.sendScreen(this, screenString);
        } else if (mCollectionItem != null) {
            // no screen is sent for collection items
        }
    }

    /**
     * {@link MYTImageGalleryFragment.FragmentListener} AND {@link MYTImageSlideshowGalleryFragment.FragmentListener}
     * methods.
     */
    @NonNull
    @Override
    public List<? extends MYTPagerImage> getImages() {
        return mImages;
    }

    @NonNull
    @Override
    public MYTTourStop getTourStop() {
        return mTourStop;
    }

    @Override
    public MYTDbCollectionItem getCollectionItem() {
        return mCollectionItem;
    }

    @Override
    public int getIndex() {
        // Starting position from the intent, 0 when none was sent.
        return mIndex;
    }

    @Override
    public void onSlideshowComplete() {
        // Finishing here returns the user to whichever screen launched the slideshow.
        finish();
    }

    // region Video Lightbox
    public void startVideo(MYTTourStopAttachment videoAttachment, int index, int totalVideos) {
        // If the content container already holds a video fragment, the request is dropped, so
        // repeated taps cannot stack several videos.
        final Fragment fragmentById = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragmentById != null && fragmentById instanceof MYTVideoFragment) {
            // already have a playing video
            return;
        }

        MYTVideoFragment fragment = MYTVideoFragment.newInstance(videoAttachment, index, totalVideos);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The video is added on top of the gallery rather than replacing it, and recorded on the
        // back stack under VIDEO_TAG, so Back pops just the video.
        ft.add(android.R.id.content, fragment, VIDEO_TAG).addToBackStack(VIDEO_TAG);
        // commitAllowingStateLoss lets the transaction go through even after state has been saved,
        // where commit would throw. The cost is that the overlay may be missing if the activity is
        // later restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Same guard and overlay steps as the attachment variant, but the fragment is built from a
     * collection item's media object; onCreate uses this for a video entry.
     */
    public void startVideo(MYTDbMediaObject videoMediaObject) {
        final Fragment fragmentById = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragmentById != null && fragmentById instanceof MYTVideoFragment) {
            // already have a playing video
            return;
        }
        MYTVideoFragment fragment = MYTVideoFragment.newInstance(videoMediaObject);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(android.R.id.content, fragment, VIDEO_TAG).addToBackStack(VIDEO_TAG);
        ft.commitAllowingStateLoss();
    }
    //endregion
}
