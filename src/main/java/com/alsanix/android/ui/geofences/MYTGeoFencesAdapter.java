/*
 * Binds each MYTGeoFence to a geofence_row view through the base array adapter, which holds each
 * row's views in a SectionWrapper and calls updateRow with that row's item. updateRow sets only
 * the title. The text colour, background selector, padding and arrow icon are applied once, in
 * SectionWrapper's constructor, from the palette current at that moment, so a holder keeps those
 * values until it is built again.
 */
package com.alsanix.android.ui.geofences;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Adapter for the geofences list fragment
 */

public class MYTGeoFencesAdapter extends JSACustomArrayAdapter<MYTGeoFence, MYTGeoFencesAdapter.SectionWrapper> {
    // Constructor
    public MYTGeoFencesAdapter(Context context, List<MYTGeoFence> values) {
        // SectionWrapper.class tells the base adapter which holder type to create for each row
        // view.
        super(SectionWrapper.class, context, R.layout.geofence_row, values);
    }

    @Override
    protected void updateRow(SectionWrapper wrapper, MYTGeoFence item) {

        // Set the title
        wrapper.mTextView.setText(item.getTitle());
    }

    //
    // Inner classes
    //

    /**
     * View holder
     */
    public static class SectionWrapper extends JSACustomRowWrapper {
        private final TextView mTextView;
        private final ImageView mRightImageView;

        /**
         * Reads the palette without a null check, so the palette must be loaded before any row is
         * created.
         */
        public SectionWrapper(View rowView) {

            super(rowView);

            // Save views
            mTextView = (TextView) rowView.findViewById(R.id.title_textview);
            mRightImageView = (ImageView) rowView.findViewById(R.id.right_imageview);

            // Set colors for this row
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

            // Set text color
            mTextView.setTextColor(colorPalette.getTextColor());

            // Set background color
            rowView.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());

            // Set padding
            int nativePadding = JSADimensionUtil.getPixelsForDips(16.0f, MYTApplication.getContext());
            // 16 dp is turned into pixels for the device density and applied equally on all four
            // sides.
            rowView.setPadding(nativePadding, nativePadding, nativePadding, nativePadding);

            mRightImageView.setImageDrawable(colorPalette.getRightArrowIcon());
        }
    }
}
