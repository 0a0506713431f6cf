package com.alsanix.android.ui.share;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTShareActivity;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import org.lucasr.twowayview.TwoWayView;

/**
 * The share screen: an editable message, a choice of one image (the tour's images when sharing a
 * tour, the stop's images, and a picture taken with the camera) and a button for each service
 * that can be used: the one picked before this screen, and any whose app is installed. The host
 * activity implements FragmentListener and does the sharing.
 */
public class MYTShareFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Never a valid list position, so no row is drawn as selected and sharing gets no image.
     */
    private static final int NO_SELECTION = -1;

    // Views
    private View mParentContainer;
    private TextView mTitleTextView;
    private EditText mMessageEditText;
    private ImageView mCameraButton;
    private TwoWayView mImageListView;
    private TextView mFacebookButton;
    private TextView mTwitterButton;
    private TextView mGooglePlusButton;

    // Data
    private FragmentListener mFragmentListener;
    /**
     * The adapter works on this same list, so each change to it needs notifyDataSetChanged while
     * the views exist.
     */
    private final List<ImageItem> mImages = new ArrayList<>();
    private ImageItemAdapter mImageAdapter;
    /**
     * An index into mImages, so it must be moved whenever items are inserted before it.
     */
    private int mSelectedImage = NO_SELECTION;
    /**
     * The fragment is retained, so this stays true across rotation and keeps the images and the
     * default message from being set twice.
     */
    private boolean mImagesInitialised;
    /**
     * Guards calls that touch views before onActivityCreated has wired them, such as
     * initialiseTakenPicture and colour events.
     */
    private boolean mViewsInitialised;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_fragment, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);
        mTitleTextView = (TextView) view.findViewById(R.id.share_title_textview);
        mMessageEditText = (EditText) view.findViewById(R.id.share_message_edittext);
        mCameraButton = (ImageView) view.findViewById(R.id.share_camera_button);
        mImageListView = (TwoWayView) view.findViewById(R.id.share_imagelist);
        mFacebookButton = (TextView) view.findViewById(R.id.share_facebook_button);
        mTwitterButton = (TextView) view.findViewById(R.id.share_twitter_button);
        mGooglePlusButton = (TextView) view.findViewById(R.id.share_googleplus_button);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retained so the image choices and the selection survive rotation; the message survives
        // in the EditText's own state.
        setRetainInstance(true);

        // Throws ClassCastException when the host does not implement FragmentListener.
        mFragmentListener = (FragmentListener) getActivity();

        final boolean sharingTour = mFragmentListener.isSharingTour();
        final String name = sharingTour ? mFragmentListener.getTour().mName : mFragmentListener.getTourStop().getName();
        mTitleTextView.setText(name);

        // After rotation the retained list and selection are reused, and the EditText restores the
        // user's edited message instead of the default.
        if (!mImagesInitialised) {
            initialiseImages();
            mMessageEditText.setText(getString(R.string.share_default_message, name));
            mImagesInitialised = true;
        }

        // The views are new after each rotation, so the adapter is rebuilt over the same retained
        // list.
        mImageAdapter = new ImageItemAdapter(getActivity(), mImages);
        mImageListView.setAdapter(mImageAdapter);
        mImageListView.setHorizontalScrollBarEnabled(false);
        mImageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected image again shares without an image.
                mSelectedImage = position == mSelectedImage ? NO_SELECTION : position;
                mImageAdapter.notifyDataSetChanged();
            }
        });
        // The list is hidden when there is no image to choose from.
        updateImageListVisibility();

        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentListener.takeCameraPicture();
            }
        });

        initialiseShareButton(mFacebookButton, MYTShareActivity.FACEBOOK, mFragmentListener.hasFacebookApp(), R.string.facebook);
        initialiseShareButton(mTwitterButton, MYTShareActivity.TWITTER, mFragmentListener.hasTwitterApp(), R.string.twitter);
        initialiseShareButton(mGooglePlusButton, MYTShareActivity.GOOGLE_PLUS, mFragmentListener.hasGooglePlusApp(), R.string.google_plus);

        // Must be set before recolorViews, which otherwise returns without colouring anything.
        mViewsInitialised = true;
        recolorViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Colour events only arrive while the fragment is started; colours already loaded are
        // applied by recolorViews in onActivityCreated.
        MYTApplication.getApplicationModel().registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        if (event.getPropertyName().equals("event_tour_colors_loaded")) {
            recolorViews();
        }
    }

    /**
     * Adds the picture the camera has just taken as the first choice and selects it. Called by
     * the host once the picture is in the media store.
     */
    public void initialiseTakenPicture() {
        Uri targetUri = mFragmentListener.getPhotoTargetUri();
        // A null target means no picture is being taken, so nothing is added.
        if (targetUri == null) {
            return;
        }
        Uri sourceUri = mFragmentListener.getPhotoSourceUri();
        // The file path keeps the public Pictures folder, which is how the host tells a camera
        // picture from a tour image; the media store Uri is only used to show it.
        ImageItem item = new ImageItem(targetUri.toString(), sourceUri != null ? sourceUri.toString() : targetUri.toString(), null, false);
        // Going in at the front shifts every other image along by one, so the selection is moved
        // to it rather than kept.
        mImages.add(0, item);
        mSelectedImage = 0;
        // Before the views exist only the data is changed; onActivityCreated then shows the list
        // with this selection.
        if (mViewsInitialised) {
            mImageAdapter.notifyDataSetChanged();
            mImageListView.setSelection(0);
            updateImageListVisibility();
        }
    }

    /**
     * The tour's cover and header images when sharing a tour, then the stop's images, if there is a stop.
     */
    private void initialiseImages() {
        if (mFragmentListener.isSharingTour()) {
            MYTTour tour = mFragmentListener.getTour();
            addRemoteImage(tour.mThumbImageLarge);
            addRemoteImage(tour.mHeaderImagePhone);
        }
        MYTTourStop stop = mFragmentListener.getTourStop();
        // Without a stop there are no stop images; stop is only used inside the loop, so it is
        // non-null there.
        List<MYTTourStopAttachment> stopImages = stop != null ? stop.getTourStopImages() : new ArrayList<MYTTourStopAttachment>();
        for (MYTTourStopAttachment attachment : stopImages) {
            // Videos are listed with the images in a stop, but only images can be shared.
            if (attachment.isImage()) {
                String filePath = stop.getFilePathUIL(attachment);
                mImages.add(new ImageItem(filePath, filePath, attachment.getImageUrl(), true));
            }
        }
        // The first image is chosen by default, or none when the list is empty.
        mSelectedImage = mImages.isEmpty() ? NO_SELECTION : 0;
    }

    /**
     * Skips empty URLs and URLs already listed, so a cover and header with the same URL appear
     * once; remote images keep their URL in mFilePath.
     */
    private void addRemoteImage(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        for (ImageItem image : mImages) {
            if (url.equals(image.mFilePath)) {
                return;
            }
        }
        mImages.add(new ImageItem(url, url, url, false));
    }

    private void updateImageListVisibility() {
        mImageListView.setVisibility(mImages.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A service's button shows when it is the one the user picked to share with, or when its app
     * is installed.
     */
    private void initialiseShareButton(TextView button, final String service, boolean hasApp, int serviceNameResId) {
        MYTShareSelectionDialogFragment.ShareItem shareItem = mFragmentListener.getShareItem();
        boolean picked = shareItem != null && service.equals(shareItem.mId);
        // The service picked before this screen shows even when its app is not installed.
        button.setVisibility(picked || hasApp ? View.VISIBLE : View.GONE);
        button.setText(getString(R.string.share_on_s, getString(serviceNameResId)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read at click time, so later taps and a taken picture are
                // respected.
                ImageItem image = mSelectedImage == NO_SELECTION ? null : mImages.get(mSelectedImage);
                mFragmentListener.share(service, mMessageEditText.getText().toString(), image);
            }
        });
    }

    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        // The palette is null until the tour colours have loaded; the event then calls this again.
        if (colorPalette == null || !mViewsInitialised) {
            return;
        }

        mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
        mTitleTextView.setTextColor(colorPalette.getTextColor());
        mMessageEditText.setTextColor(colorPalette.getTextColor());
        mMessageEditText.setHintTextColor(colorPalette.getSecondaryColor());
        mMessageEditText.setBackgroundDrawable(colorPalette.getEditTextBackground());
        mCameraButton.setImageDrawable(colorPalette.getCameraButtonIcon());
        mCameraButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
        for (TextView button : new TextView[] { mFacebookButton, mTwitterButton, mGooglePlusButton }) {
            button.setTextColor(colorPalette.getTextColor());
            button.setBackgroundDrawable(colorPalette.getButtonStyle());
        }
        // Redraws the rows so the selected one picks up the palette's selection overlay.
        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * Implemented by the hosting activity.
     */
    public interface FragmentListener {
        boolean isSharingTour();

        MYTTour getTour();

        MYTTourStop getTourStop();

        /** The service picked before this screen; its id is the link's utm_source. */
        MYTShareSelectionDialogFragment.ShareItem getShareItem();

        void takeCameraPicture();

        /** Where the camera picture is shown from: its media store Uri once scanned. */
        Uri getPhotoSourceUri();

        /** The file the camera writes the picture to. */
        Uri getPhotoTargetUri();

        boolean hasFacebookApp();

        boolean hasTwitterApp();

        boolean hasGooglePlusApp();

        /**
         * @param service   one of MYTShareActivity's FACEBOOK, TWITTER, GOOGLE_PLUS
         * @param imageItem the chosen image, or null to share without one
         */
        void share(String service, String message, @Nullable ImageItem imageItem);
    }

    /**
     * One image that can be shared.
     */
    public static class ImageItem {
        /** Local file Uri ("file://...") of a stop image or camera picture, or the URL of a tour image. */
        public String mFilePath;
        /** What the image is shown from in the list. */
        public String mDisplayUrl;
        /** Public URL of the image, for services that take an image only by URL; may be null. */
        public String mShareUrl;
        /**
         * True only for stop images; tour images and the camera picture are false.
         */
        private final boolean mIsTourStop;

        public ImageItem(String filePath, String displayUrl, @Nullable String shareUrl, boolean isTourStop) {
            mFilePath = filePath;
            mDisplayUrl = displayUrl;
            mShareUrl = shareUrl;
            mIsTourStop = isTourStop;
        }

        /**
         * @return true for an image of the tour stop
         */
        public boolean isTourStop() {
            return mIsTourStop;
        }
    }

    /**
     * The image choices, in tourstop_image_row rows, the selected one under the selection overlay.
     */
    private class ImageItemAdapter extends JSACustomArrayAdapter<ImageItem, ImageWrapper> {

        private final ImageLoader mImageLoader;

        ImageItemAdapter(Context context, List<ImageItem> images) {
            super(ImageWrapper.class, context, R.layout.tourstop_image_row, images);
            mImageLoader = MYTApplication.getImageLoader();
        }

        @Override
        protected void updateRow(ImageWrapper wrapper, ImageItem image) {
            // The pictures' sizes are not known here, so the rows are squares of the list's height.
            int size = (int) getContext().getResources().getDimension(R.dimen.tour_coverimageview_height);
            wrapper.mParentView.setLayoutParams(new TwoWayView.LayoutParams(size, size));
            // Cleared first so a reused row does not show its previous image while the new one
            // loads.
            wrapper.mImageView.setImageBitmap(null);
            mImageLoader.displayImage(image.mDisplayUrl, wrapper.mImageView);
            // The row layout has a play icon for videos, but only images are listed here.
            wrapper.mPlayVideoImageView.setVisibility(View.GONE);

            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
            // Compares the item's position in the list with the selected index.
            boolean selected = getPosition(image) == mSelectedImage;
            // No overlay is drawn until the palette has loaded.
            wrapper.mParentView.setForeground(selected && colorPalette != null ? colorPalette.getImageSelectorStyle() : null);
        }
    }

    private static class ImageWrapper extends JSACustomRowWrapper {
        private final FrameLayout mParentView;
        private final ImageView mImageView;
        private final ImageView mPlayVideoImageView;

        public ImageWrapper(View parentView) {
            super(parentView);
            mParentView = (FrameLayout) parentView;
            mImageView = (ImageView) parentView.findViewById(R.id.imageview);
            mPlayVideoImageView = (ImageView) parentView.findViewById(R.id.play_video_imageview);
        }
    }
}
