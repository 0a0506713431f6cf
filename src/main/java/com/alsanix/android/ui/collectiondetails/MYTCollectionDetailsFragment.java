/*
 * Renders one collection item as a scrolling detail page and keeps it current as data and colours
 * arrive. onCreateView only finds the views; onActivityCreated resolves the item, attaches the
 * image adapter and click handlers, applies colours, and starts a background reload by id. The
 * reload replaces mItem, and updateView redraws every section from it, so updateView can run any
 * number of times. onStart and the "event_app_colors_loaded" event also redraw, while the app
 * model's listener registration is kept between onStart and onStop. onDestroyView cancels the
 * reload so that a late result cannot reach views that are gone.
 */
package com.alsanix.android.ui.collectiondetails;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTTextUtil;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import org.lucasr.twowayview.TwoWayView;

/**
 * Shows one collection item: images, name, HTML description, its potential actions as buttons,
 * and its address and contact points, each of which opens the matching app. The item comes from
 * the arguments (pager pages) or else from the host's FragmentListener.getItem(); either way it
 * is then reloaded by id from the database, because pager and map items carry only a few fields.
 */
public class MYTCollectionDetailsFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Bundle key for the item passed to newInstance; onActivityCreated reads it back under the
     * same key.
     */
    private static final String COLLECTION_ITEM_EXTRA = "collection_item_extra";

    // Views
    private View mParentContainer;
    private FrameLayout mImageListViewParent;
    private TwoWayView mImageListView;
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;
    private LinearLayout mActionsLayout;
    private View mDivider;
    private TextView mAddressTextView;
    private TextView mEmailTextView;
    private TextView mPhoneTextView;
    private TextView mWebsiteTextView;
    private TextView mFacebookTextView;
    private TextView mTwitterTextView;

    // Data
    private MYTDbCollectionItem mItem;
    /**
     * Shared with ImageScrollerAdapter, which is built over this same list, so updateView refills
     * it in place rather than replacing it.
     */
    private final List<MYTDbMediaObject> mImages = new ArrayList<>();
    private ImageScrollerAdapter mImageScrollerAdapter;
    private FragmentListener mFragmentListener;
    /**
     * At most one reload at a time: startGetCollectionItemTask cancels any earlier task before
     * storing a new one, and cancelGetCollectionItemTask clears the reference.
     */
    private GetCollectionItemAsyncTask mTask;
    /**
     * Set only at the end of onActivityCreated; updateView and recolorViews return early until
     * then, because the adapter and click handlers do not exist before that point.
     */
    private boolean mViewsInitialised;

    /**
     * @param item the item to show; when null the host's FragmentListener.getItem() is used
     */
    public static MYTCollectionDetailsFragment newInstance(MYTDbCollectionItem item) {
        // A null item is still stored; onActivityCreated then treats the missing value as a sign
        // to ask the host.
        Bundle args = new Bundle();
        args.putParcelable(COLLECTION_ITEM_EXTRA, item);
        MYTCollectionDetailsFragment fragment = new MYTCollectionDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collectiondetails_fragment, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);
        mImageListViewParent = (FrameLayout) view.findViewById(R.id.collectiondetails_imagelist_parent);
        mImageListView = (TwoWayView) view.findViewById(R.id.collectiondetails_imagelist);
        mTitleTextView = (TextView) view.findViewById(R.id.collectiondetails_title_textview);
        mDescriptionTextView = (TextView) view.findViewById(R.id.collectiondetails_description_textview);
        mActionsLayout = (LinearLayout) view.findViewById(R.id.collectiondetails_actions_layout);
        mDivider = view.findViewById(R.id.collectiondetails_divider);
        mAddressTextView = (TextView) view.findViewById(R.id.collectiondetails_address_textview);
        mEmailTextView = (TextView) view.findViewById(R.id.collectiondetails_email_textview);
        mPhoneTextView = (TextView) view.findViewById(R.id.collectiondetails_phone_textview);
        mWebsiteTextView = (TextView) view.findViewById(R.id.collectiondetails_website_textview);
        mFacebookTextView = (TextView) view.findViewById(R.id.collectiondetails_facebook_textview);
        mTwitterTextView = (TextView) view.findViewById(R.id.collectiondetails_twitter_textview);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is optional: without it, image clicks are ignored and there is no fallback
        // source for the item.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        // The null check keeps an item already loaded when this runs again on a surviving
        // instance, for example after its view is recreated. Arguments take priority over the
        // host's item.
        if (mItem == null) {
            if (getArguments() != null && getArguments().getParcelable(COLLECTION_ITEM_EXTRA) != null) {
                mItem = getArguments().getParcelable(COLLECTION_ITEM_EXTRA);
            } else if (mFragmentListener != null) {
                mItem = mFragmentListener.getItem();
            }
        }
        // Every later step dereferences mItem, so a missing item fails here instead.
        if (mItem == null) {
            throw new IllegalStateException("Cannot show MYTCollectionDetailsFragment without a collection item");
        }

        mImageScrollerAdapter = new ImageScrollerAdapter(getActivity(), mImages);
        mImageListView.setAdapter(mImageScrollerAdapter);
        mImageListView.setHorizontalScrollBarEnabled(false);
        // The click position is an index into mImages, which updateView fills with the item's
        // media objects in order. That index is the selectedIndex the host receives.
        mImageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mImages is the item's media object list in its own order, which is the order
                // the gallery pages through.
                if (mFragmentListener != null) {
                    mFragmentListener.imageScrollerItemClicked(mItem, position);
                }
            }
        });

        mAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row can also be shown for an address without coordinates; in that case a tap
                // does nothing.
                if (mItem.hasLocation()) {
                    MYTMapUtil.openInGoogleMaps(getActivity(), mItem.getLatitude(), mItem.getLongitude(), mItem.getName());
                }
            }
        });
        mEmailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MYTUtil.startEmailIntent(mItem.getEmail());
            }
        });
        mPhoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MYTUtil.startPhoneIntent(mItem.getPhone());
            }
        });
        mWebsiteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MYTUtil.openUrlInBrowser(mItem.getWebsite());
            }
        });
        mFacebookTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MYTUtil.openUrlInBrowser(mItem.getFacebookUrl());
            }
        });
        mTwitterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MYTUtil.openUrlInBrowser(mItem.getTwitterUrl());
            }
        });

        // The flag must be set before recolorViews, because recolorViews returns early while it is
        // false.
        mViewsInitialised = true;
        recolorViews();

        // Shows what the item already has now; the reload fills in the rest.
        startGetCollectionItemTask();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only while the fragment is started, so colour events reach it only
        // then. updateView redraws here, which covers a reload that finished while it was stopped.
        MYTApplication.getApplicationModel().registerListener(this);
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reload finishing after the views are gone must not touch them.
        cancelGetCollectionItemTask();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Colours may load after the views were first coloured; recolorViews did nothing then if
        // the palette was still null.
        if (event.getPropertyName().equals("event_app_colors_loaded")) {
            recolorViews();
            updateView();
        }
    }

    private void updateView() {
        // isAdded is checked because updateView can be reached from the reload's onPostExecute and
        // from app-model events.
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        mTitleTextView.setText(mItem.getName());

        // Images
        mImages.clear();
        // A reloaded item may have a different number of images; clearing first stops old images
        // from staying in the scroller.
        mImages.addAll(mItem.getMediaObjects());
        mImageScrollerAdapter.notifyDataSetChanged();
        // The whole scroller, including its background, is hidden when the item has no images.
        mImageListViewParent.setVisibility(mImages.isEmpty() ? View.GONE : View.VISIBLE);

        // Description (HTML, with list tags drawn as bullets)
        if (mItem.hasDescription()) {
            // Tags in the description are first rewritten by replaceDefaultTags, and then the
            // matching tag handler draws them as bullets. Passing null as the image getter means
            // no images are loaded from the HTML.
            mDescriptionTextView.setText(Html.fromHtml(
                    MYTTextUtil.UnorderedListTagHandler.replaceDefaultTags(mItem.getDescription()),
                    null, new MYTTextUtil.UnorderedListTagHandler()));
            // Without LinkMovementMethod, links in the HTML would be coloured but could not be
            // tapped.
            mDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mDescriptionTextView.setVisibility(View.VISIBLE);
        } else {
            mDescriptionTextView.setVisibility(View.GONE);
        }

        updatePotentialActions();

        // Address and contact points; a row is shown only when the item has that value.
        boolean hasAddressRow = mItem.hasAddress() || mItem.hasLocation();
        // An item with coordinates but no address still gets a row, labelled with the view_on_map
        // string, which opens the map on tap.
        mAddressTextView.setText(mItem.hasAddress() ? mItem.getAddress() : getString(R.string.view_on_map));
        mAddressTextView.setVisibility(hasAddressRow ? View.VISIBLE : View.GONE);
        mEmailTextView.setText(mItem.getEmail());
        mEmailTextView.setVisibility(mItem.hasEmail() ? View.VISIBLE : View.GONE);
        mPhoneTextView.setText(mItem.getPhone());
        mPhoneTextView.setVisibility(mItem.hasPhone() ? View.VISIBLE : View.GONE);
        mWebsiteTextView.setText(mItem.getWebsite());
        mWebsiteTextView.setVisibility(mItem.hasWebsite() ? View.VISIBLE : View.GONE);
        // Facebook and Twitter rows keep their text from the layout; only their visibility depends
        // on the item.
        mFacebookTextView.setVisibility(mItem.hasFacebook() ? View.VISIBLE : View.GONE);
        mTwitterTextView.setVisibility(mItem.hasTwitter() ? View.VISIBLE : View.GONE);

        boolean hasContactRow = hasAddressRow || mItem.hasEmail() || mItem.hasPhone() || mItem.hasWebsite()
                || mItem.hasFacebook() || mItem.hasTwitter();
        // The divider appears only when at least one contact row below it is visible. Example: an
        // item with only a phone number gives hasContactRow true, so the divider shows.
        mDivider.setVisibility(hasContactRow ? View.VISIBLE : View.GONE);
    }

    /**
     * One button per potential action with a URL, opening the URL.
     */
    private void updatePotentialActions() {
        // updateView runs repeatedly, so the old buttons are removed first; otherwise every redraw
        // would append a second set.
        mActionsLayout.removeAllViews();
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // The 8dp gap goes above each button, and the 12dp padding applies on all four sides.
        int margin = JSADimensionUtil.getPixelsForDips(8, getActivity());
        int padding = JSADimensionUtil.getPixelsForDips(12, getActivity());

        for (final MYTDbPotentialAction action : mItem.getPotentialActions()) {
            // An action with no URL would have nothing to open, so it gets no button.
            if (TextUtils.isEmpty(action.getUrl())) {
                continue;
            }
            TextView button = new TextView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = margin;
            button.setLayoutParams(params);
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setText(getPotentialActionLabel(action));
            // Before colours load, the buttons keep the default TextView look. The event handler
            // later redraws them through updateView.
            if (colorPalette != null) {
                button.setBackgroundDrawable(colorPalette.getPotentialActionButton());
                button.setTextColor(colorPalette.getPotentialActionTextColor());
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MYTUtil.openUrlInBrowser(action.getUrl());
                }
            });
            mActionsLayout.addView(button);
        }
        // The layout is hidden when no action had a URL, including when the item has no actions at
        // all.
        mActionsLayout.setVisibility(mActionsLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Action types name a verb, e.g. "BuyAction", which is shown as "Buy". Without a type the URL
     * is shown.
     */
    private static String getPotentialActionLabel(MYTDbPotentialAction action) {
        String type = action.getType();
        if (TextUtils.isEmpty(type)) {
            return action.getUrl();
        }
        // The length check keeps a type that is exactly "Action" whole instead of reducing it to
        // an empty label. Example: "ReserveAction" (13 chars) becomes substring(0, 7), "Reserve";
        // "Action" is returned as is.
        if (type.endsWith("Action") && type.length() > "Action".length()) {
            return type.substring(0, type.length() - "Action".length());
        }
        return type;
    }

    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // A null palette means the colours are not loaded yet; the event handler calls this again
        // when they are.
        if (colorPalette == null || !mViewsInitialised) {
            return;
        }

        mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
        mImageListViewParent.setBackgroundColor(colorPalette.getImageScrollerBackground());
        mTitleTextView.setTextColor(colorPalette.getTextColor());
        mDescriptionTextView.setTextColor(colorPalette.getTextColor());
        mDescriptionTextView.setLinkTextColor(colorPalette.getLinkColor());
        mDivider.setBackgroundColor(colorPalette.getDividerColor());

        recolorContactRow(mAddressTextView, colorPalette, colorPalette.getViewOnMapIcon());
        recolorContactRow(mEmailTextView, colorPalette, colorPalette.getViewEmailIcon());
        recolorContactRow(mPhoneTextView, colorPalette, colorPalette.getViewPhoneIcon());
        recolorContactRow(mWebsiteTextView, colorPalette, colorPalette.getViewWebIcon());
        recolorContactRow(mFacebookTextView, colorPalette, colorPalette.getViewFacebookIcon());
        recolorContactRow(mTwitterTextView, colorPalette, colorPalette.getViewTwitterIcon());
    }

    /**
     * Each contact row gets its icon on the left with 16dp between icon and text. The text colour
     * and the pressed-state background come from the same palette.
     */
    private void recolorContactRow(TextView row, MYTColorPalette colorPalette, Drawable icon) {
        row.setTextColor(colorPalette.getTextColor());
        row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
        row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        row.setCompoundDrawablePadding(JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext()));
    }

    private void startGetCollectionItemTask() {
        cancelGetCollectionItemTask();
        // Without an id there is no row to look up, so the item is shown only as it was given.
        if (mItem.getId() == null) {
            return;
        }
        mTask = new GetCollectionItemAsyncTask(mItem.getId());
        mTask.execute(new Bundle[0]);
    }

    private void cancelGetCollectionItemTask() {
        // After the task is cancelled its result is not delivered to onPostExecute. In every case
        // the reference is dropped so that a new task can start.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        mTask = null;
    }

    public class GetCollectionItemAsyncTask extends MYTLocalJobUtil.GetCollectionItemAsyncTask {

        public GetCollectionItemAsyncTask(int id) {
            super(id);
        }

        @Override
        protected void onPostExecute(MYTDbCollectionItem result) {
            // The super call runs first so the base task's own completion steps still happen
            // before this fragment checks its state.
            super.onPostExecute(result);
            // Keeps the item it has when the row is gone from the database.
            if (!isAdded() || result == null) {
                return;
            }
            mItem = result;
            updateView();
        }
    }

    /**
     * Implemented by the hosting activity.
     */
    public interface FragmentListener {
        /**
         * The item to show when none was given to newInstance; may be null for hosts that always
         * give one.
         */
        MYTDbCollectionItem getItem();

        /**
         * selectedIndex is the tapped position in the item's media object list.
         */
        void imageScrollerItemClicked(MYTDbCollectionItem item, int selectedIndex);
    }

    /**
     * Horizontal list of the item's images, each at the scroller's fixed height and a width scaled
     * to its aspect ratio.
     */
    private static class ImageScrollerAdapter extends JSACustomArrayAdapter<MYTDbMediaObject, ImageScrollerAdapter.ImageWrapper> {

        private final ImageLoader mImageLoader;

        ImageScrollerAdapter(Context context, List<MYTDbMediaObject> images) {
            super(ImageWrapper.class, context, R.layout.tourstop_image_row, images);
            mImageLoader = MYTApplication.getImageLoader();
        }

        @Override
        protected void updateRow(ImageWrapper wrapper, MYTDbMediaObject mediaObject) {
            // Every image row has the same height, taken from the dimension resource, and the
            // width follows from that height.
            final int rowHeight = (int) getContext().getResources().getDimension(R.dimen.tour_coverimageview_height);
            final Integer height = mediaObject.getGalleryBrowseHeight();
            final float width = mediaObject.getGalleryBrowseWidth();
            // The width keeps the image's aspect ratio at the row height. Example: a 900x600 image
            // with a 200px row height gives (900/600)*200 = 300px. A missing or zero height falls
            // back to WRAP_CONTENT, which avoids dividing by zero.
            final int rowWidth = height == null || height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : (int) ((width / height) * rowHeight);

            // Rows are reused, so the old bitmap is cleared first. Otherwise the previous image
            // would show until the new one loads.
            wrapper.mImageView.setImageBitmap(null);
            wrapper.mParentView.setLayoutParams(new TwoWayView.LayoutParams(rowWidth, rowHeight));
            wrapper.mParentView.requestLayout();

            // The smaller gallery browse image is used when there is one; otherwise the full URL
            // is used.
            String url = mediaObject.getGalleryBrowseUrl() != null ? mediaObject.getGalleryBrowseUrl() : mediaObject.getUrl();
            mImageLoader.displayImage(url, wrapper.mImageView);
            // The scroller shows images only, so the play overlay that the shared row layout
            // includes is always hidden.
            wrapper.mPlayVideoImageView.setVisibility(View.GONE);
        }

        public static class ImageWrapper extends JSACustomRowWrapper {
            private final FrameLayout mParentView;
            private final ImageView mImageView;
            private final ImageView mPlayVideoImageView;

            /**
             * The cast requires the row layout's root view to be a FrameLayout, because updateRow
             * resizes that root.
             */
            public ImageWrapper(View parentView) {
                super(parentView);
                mParentView = (FrameLayout) parentView;
                mImageView = (ImageView) parentView.findViewById(R.id.imageview);
                mPlayVideoImageView = (ImageView) parentView.findViewById(R.id.play_video_imageview);
            }
        }
    }
}
