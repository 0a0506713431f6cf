/*
 * Base Application that builds the app's JSAModel, loads it in the background, tracks the
 * installed version and routes broadcasts to receivers registered per action. onCreate creates the
 * broadcast handler and the model before anything else, so the broadcast helpers work only after
 * onCreate has run. Each background load gets an id, and a load may apply its data only while that
 * id is the permitted one. registerActivityCreation can cancel a pending load or start a new one.
 * The debug state is worked out once from the build, and it also gates the proxy settings and
 * debug reloads.
 */
package nz.co.meldavia.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.broadcast.JSABroadcastActionProvider;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.broadcast.JSALoggedBroadcastHandler;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelBaseSerialize;
import nz.co.meldavia.android.test.VisibleForTesting;
import nz.co.meldavia.android.util.JSAActionBarUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;

public abstract class JSAApplication extends Application implements JSABroadcastReceiver {
	private static final boolean DEBUG = false;
	private static final String CURRENT_APPLICATION_VERSION_PREFERENCE_KEY = "jsaapplication_current_application_version";
	
	/**
	 * Null until isDebug first runs with a base context; after that it caches the build's debug
	 * flag.
	 */
	private Boolean mIsDebug;
	private JSALoggedBroadcastHandler mBroadcastHandler;
    /**
     * Holds each action's receivers in the order they were added; onReceiveBroadcast sends each
     * broadcast to every receiver in that list.
     */
    private final Map<String, List<JSABroadcastReceiver>> mBroadcastReceiverMap = new HashMap<String, List<JSABroadcastReceiver>>();
	private JSAModel mModel;
	/**
	 * Registered with the model in onCreate; its set of dispatched events is passed to
	 * resetPersistentData when a MAIN activity is created.
	 */
	private final JSAModel.SimpleEventDispatchListener mLaunchActivityEventDispatchListener = new JSAModel.SimpleEventDispatchListener();
	/**
	 * Id of the only background load allowed to apply its result; -1 allows none. It is volatile
	 * so that reads in OnLoadModelIntoListener see writes made on other threads.
	 */
	private volatile int mPermittedBackgroundModelLoadId = -1;
	/**
	 * This only grows, so every load id is unique: the first load gets 0 and a later debug reload
	 * gets 1.
	 */
	private int mNextPermittedBackgroundModelLoadId = 0;
	private final Handler mUiThreadHandler = new Handler();
	
	@Override
	protected final void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		onBaseContextAttached(base);
	}
	
	protected void onBaseContextAttached(Context base) {
		
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		mBroadcastHandler = new JSALoggedBroadcastHandler(this, this);
		mModel = constructModel();
		
		// If a subclass returns null from constructModel, start-up stops here, before any setup
		// that depends on the model.
		if(mModel == null) {
			throw new IllegalStateException("model must not be null");
		}
		
		// Registered before initialiseModel, so the listener already sees events dispatched by the
		// first load.
		JSAModel.Trojan.registerEventDispatchListener(mModel, mLaunchActivityEventDispatchListener);
		
		if(isForceActionBarOverflow())
			JSAActionBarUtil.forceActionBarOverflow(this);

		initialiseDebugProxy();
		
		// reload model if required
		initialiseModel();
		
		initialiseApplicationOnUpgrade();
		
		if(isInitialiseApplicationPermitted())
			initialiseApplication();
		
	}
	
	@Override
	public void onTerminate() {
		if(mBroadcastHandler != null)
			mBroadcastHandler.stopHandling();
		super.onTerminate();
	}
	
	protected JSAModel getModel() { return mModel; }
	
	@VisibleForTesting
	protected boolean isModelReloadPermitted() { return true; }
	
	protected void initialiseApplication() { }
	
	private void initialiseModel() {	
		if(mModel == null) {
			throw new IllegalArgumentException("model cannot be null");
		}
		
		// A fresh id is claimed even when reload is not permitted, so any earlier listener stops
		// being honoured.
		mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;
		if(isModelReloadPermitted()) {
			JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
		}
	}
	
	protected boolean isCheckOnUpgrade() {
		return false;
	}
	
	protected void onUpgrade(int oldVersion, int newVersion) {
		
	}
	
	private void initialiseApplicationOnUpgrade() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int appVersion = JSAApplicationUtil.getAppVersionCode(getApplicationContext());
		if(isCheckOnUpgrade()) {
			// The value is -1 when no version was stored, so a first run also reaches onUpgrade,
			// as onUpgrade(-1, appVersion).
			int currentVersion = prefs.getInt(CURRENT_APPLICATION_VERSION_PREFERENCE_KEY, -1);
			if(currentVersion < appVersion)
				onUpgrade(currentVersion, appVersion);
		}
		
		// update current app version
		JSAPreferenceUtil.WriteSharedPreferenceRunable update = new JSAPreferenceUtil.WriteSharedPreferenceRunable(prefs, CURRENT_APPLICATION_VERSION_PREFERENCE_KEY, appVersion);
		// The version is written whether or not upgrade checking is on, and it is written off the
		// calling thread through the model's background runner.
		JSAModel.Trojan.runOnBackgroundThread(mModel, update);
		
	}
	
	void registerActivityCreation(Activity activity, Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException();
        }
		String action = intent.getAction();
		boolean actionMain = (action != null && intent.getAction().equals(Intent.ACTION_MAIN)) ? true : false;

		// A debug reload needs a debug build, reload permission and a subclass opting in for this
		// activity. A MAIN launch takes precedence over it below.
		boolean reloadModel = (isDebug() && isModelReloadPermitted() && onDebugRegisterActivityCreationReloadModel(activity)) ? true : false;

		// if action is MAIN then remove data that came from other events that was
		//  not included in the list dispatched from launch activity
		// otherwise if onDebugRegisterActivityCreationReloadModel(activity) then
		//  reload model
		if(actionMain) {
			// Both branches lock the model, so resetting its data and switching the permitted load
			// id happen together.
			synchronized(mModel) {
				// stop any pending background load from being applied
				mPermittedBackgroundModelLoadId = -1;
				JSAModel.Trojan.resetPersistentData(mModel, mLaunchActivityEventDispatchListener.getDispatchedEvents());
			}
		}
		else if(reloadModel) {
			synchronized(mModel) {
				JSAModel.Trojan.resetPersistentData(mModel);
				
				// now reload the model - this will dispatch events to mLaunchActivityEventDispatchListener
				mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;
				JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
				
				// Unlike the MAIN path, this path runs initialiseApplication again, so subclass
				// setup repeats after a debug reload.
				initialiseApplication();
			}
		}
	}
	
	protected boolean onDebugRegisterActivityCreationReloadModel(Activity a) {
		return false;
	}
	
	@VisibleForTesting
	protected boolean isInitialiseApplicationPermitted() { return true; }
	
	protected boolean isForceActionBarOverflow() {
		return false;
	}
	
	public boolean isDebug() {
		try {
			// Unboxing a null mIsDebug throws NullPointerException, which the catch treats as the
			// sign that the flag is not yet computed.
			return mIsDebug;
		} catch(NullPointerException npe) {
			// With no base context the answer is false but is not cached, so a later call can
			// still compute it.
			if(getBaseContext() == null)
				return false;
			mIsDebug = JSAApplicationUtil.isDebugBuild(getBaseContext());
			return mIsDebug;
		}
	}
	
	protected boolean isDebugProxy() {
		return false;
	}
	
	protected String getDebugProxyHost() {
		return null;
	}
	
	protected int getDebugProxyHostPort() {
		return 0;
	}
	
	private void initialiseDebugProxy() {
		// Sets the Java proxy system properties for the whole process. The port is stored as a
		// string, so the default port 0 becomes "0".
		if(isDebug() && isDebugProxy() && getDebugProxyHost() != null) {
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", getDebugProxyHost());
			System.getProperties().put("proxyPort", Integer.toString(getDebugProxyHostPort()));
		}
	}
	
	public final Handler getUiThreadHandler() { return mUiThreadHandler; }
	
	public static class Trojan {
		/**
		 * Public entry point to the package-private registerActivityCreation, for code outside
		 * this package.
		 */
		public static void registerActivityCreation(JSAApplication extendedApplication, Activity activity, Intent i) {
			extendedApplication.registerActivityCreation(activity, i);
		}
	}
	
	protected final class StartServiceBroadcastReceiver implements JSABroadcastReceiver {
		private final Class<? extends JSABackgroundJobIntentService> mCls;
		
		public StartServiceBroadcastReceiver(Class<? extends JSABackgroundJobIntentService> cls) {
			mCls = cls;
		}
		
		@Override
		public void onReceiveBroadcast(String action, Intent intent) {
			JSABackgroundJobIntentService.startService(getApplicationContext(), mCls);
		}
		
	}
	
	protected final void addBroadcastReceiver(String action, Class<? extends JSABackgroundJobIntentService> cls) {
		addBroadcastReceiver(action, new StartServiceBroadcastReceiver(cls));
	}
	
	protected final synchronized void addBroadcastReceiver(String action, JSABroadcastReceiver broadcastReceiver) {
		// mBroadcastHandler is built in onCreate, so calling this earlier throws.
		if(mBroadcastHandler == null)
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		
		List<JSABroadcastReceiver> receivers = mBroadcastReceiverMap.get(action);
		
		if(receivers == null)
			receivers = new ArrayList<JSABroadcastReceiver>();
		
		receivers.add(broadcastReceiver);
		// put is needed for a new list and does no harm for an existing one. Adding the same
		// receiver twice makes it run twice for each broadcast.
		mBroadcastReceiverMap.put(action, receivers);

        mBroadcastHandler.addAction(action);
        mBroadcastHandler.startHandling();
	}
	
	final protected void addBroadcastHandlerAction(String action) {
		if(mBroadcastHandler == null)
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		
		mBroadcastHandler.addAction(action);
	}
	
	final protected void removeBroadcastHandlerAction(String action) {
		if(mBroadcastHandler == null)
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		
		mBroadcastHandler.removeAction(action);
	}
	
	@Override
	public void onReceiveBroadcast(String action, Intent intent) {
		// Actions added only through addBroadcastHandlerAction have no entry here, so they are
		// ignored.
		List<JSABroadcastReceiver> receivers = mBroadcastReceiverMap.get(action);
		// do nothing if no receivers listening
		if(receivers == null || receivers.size() == 0)
			return;
		
		for(JSABroadcastReceiver receiver : receivers)
			receiver.onReceiveBroadcast(action, intent);
	}
	
	public final void startBridgeLogging(JSABroadcastActionProvider actionProvider) {
		if(mBroadcastHandler == null)
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		
		mBroadcastHandler.startLogging(actionProvider);
	}
	
	public final Set<String> stopBridgeLogging(JSABroadcastActionProvider actionProvider) {
		if(mBroadcastHandler == null)
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		
		return mBroadcastHandler.stopLogging(actionProvider);
	}
	
	/**
	 * Bound to one load id: onLoadModelInto returns true only while that id is still permitted.
	 * For example, after a MAIN launch sets the id to -1, load 0 is refused.
	 */
	class OnLoadModelIntoListener implements JSAModelBaseSerialize.OnLoadModelIntoListener {
		private final int mLoadId;
		private final Set<String> mDispatchedEvents = new HashSet<String>();
		
		public OnLoadModelIntoListener(int loadId) {
			mLoadId = loadId;
		}
		
		@Override
		public void onLoadModelIntoException(Exception e, boolean fatal) {
			// Errors that are not fatal are dropped without logging.
			if(fatal)
				JSALogUtil.e("error loading model", e, JSAApplication.class, this.getClass());
		}

		@Override
		public void onLoadModelIntoComplete() {
			
		}


		@Override
		public boolean onLoadModelInto() {
			return mPermittedBackgroundModelLoadId == mLoadId;
		}

		@Override
		public void addDispatchedEvent(String eventDispatchKey) {
			mDispatchedEvents.add(eventDispatchKey);
		}

		@Override
		public Set<String> getDispatchedEvents() {
			return mDispatchedEvents;
		}
		
	}
	
	protected abstract JSAModel constructModel();
	
	/**
	 * Returns this instance, so callers get the JSAApplication subclass itself.
	 */
	@Override
	public Context getApplicationContext() { return this; }
}
