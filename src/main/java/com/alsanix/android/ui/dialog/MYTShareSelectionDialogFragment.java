/*
 * Lists the services a tour or stop can be shared with and passes the tapped ShareItem to a
 * listener set by the caller, then dismisses itself. The list is built once in onCreate, so
 * whether Facebook appears is decided when the dialog is created. That same list backs both the
 * adapter and the click lookup, so positions index straight into it. The dialog reuses the cluster
 * dialog's layout and is coloured in onStart from the tour palette. ShareItem implements
 * Parcelable so it can travel in a Bundle or Intent. ShareItemAdapter draws each item's icon and
 * title.
 */
package com.alsanix.android.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.MYTShareActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Dialog that lets the user pick the service to share a tour or stop with. The picked
 * {@link ShareItem} is what MYTShareActivity is started with; its id is the link's utm_source.
 */
public class MYTShareSelectionDialogFragment extends MYTBaseDialog {
    public static final String TAG = "MYTShareSelectionDialogFragment";

    private FragmentListener mFragmentListener;
    private View mParentContainer;
    private TextView mHeaderTextView;
    private View mHeaderDivider;
    private ListView mListView;
    /**
     * Built in onCreate; the adapter and the click handler both read this list, so their positions
     * match.
     */
    private List<ShareItem> mShareItems;
    private boolean mViewsInitialised;

    /**
     * Callback for the picked service. Set through {@link #setFragmentListener(FragmentListener)}.
     */
    public interface FragmentListener {
        void shareItemSelected(ShareItem shareItem);
    }

    public static MYTShareSelectionDialogFragment newInstance() {
        return new MYTShareSelectionDialogFragment();
    }

    /**
     * The services MYTShareActivity can share with, in the order they are listed.
     */
    private static List<ShareItem> getShareItems(Context context) {
        // Facebook is listed first when present, and Twitter and Google+ are always added, so the
        // list holds either two or three entries.
        List<ShareItem> items = new ArrayList<>();
        // Facebook shares through its SDK, which an app without a Facebook app id has not initialised.
        if (FacebookSdk.isInitialized()) {
            items.add(new ShareItem(MYTShareActivity.FACEBOOK, context.getString(R.string.facebook), R.drawable.ic_facebook_logo));
        }
        items.add(new ShareItem(MYTShareActivity.TWITTER, context.getString(R.string.twitter), R.drawable.ic_twitter_logo_blue));
        items.add(new ShareItem(MYTShareActivity.GOOGLE_PLUS, context.getString(R.string.google_plus), R.drawable.ic_action_social_share));
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the cluster dialog's layout, which is why the same view ids are looked up.
        View rootView = inflater.inflate(R.layout.map_tour_selection_dialog, container, false);

        mParentContainer = rootView.findViewById(R.id.parent_container);
        mHeaderTextView = (TextView) rootView.findViewById(R.id.title_textview);
        mHeaderDivider = rootView.findViewById(R.id.titleDivider);
        mListView = (ListView) rootView.findViewById(R.id.listview);

        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity supplies the string resources; retaining the instance keeps both this list
        // and the listener when the activity is re-created.
        mShareItems = getShareItems(getActivity());
        mResizeDialog = false;
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a listener, a pick has nowhere to go, so the error is reported and the dialog
        // closes. mViewsInitialised then stays false and updateView skips.
        if (mFragmentListener == null) {
            MYTRaygunUtil.sendException(new IllegalStateException("MYTShareSelectionDialogFragment - mFragmentListener cannot be null"));
            dismiss();
            return;
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
                // The position indexes mShareItems directly, because the adapter was built over
                // that same list.
                mFragmentListener.shareItemSelected(mShareItems.get(position));
                dismiss();
            }
        });

        mListView.setAdapter(new ShareItemAdapter(getActivity(), mShareItems));
        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateView();
    }

    private void updateView() {
        // Runs from onStart only after onActivityCreated has bound the views.
        if (isAdded() && mViewsInitialised) {
            mHeaderTextView.setText(getString(R.string.share));

            // Always coloured from the tour palette. When none is loaded, the header text is still
            // set but every colour keeps its layout default.
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
            if (colorPalette == null) {
                return;
            }
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            mHeaderTextView.setTextColor(colorPalette.getTextColor());
            mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
            mListView.setDivider(colorPalette.getDividerStyle());
            mListView.setDividerHeight(1);
        }
    }

    public void setFragmentListener(final FragmentListener listener) {
        mFragmentListener = listener;
    }

    /**
     * One share service: its id (one of MYTShareActivity's FACEBOOK, TWITTER, GOOGLE_PLUS), the
     * name shown and its icon.
     */
    public static class ShareItem implements Parcelable {
        /**
         * Public and mutable; writeToParcel and the Parcel constructor must list these fields in
         * the same order.
         */
        public String mId;
        public String mTitle;
        @DrawableRes
        public int mIconResId;

        public ShareItem(String id, String title, @DrawableRes int iconResId) {
            mId = id;
            mTitle = title;
            mIconResId = iconResId;
        }

        @Override
        public int describeContents() {
            // Zero means no special objects, such as file descriptors, are written to the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Read back in this same order by ShareItem(Parcel).
            dest.writeString(mId);
            dest.writeString(mTitle);
            dest.writeInt(mIconResId);
        }

        /**
         * Private, so parcels turn back into ShareItems only through CREATOR.
         */
        private ShareItem(Parcel in) {
            mId = in.readString();
            mTitle = in.readString();
            mIconResId = in.readInt();
        }

        public static final Parcelable.Creator<ShareItem> CREATOR = new Parcelable.Creator<ShareItem>() {
            @Override
            public ShareItem createFromParcel(Parcel in) {
                return new ShareItem(in);
            }

            @Override
            public ShareItem[] newArray(int size) {
                // Returns an array of nulls of the requested size, for the Parcelable machinery to
                // fill.
                return new ShareItem[size];
            }
        };
    }

    private static class ShareItemAdapter extends JSACustomArrayAdapter<ShareItem, ShareItemAdapter.RowWrapper> {

        ShareItemAdapter(Context context, List<ShareItem> items) {
            // Rows are inflated from dialog_tour_selection_row and bound through RowWrapper.
            super(RowWrapper.class, context, R.layout.dialog_tour_selection_row, items);
        }

        @Override
        protected void updateRow(RowWrapper rowWrapper, ShareItem shareItem) {
            rowWrapper.mTitleTextView.setText(shareItem.mTitle);
            // Only the title and the icon change from item to item; all other row styling is set
            // once in RowWrapper.
            rowWrapper.mImageView.setImageResource(shareItem.mIconResId);
        }

        /**
         * Holds a row's views and applies the styling that does not depend on the item, so
         * updateRow only sets the text and the icon.
         */
        public static class RowWrapper extends JSACustomRowWrapper {
            private final TextView mTitleTextView;
            private final ImageView mImageView;

            public RowWrapper(View parent) {
                super(parent);
                mImageView = (ImageView) parent.findViewById(R.id.imageview);
                mTitleTextView = (TextView) parent.findViewById(R.id.title);

                // The background selector and text colour come from the tour palette; without one,
                // the row keeps its layout defaults.
                MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
                if (colorPalette != null) {
                    parent.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
                }
                // 16dp of side padding and 8dp of top and bottom padding converted to pixels; at a
                // density of 2 this gives 32px and 16px.
                int sidePaddingPixels = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
                int topBottomPaddingPixels = JSADimensionUtil.getPixelsForDips(8, MYTApplication.getContext());
                parent.setPadding(sidePaddingPixels, topBottomPaddingPixels, sidePaddingPixels, topBottomPaddingPixels);
                if (colorPalette != null) {
                    mTitleTextView.setTextColor(colorPalette.getTextColor());
                }
            }
        }
    }
}
