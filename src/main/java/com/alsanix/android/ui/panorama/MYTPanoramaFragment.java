/*
 * Shows a panorama in a JavaScript-enabled WebView whose URL comes from the host activity's
 * FragmentListener. The page loads only once the host reports its server ready; otherwise the host
 * calls onPanoramaUnzipped later to trigger the load. The WebView state is saved with the fragment
 * state and restored instead of reloading when the fragment is re-created, and loading stops in
 * onStop.
 */
package com.alsanix.android.ui.panorama;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTPanoramaFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>
{
	public interface FragmentListener
	{
		@NonNull MYTTourStop getTourStop();
		@NonNull String getUrl();
		boolean isServerReady();
	}

	private static final String TOUR_STOP_EXTRA = "tour_stop_extra";

	private boolean          mViewsInitialised;
	private MYTTourStop      mTourStop;
	private FragmentListener mFragmentListener;

	private WebView mWebView;

	/**
	 * The stop goes in as a Parcelable argument, while onActivityCreated reads the stop from the
	 * listener.
	 */
	public static MYTPanoramaFragment newInstance(@NonNull MYTTourStop stop)
	{
		Bundle args = new Bundle();
		MYTPanoramaFragment fragment = new MYTPanoramaFragment();
		args.putParcelable(TOUR_STOP_EXTRA, stop);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();
		View view = inflater.inflate(R.layout.viewlink_fragment, container, false);
		mWebView = (WebView) view.findViewById(R.id.webview);
		return view;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

		super.onActivityCreated(savedInstanceState);

		if (getActivity() instanceof FragmentListener)
			mFragmentListener = (FragmentListener) getActivity();


		mTourStop = mFragmentListener.getTourStop();

		WebSettings settings = mWebView.getSettings();
		// JavaScript is enabled before any load so scripts in the served page run.
		settings.setJavaScriptEnabled(true);

		// On first creation the URL is loaded; on re-creation the saved WebView history is
		// restored and loadUrl is not called.
		if (savedInstanceState == null) 	loadUrl();
		else 														mWebView.restoreState(savedInstanceState);

		mViewsInitialised = true;

		setHasOptionsMenu(true);
	}

	private void loadUrl()
	{
		// Returns without loading while the server isn't ready; onPanoramaUnzipped is the later
		// entry point that retries.
		if (!mFragmentListener.isServerReady()) return;
		String urlString = mFragmentListener.getUrl();
		mWebView.loadUrl(urlString);
	}

	@Override public void onStart()
	{
		super.onStart();
		MYTApplication.getApplicationModel().registerListener(this);
		updateView();
	}

	@Override public void onStop()
	{
		super.onStop();
		MYTApplication.getApplicationModel().unregisterListener(this);
		mWebView.stopLoading();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes the WebView's back/forward state into the same bundle that onActivityCreated
		// restores from.
		mWebView.saveState(outState);
	}

	private void updateView()
	{
		if (isAdded() && !mViewsInitialised)
		{

		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// Home/up finishes the whole host activity.
			getActivity().finish();
			return true;
		}

		return false;
	}

	@Override public void onEvent(JSAPropertyChangeEvent event)
	{
		if 			(event.getPropertyName().equals("event_app_colors_loaded"))							;
	  else if (event.getPropertyName().equals("event_tour_colors_loaded"))						;
	}

	/**
	 * Meant to be called by the host once extraction finishes; loadUrl still repeats the
	 * server-ready check.
	 */
	public void onPanoramaUnzipped()
	{
		loadUrl();
	}
}
