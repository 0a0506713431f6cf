/*
 * Renders GeofenceEvent items in geofence_log_event_row. Each row shows the creation time, the
 * title, a status derived from the event kind, markers for enabled altitude and line checks,
 * coordinates with altitude, and a background that differs for fence and non-fence events. Wrapper
 * caches the row view and its six text views and applies the palette text colour once.
 */
package com.alsanix.android.ui.geofences.logging;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment.GeofenceEvent;
import com.alsanix.android.util.MYTColorPalette;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTGeofenceEventAdapter extends JSACustomArrayAdapter<GeofenceEvent, MYTGeofenceEventAdapter.Wrapper> {

    /**
     * Every row shares this one SimpleDateFormat, which gives 24-hour time with seconds in the
     * default locale (for example 14:05:09). SimpleDateFormat keeps internal state while
     * formatting, so calls should stay on one thread.
     */
    public static DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    public MYTGeofenceEventAdapter(Context context, List<GeofenceEvent> objects) {

        super(Wrapper.class, context, R.layout.geofence_log_event_row, objects);
    }

    @Override
    protected void updateRow(Wrapper wrapper, GeofenceEvent geofenceEvent) {

        // Shows when the GeofenceEvent object was created, not when the row is drawn.
        wrapper.mTimeTextView.setText(DATE_FORMAT.format(geofenceEvent.getCurrentTime()));
        wrapper.mTitleTextView.setText(geofenceEvent.getTitle());

        String status = "";

        switch (geofenceEvent.getEvent()) {
            case TRIGGERED:
                status = "TRIGGERED";
                break;
            case FAILED_ALTITUDE:
                status = "Fail: Alt";
                break;
            case FAILED_LINE:
                // The box suffix is built first and the prefix added after. Example: box B gives
                // "Fail: Line [B]", and an event with no box gives "Fail: Line".
                if (geofenceEvent.getBox() != null) {
                    status += (geofenceEvent.getBox().equals(MYTGeoFenceEventFragment.GeofenceEvent.Box.A) ? " [A]" : " [B]");
                }
                status = "Fail: Line" + status;
                break;
            case EXIT:
                status = "EXIT";
                break;
            case BASIC_LOCATION:
                // Location events keep an empty status.
                break;
            default:
                // Reached only for an Event constant that has no case here.
                throw new IllegalArgumentException("Unsupported event type: " + geofenceEvent.getEvent());
        }
        wrapper.mStatusTextView.setText(status);

        // A null flag counts as off. INVISIBLE rather than GONE keeps the marker's space, so the
        // columns stay aligned.
        boolean enabled = geofenceEvent.getAltitudeEnabled() != null && geofenceEvent.getAltitudeEnabled();
        wrapper.mAltitudeEnabledTextView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

        enabled = geofenceEvent.getLineEnabled() != null && geofenceEvent.getLineEnabled();
        wrapper.mLineEnabledTextView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

        LatLng eventLatLng = geofenceEvent.getEventLatLng();
        double eventAltitude = geofenceEvent.getEventAltitude();

        // String concatenation of the raw doubles. Example: latitude 1.5, longitude 2.25 and
        // altitude 10.0 give "1.5, 2.25, 10.0m".
        String latLngText = "" + eventLatLng.latitude + ", " + eventLatLng.longitude + ", " + eventAltitude + "m";
        wrapper.mLatLngTextView.setText(latLngText);

        // Fence events get one fixed colour and all other events another; neither comes from the
        // palette.
        wrapper.mRow.setBackgroundColor(Color.parseColor(geofenceEvent.wasFenceEvent() ? "#c5e1a5" : "#b3e5fc"));
    }

    /**
     * mRow is kept so updateRow can set the whole row's background.
     */
    public static class Wrapper extends JSACustomRowWrapper {

        private final View     mRow;
        private final TextView mTimeTextView;
        private final TextView mTitleTextView;
        private final TextView mStatusTextView;
        private final TextView mLatLngTextView;
        private final TextView mAltitudeEnabledTextView;
        private final TextView mLineEnabledTextView;

        public Wrapper(View rowView) {

            super(rowView);

            mRow = rowView;

            mTimeTextView = (TextView) rowView.findViewById(R.id.time_textview);
            mTitleTextView = (TextView) rowView.findViewById(R.id.title_textview);
            mStatusTextView = (TextView) rowView.findViewById(R.id.status_textview);
            mLatLngTextView = (TextView) rowView.findViewById(R.id.lat_lng_textview);
            mAltitudeEnabledTextView = (TextView) rowView.findViewById(R.id.altitude_enabled_textview);
            mLineEnabledTextView = (TextView) rowView.findViewById(R.id.line_enabled_textview);

            MYTApplicationModel applicationModel = MYTApplication.getApplicationModel();
            MYTColorPalette colorPalette = applicationModel.getColorPalette();

            mTimeTextView.setTextColor(colorPalette.getTextColor());
            mTitleTextView.setTextColor(colorPalette.getTextColor());
            mStatusTextView.setTextColor(colorPalette.getTextColor());
            mLatLngTextView.setTextColor(colorPalette.getTextColor());
            mAltitudeEnabledTextView.setTextColor(colorPalette.getTextColor());
            mLineEnabledTextView.setTextColor(colorPalette.getTextColor());
        }
    }
}
