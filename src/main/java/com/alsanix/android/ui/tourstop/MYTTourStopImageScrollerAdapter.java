/*
 * Fills a horizontal image scroller with a tour stop's attachments. Each row gets a fixed height
 * from a dimension resource and a width scaled by the attachment's aspect ratio. The shared image
 * loader then draws the picture from a path that the held tour stop resolves. The base adapter is
 * given the wrapper class and row layout, and updateRow binds one attachment to one row's wrapper.
 * A play icon is shown over attachments that are local or YouTube videos.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import org.lucasr.twowayview.TwoWayView;

public class MYTTourStopImageScrollerAdapter
        extends JSACustomArrayAdapter<MYTTourStopAttachment, MYTTourStopImageScrollerAdapter.ImageWrapper>
{
    // #########################################################################
    // Private Constants
    // #########################################################################

    // The image loader
    private final ImageLoader mImageLoader;

    // #########################################################################
    // Private Properties
    // #########################################################################

    private MYTTourStop mTourStop;

    // #########################################################################
    // Constructor
    // #########################################################################

    public MYTTourStopImageScrollerAdapter(Context context,
                                           List<MYTTourStopAttachment> data,
                                           MYTTourStop tourStop)
    {
        // The wrapper class and row layout let the base adapter build an ImageWrapper around each
        // inflated row view.
        super(ImageWrapper.class, context, R.layout.tourstop_image_row, data);

        // Kept so updateRow can turn each attachment into a loadable path.
        mTourStop = tourStop;

        mImageLoader = MYTApplication.getImageLoader();
    }

    // #########################################################################
    // Inherited Methods
    // #########################################################################

    @Override
    protected void updateRow(ImageWrapper wrapper,
                             MYTTourStopAttachment rowData)
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.i("MYTTourStopImageScrollerAdapter.updateRow");
        }

        // Read as floats so that width / height keeps its fraction instead of being cut by integer
        // division.
        final float height = rowData.getHeight();

        final float width = rowData.getWidth();

        // Example: a 400 x 300 attachment with a 150 px dimension gives a row 200 px wide ((400 /
        // 300) * 150) and 150 px tall. A zero width falls back to WRAP_CONTENT for the row width.
        final int widthImage = (int)getContext().getResources().getDimension(R.dimen.tour_coverimageview_height);

        // NOTE: 'widthImage' holds the fixed row height; the row width is
        // scaled from the image's aspect ratio
        final int screenSize = width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                (int)((width / height) * widthImage);

        // Clear the previous image
        wrapper.mImageView.setImageBitmap(null);

        // Create a listview layout params with the height/width
        TwoWayView.LayoutParams imageLayoutParams = new TwoWayView.LayoutParams(
                screenSize, widthImage
        );

        // Assign them to the parent view
        wrapper.mParentView.setLayoutParams(imageLayoutParams);
        // Asks for a new layout pass so a reused row takes the size computed for its new
        // attachment.
        wrapper.mParentView.requestLayout();

        // Depends on the current tour stop, so setTourStop must be called before rows are bound
        // for another stop.
        final String uilPath = mTourStop.getFilePathUIL(rowData);

        // Load the image
        mImageLoader.displayImage(uilPath, wrapper.mImageView);

        // Set the content description for the image (accessibility support)
        wrapper.mImageView.setContentDescription(rowData.getImageDescription());

        // Video files
        wrapper.mPlayVideoImageView.setVisibility(
                ((rowData.isLocalVideo()) || (rowData.isYoutubeVideo())) ?
                        View.VISIBLE : View.GONE
        );
    }

    // #########################################################################
    // Setters / Getters
    // #########################################################################

    public void setTourStop(MYTTourStop mTourStop)
    {
        // Only rows bound after this call use the new stop's paths; rows already on screen keep
        // their images until rebound.
        this.mTourStop = mTourStop;
    }

    // #########################################################################
    // Inner Classes
    // #########################################################################

    public static class ImageWrapper
            extends JSACustomRowWrapper
    {
        // Parent view
        private final FrameLayout mParentView;

        private final ImageView mImageView;
        private final ImageView mPlayVideoImageView;

        public ImageWrapper(View parentView)
        {
            super(parentView);

            // The row layout's root must be a FrameLayout, or this cast throws when the wrapper is
            // built.
            mParentView = (FrameLayout)parentView;

            // The child views are looked up once per wrapper, so each bind reuses them instead of
            // searching the row again.
            mImageView = (ImageView)parentView.findViewById(R.id.imageview);
            mPlayVideoImageView = (ImageView)parentView.findViewById(R.id.play_video_imageview);
        }
    }
}
