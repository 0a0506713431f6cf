package nz.co.meldavia.android.appcompat.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.appcompat.util.JSAAppCompatActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

/**
 * A base class for activities that provides custom optional menu items.
 * 
 */
public abstract class JSAActionBarActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Activity creation is only reported when the application is a JSAApplication; otherwise
		// creation proceeds normally.
		if (!(getApplication() instanceof JSAApplication))
			return;
		JSAApplication.Trojan.registerActivityCreation((JSAApplication)getApplication(), this, getIntent());
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Debug items are opt-in: subclasses must override getIncludeDebugOptionsMenuItems to
		// return true.
		if (!getIncludeDebugOptionsMenuItems())
			return result;
		// Debug mode comes from JSAApplication.isDebug when available, else from the build's debug
		// flag; outside debug mode the superclass result is returned untouched.
		return (getApplication() instanceof JSAApplication
				? !((JSAApplication)getApplication()).isDebug()
				:
				!JSAApplicationUtil.isDebugBuild(getApplicationContext())
		) ? result : onDebugCreateOptionsMenu(menu) && result;
	}

    /**
     * Called when the options menu is being created and the client has requested to include debug
     * options menu itmes.
     *
     * @param menu the menu
     * @return <code>true</code> if the options menu should be created
     */
    protected boolean onDebugCreateOptionsMenu(Menu menu) {
		JSAAppCompatActivityUtil.onDebugCreateOptionsMenu(this, menu);
    	return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (!getIncludeDebugOptionsMenuItems())
    		return super.onOptionsItemSelected(item);
		// In debug mode a handled debug item short-circuits, so super.onOptionsItemSelected only
		// runs for items the debug handler rejects.
		return (getApplication() instanceof JSAApplication
				? !((JSAApplication)getApplication()).isDebug()
				:
				!JSAApplicationUtil.isDebugBuild(getApplicationContext())
		) ? super.onOptionsItemSelected(item) : onDebugOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Called when a debug options menu item has been selected.
     *
     * @param item the menu item
     * @return <code>true</code> if the options item was handled
     */
    protected boolean onDebugOptionsItemSelected(MenuItem item) {
		return JSAAppCompatActivityUtil.onDebugOptionsItemSelected(this, item);
    }

    /**
     * Gets a value indicating whether or not the client has requested to include debug options menu items.
     *
     * @return <code>true</code> if the client has requested to include debug options menu items
     */
    protected boolean getIncludeDebugOptionsMenuItems() {
    	// Off by default.
    	return false;
    }

}
