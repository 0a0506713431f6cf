/*
 * Base activity for the app's screens. It locks phones to portrait and lets tablets rotate, and it
 * wraps the base context in the user's preferred locale before the activity attaches. While
 * started, it listens to the application model and recolors the toolbar, status bar and recents
 * entry from the color palette whenever a colors-loaded event arrives. It keeps the active support
 * ActionMode so that a back press finishes that mode before the normal back handling. Subclasses
 * must bind `mToolbar` themselves, and they can override the no-argument recolor methods to opt
 * out of coloring.
 */
package com.alsanix.android.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

import butterknife.BindView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.Locale;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTAbstractActivity extends AppCompatActivity implements JSAOnEventListener<JSAPropertyChangeEvent> {

	// ActionMode listener
	protected ActionMode mActionMode;

	/**
	 * Filled only when a subclass runs ButterKnife binding on a layout that contains
	 * `R.id.toolbar`. It stays null otherwise, so every use here checks for null first.
	 */
	@Nullable
	@BindView(R.id.toolbar)
	Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On tablets the orientation follows the sensor and user settings. On all other devices it
		// is fixed to portrait.
		setRequestedOrientation(MYTApplication.getIsTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering here and unregistering in `onStop` means color events reach the activity
		// only while it is started. The recolor calls below pick up any palette that was loaded
		// while the activity was stopped.
		MYTApplication.getApplicationModel().registerListener(this);

		recolorActionBar();
		recolorActionBarText();
	}

	@Override
	public void onStop() {
		super.onStop();
		MYTApplication.getApplicationModel().unregisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on the first start.
		MYTAdTrackingUtil.trackFacebookActivateApp(MYTAdTrackingUtil.getBuildAttributes());
	}

	@Override
	public void onBackPressed() {
		// if there is an action mode active and a back button was requested, cancel the action mode
		if(mActionMode != null) {
			// Finishes the action mode, and `super.onBackPressed()` still runs afterwards in the
			// same call.
			mActionMode.finish();
		}

		// call the super method
		super.onBackPressed();
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		// Either the app palette or the tour palette arriving triggers a recolor. Other property
		// names are ignored.
		if (event.getPropertyName().equals("event_app_colors_loaded") ||
		    event.getPropertyName().equals("event_tour_colors_loaded")) {

			if (MYTApplication.isDebugging()) {
				JSALogUtil.e("MYTAbstractActivity - onEvent " + event);
			}

			recolorActionBar();
			recolorActionBarText();
		}
	}

	protected void recolorActionBar(@Nullable MYTColorPalette colorPalette) {
		if (colorPalette == null) {
			return;
		}
		// One title bar color drives the toolbar background, the status bar and the recents task
		// color.
		int color = colorPalette.getTitleBarColor();

		if(mToolbar != null) {
			mToolbar.setBackgroundColor(color);
		}

		// The status bar color and `TaskDescription` calls below need Lollipop or later. Older
		// devices only get the toolbar background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		Window window = getWindow();
		// Without this flag the window does not draw the status bar background, so
		// `setStatusBarColor` would have no visible effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
		String title = getString(R.string.app_name);
		// The launcher icon is decoded again on every recolor.
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		// The recents entry uses the same color as the title bar so the task matches the app
		// theme. It must be opaque, so any alpha is dropped.
		ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(title, icon, color | 0xFF000000);
		// For example, a palette color `0x803F51B5` OR `0xFF000000` gives `0xFF3F51B5`.
		setTaskDescription(taskDesc);
	}

	protected void recolorActionBar() {
		// Reads the application model's current palette, which may be null before colors load, and
		// a null palette leaves everything unchanged.
		recolorActionBar(MYTApplication.getApplicationModel().getColorPalette());
	}

	protected void recolorActionBarText(@Nullable MYTColorPalette colorPalette) {
		// Text color applies only to the toolbar, so without a toolbar there is nothing to do.
		if(mToolbar==null) {
			return;
		}

		if (colorPalette == null) {
			return;
		}

		int color = colorPalette.getActionBarTextColor();
		mToolbar.setTitleTextColor(color);
	}


	protected void recolorActionBarText() {
		recolorActionBarText(MYTApplication.getApplicationModel().getColorPalette());
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// `attachBaseContext` runs before `onCreate`, so every resource lookup in this activity
		// already resolves against the preferred locale.
		super.attachBaseContext(updateBaseContextLocale(newBase));
	}

	private Context updateBaseContextLocale(Context context) {
		Locale locale = MYTUtil.getPreferredLocale();
		// Sets the JVM-wide default locale, which affects the whole process, not just this
		// activity.
		Locale.setDefault(locale);

		// From Android N the locale goes into a new configuration context that is returned. Older
		// versions update the existing `Resources` in place and return the same context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return updateResourcesLocale(context, locale);
		}

		return updateResourcesLocaleLegacy(context, locale);
	}

	@TargetApi(Build.VERSION_CODES.N)
	private Context updateResourcesLocale(Context context, Locale locale) {
		Configuration configuration = context.getResources().getConfiguration();
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration);
	}

	private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return context;
	}


	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		// Kept so that `onBackPressed` can finish the mode.
		mActionMode = mode;
		super.onSupportActionModeStarted(mode);
	}
}
