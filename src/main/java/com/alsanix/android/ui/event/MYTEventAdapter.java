/*
 * Binds each event to a list row: title, offer button, an HTML description whose web links are
 * sent to the app, and start-date fields. A detail section opens only for the row that matches the
 * list view's checked position. The adapter keeps no selection state of its own. It reads the
 * checked position from the ListView it was given and subtracts one when a header row sits above
 * the items, so the owner expands or collapses a row by changing the checked item and calling
 * notifyDataSetChanged. Every tap is passed to the Listener. SectionWrapper finds a row's views
 * once and colours them from the application palette.
 */
package com.alsanix.android.ui.event;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTTextUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTEventAdapter extends JSACustomArrayAdapter<MYTEvent, MYTEventAdapter.SectionWrapper> {

    /**
     * Each formatter uses the device's default locale, fixed when the adapter is built.
     * UI_DATE_FORMAT gives weekday, day, short month and 12-hour time. MONTH_DATE_FORMAT gives the
     * short month name, which updateRow uppercases. DAY_DATE_FORMAT gives a two-digit day, such as
     * 03.
     */
    private final SimpleDateFormat UI_DATE_FORMAT = new SimpleDateFormat("EEEE d MMM, h:mm a", Locale.getDefault());
    private final SimpleDateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("MMM", Locale.getDefault());
    private final SimpleDateFormat DAY_DATE_FORMAT = new SimpleDateFormat("dd", Locale.getDefault());
    @NonNull
    private final Listener mListener;
    private final ListView mListView;
    /**
     * True when a header view comes before the events in the ListView, which moves every checked
     * position one place past the adapter index.
     */
    private final boolean mHasHeader;

    public MYTEventAdapter(@NonNull Context context, @NonNull List<MYTEvent> objects, @NonNull ListView listView,
                           @NonNull Listener listener, boolean hasHeader) {
        super(SectionWrapper.class, context, R.layout.event_row, objects);
        mListView = listView;
        mListener = listener;
        mHasHeader = hasHeader;
    }

    /**
     * Every view text, visibility and listener is set on each call, and the date texts are set to
     * null when there is no date, so no value from an event bound earlier to this wrapper is left
     * in the row.
     */
    @Override
    protected void updateRow(SectionWrapper wrapper, final MYTEvent event) {
        // Title
        wrapper.mTitleTextView.setText(event.getName());

        // Offer button
        wrapper.mButton.setText(event.getOfferName());

        // Title/Address on click
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onTitleClicked(event);
            }
        };
        wrapper.mTitleTextView.setOnClickListener(onClickListener);
        wrapper.mAddressTextView.setOnClickListener(onClickListener);

        // Description
        SpannableStringBuilder linkedBuilder;
        String htmlString = event.getDescription();
        // The description is rewritten by replaceDefaultTags before parsing. Html.fromHtml then
        // hands any tag it does not handle itself to listTagHandler.
        htmlString = MYTTextUtil.UnorderedListTagHandler.replaceDefaultTags(htmlString);
        MYTTextUtil.UnorderedListTagHandler listTagHandler = new MYTTextUtil.UnorderedListTagHandler();

        Spanned result = Html.fromHtml(htmlString, null, listTagHandler);
        // The parsed Spanned is copied into a SpannableStringBuilder because makeLinkClickable
        // must add spans to the text and remove spans from it.
        linkedBuilder = new SpannableStringBuilder(result);
        int length = result.length();
        // The URL spans are collected into an array first, so swapping spans inside the loop does
        // not change what the loop walks over.
        URLSpan[] urlSpans = linkedBuilder.getSpans(0, length, URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            makeLinkClickable(linkedBuilder, urlSpan);
        }
        wrapper.mDescriptionTextView.setText(linkedBuilder);
        // Without LinkMovementMethod the TextView sends no taps to the ClickableSpans that
        // makeLinkClickable adds.
        wrapper.mDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Start date
        String startDateString = event.getStartDate();
        // Visibility depends on the raw date string, but the text depends on the parsed date. If
        // getStartDateValue returns null for a non-empty string, these views stay visible with
        // empty text.
        wrapper.mStartDateTextView.setVisibility(TextUtils.isEmpty(startDateString) ? View.GONE : View.VISIBLE);
        wrapper.mAddToCalendarTextView.setVisibility(TextUtils.isEmpty(startDateString) ? View.GONE : View.VISIBLE);
        Date startDateObject = event.getStartDateValue();
        if (startDateObject != null) {
            String startDate = UI_DATE_FORMAT.format(startDateObject);
            wrapper.mStartDateTextView.setText(startDate);

            // Month/Day
            wrapper.mMonthTextView.setText(MONTH_DATE_FORMAT.format(startDateObject).toUpperCase());
            wrapper.mDateTextView.setText(DAY_DATE_FORMAT.format(startDateObject));
        } else {
            wrapper.mStartDateTextView.setText(null);
            wrapper.mMonthTextView.setText(null);
            wrapper.mDateTextView.setText(null);
        }

        // Show/hide
        int position = mListView.getCheckedItemPosition() - (mHasHeader ? 1 : 0);
        // For example, with a header, checked list position 3 matches the event at adapter index
        // 2. When nothing is checked, getCheckedItemPosition returns -1, giving -2 or -1, which
        // matches no event in the list.
        boolean showMoreInfo = position == getPosition(event);
        wrapper.mBottomContainer.setVisibility(showMoreInfo ? View.VISIBLE : View.GONE);
        // A collapsed row uses the address line for the formatted start date. An expanded row
        // shows the location address there and lets the title run to five lines.
        wrapper.mAddressTextView.setText(showMoreInfo ? event.getLocationAddress() : startDateObject != null ?
                UI_DATE_FORMAT.format(startDateObject) : null);
        wrapper.mTitleTextView.setMaxLines(showMoreInfo ? 5 : 1);

        // On Click
        wrapper.mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onOfferButtonClicked(event);
            }
        });
        // The add-to-calendar label and the start date text share this one listener.
        View.OnClickListener openClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddToCalendarClicked(event);
            }
        };
        wrapper.mAddToCalendarTextView.setOnClickListener(openClickListener);
        wrapper.mStartDateTextView.setOnClickListener(openClickListener);
    }

    /**
     * Puts a ClickableSpan over the same range and with the same flags as the URLSpan, so a tap
     * calls mListener.onLinkClicked with the URL. URLs starting with "mailto" keep their original
     * URLSpan and its default tap handling.
     */
    private void makeLinkClickable(@NonNull SpannableStringBuilder strBuilder, @NonNull final URLSpan span) {
        // Check if being used as an email address
        if (span.getURL().startsWith("mailto")) {
            return;
        }

        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                mListener.onLinkClicked(span.getURL());
            }
        };
        // The new span goes on before the old one comes off, and start, end and flags are read
        // first, because getSpanStart and getSpanEnd return -1 once a span is removed.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Holds one row's views, found once in the constructor. The palette colours and button
     * background are applied here, not in updateRow.
     */
    public static class SectionWrapper extends JSACustomRowWrapper {

        private final TextView mMonthTextView;
        private final TextView mDateTextView;
        private final TextView mTitleTextView;
        private final TextView mAddressTextView;
        private final TextView mDescriptionTextView;
        private final TextView mStartDateTextView;
        private final TextView mAddToCalendarTextView;
        private final Button mButton;
        private final View mBottomContainer;

        public SectionWrapper(@NonNull View base) {
            super(base);

            mMonthTextView = (TextView) base.findViewById(R.id.month_textview);
            mDateTextView = (TextView) base.findViewById(R.id.date_textview);
            mTitleTextView = (TextView) base.findViewById(R.id.title_textview);
            mAddressTextView = (TextView) base.findViewById(R.id.address_textview);
            mDescriptionTextView = (TextView) base.findViewById(R.id.description_textview);
            mStartDateTextView = (TextView) base.findViewById(R.id.start_date_textview);
            mAddToCalendarTextView = (TextView) base.findViewById(R.id.add_to_calender_text_view);
            mButton = (Button) base.findViewById(R.id.button);
            mBottomContainer = base.findViewById(R.id.bottom_container);

            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            mTitleTextView.setTextColor(colorPalette.getTextColor());
            mAddToCalendarTextView.setTextColor(colorPalette.getLinkColor());
            mMonthTextView.setTextColor(colorPalette.getTextColor());
            mDateTextView.setTextColor(colorPalette.getTextColor());
            mAddressTextView.setTextColor(colorPalette.getTextColor());
            mDescriptionTextView.setTextColor(colorPalette.getTextColor());
            mDescriptionTextView.setLinkTextColor(colorPalette.getLinkColor());
            mStartDateTextView.setTextColor(colorPalette.getTextColor());
            base.setBackgroundColor(colorPalette.getBackgroundColor());
            mButton.setTextColor(colorPalette.getTextColor());
            mButton.setBackgroundDrawable(colorPalette.getButtonStyle());
        }
    }

    /**
     * Each callback gets the event or URL that was bound when the row was last updated.
     */
    public interface Listener {
        public void onOfferButtonClicked(@NonNull MYTEvent event);

        public void onAddToCalendarClicked(@NonNull MYTEvent event);

        public void onLinkClicked(@NonNull String link);

        public void onTitleClicked(@NonNull MYTEvent event);
    }
}
