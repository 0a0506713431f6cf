/*
 * The home screen builds its tabs from the model and build attributes, then keeps them in step
 * with language and colour changes. onCreate binds the toolbar, registers for the
 * language_preference broadcast, fills a PagerAdapter with tab name and title pairs via addTabs,
 * and wires the TabLayout to the ViewPager. While the activity is started, its broadcast handler
 * receives language changes directly. While it is stopped, the application logs them for the
 * handler, and onStart restarts the screen if anything was logged. Collection clicks, calendar
 * inserts and link clicks from the tab fragments are routed through the listener methods.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.ui.collectionlist.MYTCollectionsGridFragment;
import com.alsanix.android.ui.event.MYTEventListFragment;
import com.alsanix.android.ui.home.MYTHomeFragment;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.app.JSAFragmentPagerAdapter;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * The home screen: one {@link MYTHomeFragment} per tab (tours, collections, events, information),
 * leaving out the tabs this app has no content for or hides in its build attributes.
 */
public class MYTHomeActivity extends MYTAbstractActivity implements MYTHomeFragment.FragmentListener,
    MYTCollectionsGridFragment.FragmentListener, MYTEventListFragment.FragmentListener, JSABroadcastReceiver {

    private TabLayout mTabs;
    private ViewPager mViewPager;

    /**
     * Told of a language change (MYTUtil.setAppLanguage); MYTHomeFragment matches its tab name
     * against the string resources, so a new language needs a fresh home screen.
     */
    private JSABroadcastHandler mBroadcastHandler;

    /**
     * Starts a plain intent with no extras or flags and hands that same intent back to the caller.
     */
    public static Intent startActivity(Activity activity) {
        Intent intent = new Intent(activity, MYTHomeActivity.class);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_activity);
        // Binding fills mToolbar, so it must come before setSupportActionBar uses it.
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        // Receives only the language_preference action; onStart and onStop switch its handling on
        // and off.
        mBroadcastHandler = new JSABroadcastHandler(this, this);
        mBroadcastHandler.addAction("language_preference");

        mTabs = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.content_pager);

        // Tabs are added before setAdapter, because the pager and setupWithViewPager read the
        // adapter's count and titles at that point. That count also sizes the offscreen page limit
        // below.
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        addTabs(adapter);
        mViewPager.setAdapter(adapter);
        // Every tab stays alive, so switching tabs keeps each tab's own back stack.
        mViewPager.setOffscreenPageLimit(adapter.getCount());
        mTabs.setupWithViewPager(mViewPager);
        // With only the tours tab (no collections, no events feed and hide_info set), the tab
        // strip is hidden.
        mTabs.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

        // Applies the palette now if it is already loaded; otherwise onEvent applies it once
        // EVENT_APP_COLORS_LOADED arrives.
        recolorViews();
    }

    /**
     * The order of the addTab calls is the tab order, with tours always first. Only the
     * collections tab can have a title that differs from its name: a collections_title of
     * "Exhibits" shows "Exhibits", but the name stays R.string.collections.
     */
    private void addTabs(PagerAdapter adapter) {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        MYTAppData appData = model.getAppData();
        MYTAdTrackingUtil.BuildAttributes buildAttributes = MYTAdTrackingUtil.getBuildAttributes();

        adapter.addTab(getString(R.string.tours), getString(R.string.tours));

        // On a first launch the splash closes while the collection items are still parsed, before
        // the has-collections flag is set.
        if (model.hasCollections() || model.isParsingCollectionItems()) {
            String title = getString(R.string.collections);
            if (buildAttributes != null && !TextUtils.isEmpty(buildAttributes.collections_title)) {
                title = buildAttributes.collections_title;
            }
            adapter.addTab(getString(R.string.collections), title);
        }

        // A null appData gives no events tab.
        if (appData != null && appData.isEventsFeedEnabled()) {
            adapter.addTab(getString(R.string.events), getString(R.string.events));
        }

        // Missing build attributes keep the information tab; it is left out only when attributes
        // exist and set hide_info.
        if (buildAttributes == null || !buildAttributes.hide_info) {
            adapter.addTab(getString(R.string.information), getString(R.string.information));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBroadcastHandler.startHandling();

        // A language chosen while stopped (in the settings) was logged by the application.
        if (!MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler).isEmpty()) {
            // restart finishes this instance, so nothing after it in onStart runs for the old
            // screen.
            restart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mBroadcastHandler.stopHandling();
        // From here until the next onStart, the application logs broadcasts for this handler, so a
        // language change made on another screen is not lost.
        MYTApplication.getApplication().startBridgeLogging(mBroadcastHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the logging started in onStop, since a destroyed activity will not reach onStart to
        // read it.
        MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
    }

    @Override
    public void onReceiveBroadcast(String action, Intent intent) {
        restart();
    }

    /**
     * NEW_TASK with CLEAR_TASK removes every activity in the task, including any above this one. A
     * fresh home screen then rebuilds its tabs and strings in the new language, and finish ends
     * this one.
     */
    private void restart() {
        Intent intent = new Intent(this, MYTHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        super.onEvent(event);

        // Other property names are left to the superclass, which has already seen the event.
        if (event.getPropertyName().equals(MYTApplicationModel.EVENT_APP_COLORS_LOADED)) {
            recolorViews();
        }
    }

    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette == null) {
            return;
        }

        int textColor = colorPalette.getActionBarTextColor();
        // Normal and selected text share one colour, so the selected tab shows only by its
        // indicator.
        mTabs.setTabTextColors(textColor, textColor);
        mTabs.setSelectedTabIndicatorColor(textColor);
        mTabs.setBackgroundColor(colorPalette.getTitleBarColor());
    }

    @Override
    public void onBackPressed() {
        // The visible tab first pops its own details pane.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // All tabs stay alive, so getUserVisibleHint picks the one the pager shows. Only a
            // MYTHomeFragment returning true consumes the press; otherwise the default back
            // handling runs.
            if (fragment instanceof MYTHomeFragment && fragment.getUserVisibleHint() && ((MYTHomeFragment) fragment).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            // A pin in the build attributes locks the settings.
            MYTAdTrackingUtil.BuildAttributes buildAttributes = MYTAdTrackingUtil.getBuildAttributes();
            if (buildAttributes != null && buildAttributes.pin != null) {
                // String.valueOf hands the pin over as text, e.g. 1234 becomes "1234".
                MYTSettingsPinActivity.startActivity(this, String.valueOf(buildAttributes.pin));
            } else {
                MYTSettingsActivity.startActivity(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // region MYTCollectionsGridFragment.FragmentListener
    @Override
    public void viewCollection(MYTDbCollection clickedCollection) {
        MYTCollectionItemsGridActivity.startActivity(this, clickedCollection.getId(), clickedCollection.getName());
    }
    // endregion

    // region MYTEventListFragment.FragmentListener
    @Override
    public void onAddToCalendarClicked(@NonNull MYTEvent event) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, event.getName());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());

        // Only non-empty parts are joined: name "Town Hall" and address "1 Main St" give "Town
        // Hall, 1 Main St". With neither part, an empty string is put.
        List<String> location = new ArrayList<>();
        if (!TextUtils.isEmpty(event.getLocationName())) location.add(event.getLocationName());
        if (!TextUtils.isEmpty(event.getLocationAddress())) location.add(event.getLocationAddress());
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, TextUtils.join(", ", location));

        // Without a start date, no begin time is put, and the calendar app chooses one.
        if (event.getStartDateValue() != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDateValue().getTime());
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No calendar app on the device.
            MYTRaygunUtil.sendException(e);
        }
    }

    @Override
    public void onLinkClicked(@NonNull String link) {
        MYTUtil.openUrlInBrowser(link);
    }
    // endregion

    private static class PagerAdapter extends JSAFragmentPagerAdapter {

        /**
         * The names MYTHomeFragment chooses its content by, and the titles shown on the tabs.
         */
        private final List<String> mTabNames = new ArrayList<>();
        private final List<String> mTabTitles = new ArrayList<>();

        PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Both lists grow together, so index i names the same tab in each.
         */
        void addTab(String tabName, String tabTitle) {
            mTabNames.add(tabName);
            mTabTitles.add(tabTitle);
        }

        @Override
        public int getCount() {
            return mTabNames.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment is built from the tab name, not the title, so a renamed collections tab
            // still gets collections content.
            return MYTHomeFragment.newInstance(mTabNames.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles.get(position);
        }
    }
}
