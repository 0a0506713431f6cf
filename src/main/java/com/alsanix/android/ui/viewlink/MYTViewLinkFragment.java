/*
 * Shows a web page in a WebView fragment whose host activity implements FragmentListener, which
 * supplies the URL, picks tour or app colours and handles the close action. onCreateView finds the
 * WebView, and onActivityCreated reads the host's values, configures the WebView, and either loads
 * the link or restores the WebView state that onSaveInstanceState saved. Between onStart and
 * onStop the fragment listens to the application model, so colour-loaded events recolour the close
 * and open-in-browser menu icons. The host can also query and drive the WebView's back history
 * through canGoBack and goBack.
 */
package com.alsanix.android.ui.viewlink;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Fragment which handles displaying a link
 */
public class MYTViewLinkFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>
{
    /**
     * Bundle key that newInstance stores the link under.
     */
    private static final String LINK_EXTRA = "link_extra";

    /**
     * Set at the end of onActivityCreated; updateView checks it together with isAdded before
     * touching any view.
     */
    private boolean mViewsInitialised;

    private String mLink;

    private WebView mWebView;

    /**
     * Both menu items stay null until onCreateOptionsMenu runs, so recolorMenuIcons checks each
     * one before setting an icon.
     */
    private MenuItem mCloseMenuItem;
    private MenuItem mBrowserMenuItem;

    /**
     * Taken from the host activity in onActivityCreated; the menu handlers later call it for the
     * close action and the fallback link.
     */
    private FragmentListener mFragmentListener;
    private boolean mUseTourColors;


    public MYTViewLinkFragment()
    {

    }


    public static MYTViewLinkFragment newInstance(String mLink)
    {
        Bundle args = new Bundle();
        MYTViewLinkFragment newFragment = new MYTViewLinkFragment();
        args.putSerializable(LINK_EXTRA, mLink);
        newFragment.setArguments(args);
        return newFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        View rootView = inflater.inflate(R.layout.viewlink_fragment, container, false);

        // Kept as a field because every later lifecycle step, menu action and back-navigation
        // method works on this one WebView.
        mWebView = (WebView)rootView.findViewById(R.id.webview);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof FragmentListener)
        {
            mFragmentListener = (FragmentListener)getActivity();
        }

        // The link and the palette choice come from the host here, not from the arguments bundle.
        mLink = mFragmentListener.getLink();
        mUseTourColors = mFragmentListener.getUseTourColors();

        // A plain WebViewClient keeps links followed inside the page loading in this WebView
        // instead of handing them to another app.
        mWebView.setWebViewClient(new WebViewClient());
        // JavaScript and DOM storage are switched on so that pages relying on scripts and local
        // storage render.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // A null bundle means first creation, so the link is loaded; otherwise the history saved
        // by onSaveInstanceState is restored instead of reloading the original link.
        if (savedInstanceState == null)
        {
            mWebView.loadUrl(mLink);
        }
        else
        {
            mWebView.restoreState(savedInstanceState);
        }

        mViewsInitialised = true;

        // Requesting the options menu leads to onCreateOptionsMenu, which inflates the close and
        // browser items and colours them.
        setHasOptionsMenu(true);
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Registration lasts until onStop, so colour events are only handled while the fragment is
        // started.
        MYTApplication.getApplicationModel().registerListener(this);
        updateView();
    }


    @Override
    public void onStop()
    {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);
        // Stops any page still loading once the fragment is no longer visible.
        mWebView.stopLoading();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Writes the WebView history into the same bundle that onActivityCreated later passes to
        // restoreState.
        mWebView.saveState(outState);
    }


    /**
     * Uses the application model data to update the views
     */
    private void updateView()
    {
        if (isAdded())
        {
            if (mViewsInitialised)
            {

            }
        }
    }


    /**
     * Changes the colours of the menu icons
     */
    private void recolorMenuIcons()
    {
        // Tour colours are used when the host asked for them; a null palette leaves the icons
        // unchanged until a later colour-loaded event calls this again.
        MYTColorPalette colorPalette;

        if (mUseTourColors)
        {
            colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        }
        else
        {
            colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        }

        if (colorPalette == null)
        {
            return;
        }

        if (mCloseMenuItem != null)
        {
            mCloseMenuItem.setIcon(colorPalette.getCloseMenuIcon());
        }

        if (mBrowserMenuItem != null)
        {
            mBrowserMenuItem.setIcon(colorPalette.getOpenInBrowserMenuIcon());
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater)
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        inflater.inflate(R.menu.view_link, menu);

        mCloseMenuItem = menu.findItem(R.id.menu_close);
        mBrowserMenuItem = menu.findItem(R.id.menu_browser);

        // Colours the newly found items at once; onEvent repeats this when a palette finishes
        // loading.
        recolorMenuIcons();

        super.onCreateOptionsMenu(menu,
                                  inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();

        if (i == R.id.menu_close)
        {
            mFragmentListener.onClosePressed();

            return true;
        }

        if (i == R.id.menu_browser)
        {
            // Prefers the page currently shown, which can differ from the original link after
            // navigation inside the page; if the WebView has no URL yet, the host's link is opened
            // instead.
            String openLink = mWebView.getUrl();

            if (TextUtils.isEmpty(openLink))
            {
                openLink = mFragmentListener.getLink();
            }

            MYTUtil.openUrlInBrowser(openLink);

            return true;
        }

        // The up button closes the host activity rather than going back in the WebView history.
        if (i == android.R.id.home)
        {
            getActivity().finish();
            return true;
        }

        // Returning false lets other handlers process items not recognised here.
        return false;
    }


    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        // Only the two colour-loaded property names trigger recolouring; any other model event is
        // ignored.
        if (event.getPropertyName().equals("event_app_colors_loaded") ||
            event.getPropertyName().equals("event_tour_colors_loaded"))
        {
            recolorMenuIcons();
        }

    }


    /**
     * Checks if the web view can go back
     *
     * @return true if the web view has history to go back to
     */
    public boolean canGoBack()
    {
        // mWebView is null before onCreateView, so the host gets false at that point instead of an
        // exception.
        if (mWebView != null)
        {
            return (mWebView.canGoBack());
        }

        return false;
    }


    /**
     * go back in the webview
     */
    public void goBack()
    {
        if (mWebView != null)
        {
            mWebView.goBack();
        }
    }


    /**
     * Contract the host activity implements; onActivityCreated only picks it up when the activity
     * is an instance of it.
     */
    public interface FragmentListener
    {
        /**
         * Notifies the parent activity that the close menu item was clicked
         */
        public abstract void onClosePressed();


        /**
         * Supplies the URL loaded on first creation and the fallback for the open-in-browser
         * action.
         */
        @NonNull
        public abstract String getLink();


        /**
         * Notifies the parent activity whether or not the theme should use tour colors
         *
         * @return whether tour colors should be used
         */
        public abstract boolean getUseTourColors();
    }
}
