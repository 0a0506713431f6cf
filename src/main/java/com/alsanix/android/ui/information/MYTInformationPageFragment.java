/*
 * Shows one information page: a header image chosen by device type and orientation, the page body
 * rendered as styled HTML in a WebView, and on phones a clickable list of child pages under a
 * fixed section header. The page comes from the fragment arguments or else from the host listener,
 * and that host, the parent fragment first and then the activity, also handles child-page clicks.
 * onActivityCreated must run before updateView or recolorViews do any work, which
 * mViewsInitialised gates. Between onStart and onStop the fragment listens to the application
 * model, and a colors-loaded event recolors the views and re-renders the HTML with the new font
 * and link colors.
 */
package com.alsanix.android.ui.information;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSADeviceUtil;

public class MYTInformationPageFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener
{
	public static final String TAG = MYTInformationPageFragment.class.getSimpleName();

	public interface FragmentListener
	{
		void showChildInfoPage(@NonNull MYTAppPage page);
		@NonNull MYTAppPage getAppPage();
	}

	private static final String PAGE_EXTRA = "page_extra";

	private FragmentListener mFragmentListener;
	private MYTAppPage       mPage;
	private boolean          mViewsInitialised;
	/**
	 * Hex color strings written into the generated HTML; they stay black until recolorViews copies
	 * them from the palette, so a render before colors load shows black text and links.
	 */
	private String           mFontColor = "#000000";
	private String           mLinkColor = "#000000";
	private MYTInformationAdapter mAdapter;

	private ImageView mImageView;
	private WebView   mWebView;
	private View      mParentContainer;
	private ListView  mListView;
	private View      mAdditionalSectionsHeaderView;

	/**
	 * The page is stored as a Serializable argument so it survives fragment re-creation;
	 * onActivityCreated prefers it over the listener's page.
	 */
	public static MYTInformationPageFragment newInstance(MYTAppPage appPage)
	{
		Bundle args = new Bundle();
		MYTInformationPageFragment fragment = new MYTInformationPageFragment();
		args.putSerializable(PAGE_EXTRA, appPage);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.info_page_fragment, container, false);
		mImageView      = (ImageView) view.findViewById(R.id.image_view);
		mWebView        = (WebView) view.findViewById(R.id.webview);
		mParentContainer = view.findViewById(R.id.parent_container);
		mListView       = (ListView) view.findViewById(R.id.listview);
		// Inflated without a parent so it can later be attached as a list header in
		// addPhoneListViewHeader.
		mAdditionalSectionsHeaderView = inflater.inflate(R.layout.additional_sections_header, null, false);
		return view;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The parent fragment is checked before the activity, so a nesting fragment wins even if
		// the activity also implements FragmentListener.
		Fragment parentFragment = getParentFragment();
		if (parentFragment instanceof FragmentListener)
			mFragmentListener = (FragmentListener) parentFragment;
		else if (getActivity() instanceof FragmentListener)
			mFragmentListener = (FragmentListener) getActivity();

		if (mFragmentListener == null) throw new IllegalStateException("Must supply fragment listener");

		if (getArguments() != null && getArguments().get(PAGE_EXTRA) != null)
			mPage = (MYTAppPage) getArguments().get(PAGE_EXTRA);
		else
			mPage = mFragmentListener.getAppPage();

		if (mPage == null) throw new IllegalStateException("Cannot use MYTInformationPageFragment without an app page");

		// The child list appears only on phones with at least one child page; on a tablet a page
		// with three children still gets a GONE list.
		boolean hasChildPages = !MYTUtil.isTablet() && !mPage.getChildPages().isEmpty();
		if (hasChildPages)
		{
			mListView.setVisibility(View.VISIBLE);
			mAdapter = new MYTInformationAdapter(getActivity(), mPage.getChildPages(), mListView);
			mListView.setOnItemClickListener(this);
			addPhoneListViewHeader();
		}
		else
		{
			mListView.setVisibility(View.GONE);
		}

		sendGAScreen();

		// Set before recolorViews, which does nothing while this flag is false; recolorViews then
		// calls updateView, which is also gated by isAdded.
		mViewsInitialised = true;
		recolorViews();
	}

	private void addPhoneListViewHeader()
	{
		// Wraps the child-page adapter so the section header sits at position 0. Overriding
		// areAllItemsEnabled to true makes the ListView treat every row as enabled when drawing
		// dividers, even though the header row is marked not selectable.
		ListView.FixedViewInfo fixedView = mListView.new FixedViewInfo();
		fixedView.view = mAdditionalSectionsHeaderView;
		fixedView.isSelectable = false;
		ArrayList<ListView.FixedViewInfo> headerViewInfos = new ArrayList<ListView.FixedViewInfo>(1);
		headerViewInfos.add(fixedView);
		ArrayList<ListView.FixedViewInfo> footerViewInfos = new ArrayList<ListView.FixedViewInfo>(0);
		HeaderViewListAdapter adapter = new HeaderViewListAdapter(headerViewInfos, footerViewInfos, mAdapter)
		{
			@Override public boolean areAllItemsEnabled() { return true; }
		};

		mListView.setAdapter(adapter);
	}

	@Override public void onStart()
	{
		super.onStart();
		MYTApplication.getApplicationModel().registerListener(this);
		// Re-renders on each start with whatever colors were last copied from the palette.
		updateView();
	}

	@Override public void onStop()
	{
		super.onStop();
		MYTApplication.getApplicationModel().unregisterListener(this);
	}

	private void sendGAScreen()
	{
		if (mPage == null) return; // Avoid crash
		// The screen path is built from the app id resource and the page id, e.g. app id "x" and
		// page id 7 give "/app/x/info_page/7".
		MYTGoogleAnalyticsUtil.sendScreen(getActivity(), String.format("/app/%s/info_page/%s", getString(R.string.app_id), mPage.mId));
	}

	private void updateView()
	{
		if (isAdded() && mViewsInitialised)
		{
			loadHeaderImage();
			// A LEFT gravity on the WebView means left-aligned text, which gets direction "ltr";
			// any other gravity gets "rtl".
			boolean isLeftAligned = ((LinearLayout.LayoutParams) mWebView.getLayoutParams()).gravity == Gravity.LEFT;
			String direction = isLeftAligned ? "ltr" : "rtl";
			// The body is wrapped in a span and a font tag carrying mFontColor, and the style
			// block colors links with mLinkColor, so both fields must be valid HTML color strings
			// such as "#000000".
			String options =   "<html><style>body {direction:" + direction + "}" +
												 "a {color:" + mLinkColor + ";}" +
									   "</style><body><span lang=\"he\"><font color=\"" + mFontColor + "\">" +
									   mPage.mBody + "</font></span></body></html>";

			// With a null base URL, relative links in the body have no base to resolve against.
			mWebView.loadDataWithBaseURL(null, options, "text/html", "utf-8", null);

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext());
		  // The preference is stored as a string and parsed here; a non-numeric stored value
		  // throws NumberFormatException.
		  Integer textZoom = Integer.valueOf(sharedPref.getString("text_size_preference", String.valueOf(R.integer.normal_text)));

			int zoom = 100;
			// Maps the stored value to a WebView text zoom percentage: small gives 75, large gives
			// 125, anything else gives 100. textZoom is unboxed for each comparison because
			// getInteger returns an int.
			if (textZoom == getResources().getInteger(R.integer.small_text)) zoom = 75;
			else if (textZoom == getResources().getInteger(R.integer.large_text)) zoom = 125;
			mWebView.getSettings().setTextZoom(zoom);
		}
	}

	private void recolorViews()
	{
		MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
		// Does nothing while no palette has loaded; onEvent calls this again once app colors
		// arrive.
		if (colorPalette != null && mViewsInitialised)
		{
			mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
			mWebView.setBackgroundColor(colorPalette.getBackgroundColor());
			// The colors are copied into fields and updateView is called last, because the WebView
			// only shows new colors when the HTML is rebuilt.
			mFontColor = colorPalette.mTextColor;
			mLinkColor = colorPalette.getLinkHexColor();
			mListView.setDivider(colorPalette.getDividerStyle());
			mListView.setDividerHeight(1);
			((TextView) mAdditionalSectionsHeaderView.findViewById(R.id.title_textview)).setTextColor(colorPalette.getTextColor());
			mAdditionalSectionsHeaderView.findViewById(R.id.delimiter).setBackgroundColor(colorPalette.getDividerColor());
			updateView();
		}
	}

	private void loadHeaderImage()
	{
		DisplayImageOptions options = MYTApplication.getFadeInImageLoaderOptions();

		String imageUrl;
		// Phones always use the portrait image; tablets pick landscape or portrait from the
		// current orientation.
		if (!MYTUtil.isTablet())
			imageUrl = mPage.getHeaderImagePortrait();
		else if (JSADeviceUtil.isOrientationLandscape(getActivity()))
			imageUrl = mPage.getHeaderImageLandscape();
		else
			imageUrl = mPage.getHeaderImagePortrait();

		// A null or empty URL hides the image view instead of loading anything.
		if (TextUtils.isEmpty(imageUrl))
		{
			mImageView.setVisibility(View.GONE);
			return;
		}

		MYTApplication.getImageLoader().displayImage(imageUrl, mImageView, options);
	}

	@Override public void onEvent(JSAPropertyChangeEvent event)
	{
		if 		(event.getPropertyName().equals("event_app_colors_loaded")) 	recolorViews();
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The item comes through the header adapter, so position 0 is the header row, whose data
		// is null; the null check ignores clicks on it.
		MYTAppPage selectedPage = (MYTAppPage) parent.getItemAtPosition(position);
		if (selectedPage != null)
		{
			mFragmentListener.showChildInfoPage(selectedPage);
		}
	}

	@NonNull public MYTAppPage getAppPage()
	{
		return mPage;
	}
}
