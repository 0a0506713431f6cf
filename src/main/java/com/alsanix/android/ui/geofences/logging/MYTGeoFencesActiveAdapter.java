/*
 * Renders GeofenceInfo items in the geofence_log_active_row layout, with the title followed by
 * single letters for kind and state. updateRow fills a row's Wrapper from one item. Each Wrapper
 * finds its three text views once and colours them from the palette.
 */
package com.alsanix.android.ui.geofences.logging;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceActiveLogFragment.GeofenceInfo;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTGeoFencesActiveAdapter extends JSACustomArrayAdapter<GeofenceInfo, MYTGeoFencesActiveAdapter.Wrapper> {

    public MYTGeoFencesActiveAdapter(Context context, List<GeofenceInfo> objects) {

        super(Wrapper.class, context, R.layout.geofence_log_active_row, objects);
    }

    @Override
    protected void updateRow(Wrapper wrapper, GeofenceInfo geofenceInfo) {

        wrapper.mTitleTextView.setText(geofenceInfo.getTitle());
        // Letters: "B" for beacon, "L" for line, "P" for point.
        wrapper.mTypeTextView.setText(
                geofenceInfo.getType().equals(GeofenceInfo.Type.BEACON) ?
                        "B" :
                        geofenceInfo.getType().equals(GeofenceInfo.Type.LINE) ?
                                "L" :
                                "P");
        // A triggered fence always shows "T". Otherwise the state is a blank when there is no box,
        // or the box letter. Example: an untriggered LINE with box A shows "A".
        wrapper.mStatusTextView.setText(
                geofenceInfo.isTriggered() ?
                        "T" :
                        geofenceInfo.getBox() == null ?
                                " " :
                                geofenceInfo.getBox().equals(GeofenceInfo.Box.A) ? "A" : "B");
    }

    /**
     * Built once per row view, so the view lookups and palette colouring are not repeated on each
     * updateRow.
     */
    public static class Wrapper extends JSACustomRowWrapper {

        private final TextView mTitleTextView;
        private final TextView mTypeTextView;
        private final TextView mStatusTextView;

        public Wrapper(View rowView) {

            super(rowView);

            mTitleTextView = (TextView) rowView.findViewById(R.id.title_textview);
            mTypeTextView = (TextView) rowView.findViewById(R.id.type_textview);
            mStatusTextView = (TextView) rowView.findViewById(R.id.status_textview);

            MYTApplicationModel applicationModel = MYTApplication.getApplicationModel();
            MYTColorPalette colorPalette = applicationModel.getColorPalette();

            mTitleTextView.setTextColor(colorPalette.getTextColor());
            mTypeTextView.setTextColor(colorPalette.getTextColor());
            mStatusTextView.setTextColor(colorPalette.getTextColor());
        }
    }
}
