/*
 * FragmentActivity version of JSAActivity. On creation it reports the activity and its intent to a
 * JSAApplication. It adds debug options menu items only when a subclass opts in and the app is a
 * debug build.
 */
package nz.co.meldavia.android.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

public abstract class JSAFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!(getApplication() instanceof JSAApplication))
			return;
		JSAApplication app = (JSAApplication)getApplication();
		app.registerActivityCreation(this, getIntent());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
		if(!getIncludeDebugOptionsMenuItems())
			return ret;
		
		JSAApplication app = null;
		if(getApplication() instanceof JSAApplication) 
			app = (JSAApplication)getApplication();
		
		// With a JSAApplication the cached isDebug is used; otherwise the build is checked from
		// the context on every call.
		boolean isDebug = (app != null) ? app.isDebug() : JSAApplicationUtil.isDebugBuild(getApplicationContext());
		
		if(!isDebug)
			return ret;
		
		// onDebugCreateOptionsMenu is evaluated before the && check, so the debug items are always
		// added once this point is reached.
		return onDebugCreateOptionsMenu(menu) && ret;
	}
	
	protected boolean onDebugCreateOptionsMenu(Menu menu) {
		JSAActivityUtil.onDebugCreateOptionsMenu(this, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(!getIncludeDebugOptionsMenuItems()) 
			return super.onOptionsItemSelected(item);
		
		JSAApplication app = null;
		if(getApplication() instanceof JSAApplication) 
			app = (JSAApplication)getApplication();
		
		boolean isDebug = (app != null) ? app.isDebug() : JSAApplicationUtil.isDebugBuild(getApplicationContext());
		
		if(!isDebug) 
			return super.onOptionsItemSelected(item);
		
		// A true from the debug handler ends handling, so only items it did not consume fall
		// through to the superclass.
		return onDebugOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
	
	protected boolean onDebugOptionsItemSelected(MenuItem item) {
		return JSAActivityUtil.onDebugOptionsItemSelected(this, item);
	}

	/**
	 * Returns false by default, so a subclass must override this to get any debug items.
	 */
	protected boolean getIncludeDebugOptionsMenuItems() {
		return false;
	}
}
