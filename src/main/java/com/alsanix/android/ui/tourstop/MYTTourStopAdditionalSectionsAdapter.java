/*
 * Fills the rows of a tour stop list, each row showing a stop's name beside a thumbnail.
 * SectionWrapper looks up a row's text, image and frame views once and gives the row its palette
 * colours and padding; updateRow then rebinds those views to one stop. getImageForTourStop picks
 * the thumbnail: the quiz icon for quiz stops, otherwise the first image attachment. Both the
 * adapter and the wrapper fall back to a default MYTColorPalette when the application model
 * returns none.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Adapter for the tour stop 'additional sections' list view.
 */
public class MYTTourStopAdditionalSectionsAdapter extends JSACustomArrayAdapter<MYTTourStop, MYTTourStopAdditionalSectionsAdapter.SectionWrapper> {

    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mDefaultOptions;
    private MYTColorPalette mColorPalette;

    /**
     * The loader and display options are shared by every row; the palette is read once here and
     * replaced by a default MYTColorPalette when the application model has no tour palette, so
     * updateRow can use it without a null check.
     */
    MYTTourStopAdditionalSectionsAdapter(final Context context, final List<MYTTourStop> dataArray) {
        super(SectionWrapper.class, context, R.layout.tourstop_sections_row, dataArray);
        mImageLoader = MYTApplication.getImageLoader();
        mDefaultOptions = new DisplayImageOptions.Builder().build();
        mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (mColorPalette == null) {
            mColorPalette = new MYTColorPalette();
        }
    }

    @Override
    protected void updateRow(final SectionWrapper cellWrapper, final MYTTourStop data) {
        cellWrapper.mTextView.setText(data.getName());
        // Clears the image, background and foreground an earlier bind may have left on these
        // views, and cancels any load still pending for this ImageView so a slower earlier image
        // cannot replace the new one.
        cellWrapper.mImageView.setImageDrawable(null);
        cellWrapper.mImageView.setBackgroundColor(Color.TRANSPARENT);
        cellWrapper.mFrameLayout.setForeground(null);
        mImageLoader.cancelDisplayTask(cellWrapper.mImageView);
        final String uriString = getImageForTourStop(data);
        // The URI is null when the stop has no suitable image; it is still handed to the loader,
        // with plain default options.
        mImageLoader.displayImage(uriString, cellWrapper.mImageView, mDefaultOptions);
        // The palette's selector goes on the frame only after the foreground was cleared and the
        // new load started.
        cellWrapper.mFrameLayout.setForeground(mColorPalette.getImageViewForegroundSelector());
    }

    /**
     * Obtain an image suitable for the specified tour stop.
     *
     * @param tourStop The tour stop.
     * @return A URI string corresponding to the file which will be used as the image. Could be null if no suitable image can be loaded.
     */
    @Nullable
    private String getImageForTourStop(final MYTTourStop tourStop) {
        // Both quiz point types use the quiz icon file and never look at attachments; every other
        // type falls through to the image list.
        if (tourStop.getPointType() == MYTTourStop.PointType.QUIZ_SCORE || tourStop.getPointType() == MYTTourStop.PointType.QUIZ_QUESTION) {
            return tourStop.getQuizIconFilePath();
        }
        // Any other stop shows its first image, or none when it has no image (a panorama, say).
        final List<MYTTourStopAttachment> tourStopImages = tourStop.getTourStopImages();
        // Only the first image attachment is used, resolved through getFilePathUIL; an empty list
        // gives null.
        return tourStopImages.isEmpty() ? null : tourStop.getFilePathUIL(tourStopImages.get(0));
    }

    public static class SectionWrapper extends JSACustomRowWrapper {

        private ImageView mImageView;
        private TextView mTextView;
        private FrameLayout mFrameLayout;

        public SectionWrapper(final View rowView) {
            super(rowView);
            mTextView = (TextView) rowView.findViewById(R.id.sections_textview);
            mImageView = (ImageView) rowView.findViewById(R.id.sections_left_imageview);
            mFrameLayout = (FrameLayout) rowView.findViewById(R.id.sections_framelayout);

            // colours
            final MYTColorPalette tourColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
            final MYTColorPalette colorPalette = tourColorPalette != null ? tourColorPalette : new MYTColorPalette();
            mTextView.setTextColor(colorPalette.getTextColor());
            rowView.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());

            // 16 dips is converted to pixels for the application context and applied as equal
            // padding on all four sides of the row.
            final int padding = JSADimensionUtil.getPixelsForDips(16f, MYTApplication.getContext());
            rowView.setPadding(padding, padding, padding, padding);
        }
    }

}
