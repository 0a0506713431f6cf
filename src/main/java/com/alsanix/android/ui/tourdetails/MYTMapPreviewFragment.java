/*
 * Loads a tour's preview map image by URL through the application's shared image loader and shows
 * it, with a progress bar visible while it loads. The fragment is its own loading listener:
 * onStart starts the load, and the four callbacks swap visibility between the progress bar and the
 * image view. The tour arrives in the arguments bundle and is read in onActivityCreated, which
 * must run before updateView; mViewsInitialised enforces that order.
 */
package com.alsanix.android.ui.tourdetails;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class MYTMapPreviewFragment extends Fragment implements ImageLoadingListener {

    /*
        CONSTANTS
     */
    private static final String TOUR_EXTRA = "tour_extra";

    /*
        FRAGMENT MEMBERS
     */
    public interface FragmentListener {
        //nothing
    }

    private FragmentListener mFragmentListener;
    private boolean mViewsInitialised;

    private ProgressBar mProgressBar;
    private ImageView mMapPreviewImageView;

    private ImageLoader mImageLoader;
    private MYTTour mTour;

    /*
            FACTORY METHODS
        */
    public static MYTMapPreviewFragment newInstance(MYTTour tour) {
        Bundle arguments = new Bundle();
        MYTMapPreviewFragment fragment = new MYTMapPreviewFragment();


        // Storing the tour as a Parcelable in the arguments lets the framework restore it if it
        // recreates the fragment.
        arguments.putParcelable(TOUR_EXTRA, tour);

        fragment.setArguments(arguments);
        return fragment;
    }

    /*
        LIFECYCLE METHODS
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.mappreview_fragment, viewGroup, false);

        mMapPreviewImageView = (ImageView) root.findViewById(R.id.map_preview_imageview);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progressbar);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        if (getActivity() instanceof FragmentListener)
            mFragmentListener = (FragmentListener) getActivity();

        // The tour and loader are read here rather than in onCreateView; because the instance is
        // retained, they survive activity recreation.
        mTour = getArguments().getParcelable(TOUR_EXTRA);
        mImageLoader = MYTApplication.getImageLoader();

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        updateView();
    }

    /*
    METHODS
   */

    /**
     * Configure the view
     */
    private void updateView() {
        //only set view content if the view is added to the Activity, and the views have been initialised.
        if (!isAdded() || !mViewsInitialised)
            return;

        // No target view is given, so the bitmap is delivered only to onLoadingComplete; every
        // onStart issues a new load request.
        mImageLoader.loadImage(mTour.mPreviewMapUrl, this);
    }

    /*
    IMAGE LOADING EVENTS
 */
    @Override
    public void onLoadingStarted(String s, View view) {
        mProgressBar.setVisibility(View.VISIBLE);
        mMapPreviewImageView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
        mProgressBar.setVisibility(View.GONE);
        // On failure the image view is shown again holding whatever it held before, and the reason
        // is logged only in debug builds.
        mMapPreviewImageView.setVisibility(View.VISIBLE);

        if (MYTApplication.isDebugging())
            Log.e("MapPreviewLoadFailed", failReason.toString());
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        mProgressBar.setVisibility(View.GONE);
        mMapPreviewImageView.setVisibility(View.VISIBLE);
        mMapPreviewImageView.setImageBitmap(bitmap);
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
        // Cancellation restores the same visibility as failure, without logging.
        mProgressBar.setVisibility(View.GONE);
        mMapPreviewImageView.setVisibility(View.VISIBLE);
    }
}
