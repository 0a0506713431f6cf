package nz.co.meldavia.android.model;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSASerializationUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 *  <p>A model base class whose persistent data can be saved to and restored from disk.</p>
 *  <p>Unlike other classes, we are not subclassing {@link android.app.Application} or {@link android.app.Activity},
 *  so we cannot obtain a context automatically. So when we construct any models that subclass this class,
 *  we also need to pass in a {@link android.content.Context}.</p>
 *  <p>We have added persistent properties, in a Map. To save a persistent
 *  property, use the {@link #setPersistentProperty(String, Serializable)} method. To retrieve a persistent
 *  property, use the {@link #getPersistentProperty(String)} method. There are methods for determining if a
 *  persistent property exists, and there are methods for clearing persistent properties.</p>
 *  <p>We also have access to the context that was passed in, via the {@link #getContext()} method.</p>
 *  <p>If you need to, you can reset any persistent property data, by calling the
 *  {@link #resetPersistentData()} and {@link #resetPersistentData(Set)} methods.</p>
 *  <p>There are three methods to dispatch property changed events. These are
 *  {@link #dispatchEvent(String, Object, boolean, boolean)}, {@link #dispatchEvent(String, Object, boolean)},
 *  and {@link #dispatchEvent(String, Object)}. The first is the full method, the second and third
 *  are convenience methods. See the specific method documentation for further details.</p>
 *  <p>This class also has methods for saving the model to disk.</p>
 *  <p>To save the model call {@link #saveModelBackground(OnSaveModelListener)}, which executes the save as
 *  soon as possible, or {@link #saveModelBackground(long, OnSaveModelListener)} to save after a delay.
 *  If you call {@link #saveModelBackground(long, OnSaveModelListener)} repeatedly, any pending save
 *  is replaced by the new one. The default delay used for saves after property changes is
 *  {@value #SAVE_MODEL_DELAY_DEFAULT} milliseconds.</p>
 *  <p>To load the model call {@link #loadModelIntoBackground(OnLoadModelIntoListener)} or
 * {@link #loadModelIntoBackground(long, OnLoadModelIntoListener)}. Model data is loaded into the model when the
 *  method {@link #loadModelInto(OnLoadModelIntoListener)} is called.</p>
 */
abstract public class JSAModelBaseSerialize extends JSAModelBaseEventMethod implements Serializable {

    /**
     *  <p>A runnable that dispatches a property changed event to the listener, via the model
     *  method {@link JSAModelBaseSerialize#dispatchEvent(String, Object, boolean, boolean)}. This method executes
     *  on the UI thread.</p>
     */
    protected static final class DispatchEventRunnable implements Runnable {

        protected final JSAModelBaseSerialize mModel;

        protected final String mPropertyName;

        protected final Object mValue;

        protected final boolean mPreventModelSave;

        protected final boolean mRecordEvent;

        /**
         *  <p>Construct a property change event to be dispatched to listener on the UI thread.</p>
         *
         *  @param model model on which we are setting the property
         *  @param propertyName name of the property that changed
         *  @param value the new value (may be <code>null</code>) of the property
         *  @param preventModelSave if true, don't save model after this event
         *  @param recordEvent if true, record this event through all dispatched event listener
         *  @throws IllegalArgumentException if model or propertyName passed in is null
         */
        protected DispatchEventRunnable(JSAModelBaseSerialize model, String propertyName, Object value, boolean preventModelSave,
                                        boolean recordEvent) {

            super();

            // The model and property name are checked here because run() hands them straight back
            // to dispatchEvent on the UI thread.
            if (model == null || propertyName == null) {

                throw new IllegalArgumentException();

            }
            mModel = model;
            mPropertyName = propertyName;
            mValue = value;
            mPreventModelSave = preventModelSave;
            mRecordEvent = recordEvent;

        }

        /**
         * {@inheritDoc}
         * <p>This method executes on the UI thread.</p>
         */
        @Override

        public void run() {

            // Runs on the UI thread, so this call takes the inline path and performs any save and
            // recording there.
            mModel.dispatchEvent(mPropertyName, mValue, mPreventModelSave, mRecordEvent);

        }

    }

    /**
     *  <p>A runnable that calls {@link #saveModel(OnSaveModelListener)} in a background manner.
     *  This method executes on the background thread.</p>
     */
    private class SaveModelRunnable implements Runnable {

        protected final OnSaveModelListener mListener;

        /**
         *  <p>Construct a task to call {@link #saveModel(OnSaveModelListener)} in a background manner.</p>
         *
         *  @param listener optional save model listener to be executed when save model is complete
         */
        protected SaveModelRunnable(OnSaveModelListener listener) {

            super();

            mListener = listener;

        }

        /**
         * <p>Save the model's persistent data in a separate thread.</p>
         *
         * @see #saveModel(OnSaveModelListener)
         */
        public void run() {

            // Runs on the background handler thread. saveModel posts its listener callbacks back
            // to the UI thread.
            JSAModelBaseSerialize.this.saveModel(mListener);

        }

    }

    /**
     *  <p>A runnable that calls {@link #loadModelInto(OnLoadModelIntoListener)} in a background manner.
     *  This method executes on the background thread.</p>
     */
    private class LoadModelIntoRunnable implements Runnable {

        protected final OnLoadModelIntoListener mListener;

        /**
         *  <p>Construct a task to call {@link #loadModelInto(OnLoadModelIntoListener)} in a background manner.</p>
         *
         *  @param listener optional load model into listener to be executed when load model is complete
         */
        protected LoadModelIntoRunnable(OnLoadModelIntoListener listener) {

            super();

            mListener = listener;

        }

        /**
         * <p>Load our model's persistent data in a separate thread.</p>
         *
         * @see #loadModelInto(OnLoadModelIntoListener)
         */
        public void run() {

            // Runs on the background handler thread, so property events and callbacks from the
            // load are posted to the UI thread.
            JSAModelBaseSerialize.this.loadModelInto(mListener);

        }

    }

    /**
     * Changing this value makes previously saved files fail to deserialize. That shows up as a
     * load exception with the file-exists flag true.
     */
    private static final long serialVersionUID = 6510088073905116630L;

    private static final boolean DEBUG = false;

    /**
     *  <p>The default delay in milliseconds before saving a model.</p>
     */
    private static final long SAVE_MODEL_DELAY_DEFAULT = 500;

    /**
     *  <p>Optional listeners for event dispatch.</p>
     */
    private transient Set<EventDispatchListener> mEventDispatchListeners;

    private transient Runnable mSaveModelRunnable;

    /**
     *  <p>The context, necessary for model save/load.</p>
     */
    protected final transient Context mContext;

    /**
     *  <p>Map for persisting a predefined set of properties.</p>
     */
    protected final Map<String, Serializable> mPersistentProperties;

    /**
     *  <p>Construct a base model that can dispatch property change events.</p>
     *
     *  @param context needed for model save/load
     *  @throws IllegalArgumentException if context passed in is null
     */
    protected JSAModelBaseSerialize(Context context) {

        super(true);

        if (context == null) {

            throw new IllegalArgumentException();

        }

        // Transient, so only this live instance holds the context; a deserialized copy does not.
        mContext = context;

        // Guarded by getLock() in every accessor. The map is non-transient and final, so it is the
        // state written to and restored from disk.
        mPersistentProperties = new HashMap<String, Serializable>();

    }

    /**
     *  <p>Returns the context, necessary for model save / load.</p>
     *
     *  @return the model's context, with which it may perform model save / load
     */
    protected Context getContext() {

        return mContext;

    }

    /**
     *  <p>Save model data with this method.</p>
     *
     *  @param propertyName the name of this persistent property
     *  @param value the data value of this persistent property
     *  @see #setPersistentProperty(String, Serializable, boolean)
     */
    protected void setPersistentProperty(String propertyName, Serializable value) {

        setPersistentProperty(propertyName, value, true);

    }

    /**
     *  <p>Save model data with this method.</p>
     *  <p>By calling this method you can set and then persist a certain piece of data for this model. When
     *  the model is reloaded on the next app run, this data will be the same.</p>
     *
     *  @param propertyName the name of this persistent property
     *  @param value the data value of this persistent property
     *  @param dispatch if true, dispatch a property changed event
     *  @see #dispatchEvent(String, Object)
     *  @see #setPersistentProperty(String, Serializable)
     */
    protected void setPersistentProperty(String propertyName, Serializable value, boolean dispatch) {

        synchronized (getLock()) {

            // The event is dispatched outside the lock, so listeners never run while this call
            // holds it. An event is sent even when the new value equals the old one.
            mPersistentProperties.put(propertyName, value);

        }

        if (dispatch) {

            dispatchEvent(propertyName, value);

        }

    }

    /**
     *  <p>Obtain model data with this method. Making sure that data exists is up to the user of
     *  this method.</p>
     *
     *  @param propertyName the name of this persistent property
     *  @return the data value, or <code>null</code> if this persistent property does not exist
     */
    protected Serializable getPersistentProperty(String propertyName) {

        synchronized (getLock()) {

            return (mPersistentProperties.get(propertyName));

        }

    }

    /**
     *  <p>Obtain model data with this method, falling back to a default value.</p>
     *
     *  @param propertyName the name of this persistent property
     *  @param defaultValue default value for when property name does not exist
     *  @return the data value, or <code>defaultValue</code> if this persistent property does not exist
     */
    protected Serializable getPersistentProperty(String propertyName, Serializable defaultValue) {

        synchronized (getLock()) {

            // containsKey is checked rather than testing for null. A property explicitly stored as
            // null returns null, not defaultValue.
            return (!containsPersistentProperty(propertyName) ? defaultValue : mPersistentProperties.get(propertyName));

        }

    }

    /**
     *  <p>Method returns whether a particular persistent property exists.</p>
     *
     *  @param propertyName the name of this persistent property
     *  @return <code>true</code> if persistent property exists, <code>false</code> otherwise
     */
    protected boolean containsPersistentProperty(String propertyName) {

        synchronized (getLock()) {

            return (mPersistentProperties.containsKey(propertyName));

        }

    }

    /**
     *  <p>Method resets a particular persistent property.</p>
     *
     *  @param propertyName the name of this persistent property
     *  @see #clearPersistentProperty(String, boolean)
     */
    protected void clearPersistentProperty(String propertyName) {

        clearPersistentProperty(propertyName, true);

    }

    /**
     *  <p>Method resets a particular persistent property.</p>
     *
     *  @param propertyName the name of this persistent property
     *  @param dispatch if true, dispatch a property changed event
     *  @see #clearPersistentProperty(String)
     */
    protected void clearPersistentProperty(String propertyName, boolean dispatch) {

        synchronized (getLock()) {

            mPersistentProperties.remove(propertyName);

        }

        if (dispatch) {

            // A cleared property is reported with a null value, indistinguishable from one set to
            // null.
            dispatchEvent(propertyName, null);

        }

    }

    /**
     *  <p>The delay in milliseconds before saving a model.</p>
     *  <p>The default in this class is to just use the value of {@value #SAVE_MODEL_DELAY_DEFAULT}
     *  milliseconds.</p>
     *  <p>Subclasses may choose to implement another functional solution for calculating this
     *  delay.</p>
     *
     *  @return a delay in milliseconds
     */
    protected long getSaveModelDelay() {

        return (SAVE_MODEL_DELAY_DEFAULT);

    }

    /**
     *  <p>Callback method used on dispatched property changed events to decide whether to save the model. Dependent
     *  subclasses can override this method to use their own functional solution method for
     *  deciding when to save here. If the delay time before saving should
     *  change from the default, our subclasses could override the {@link #getSaveModelDelay()}
     *  method to achieve this behaviour.</p>
     *  <p>If this method returns <code>true</code>, then the method
     *  {@link #saveModelBackground(long, OnSaveModelListener)} is called for you with a delay
     *  obtained from the {@link #getSaveModelDelay()} method.
     *  <p>The parameters will be those parameters that show up in a property changed event.</p>
     *  <p>The default implementation of this method simply returns <code>true</code>.</p>
     *  <p>If dependent subclasses would like to override this behaviour, they can always provide
     *  their own implementation for dispatching events. Look at the method
     *  {@link #dispatchEvent(String, Object, boolean, boolean)}.</p>
     *
     *  @param propertyName the property change event name
     *  @param value the changed value (may be <code>null</code>)
     *  @return <code>true</code> if model is to be saved via {@link #saveModelBackground(long, OnSaveModelListener)}, <code>false</code> otherwise
     */
    protected boolean onDispatchEventShouldSaveModel(String propertyName, Object value) {

        // Returning true means every dispatched event not marked preventModelSave schedules a
        // save. This includes clears and events produced by loading.
        return (true);

    }

    /**
     * <p>Dispatch a property changed event, and if the model supports saving, submit model
     * persistent data for save after this property change event. If this method is not called
     * on the main thread, the event is posted to the main thread via a {@link android.os.Handler}
     * and dispatched there.</p>
     *
     * @param propertyName the property change event name
     * @param value the changed value (may be <code>null</code>)
     * @return <code>true</code> if event is dispatched, <code>false</code> if event is passed to the main thread for dispatch
     * @see #dispatchEvent(String, Object, boolean)
     */
    @Override
    protected boolean dispatchEvent(String propertyName, Object value) {

        return (dispatchEvent(propertyName, value, false));

    }

    /**
     * <p>Dispatch a property changed event, and model persistent data can be saved if one so requires,
     * after this property change event. If this method is not called on the main thread, the event
     * is posted to the main thread via a {@link android.os.Handler} and dispatched there.</p>
     *
     * @param propertyName the property change event name
     * @param value the changed value (may be <code>null</code>)
     * @param preventModelSave if true, don't save model after this event
     * @return <code>true</code> if event is dispatched, <code>false</code> if event is passed to the main thread for dispatch
     * @see #dispatchEvent(String, Object, boolean, boolean)
     */
    protected boolean dispatchEvent(String propertyName, Object value, boolean preventModelSave) {

        return (dispatchEvent(propertyName, value, preventModelSave, true));

    }

    /**
     * <p>Dispatch a property changed event, and model persistent data can be saved if one so requires,
     * after this property change event. The property change event can optionally be forwarded to and
     * recorded by all dispatch listeners. Other forms of functional behaviour can be overridden, please
     * see the appropriate methods for more information.
     * If this method is not called on the main thread, the event is posted to the main thread via a
     * {@link android.os.Handler} and dispatched there.</p>
     *
     * @param propertyName the property change event name
     * @param value the changed value (may be <code>null</code>)
     * @param preventModelSave if true, don't save model after this event
     * @param recordEvent if true, record this event through all dispatched event listener
     * @return <code>true</code> if event is dispatched, <code>false</code> if event is passed to the main thread for dispatch
     * @see #onDispatchEventSaveModel(String, Object)
     * @see #onDispatchEventRecordEvent(String, Object)
     */
    protected boolean dispatchEvent(String propertyName, Object value, boolean preventModelSave, boolean recordEvent) {

        boolean uithread = JSAThreadUtil.isUiThread();

        if (uithread) {

            mListener.onEvent(new JSAPropertyChangeEvent(propertyName, value));

        } else {

            // The runnable keeps both flags so the UI-thread pass can still honour
            // preventModelSave and recordEvent.
            mUIThreadHandler.post(new DispatchEventRunnable(this, propertyName, value, preventModelSave, recordEvent));

        }

        // Save scheduling and event recording run only on the UI-thread pass. A call from another
        // thread posts a DispatchEventRunnable that re-enters this method on the UI thread
        // carrying the same flags. The work therefore happens exactly once, and
        // saveModelBackground, which throws off the UI thread, is only ever reached from the UI
        // thread.
        if (uithread &&
                !preventModelSave) {

            onDispatchEventSaveModel(propertyName, value);

        }

        if (uithread &&
                recordEvent) {

            onDispatchEventRecordEvent(propertyName, value);

        }

        // false means the event has only been queued and listeners have not seen it when this
        // returns.
        return (uithread);

    }

    /**
     * <p>Dependent subclasses can override this method to use their own functional solution method for
     * deciding how to save the model here. If the delay time before saving should change from
     * the default, our subclasses could override the {@link #getSaveModelDelay()} method to achieve this
     * behaviour.</p>
     * <p>The parameters will be those parameters that show up in a property changed event.</p>
     * <p>The default implementation of this method calls
     * {@link #saveModelBackground(long, OnSaveModelListener)} with the delay from {@link #getSaveModelDelay()},
     * if {@link #onDispatchEventShouldSaveModel(String, Object)} returns <code>true</code>.</p>
     * <p>If dependent subclasses would like to override this behaviour, they can always provide their
     * own implementation for dispatching events.</p>
     *
     * @param propertyName the property change event name
     * @param value the changed value (may be <code>null</code>)
     * @see #saveModelBackground(long, OnSaveModelListener)
     */
    protected void onDispatchEventSaveModel(String propertyName, Object value) {

        if (!onDispatchEventShouldSaveModel(propertyName, value)) {

            return;

        }

        // No listener is passed, so failures of these automatic saves are only logged.
        saveModelBackground(getSaveModelDelay(), null);

    }

    /**
     * <p>Dependent subclasses can override this method to use their own functional solution method for
     * deciding how to record events here. All dispatch listeners are sent a notification that an event
     * has been dispatched.</p>
     * <p>The parameters will be those parameters that show up in a property changed event.</p>
     * <p>The default implementation of this method calls the
     * {@link EventDispatchListener#addDispatchedEvent(String)} method for all registered
     * {@link EventDispatchListener} objects that were registered using method
     * {@link #registerEventDispatchListener(EventDispatchListener)}.</p>
     * <p>If dependent subclasses would like to override this behaviour, they can always provide their
     * own implementation for dispatching events. Look at the method
     * {@link #dispatchEvent(String, Object, boolean, boolean)}.</p>
     *
     * @param propertyName the property change event name
     * @param value the changed value (may be <code>null</code>)
     * @see EventDispatchListener#addDispatchedEvent(String)
     */
    protected void onDispatchEventRecordEvent(String propertyName, Object value) {

        synchronized (getLock()) {

            if (mEventDispatchListeners == null) {

                return;

            }

            // Listeners are called while the lock is held, so register and unregister calls from
            // other threads wait until recording finishes.
            for (EventDispatchListener dispatchListener : mEventDispatchListeners) {

                dispatchListener.addDispatchedEvent(propertyName);

            }

        }

    }

    /**
     *  <p>Register a listener to record events that have been dispatched, via a
     *  call to {@link #dispatchEvent(String, Object, boolean, boolean)}. These listeners
     *  will be called back if a property changed event is being dispatched.</p>
     *  <p><strong>Note:</strong> listeners are only called back when recordEvent is <code>true</code>,
     *  when invoking {@link #dispatchEvent(String, Object, boolean, boolean)}.</p>
     *
     *  @param dispatchListener a single event dispatch listener
     */
    void registerEventDispatchListener(EventDispatchListener dispatchListener) {

        synchronized (getLock()) {

            if (mEventDispatchListeners == null) {

                mEventDispatchListeners = new HashSet<EventDispatchListener>();

            }
            if (mEventDispatchListeners.contains(dispatchListener)) {

                return;

            }
            mEventDispatchListeners.add(dispatchListener);

        }

    }

    /**
     *  <p>Unregister a listener from recording events that have been dispatched, via a
     *  call to {@link #dispatchEvent(String, Object, boolean)}. This listener
     *  will no longer be called back if a property changed event is being dispatched.</p>
     *  <p><strong>Note:</strong> listeners are only called back when recordEvent is <code>true</code>,
     *  when invoking {@link #dispatchEvent(String, Object, boolean, boolean)}.</p>
     *
     *  @param dispatchListener a single event dispatch listener
     */
    void unregisterEventDispatchListener(EventDispatchListener dispatchListener) {

        synchronized (getLock()) {

            if (mEventDispatchListeners == null) {

                return;

            }
            mEventDispatchListeners.remove(dispatchListener);

        }

    }

    /**
     *  <p>Remove all persistent properties (which puts the
     *  model into a newly initialised state for model save / load purposes). The model is not saved
     *  to the filesystem using this method. The appropriate way to do this as a user of this
     *  method would be to call the methods in the following sequence: resetPersistentData(); saveModelBackground();</p>
     *  <p>One may call {@link #resetPersistentData()} to reset everything, or one may pass in a
     *  {@link Set} of property names not to reset. Any property names not in the {@link Set},
     *  will be reset.</p>
     *
     *  @see #resetPersistentData(Set)
     */
    protected void resetPersistentData() {

        resetPersistentData(null);

    }

    /**
     *  <p>Remove persistent properties (which puts the
     *  model into a newly initialised state for model save / load purposes). The model is not saved
     *  to the filesystem using this method. The appropriate way to do this as a user of this
     *  method would be to call the methods in the following sequence: resetPersistentData(); saveModelBackground();</p>
     *  <p>One may call {@link #resetPersistentData()} to reset everything, or one may pass in a
     *  {@link Set} of property names not to reset. Any property names not in the {@link Set},
     *  will be reset.</p>
     *
     *  @param excludePropertyNames property names not to clear, or null to clear all property names
     *  @see #resetPersistentData()
     */
    protected void resetPersistentData(Set<String> excludePropertyNames) {

        // A null set clears everything, and an empty set also removes every property. No events
        // are dispatched and nothing is saved here.
        if (excludePropertyNames == null) {

            synchronized (getLock()) {

                mPersistentProperties.clear();

            }

        } else {

            synchronized (getLock()) {

                Iterator<Map.Entry<String, Serializable>> iter = mPersistentProperties.entrySet().iterator();

                while (iter.hasNext()) {

                    // Removing through the iterator is required; removing from the map while
                    // iterating its entry set would throw ConcurrentModificationException.
                    if (!excludePropertyNames.contains(iter.next().getKey())) {

                        iter.remove();

                    }

                }

            }

        }

    }

    /**
     *  <p>Submit model saving task to save model to disk in a background manner with optional listener to listen for
     *  model save action complete.</p>
     *
     *  @param listener optional save model listener to be executed when save model is complete
     *  @throws IllegalStateException if method is not called on the main thread, so we ensure that the pending save runnable state can be swapped safely
     *  @see #saveModelBackground(long, OnSaveModelListener)
     */
    void saveModelBackground(OnSaveModelListener listener) {

        // A zero delay still posts to the background handler, so the save happens later on that
        // thread. It also replaces any delayed save already pending.
        saveModelBackground(0, listener);

    }

    /**
     *  <p>Submit model saving task to save model to disk in a background manner with a delay,
     *  and an optional listener to listen for model save action complete. Any pending save
     *  submitted earlier is cancelled.</p>
     *  <p>Return a reference to a {@link Runnable}, so that external users of this class can
     *  conditionally cancel anything they have planned.</p>
     *
     *  @param delay the number of milliseconds to delay model saving
     *  @param listener optional save model listener to be executed when save model is complete
     *  @throws IllegalStateException if method is not called on the main thread, so we ensure that the pending save runnable state can be swapped safely
     */
    SaveModelRunnable saveModelBackground(long delay, OnSaveModelListener listener) {

        // mSaveModelRunnable is read and swapped without the lock, so confining this method to the
        // UI thread is what keeps the cancel-and-replace from racing with another caller.
        if (!JSAThreadUtil.isUiThread()) {

            throw new IllegalStateException("method must be called on the ui thread");

        }

        SaveModelRunnable runnable = new SaveModelRunnable(listener);

        // Cancelling the pending save before posting the new one debounces saves. For example,
        // three property changes 100 ms apart with the default 500 ms delay give one save, 500 ms
        // after the last change (about 700 ms after the first), instead of three.
        if (mSaveModelRunnable != null) {

            mBackgroundThreadHandler.removeCallbacks(mSaveModelRunnable);

        }
        mBackgroundThreadHandler.postDelayed(runnable, delay);
        // Never cleared after the save runs. Calling removeCallbacks with a runnable that has
        // already run does nothing, so keeping the stale reference is harmless.
        mSaveModelRunnable = runnable;

        return (runnable);

    }

    /**
     *  <p>Serialize model to disk with special filename and callback when done.</p>
     *  <p>If the optional listener is set, it will be called back on the main thread.</p>
     *  <p>This method is designed to be called on any thread.</p>
     *
     *  @param listener optional save model listener to be executed when save model is complete
     */
    void saveModel(final OnSaveModelListener listener) {

        // Captured before the work so the callback runs inline when already on the UI thread and
        // is posted there otherwise. Either way, the listener is only ever called on the UI
        // thread.
        boolean uithread = JSAThreadUtil.isUiThread();

        try {

            synchronized (getLock()) {

                // Serializing the whole model under the lock keeps setters and resets from
                // changing mPersistentProperties midway through the write. Every stored value must
                // itself be serializable, or this call throws and the exception path below runs.
                JSASerializationUtil.saveSerializableToFile(this, mContext, getSaveModelDataFilename(), true);

            }

            Runnable callback = new Runnable() {

                public void run() {

                    // The completion callback is still posted when no listener is set; it then
                    // does nothing.
                    if (listener != null) {

                        listener.onSaveModelComplete();

                    }

                }

            };

            if (uithread) {

                callback.run();

            } else {

                mUIThreadHandler.post(callback);

            }

        } catch (final Exception ex) {

            Runnable callback = new Runnable() {

                public void run() {

                    if (listener != null) {

                        listener.onSaveModelException(ex);

                    } else {

                        // Logged only without a listener. A listener that is given the exception
                        // takes responsibility for reporting it.
                        JSALogUtil.e("error saving model", ex, JSAModelBaseSerialize.class, getClass());

                    }

                }

            };

            if (uithread) {

                callback.run();

            } else {

                mUIThreadHandler.post(callback);

            }

        }

    }

    /**
     *  <p>Obtain a model from disk with a special filename, and update our app state, in a background manner.</p>
     *  <p>If the optional listener is set, it will be called back on the main thread.</p>
     *  <p>This method must be called on the main thread.</p>
     *
     *  @param listener if not null, will be executed when load model is complete
     *  @throws IllegalStateException if method is not called on the main thread
     */
    void loadModelIntoBackground(OnLoadModelIntoListener listener) {

        loadModelIntoBackground(0, listener);

    }

    /**
     *  <p>Obtain a model from disk and update our app state, after a background delay.</p>
     *  <p>If the optional listener is set, it will be called back on the main thread.</p>
     *  <p>If the optional listener is set, it will be registered via
     *  {@link #registerEventDispatchListener(EventDispatchListener)}.</p>
     *  <p>If the optional listener is set, it will be unregistered via
     *  {@link #unregisterEventDispatchListener(EventDispatchListener)}, in the background thread.</p>
     *  <p>This method is designed to be called on the main thread.</p>
     *
     *  @param delay time to delay from submitting this task to load the saved model data into this model
     *  @param listener if not null, will be executed when load model is complete
     *  @throws IllegalStateException if method is not called on the main thread, so we ensure that we can register the optional listener
     */
    void loadModelIntoBackground(long delay, OnLoadModelIntoListener listener) {

        if (!JSAThreadUtil.isUiThread()) {

            throw new IllegalStateException("method must be called on the ui thread");

        }

        if (listener != null) {

            // The listener is registered before the load is posted, so every event dispatched
            // during the delay and the file read is recorded. Those property names are later
            // skipped, so values changed by the user while loading are not overwritten by older
            // values from disk.
            registerEventDispatchListener(listener);

        }

        // Earlier loads are not cancelled. Calling this twice queues two loads, which both run.
        mBackgroundThreadHandler.postDelayed(new LoadModelIntoRunnable(listener), delay);

    }

    /**
     *  <p>Loads the saved model from disk and loads its data into this model.</p>
     *  <p>If the optional listener is set, it will be called back on the main thread.</p>
     *  <p>If the optional listener is set, it will be unregistered via
     *  {@link #unregisterEventDispatchListener(EventDispatchListener)}.</p>
     *  <p>If loading fails, or the loaded model is null, the failure is passed to the optional listener,
     *  or logged if the model file exists.</p>
     *
     *  @param listener if not null, will be executed when load model is complete
     */
    void loadModelInto(OnLoadModelIntoListener listener) {

        final String filename = getSaveModelDataFilename();

        final boolean uithread = JSAThreadUtil.isUiThread();

        try {

            try {

                JSAModelBaseSerialize model = (JSAModelBaseSerialize) JSASerializationUtil.loadSerializableFromFile(mContext, filename);

                if (model == null) {

                    if (listener != null) {

                        unregisterEventDispatchListener(listener);

                    }

                    // The exception is caught by the inner catch below. A missing or empty result
                    // is therefore reported through onLoadModelIntoException like any other load
                    // failure.
                    throw new IllegalStateException("model cannot be null");

                }

                List<JSATuple<String, Object>> dispatchEvents;

                synchronized (getLock()) {

                    // stop recording events before the recorded names are used
                    if (listener != null) {

                        // Unregistering again in finally below is a no-op once this has run.
                        unregisterEventDispatchListener(listener);

                    }

                    // Returning here skips onLoadModelIntoComplete entirely. The listener gets
                    // neither a completion nor an exception callback, and the finally block still
                    // unregisters it.
                    if (listener != null &&
                            !listener.onLoadModelInto()) {

                        return;

                    }

                    // Read after unregistering, so no further names can be added to this set while
                    // it is being used.
                    Set<String> dispatchedEventNames = (listener != null ? listener.getDispatchedEvents() : null);

                    dispatchEvents = onLoadModelInto(model, dispatchedEventNames);

                }

                // Dispatch happens after leaving the lock, so listeners and the save path never
                // run while this thread holds it.
                for (JSATuple<String, Object> tuple : dispatchEvents) {

                    // Events run with recordEvent false, so loaded values never count as user
                    // changes. preventModelSave is false, so, by default, applying the loaded data
                    // schedules a save. When called off the UI thread these events are posted, and
                    // because the completion callback below is posted to the same handler
                    // afterwards, listeners see the events before onLoadModelIntoComplete.
                    dispatchEvent(tuple.getA(), tuple.getB(), false, false);

                }

                Runnable callback = new Runnable() {

                    public void run() {

                        if (listener != null) {

                            listener.onLoadModelIntoComplete();

                        }

                    }

                };

                if (uithread) {

                    callback.run();

                } else {

                    mUIThreadHandler.post(callback);

                }

            } catch (final Exception ex) {

                // The file-exists flag separates a first run, where no file has been saved yet and
                // failure is expected, from a file that is present but unreadable. Without a
                // listener, only the second case is logged.
                final File file = mContext.getFileStreamPath(filename);

                final boolean exists = (file != null ? file.exists() : false);

                Runnable callback = new Runnable() {

                    public void run() {

                        if (listener != null) {

                            listener.onLoadModelIntoException(ex, exists);

                        } else {

                            if (exists) {

                                JSALogUtil.e("error loading model", ex, JSAModelBaseSerialize.class, getClass());

                            }

                        }

                    }

                };

                if (uithread) {

                    callback.run();

                } else {

                    mUIThreadHandler.post(callback);

                }

            }

        } finally {

            if (listener != null) {

                unregisterEventDispatchListener(listener);

            }

        }

    }

    /**
     *  <p>Callback executed during the {@link #loadModelInto(OnLoadModelIntoListener)} method,
     *  after the model is loaded and before the {@link OnLoadModelIntoListener#onLoadModelIntoComplete()}
     *  method of the optional listener is called.</p>
     *  <p>This method uses the model passed in as a guide to load all model elements into this
     *  model.</p>
     *  <p>The optional dispatched event name parameter lists the properties which have had
     *  events dispatched during the model load; those properties are not loaded.</p>
     *  <p>Dependent subclasses can override this method to load into our model with custom logic.</p>
     *  <p>This method returns a list of all property changed events which we need to dispatch. This
     *  will be done once this method returns.</p>
     *
     *  @param model a non-<code>null</code> model
     *  @param dispatchedEventNames dispatched event names for the current model (may be <code>null</code>)
     *  @return a non-null list of property changed events that need to be dispatched
     *  @throws IllegalArgumentException if model passed in is null
     */
    protected List<JSATuple<String, Object>> onLoadModelInto(JSAModelBaseSerialize model, Set<String> dispatchedEventNames) {

        if (model == null) {

            throw new IllegalArgumentException();

        }

        List<JSATuple<String, Object>> dispatchEvents = new ArrayList<JSATuple<String, Object>>();

        // The loaded copy is used only as a source of persistent properties. Its transient fields,
        // such as mContext and the listener set, are not restored by Java deserialization.
        for (Map.Entry<String, Serializable> entry : model.mPersistentProperties.entrySet()) {

            // Properties changed since the load started keep their current in-memory values rather
            // than the saved ones.
            if ((dispatchedEventNames != null) &&
                    dispatchedEventNames.contains(entry.getKey())) {

                continue;

            }

            // put, not a replacement of the map. Properties present in memory but absent from the
            // saved file survive the load. The caller holds the lock, so this map is not touched
            // concurrently here.
            mPersistentProperties.put(entry.getKey(), entry.getValue());
            // Each loaded entry yields one event in HashMap iteration order, which is unspecified,
            // so subclasses must not rely on the order in which loaded properties are dispatched.
            dispatchEvents.add(new JSATuple<String, Object>(entry.getKey(), entry.getValue()));

        }

        return (dispatchEvents);

    }

    /**
     *  <p>Getter for the filename that we need to use for serializing and unserializing our model's data.</p>
     *
     *  @return the filename of this model's persistent data file
     */
    protected String getSaveModelDataFilename() {

        // Every model that does not override this shares one file, so two such models would
        // overwrite each other's saved data.
        return ("model.dat");

    }

    /**
     *  <p>Used to record property changed events that have been dispatched while the model is being loaded
     *  into by {@link #loadModelInto(OnLoadModelIntoListener)}.</p>
     */
    public interface EventDispatchListener {

        /**
         *  <p>Callback executed to indicate that a property changed event has occurred.</p>
         *
         *  @param propertyName name of the property event that has been dispatched
         */
        void addDispatchedEvent(String propertyName);

        /**
         *  <p>Returns the set of property names which have had events dispatched, as recorded by an
         *  object implementing this interface until model load is complete.</p>
         *
         *  @return a {@link Set} with all the recorded event dispatched property names
         */
        Set<String> getDispatchedEvents();

    }

    /**
     *  <p>Optional listener for listening to the event load model into callback.</p>
     *  <p>This interface requires that when we record property changed events, we use the property
     *  change event name as the name in {@link #getDispatchedEvents()} and callback
     *  method {@link #addDispatchedEvent(String)}.</p>
     */
    public interface OnLoadModelIntoListener extends EventDispatchListener {

        /**
         *  <p>Callback executed before the loaded data is put into the model.</p>
         *  <p>Return <code>false</code> if we wish to stop the process of loading the model.</p>
         *  <p>Return <code>true</code> if we wish to load this model.</p>
         *  <p>Use {@link #onLoadModelIntoComplete()} for when model load into complete.</p>
         *
         *  @return <code>false</code> if we wish to prevent model from loading, <code>true</code> otherwise
         *  @see #onLoadModelIntoComplete()
         *  @see #onLoadModelIntoException(Exception, boolean)
         */
        boolean onLoadModelInto();

        /**
         *  <p>Callback executed on the main thread, after the model is loaded.</p>
         *
         *  @see #onLoadModelInto()
         *  @see #onLoadModelIntoException(Exception, boolean)
         */
        void onLoadModelIntoComplete();

        /**
         *  <p>Callback executed on the main thread, with a model load failure and the
         *  exception that caused it. The file exists flag is a hint to help the model load process;
         *  if the model file does not exist, the failure is usually expected.</p>
         *
         *  @param ex exception that occurred during model load
         *  @param triedToRestoreFile <code>true</code> if the model file exists
         * @see #onLoadModelInto()
         * @see #onLoadModelIntoComplete()
         */
        void onLoadModelIntoException(Exception ex, boolean triedToRestoreFile);

    }

    /**
     *  <p>Optional listener for listening to the save model event callback.</p>
     */
    public interface OnSaveModelListener {

        /**
         *  <p>Callback executed on the main thread, after the model is completely saved.</p>
         *
         * @see #onSaveModelException(Exception)
         */
        void onSaveModelComplete();

        /**
         *  <p>Callback executed on the main thread, if we were unsuccessful in saving the model to disk, for
         *  some reason. The user of this interface should decide if this is a show-stopping exception or not.</p>
         *
         *  @param ex the exception that occurred during model save
         *  @see #onSaveModelComplete()
         */
        void onSaveModelException(Exception ex);

    }

}
