/*
 * Hosts the tour stop navigation list and passes clicks and the back link to the hosting activity
 * through FragmentListener. The activity must implement it for these to work. mTourStops is the
 * same list the adapter holds, so setStops refills it in place and notifies the adapter.
 * setSelected and setSelectedSubStop need the adapter that onActivityCreated builds. While
 * started, the fragment listens to the application model and recolours its views once tour colours
 * are loaded.
 */
package com.alsanix.android.ui.tourstop;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTTourStopNavigationFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>
{
	private static final String TOUR_STOP_EXTRA = "tour_stop_extra";

	//ui
	private View mContainer;
	private View mHeaderView;
	private TextView mBackView;

	private ListView mListView;

	private MYTTourStopNavigationAdapter mAdapter;
	/**
	 * Kept on the retained instance so it can be given to the new adapter when the views are
	 * rebuilt.
	 */
	private MYTTourStop mSelectedSubStop;


	//listener
	private FragmentListener mFragmentListener;

	//model
	private final List<MYTTourStop> mTourStops = new ArrayList<MYTTourStop>();

	/**
	 * Set once the list and adapter exist. recolorViews and updateView do nothing before that.
	 */
	private boolean mViewsInitialised;

	/**
	 * interface
	 */
	public interface FragmentListener
	{
		public void goToStop(int index);
		public void goToSubStop(MYTTourStop subStop, int index);
		public void closeDrawer();

		public List<MYTTourStop> getTourStops();

		public void returnToPreviousStopActivity(int index);
		public void backToTourDetails();

		public MYTTour getTour();

		boolean isShowingSubStops();
	}


	public static MYTTourStopNavigationFragment newInstance()
	{
		Bundle args = new Bundle();
		MYTTourStopNavigationFragment fragment = new MYTTourStopNavigationFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tourstop_navigation_fragment, container, false);

		mContainer = view;

		mListView = (ListView) view.findViewById(R.id.tourstop_navigation_listview);

		mHeaderView = view.findViewById(R.id.header_view);
		mBackView = (TextView) mHeaderView.findViewById(R.id.back_text_view);

		if (!MYTUtil.isTablet())
		{
			//header view is only shown on phones, not on tablets
			mHeaderView.setVisibility(View.VISIBLE);

			mBackView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mFragmentListener.backToTourDetails();
				}
			});
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Keeps this instance, including mTourStops and mSelectedSubStop, across activity
		// re-creation.
		super.setRetainInstance(true);

		// If the activity is not a FragmentListener, the listener stays null.
		if (getActivity() instanceof FragmentListener)
		{
			mFragmentListener = (FragmentListener) getActivity();
		}

		mListView.setOnItemClickListener(new ListItemClickListener());
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mAdapter = new MYTTourStopNavigationAdapter(getActivity(), mTourStops);

		mListView.setAdapter(mAdapter);

		// Reapplies the remembered sub stop to the newly built adapter.
		setSelectedSubStop(mSelectedSubStop);

		// This must be set before recolorViews, which otherwise returns early.
		mViewsInitialised = true;

		recolorViews();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Registered only between onStart and onStop, so colour events arrive only while the
		// fragment is started.
		MYTApplication.getApplicationModel().registerListener(this);

		updateView();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		MYTApplication.getApplicationModel().unregisterListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

	}

	private void updateView()
	{
		if (!isAdded()) return;
		if (!mViewsInitialised) return;

	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event)
	{
		final String eventName = event.getPropertyName();

		if (eventName.equals("event_tour_colors_loaded"))
		{
			recolorViews();
		}

	}

	private void recolorViews()
	{
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

		MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);

		// Until the colours are loaded this returns, and the event_tour_colors_loaded event calls
		// the method again.
		if (colorPalette == null) return;
		if (!mViewsInitialised) return;

		mContainer.setBackgroundColor(colorPalette.getBackgroundColor());
		mListView.setDivider(colorPalette.getDividerStyle());
		mListView.setDividerHeight(1);

		mBackView.setTextColor(colorPalette.getTextColor());
		Drawable backImage = colorPalette.getPreviousStopIcon();
		mBackView.setCompoundDrawablesWithIntrinsicBounds(backImage, null, null, null);
	}

	/**
	 *
	 *   Interface for controlling the fragment via the activity
	 */

	public void setSelected(int index)
	{
		if (MYTApplication.isDebugging()) JSALogUtil.i("NavFrag - setSelected - " + index);

		// index is a top-level stop index. Changing it changes whose sub stops the adapter
		// inserts, hence the notify.
		mAdapter.setSelectedIndex(index);
		mAdapter.notifyDataSetChanged();

		mListView.setItemChecked(index, true);
		mListView.setSelection(index);
	}

	public void setSelectedSubStop(MYTTourStop subStop)
	{
		mSelectedSubStop = subStop;
		mAdapter.setSelectedSubStop(subStop);
	}

	public void setStops(List<MYTTourStop> tourStops)
	{
		// Refills the list the adapter holds rather than replacing it, so the adapter sees the new
		// stops.
		mTourStops.clear();
		mTourStops.addAll(tourStops);

		this.mAdapter.notifyDataSetChanged();
	}

	/**
	 * classes
	 */
	private class ListItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			mListView.setItemChecked(position, false);

			// Sub stop rows are tried first, since calculateSelectedIndex would treat them as
			// top-level positions.
			MYTTourStop clickedStop = mAdapter.checkIfSubStopClicked(position);

			if (clickedStop != null)
			{
				final MYTTourStop currentStop = mTourStops.get(mAdapter.getSelectedIndex());
				// The sub stop's position within its parent. For example, position 3 with stop 1
				// selected gives 3 - 1 - 1 = 1.
				final int index = position - mAdapter.getSelectedIndex() - 1;

				// The parent stop is passed with the sub stop's index, and the parent row stays
				// checked.
				mFragmentListener.goToSubStop(currentStop, index);
				mListView.setItemChecked(mAdapter.getSelectedIndex(), true);

			}
			else
			{
				// Maps the position back to a top-level stop index by removing the inserted sub
				// stop rows.
				final int index = mAdapter.calculateSelectedIndex(position);
				mFragmentListener.goToStop(index);
				mListView.setItemChecked(index, true);

			}
		}
	}
}
