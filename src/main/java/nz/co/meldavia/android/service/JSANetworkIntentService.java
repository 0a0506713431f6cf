package nz.co.meldavia.android.service;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import nz.co.meldavia.android.util.JSALogUtil;

/** Utility intent service class to help with networking intents and IO intents */
public abstract class JSANetworkIntentService extends JSAAwakeIntentService {

	/** lock to acquire for this service */
	protected WifiManager.WifiLock mWifiLock;
	/** name of wifi lock to acquire for this service (for profiling) */
	protected String mWifiLockName;

	/**
	 * Convenience constructor
	 * @param name - name of service to act as Thread name/Worker Thread name (cannot be null)
	 * @param wakeLockName - name of wake lock to acquire while service in progress (cannot be null)
	 */
	public JSANetworkIntentService(String name, String wakeLockName) {
		super(name, "wake:" + wakeLockName);
		mWifiLockName = "wifi:" + wakeLockName;
	}

	/**
	 * 
	 * @param name - name of service to act as Thread name/Worker Thread name (cannot be null)
	 * @param lockName - name of wake lock to acquire while service in progress (cannot be null)
	 * @param type - the type of wake lock to acquire (from {@link android.os.PowerManager})
	 */
	public JSANetworkIntentService(String name, String lockName, int type) {
		super(name, "wake:" + lockName, type);
		mWifiLockName = "wifi:" + lockName;
	}

	/**
	 * 
	 * @param name - name of service to act as Thread name/Worker Thread name (cannot be null)
	 * @param lockName - name of wake lock to acquire while service in progress (cannot be null)
	 * @param type - the type of wake lock to acquire (from {@link android.os.PowerManager})
	 * @param acquireTimeout - the timeout for the wake lock (in milliseconds)
	 */
	public JSANetworkIntentService(String name, String lockName, int type, long acquireTimeout) {
		super(name, "wake:" + lockName, type, acquireTimeout);
		mWifiLockName = "wifi:" + lockName;
	}

	/**
	 * If overriding MAKE SURE to call this via super first then add decor to the start methods, to assist with profiling.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// The lock is reference counted, so the isHeld check keeps repeated starts from stacking
		// more than one acquire.
		super.onStart(intent, startId);
		// acquire wifi wake lock (load wifi napper)
		if (!getWifiLock(getApplicationContext()).isHeld()) {
			// Lazy creation caches the first context's lock, so the Application versus
			// application-context choice only matters on the first call.
			getWifiLock(getApplication()).acquire();
		}
		JSALogUtil.i("acquiring wifi lock (" + getServiceName() + ")", JSANetworkIntentService.class, getClass());
	}

	/**
	 * If overriding MAKE SURE to call this via super first then add decor to the start methods, to assist with profiling.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// release locks
		if (getWifiLock(getApplicationContext()).isHeld()) {
			getWifiLock(getApplicationContext()).release();
		}
		JSALogUtil.i("releasing wifi lock (" + getServiceName() + ")", JSANetworkIntentService.class, getClass());
	}

	/**
	 * Obtains (lazily creating) the reference counted {@link WifiManager.WifiLock}.
	 */
	protected synchronized WifiManager.WifiLock getWifiLock(Context context) {
		if (mWifiLock != null) { return mWifiLock; }
		// create wifi wake lock (load wifi napper)
		WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, mWifiLockName);
		// Reference counting makes every acquire need a matching release before the radio is let
		// go.
		mWifiLock.setReferenceCounted(true);
		return mWifiLock;
	}

}
