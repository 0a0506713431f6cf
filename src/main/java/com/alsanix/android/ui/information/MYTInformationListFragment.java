package com.alsanix.android.ui.information;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTImageUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * The ListFragment that displays a list of {@link MYTAppPage}s
 */
public class MYTInformationListFragment extends ListFragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener
{
	public static final String TAG = "MYTInformationListFragment";

	//Fragment state
	private FragmentListener mFragmentListener;
	private boolean mViewsInitialised;
	private boolean mSetFirstPage;

	//Adapter state
	private List<MYTAppPage> mAppPages = new ArrayList<>();
	private MYTInformationAdapter mAdapter;

	private int mLastClickedPosition;

	//Views
	private View mParentContainer;
	private ImageView mBannerImageView;
	private View mGeoFencesRow;
	private View mHeaderView;

	/**
	 * Creates a new instance of this fragment.
	 */
	public static MYTInformationListFragment newInstance()
	{
		if (MYTApplication.isDebugging())
			JSALogUtil.currentMethod();

		Bundle arguments = new Bundle();
		MYTInformationListFragment fragment = new MYTInformationListFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	public interface FragmentListener
	{
		public void informationRowClicked(MYTAppPage appPage);
		public void notificationsRowClicked();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.information_list_fragment, container, false);
		mParentContainer = view.findViewById(R.id.parent_container);
		mBannerImageView = (ImageView) view.findViewById(R.id.banner_imageview);
		mGeoFencesRow = inflater.inflate(R.layout.notifications_row, null, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if (MYTApplication.isDebugging())
			JSALogUtil.currentMethod();

		super.onActivityCreated(savedInstanceState);

		//Permit the parent fragment or activity to communicate with the fragment
		if (this.getParentFragment() instanceof FragmentListener)
			mFragmentListener = (FragmentListener) getParentFragment();
		else if (this.getActivity() instanceof FragmentListener)
			mFragmentListener = (FragmentListener) getActivity();

		if (!MYTUtil.isTablet())
		{
			//Create a header view sized to the header image's aspect ratio
			mHeaderView = new View(getActivity());
			Pair<Float, Float> ratio = MYTConstants.IMAGE_HEADER_TABLET_PORTRAIT;
			// Height-over-width ratio, so the header height equals the display width times this
			// ratio. For a pair of (4, 3) and a 1080 px wide display, the header is 810 px tall.
			float aspectRatio = ratio.second / ratio.first;
			int headerHeightPixels = (int) ((float)JSADimensionUtil.getDefaultDisplayWidth(getActivity()) * aspectRatio);

			mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeightPixels));

			//Setup the banner image view
			setupHeaderImageView();
		}
		else
			mBannerImageView.setVisibility(View.GONE);

		//Setup the adapter
		mAdapter = new MYTInformationAdapter(getActivity(), mAppPages, getListView());
		getListView().setAdapter(mAdapter);

		//Listen for list item clicks
		getListView().setOnItemClickListener(this);

		//On a tablet, set the checked mode
		if (MYTUtil.isTablet())
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		//On a phone, display a view for the header. On a tablet, don't have a header view.
		addPhoneListViewHeader();

		mViewsInitialised = true;
		recolorViews();
	}

	private void addPhoneListViewHeader()
	{
		//If we're on a phone, show the header view
		ArrayList<ListView.FixedViewInfo> headerViewInfos = new ArrayList<>(0);
		if (!MYTUtil.isTablet())
		{
			// A header is only added on phones, so list positions match adapter positions on
			// tablets. The tablet position arithmetic in onItemClick relies on that.
			ListView.FixedViewInfo headerViewInfo = getListView().new FixedViewInfo();
			headerViewInfo.view = mHeaderView;
			headerViewInfo.isSelectable = false;
			headerViewInfos.add(headerViewInfo);
		}

		//If the app has geofences, add the notifications row as a footer
		ArrayList<ListView.FixedViewInfo> footerViewInfos = new ArrayList<>(0);
		if (MYTApplication.getApplicationModel().hasGeoFences())
		{
			footerViewInfos = new ArrayList<>(1);
			ListView.FixedViewInfo geoFencesRow = getListView().new FixedViewInfo();
			geoFencesRow.view = mGeoFencesRow;
			geoFencesRow.isSelectable = true;
			footerViewInfos.add(geoFencesRow);
		}

		//Create the adapter
		HeaderViewListAdapter adapter = new HeaderViewListAdapter(headerViewInfos, footerViewInfos, mAdapter)
		{
			// The header is marked non-selectable, but reporting all items enabled keeps the list
			// from treating the header as a disabled row.
			@Override
			public boolean areAllItemsEnabled()
			{
				//Treat all items, including the header and footer, as enabled
				return true;
			}
		};

		//Set the adapter
		getListView().setAdapter(adapter);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		MYTApplication.getApplicationModel().registerListener(this);
		updateView();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		MYTApplication.getApplicationModel().unregisterListener(this);
	}

	private void sendGAScreen()
	{
		MYTGoogleAnalyticsUtil.sendScreen(getActivity(), String.format("/app/%s/info_page_list", getString(R.string.app_id)));
	}

	private void updateView()
	{
		//Don't do anything if we aren't added to an activity or our views haven't been initialised
		if (!isAdded() || !mViewsInitialised)
			return;

		//Clear existing arrays
		mAppPages.clear();

		//Add the pages to the array
		String language = MYTUtil.getPreferredInfoPageLanguage();
		List<MYTAppPage> appPages = MYTApplication.getApplicationModel().getAppPages(language);
		// With no pages the list is left cleared and the adapter is notified.
		if (JSAArrayUtil.isEmpty(appPages))
		{
			mAdapter.notifyDataSetChanged();
			return;
		}

		mAppPages.addAll(appPages);

		//If selection has been requested, set it
		if (mSetFirstPage)
		{
			mSetFirstPage = false;
			getListView().setItemChecked(0, true);
		}

		//Notify the adapter
		mAdapter.notifyDataSetChanged();
	}

	private void recolorViews()
	{
		//Update colours once they've been loaded
		MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
		if (colorPalette != null && mViewsInitialised)
		{
			getListView().setDivider(colorPalette.getDividerStyle());
			getListView().setDividerHeight(1);
			mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());

			//Setup the geofences row
			View parentContainer = mGeoFencesRow.findViewById(R.id.parent_container);
			TextView titleTextView = (TextView) mGeoFencesRow.findViewById(R.id.title_textview);
			ImageView rightImageView = (ImageView) mGeoFencesRow.findViewById(R.id.right_imageview);
			titleTextView.setTextColor(colorPalette.getTextColor());
			parentContainer.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
			// The selector background can replace padding, so 16dp is set again after it.
			int padding = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
			parentContainer.setPadding(padding, padding, padding, padding);
			rightImageView.setImageDrawable(colorPalette.getRightArrowIcon());
		}
	}

	private void setupHeaderImageView()
	{
		MYTImageUtil.displayHeaderImage(mBannerImageView);
	}

	/**
	 * Handle property change events from the application model
	 * @param event A reference to the property change event
	 */
	@Override
	public void onEvent(JSAPropertyChangeEvent event)
	{
		String eventName = event.getPropertyName();
		switch (eventName)
		{
			case "event_app_colors_loaded":
				recolorViews();
				break;
			case "event_app_pages_loaded":
				updateView();
				break;
			case "event_app_data_loaded":
				setupHeaderImageView();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		//We may need to accommodate a subpage on tablets
		MYTAppPage page = null;
		if (id == -1)
		{
			// The footer, the notifications row, has no page; on tablets the expanded parent keeps
			// the check that the adapter's mapping rests on.
			getListView().setItemChecked(mLastClickedPosition, true);
		}
		else if (MYTUtil.isTablet())
		{
			// Unchecking first, then checking the top-level page, keeps child rows from holding
			// the check, so getCheckedItemPosition always refers to a parent for the adapter's
			// mapping.
			getListView().setItemChecked(position, false);

			// mLastClickedPosition must be the currently expanded parent's index in mAppPages; the
			// branches below mirror the adapter's getItem mapping.
			MYTAppPage parentPage = mAppPages.get(mLastClickedPosition);
			if (position > mLastClickedPosition && position <= mLastClickedPosition + parentPage.getChildPages().size())
			{
				page = parentPage.getChildPages().get(position - mLastClickedPosition - 1);
				getListView().setItemChecked(mLastClickedPosition, true);
			}
			else if (position > mLastClickedPosition)
			{
				// A click below the expanded children maps back to the underlying page, which
				// becomes the new expanded parent.
				page = mAppPages.get(position - parentPage.getChildPages().size());
				getListView().setItemChecked(position - parentPage.getChildPages().size(), true);
				mLastClickedPosition = position - parentPage.getChildPages().size();
			}
			else
			{
				page = mAppPages.get(position);
				getListView().setItemChecked(position, true);
				mLastClickedPosition = position;
			}
		}
		else
		{
			//On a phone, the position is straight-forward - let the adapter handle it
			page = (MYTAppPage) parent.getItemAtPosition(position);
		}

		// Checked by id rather than position; the footer is treated as the notifications row when
		// its id is -1.
		if (id == -1)
			mFragmentListener.notificationsRowClicked();
		else
			mFragmentListener.informationRowClicked(page);
		// The checked page may have changed, which changes getCount and the row mapping.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Set the list to display the first page.
	 * On tablets, this will be the auto-select
	 * On phones, nothing happens.
	 */
	public void setInitialSelection()
	{
		// Only applied on the next updateView, e.g. from onStart or when the pages finish loading.
		mSetFirstPage = true;
	}
}
