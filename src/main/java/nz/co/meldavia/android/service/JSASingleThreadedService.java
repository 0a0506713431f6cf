package nz.co.meldavia.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * A service which runs all its intents on the 1 single service thread.
 *  
 */
public abstract class JSASingleThreadedService extends Service {

	private final HandlerThread mThread;
	private final String mName;
	private ServiceHandler mServiceHandler;
	private boolean mRedeliver;
	
	/**
	 * Constructor.
	 * Creates a single-threaded service.
	 * Single-threaded services are useful to add code to run it serially on a single thread.
	 * NOTE: the service needs to call {@link #stopSelf()} (or {@link #stopSelfOnServiceThread()}) when it is complete.
	 * Special consideration is required when using intent-redelivery because it might keep redelivering and preventing the service from finishing.
	 * 
	 * @param name - the service name used for profiling and exceptions purposes.
	 */
	public JSASingleThreadedService(String name) {
		super();
		mName = name;
		// The thread starts in the constructor, so getServiceThreadName and
		// getServiceThreadPriority run before subclass fields are set and must not depend on them.
		mThread = new HandlerThread(getServiceThreadName(), getServiceThreadPriority());
		mThread.start();
		mServiceHandler = new ServiceHandler(mThread.getLooper());
	}
	
	/**
	 * Sets the priority of the service thread.
	 */
	protected void setServiceThreadPriority(int threadPriority) {
		// This sets the Java thread priority, on a different scale from the Process priority used
		// at creation.
		mThread.setPriority(threadPriority);
	}
	
	/**
	 * Whether onStartCommand will be called with the last intent if the service is terminated unexpectedly.
	 * Use Service.START_FLAG_REDELIVERY for the flags argument to distinguish intent redeliveries.
	 * 
	 * @param redeliver - true to redeliver the last intent when unexpectedly terminated false to not redeliver.
	 */
	public void setIntentRedelivery(boolean redeliver) {
		mRedeliver = redeliver;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // For each start request, send a message to handle the intent on the service thread
        Message msg = mServiceHandler.obtainMessage(0, intent);
        // Intents run strictly one after another in arrival order on the one service thread.
        mServiceHandler.sendMessage(msg);
        // Nothing here stops the service after an intent, so the subclass must call stopSelf
        // itself.
        return mRedeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}
	
	/**
	 * Gets the Thread Name of a started Thread.
	 * @return the thread name.
	 */
	protected String getServiceThreadName() {
		return "JSASingleThreadedService [" + mName + "]";
	}
	
	/**
	 * Sets the name of the service thread.
	 * NOTE: this should be called soon after creating.
	 * Can also be used for profiling purposes.
	 * 
	 * @param name - the name to give to the Service Thread.
	 */
	protected void setServiceThreadName(String name) {
		mThread.setName(name);
	}
	
	/**
	 * Gets the Priority of a started Thread, default is Background priority.
	 * Called from the constructor.
	 * 
	 * @return the priority to start with.
	 */
	protected int getServiceThreadPriority() {
		return Process.THREAD_PRIORITY_BACKGROUND;
	}
	
	/**
	 * Gets the Handler of the created Thread.
	 * This can be used to manually control task finishing.
	 * 
	 * @return the Handler corresponding to the created Thread.
	 */
	protected Handler getServiceHandler() {
		return mServiceHandler;
	}
	
	/**
	 * Gets the ID of the created Thread.
	 * 
	 * @return the ID of the created Thread.
	 */
	protected int getServiceThreadId() {
		return mThread.getThreadId();
	}
	
	/**
	 * Gets whether the current Thread corresponds to the created service Thread.
	 * 
	 * @return true if current Thread is the service's Thread, false if not.
	 */
	protected boolean isServiceThread() {
		return Thread.currentThread() == mThread;
	}
	
	/**
	 * Asserts whether the current Thread corresponds to the service Thread.
	 * 
	 * @throws IllegalStateException if the currently running Thread is not the service Thread i.e. assertion unsuccessful.
	 */
	protected void assertServiceThread() {
		if (!isServiceThread()) {
			// throw misuse exception
			Thread currentThread = Thread.currentThread();
			throw new IllegalStateException("expected service thread but was " + currentThread.getName());
		}
	}
	
	/**
	 * Gets whether the current Thread is the Ui Thread.
	 * 
	 * @return true if current Thread is the Ui Thread, false if not.
	 */
	protected boolean isUiThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
	
	/**
	 * Asserts whether the current Thread is the Ui Thread.
	 * 
	 * @throws IllegalStateException if the currently running Thread is not the Ui Thread i.e. assertion unsuccessful.
	 */
	protected void assertUiThread() {
		if (!isUiThread()) {
			// throw misuse exception
			Thread currentThread = Thread.currentThread();
			throw new IllegalStateException("expected ui thread but was " + currentThread.getName());
		}
	}
	
	/**
	 * Ensures that this code runs on the service thread.
	 * @param runnable - the Runnable to run on the created service Thread.
	 */
	protected void runOnServiceThread(Runnable runnable) {
		if (Thread.currentThread() != mThread) {
			// From any other thread the runnable is posted and runs later, not before this method
			// returns.
			mServiceHandler.post(runnable);
		} else {
			runnable.run();
		}
	}
	
	/**
	 * Ensures that this code runs on the UI Thread.
	 * @param runnable - the Runnable to run on the created ui Thread.
	 */
	protected void runOnUiThread(Runnable runnable) {
		Thread uiThread = Looper.getMainLooper().getThread();
		if (Thread.currentThread() != uiThread) {
			// A new main-thread handler is made per call; the runnable runs asynchronously when
			// posted.
			new Handler(Looper.getMainLooper()).post(runnable);
		} else {
			runnable.run();
		}
	}
	
	/**
	 * Convenience method to stop the service and retire the associated Thread.
	 * This will probably be used from a Runnable passed to runOnServiceThread.
	 * This method must be called from onServiceThread.
	 */
	protected void stopSelfOnServiceThread() {
		assertServiceThread();
		// terminate the running Thread
		mThread.quit();
		this.stopSelf();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// terminate the running Thread
		mThread.quit();
	    super.onDestroy();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public IBinder onBind(Intent intent) {
        // we don't provide binding, so return null
        return null;
    }
	
	/**
	 * Handles the Intent on the service thread.
	 * NOTE: {@link JSASingleThreadedService#stopSelf(int)} or {@link JSASingleThreadedService#stopSelfOnServiceThread()} needs to be called after the work is processed.
	 * @param intent - the Intent to process.
	 */
	protected abstract void onHandleIntent(Intent intent);
	
	/**
	 * Handles the delivered Intents on the HandlerThread, note the HandlerThread will remove this ServiceHandler's messages when it quits (i.e. loses Looper).
	 * 
	 */
	@SuppressLint("HandlerLeak")
	protected final class ServiceHandler extends Handler {
		
	    public ServiceHandler(Looper looper) {
	        super(looper);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	Intent intent = (Intent) msg.obj;
            JSASingleThreadedService.this.onHandleIntent(intent);
	    }
	    
	}
	
}
