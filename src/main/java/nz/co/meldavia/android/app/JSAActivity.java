/*
 * Base activity that reports each creation, with its intent, to a JSAApplication and can add debug
 * options menu items. Both menu callbacks take the debug path only when a subclass turns it on
 * through getIncludeDebugOptionsMenuItems and the build is a debug build. The debug flag comes
 * from the application, or from JSAApplicationUtil when the application is of another type.
 */
package nz.co.meldavia.android.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

public abstract class JSAActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Activities running under another Application class skip registration instead of failing
		// the cast.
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
		
		boolean isDebug = (app != null) ? app.isDebug() : JSAApplicationUtil.isDebugBuild(getApplicationContext());
		
		if(!isDebug)
			return ret;
		
		// The debug hook is the left operand, so it always runs at this point. The menu is shown
		// only if both it and the superclass return true.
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
		
		// Because || short-circuits, the superclass sees the item only when the debug handler did
		// not consume it.
		return onDebugOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
	
	protected boolean onDebugOptionsItemSelected(MenuItem item) {
		return JSAActivityUtil.onDebugOptionsItemSelected(this, item);
	}

	protected boolean getIncludeDebugOptionsMenuItems() {
		return false;
	}
}
