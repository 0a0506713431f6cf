package nz.co.meldavia.android.deprecated;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAPreferenceUtil;

/**
 * Base Model Object other components can register listeners on to receive callbacks when the Model Object properties are
 * modified. This model will also write changes to SharedPreferences.
 * <p>
 * Subclasses must call the type specific setSharedPreference(key, value) and get{Type}SharedPreference(key) to have
 * SharePreference values automatically updated.
 */

@Deprecated
public abstract class JSAModelBase implements JSAICompositeEventListener<JSAPropertyChangeEvent> {

    private static final String SHARED_PREFERENCE_ERROR = "error accessing shared preference. override getSharedPreferences() to use";

    protected final JSACompositeEventListener<JSAPropertyChangeEvent> mListener = constructEventListener();
    /**
     * This field initializer calls the overridable constructEventListener() before any subclass
     * constructor runs, so an override must not rely on subclass fields. They are still null or
     * zero at this point.
     */
    protected final Handler mForegroundThreadHandler = new Handler();
    /**
     * This records the constructing thread. dispatchEvent compares against it to decide between
     * calling listeners directly and posting to mForegroundThreadHandler.
     */
    protected final int mForegroundThreadId = Process.myTid();

    /**
     * Each model instance owns its own background thread. Every preference write and removal
     * posted from this instance runs there, one at a time, in the order it was posted.
     */
    protected final HandlerThread mBackgroundThread = new HandlerThread("JSAModelBackgroundThread");
    protected final Handler mBackgroundThreadHandler;
    private final AtomicInteger mPendingWrites = new AtomicInteger();

    /**
     * This holds one cache map per SharedPreferences object, keyed by that object's identity hash.
     * Entries hold the last value set or read for each key, boxed as Boolean, Float, Integer, Long
     * or String.
     */
    protected final SparseArray<Map<String, Object>> mCachedSharedPreferenceMap;

    public JSAModelBase() {
        // The thread must be started before getLooper() is called, because getLooper() only
        // returns a usable Looper once the thread is running.
        mBackgroundThread.start();
        mBackgroundThreadHandler = new Handler(mBackgroundThread.getLooper());

        mCachedSharedPreferenceMap = new SparseArray<>();
    }

    /**
     * Creates a new JSAPropertyChangeEvent using propertyName and dispatches using mForegroundThreadHandler
     *
     * @param propertyName the JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     * @return returns true if the event was created and dispatched
     */
    protected boolean dispatchEvent(String propertyName) {
        // A null updated value is passed through into the event unchanged.
        return dispatchEvent(propertyName, null);
    }

    /**
     * Creates a new JSAPropertyChangeEvent using propertyName and updatedValue and dispatches using mForegroundThreadHandler
     *
     * @param propertyName the JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     * @return returns true if the event was created and dispatched
     */
    protected boolean dispatchEvent(String propertyName, Object updatedValue) {

        // Listeners therefore only ever run on the constructing thread. A call on that thread
        // notifies them synchronously, before dispatchEvent returns. A call from any other thread
        // is queued and runs later.
        if (Process.myTid() == mForegroundThreadId) {
            mListener.onEvent(new JSAPropertyChangeEvent(propertyName, updatedValue));
        } else {
            // The posted runnable calls dispatchEvent again on the foreground thread, where it
            // takes the synchronous branch. A null propertyName is rejected only on this path,
            // because the DispatchEventRunnable constructor throws IllegalArgumentException for
            // it.
            mForegroundThreadHandler.post(new DispatchEventRunnable(this, propertyName, updatedValue));
        }

        // This always returns true, whichever branch ran.
        return true;

    }

    /**
     * Creates new instance of JSACompositeEventListener
     *
     * @return returns a new instance of JSACompositeEventListener
     */
    protected JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
        // This is called from a field initializer during construction, so overrides run before the
        // subclass is fully initialized.
        return new JSACompositeEventListener<>();
    }

    /**
     * Gets the JSACompositeEventListener for this object
     *
     * @return returns mListener (JSACompositeEventListener)
     */
    protected JSACompositeEventListener<JSAPropertyChangeEvent> getEventListener() {
        return mListener;
    }

    /**
     * Returns true IFF listener has been registered for JSAPropertyChangeEvent events
     */
    @Override
    public final boolean isListenerRegistered(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mListener.isListenerRegistered(listener);
    }

    /**
     * Registers listener for JSAPropertyChangeEvent events
     */
    @Override
    public final boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mListener.registerListener(listener);
    }

    /**
     * Registers listener for JSAPropertyChangeEvent events
     */
    @Override
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean weakReference) {
        return mListener.registerListener(listener, weakReference);
    }

    /**
     * Unregisters listener for JSAPropertyChangeEvent events
     */
    @Override
    public final boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mListener.unregisterListener(listener);
    }

    /**
     * Saves boolean to default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key   SharedPreference key. Will be used to un/boolean stored value
     * @param value the value to be stored in key
     */
    protected final void setSharedPreference(String key, boolean value) {
        setSharedPreference(key, value, null);
    }

    /**
     * Saves boolean to default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key          SharedPreference key. Will be used to un/boolean stored value
     * @param value        the value to be stored in key
     * @param propertyName JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     *                     <p/>
     *                     A dispatch event will not be broadcast if propertyName is null
     */
    protected final void setSharedPreference(String key, boolean value, String propertyName) {
        if (key == null) {
            // The key is checked before getSharedPreferences() is consulted. A null key therefore
            // gives IllegalArgumentException even when no preferences are configured.
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            // getSharedPreferences() returns null unless a subclass overrides it, so every
            // key-only overload throws IllegalStateException until it is overridden.
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        setSharedPreference(preferences, key, value, propertyName);
    }

    /**
     * Saves boolean to SharedPreferences
     *
     * @param preferences The SharedPreferences to write to
     * @param key         SharedPreference key. Will be used to un/boolean stored value
     * @param value       the value to be stored in key
     */
    protected final void setSharedPreference(SharedPreferences preferences, String key, boolean value) {
        setSharedPreference(preferences, key, value, null);
    }

    /**
     * Saves boolean to SharedPreferences
     *
     * @param preferences  The SharedPreferences to write to
     * @param key          SharedPreference key. Will be used to un/boolean stored value
     * @param value        the value to be stored in key
     * @param propertyName JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     *                     <p/>
     *                     A dispatch event will not be broadcast if propertyName is null
     */
    protected final void setSharedPreference(SharedPreferences preferences, String key, boolean value, String propertyName) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // The write only runs later, on the background thread, so this method returns before the
        // value reaches SharedPreferences. Writes from this instance keep their posting order
        // because they share one handler thread.
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        // The cache is updated immediately, so cached getters see the new value at once. The
        // uncached getters read the SharedPreferences object itself and can return the previous
        // value until the posted write has run.
        setCachedSharedPreferenceValue(preferences, key, value);

        // A null propertyName writes silently. Otherwise listeners receive the value boxed as a
        // Boolean.
        if (propertyName != null) {
            dispatchEvent(propertyName, value);
        }

    }

    /**
     * Saves float to default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key   SharedPreference key. Will be used to un/float stored value
     * @param value the value to be stored in key
     */
    protected final void setSharedPreference(String key, float value) {
        setSharedPreference(key, value, null);
    }

    /**
     * Saves float to default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key          SharedPreference key. Will be used to un/float stored value
     * @param value        the value to be stored in key
     * @param propertyName JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     *                     <p/>
     *                     A dispatch event will not be broadcast if propertyName is null
     */
    protected final void setSharedPreference(String key, float value, String propertyName) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        setSharedPreference(preferences, key, value, propertyName);
    }

    /**
     * Saves float to SharedPreferences
     *
     * @param preferences The SharedPreferences to write to
     * @param key         SharedPreference key. Will be used to un/float stored value
     * @param value       the value to be stored in key
     */
    protected final void setSharedPreference(SharedPreferences preferences, String key, float value) {
        setSharedPreference(preferences, key, value, null);
    }

    /**
     * Saves float to SharedPreferences
     *
     * @param preferences  The SharedPreferences to write to
     * @param key          SharedPreference key. Will be used to un/float stored value
     * @param value        the value to be stored in key
     * @param propertyName JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     *                     <p/>
     *                     A dispatch event will not be broadcast if propertyName is null
     */
    protected final void setSharedPreference(SharedPreferences preferences, String key, float value, String propertyName) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // The float write is queued on the background thread while the cache takes the value
        // immediately. The cache entry is a Float, so later cached reads of this key must use the
        // float getter.
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        setCachedSharedPreferenceValue(preferences, key, value);

        if (propertyName != null) {
            dispatchEvent(propertyName, value);
        }

    }

    /**
     * Saves int to default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key   SharedPreference key. Will be used to un/int stored value
     * @param value the value to be stored in key
     */
    protected final void setSharedPreference(String key, int value) {
        setSharedPreference(key, value, null);
    }

    /**
     * Saves int to default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key          SharedPreference key. Will be used to un/int stored value
     * @param value        the value to be stored in key
     * @param propertyName JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     *                     <p/>
     *                     A dispatch event will not be broadcast if propertyName is null
     */
    protected final void setSharedPreference(String key, int value, String propertyName) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        setSharedPreference(preferences, key, value, propertyName);
    }

    /**
     * Saves int to SharedPreferences
     *
     * @param preferences The SharedPreferences to write to
     * @param key         SharedPreference key. Will be used to un/int stored value
     * @param value       the value to be stored in key
     */
    protected final void setSharedPreference(SharedPreferences preferences, String key, int value) {
        setSharedPreference(preferences, key, value, null);
    }

    /**
     * Saves int to SharedPreferences
     *
     * @param preferences  The SharedPreferences to write to
     * @param key          SharedPreference key. Will be used to un/int stored value
     * @param value        the value to be stored in key
     * @param propertyName JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     *                     <p/>
     *                     A dispatch event will not be broadcast if propertyName is null
     */
    protected final void setSharedPreference(SharedPreferences preferences, String key, int value, String propertyName) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // The int write is queued on the background thread while the cache takes the value
        // immediately. The cache entry is an Integer, so reading this key through
        // getCachedLongSharedPreference would fail the Long cast.
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        setCachedSharedPreferenceValue(preferences, key, value);

        if (propertyName != null) {
            dispatchEvent(propertyName, value);
        }

    }

    /**
     * Saves long to default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key   SharedPreference key. Will be used to un/long stored value
     * @param value the value to be stored in key
     */
    protected final void setSharedPreference(String key, long value) {
        setSharedPreference(key, value, null);
    }

    /**
     * Saves long to default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key          SharedPreference key. Will be used to un/long stored value
     * @param value        the value to be stored in key
     * @param propertyName JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     *                     <p/>
     *                     A dispatch event will not be broadcast if propertyName is null
     */
    protected final void setSharedPreference(String key, long value, String propertyName) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        setSharedPreference(preferences, key, value, propertyName);
    }

    /**
     * Saves long to SharedPreferences
     *
     * @param preferences The SharedPreferences to write to
     * @param key         SharedPreference key. Will be used to un/long stored value
     * @param value       the value to be stored in key
     */
    protected final void setSharedPreference(SharedPreferences preferences, String key, long value) {
        setSharedPreference(preferences, key, value, null);
    }

    /**
     * Saves long to SharedPreferences
     *
     * @param preferences  The SharedPreferences to write to
     * @param key          SharedPreference key. Will be used to un/long stored value
     * @param value        the value to be stored in key
     * @param propertyName JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     *                     <p/>
     *                     A dispatch event will not be broadcast if propertyName is null
     */
    protected final void setSharedPreference(SharedPreferences preferences, String key, long value, String propertyName) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // The long write is queued on the background thread while the cache takes the value
        // immediately. The cache entry is a Long, so only the long cached getter can read it back.
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        setCachedSharedPreferenceValue(preferences, key, value);

        if (propertyName != null) {
            dispatchEvent(propertyName, value);
        }

    }

    /**
     * Saves String to default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key   SharedPreference key. Will be used to un/String stored value
     * @param value the value to be stored in key
     */
    protected final void setSharedPreference(String key, String value) {
        setSharedPreference(key, value, null);
    }

    /**
     * Saves String to default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param value        the value to be stored in key
     * @param propertyName JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     *                     <p/>
     *                     A dispatch event will not be broadcast if propertyName is null
     */
    protected final void setSharedPreference(String key, String value, String propertyName) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        setSharedPreference(preferences, key, value, propertyName);
    }

    /**
     * Saves String to SharedPreferences
     *
     * @param preferences The SharedPreferences to write to
     * @param key         SharedPreference key. Will be used to un/String stored value
     * @param value       the value to be stored in key
     */
    protected final void setSharedPreference(SharedPreferences preferences, String key, String value) {
        setSharedPreference(preferences, key, value, null);
    }


    /**
     * Saves String to SharedPreferences
     *
     * @param preferences  The SharedPreferences to write to
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param value        the value to be stored in key
     * @param propertyName JSAPropertyChangeEvent property name (can be used to identify the updated value and
     *                     SharedPreference
     *                     <p/>
     *                     A dispatch event will not be broadcast if propertyName is null
     */
    protected final void setSharedPreference(SharedPreferences preferences, String key, String value, String propertyName) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // A null value is passed to the write runnable and cached as null as well. A cached read
        // of the key then returns null rather than its default, because the cache check uses
        // containsKey and not a null test.
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, key, value));
        setCachedSharedPreferenceValue(preferences, key, value);

        if (propertyName != null) {
            dispatchEvent(propertyName, value);
        }

    }

    /**
     * Gets boolean from default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key          SharedPreference key. Will be used to un/boolean stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final boolean getBooleanSharedPreference(String key, boolean defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        return getBooleanSharedPreference(preferences, key, defaultValue);
    }

    /**
     * Gets boolean from SharedPreferences
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/boolean stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final boolean getBooleanSharedPreference(SharedPreferences preferences, String key, boolean defaultValue) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // This reads SharedPreferences directly and never consults the cache. The result is then
        // used to bring the cache in line with storage.
        boolean writePending = mPendingWrites.get() > 0;
        boolean value = preferences.getBoolean(key, defaultValue);

        // While a queued write or removal is pending, the cache is left as it is. Otherwise, if
        // the key is present, the value read replaces the cached one. If it is absent, the
        // cache entry is dropped, so a later cached read goes back to SharedPreferences instead of
        // returning a stale value.
        if (writePending) {
            // Storage may not hold the queued change yet, so the cache is kept.
        } else if (preferences.contains(key)) {
            setCachedSharedPreferenceValue(preferences, key, value);
        } else {
            // The default value is never cached here, so a missing key leaves no entry behind.
            removeCachedSharedPreferenceValue(preferences, key);
        }

        return value;
    }

    /**
     * Gets boolean from SharedPreferences using a cached in memory copy. Will read SharedPreferences if key does not exist in the cache.
     *
     * @param key          SharedPreference key. Will be used to un/boolean stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final boolean getCachedBooleanSharedPreference(String key, boolean defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        return getCachedBooleanSharedPreference(preferences, key, defaultValue);
    }

    /**
     * Gets float from default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key          SharedPreference key. Will be used to un/float stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final float getFloatSharedPreference(String key, float defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        return getFloatSharedPreference(preferences, key, defaultValue);
    }

    /**
     * Gets float from SharedPreferences
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/float stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final float getFloatSharedPreference(SharedPreferences preferences, String key, float defaultValue) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // The float is read directly. If the key is present the cache is refreshed with it, and if
        // it is absent the cache entry is removed, unless a queued write or removal is pending.
        boolean writePending = mPendingWrites.get() > 0;
        float value = preferences.getFloat(key, defaultValue);

        if (writePending) {
            // Storage may not hold the queued change yet, so the cache is kept.
        } else if (preferences.contains(key)) {
            setCachedSharedPreferenceValue(preferences, key, value);
        } else {
            removeCachedSharedPreferenceValue(preferences, key);
        }

        return value;
    }

    /**
     * Gets float from SharedPreferences using a cached in memory copy. Will read SharedPreferences if key does not exist in the cache.
     *
     * @param key          SharedPreference key. Will be used to un/float stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final float getCachedFloatSharedPreference(String key, float defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        return getCachedFloatSharedPreference(preferences, key, defaultValue);
    }

    /**
     * Gets int from default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key          SharedPreference key. Will be used to un/int stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final int getIntSharedPreference(String key, int defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        return getIntSharedPreference(preferences, key, defaultValue);
    }

    /**
     * Gets int from SharedPreferences
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/int stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final int getIntSharedPreference(SharedPreferences preferences, String key, int defaultValue) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // The int is read directly. If the key is present the cache is refreshed with it, and if
        // it is absent the cache entry is removed, unless a queued write or removal is pending.
        boolean writePending = mPendingWrites.get() > 0;
        int value = preferences.getInt(key, defaultValue);

        if (writePending) {
            // Storage may not hold the queued change yet, so the cache is kept.
        } else if (preferences.contains(key)) {
            setCachedSharedPreferenceValue(preferences, key, value);
        } else {
            removeCachedSharedPreferenceValue(preferences, key);
        }

        return value;
    }

    /**
     * Gets int from SharedPreferences using a cached in memory copy. Will read SharedPreferences if key does not exist in the cache.
     *
     * @param key          SharedPreference key. Will be used to un/int stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final int getCachedIntSharedPreference(String key, int defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        return getCachedIntSharedPreference(preferences, key, defaultValue);
    }

    /**
     * Gets long from default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key          SharedPreference key. Will be used to un/long stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final long getLongSharedPreference(String key, long defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        return getLongSharedPreference(preferences, key, defaultValue);
    }

    /**
     * Gets long from SharedPreferences
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/long stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final long getLongSharedPreference(SharedPreferences preferences, String key, long defaultValue) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // The long is read directly. If the key is present the cache is refreshed with it, and if
        // it is absent the cache entry is removed, unless a queued write or removal is pending.
        boolean writePending = mPendingWrites.get() > 0;
        long value = preferences.getLong(key, defaultValue);

        if (writePending) {
            // Storage may not hold the queued change yet, so the cache is kept.
        } else if (preferences.contains(key)) {
            setCachedSharedPreferenceValue(preferences, key, value);
        } else {
            removeCachedSharedPreferenceValue(preferences, key);
        }

        return value;
    }

    /**
     * Gets long from SharedPreferences using a cached in memory copy. Will read SharedPreferences if key does not exist in the cache.
     *
     * @param key          SharedPreference key. Will be used to un/long stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final long getCachedLongSharedPreference(String key, long defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        return getCachedLongSharedPreference(preferences, key, defaultValue);
    }

    /**
     * Gets String from default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final String getStringSharedPreference(String key, String defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        return getStringSharedPreference(preferences, key, defaultValue);
    }

    /**
     * Gets String from SharedPreferences
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final String getStringSharedPreference(SharedPreferences preferences, String key, String defaultValue) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // The String is read directly. If the key is present the cache is refreshed with it, even
        // when the stored value is null, unless a queued write or removal is pending.
        boolean writePending = mPendingWrites.get() > 0;
        String value = preferences.getString(key, defaultValue);

        if (writePending) {
            // Storage may not hold the queued change yet, so the cache is kept.
        } else if (preferences.contains(key)) {
            setCachedSharedPreferenceValue(preferences, key, value);
        } else {
            removeCachedSharedPreferenceValue(preferences, key);
        }

        return value;
    }

    /**
     * Gets String from SharedPreferences using a cached in memory copy. Will read SharedPreferences if key does not exist in the cache.
     *
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     */
    protected final String getCachedStringSharedPreference(String key, String defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        return getCachedStringSharedPreference(preferences, key, defaultValue);
    }

    /**
     * Removes key from default SharedPreference (must be initialised by overriding getSharedPreferences)
     *
     * @param key SharedPreference key.
     */
    protected final void removeSharedPreference(String key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences preferences = getSharedPreferences();
        if (preferences == null) {
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        }

        removeSharedPreference(preferences, key);
    }

    /**
     * Remove key from SharedPreferences
     *
     * @param preferences The SharedPreferences to write to/read from
     * @param key         SharedPreference key.
     */
    protected final void removeSharedPreference(SharedPreferences preferences, String key) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // The removal is queued behind any writes already posted by this instance, so a set
        // followed by a remove leaves the key absent once both have run.
        postPreferenceWrite(new JSAPreferenceUtil.RemoveSharedPreferenceRunnable(preferences, key));
        // The cache entry goes at once, so the next cached read falls through to
        // SharedPreferences. That read may still find the key until the queued removal has run,
        // and then does not cache it.
        removeCachedSharedPreferenceValue(preferences, key);
    }

    /**
     * The value arrives boxed according to the caller's primitive type, for example an int 5
     * becomes Integer 5. Cached getters cast to their own box type, so each key must always be
     * read with the type it was written with.
     */
    private void setCachedSharedPreferenceValue(SharedPreferences preferences, String key, Object value) {
        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        // The map is created on demand, so the first write to a SharedPreferences object allocates
        // its cache.
        Map<String, Object> cachedValues = getCachedSharedPreferenceMap(preferences, true);

        // The map is a plain HashMap, so every access to it goes through the same lock as the
        // SparseArray.
        synchronized (getLock()) {
            cachedValues.put(key, value);
        }
    }

    private void postPreferenceWrite(final Runnable runnable) {
        mPendingWrites.incrementAndGet();
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    mPendingWrites.decrementAndGet();
                }
            }
        });
    }

    private void removeCachedSharedPreferenceValue(SharedPreferences preferences, String key) {
        // This never creates a map, so removing from a SharedPreferences object that has never
        // been cached does nothing.
        Map<String, Object> cache = getCachedSharedPreferenceMap(preferences, false);
        if (cache == null) {
            return;
        }

        synchronized (getLock()) {
            cache.remove(key);
        }
    }

    private Map<String, Object> getCachedSharedPreferenceMap(SharedPreferences preferences, boolean constructIfAbsent) {
        // The cache is keyed by object identity, not equals(). Callers must pass the same
        // SharedPreferences instance each time to hit the same cache.
        int sharedPreferencesHash = System.identityHashCode(preferences);

        // SparseArray is not thread-safe, so the lookup and the insert happen under one lock to
        // stop two threads installing separate maps for the same key.
        synchronized (getLock()) {
            Map<String, Object> cache = mCachedSharedPreferenceMap.get(sharedPreferencesHash);

            // With constructIfAbsent false, this returns null for an unseen SharedPreferences
            // object and creates nothing.
            if (cache == null && constructIfAbsent) {
                cache = new HashMap<>();
                mCachedSharedPreferenceMap.put(sharedPreferencesHash, cache);
            }

            return cache;
        }
    }

    /**
     * Get a cached boolean value from SharedPreference.
     * <p>
     * Cache will not be populated with default value if key not found (see getCachedBooleanSharedPreference(SharedPreferences, String, boolean, boolean))
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     * @see nz.co.meldavia.android.deprecated.JSAModelBase#getCachedBooleanSharedPreference(android.content.SharedPreferences, String, boolean, boolean)
     */
    protected boolean getCachedBooleanSharedPreference(SharedPreferences preferences, String key, boolean defaultValue) {
        // addMissing is false, so an absent key is not cached. Each call for a missing key reads
        // SharedPreferences again.
        return getCachedBooleanSharedPreference(preferences, key, defaultValue, false);
    }

    /**
     * Get a cached boolean value from SharedPreference.
     * <p>
     * Using this method will populate a cache with a boolean the first time it is called. This can be especially useful
     * if a value is frequently read from SharedPreferences.
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     * @param addMissing   if value is not found should it be added to the cache?
     *                     <p/>
     *                     WARNING: setting this value to true and calling this method with many different keys that do not exist in SharedPreferences will result in a high memory usage
     */
    protected boolean getCachedBooleanSharedPreference(SharedPreferences preferences, String key, boolean defaultValue, boolean addMissing) {

        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        Map<String, Object> cache = getCachedSharedPreferenceMap(preferences, true);

        synchronized (getLock()) {
            // containsKey is used instead of a null check, so a key cached with a null value
            // counts as a hit.
            if (cache.containsKey(key)) {
                // This cast throws ClassCastException if the key was cached with a different type,
                // for example after an int write.
                return ((Boolean) cache.get(key));
            }
        }

        // SharedPreferences is read outside the lock. Two threads that miss at the same time may
        // both read and both insert, and the later insert wins.
        boolean writePending = mPendingWrites.get() > 0;
        boolean hasKey = preferences.contains(key);
        if (hasKey) {
            // defaultValue is reused to hold the stored value, so from here on it is the value to
            // return and to cache.
            defaultValue = preferences.getBoolean(key, defaultValue);
        }

        synchronized (getLock()) {
            // With addMissing true, an absent key caches the caller's default. Later calls then
            // return that first default even if they pass a different one, until the key is
            // written or read uncached.
            if (!writePending && (addMissing || hasKey)) {
                cache.put(key, defaultValue);
            }
        }

        return (defaultValue);
    }

    /**
     * Get a cached float value from SharedPreference.
     * <p>
     * Cache will not be populated with default value if key not found (see getCachedFloatSharedPreference(SharedPreferences, String, float, boolean))
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     * @see nz.co.meldavia.android.deprecated.JSAModelBase#getCachedFloatSharedPreference(android.content.SharedPreferences, String, float, boolean)
     */
    protected float getCachedFloatSharedPreference(SharedPreferences preferences, String key, float defaultValue) {
        // addMissing is false, so a missing float key is looked up in SharedPreferences on every
        // call.
        return getCachedFloatSharedPreference(preferences, key, defaultValue, false);
    }

    /**
     * Get a cached float value from SharedPreference.
     * <p>
     * Using this method will populate a cache with a float the first time it is called. This can be especially useful if a value is
     * frequently read from SharedPreferences.
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     * @param addMissing   if value is not found should it be added to the cache?
     *                     <p/>
     *                     WARNING: setting this value to true and calling this method with many different keys that do not exist in SharedPreferences will result in a high memory usage
     */
    protected float getCachedFloatSharedPreference(SharedPreferences preferences, String key, float defaultValue, boolean addMissing) {

        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        Map<String, Object> cache = getCachedSharedPreferenceMap(preferences, true);

        synchronized (getLock()) {
            if (cache.containsKey(key)) {
                // This cast requires the entry to be a Float. Values cached through other types
                // fail here.
                return (Float) cache.get(key);
            }
        }

        // This read happens outside the lock, and a concurrent insert for the same key may be
        // overwritten by this one.
        boolean writePending = mPendingWrites.get() > 0;
        boolean hasKey = preferences.contains(key);
        if (hasKey) {
            defaultValue = preferences.getFloat(key, defaultValue);
        }

        synchronized (getLock()) {
            // With addMissing true, the caller's default becomes the cached answer for a missing
            // key.
            if (!writePending && (addMissing || hasKey)) {
                cache.put(key, defaultValue);
            }
        }

        return (defaultValue);
    }

    /**
     * Get a cached int value from SharedPreference.
     * <p>
     * Cache will not be populated with default value if key not found (see getCachedIntSharedPreference(SharedPreferences, String, int, boolean))
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     * @see nz.co.meldavia.android.deprecated.JSAModelBase#getCachedIntSharedPreference(android.content.SharedPreferences, String, int, boolean)
     */
    protected int getCachedIntSharedPreference(SharedPreferences preferences, String key, int defaultValue) {
        // addMissing is false, so a missing int key is looked up in SharedPreferences on every
        // call.
        return getCachedIntSharedPreference(preferences, key, defaultValue, false);
    }

    /**
     * Get a cached int value from SharedPreference.
     * <p>
     * Using this method will populate a cache with a int the first time it is called. This can be especially useful if a value is
     * frequently read from SharedPreferences.
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     * @param addMissing   if value is not found should it be added to the cache?
     *                     <p/>
     *                     WARNING: setting this value to true and calling this method with many different keys that do not exist in SharedPreferences will result in a high memory usage
     */
    protected int getCachedIntSharedPreference(SharedPreferences preferences, String key, int defaultValue, boolean addMissing) {

        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        Map<String, Object> cache = getCachedSharedPreferenceMap(preferences, true);

        synchronized (getLock()) {
            if (cache.containsKey(key)) {
                // This cast requires the entry to be an Integer, as cached by the int setters and
                // getters.
                return ((Integer) cache.get(key));
            }
        }

        // This read happens outside the lock, and a concurrent insert for the same key may be
        // overwritten by this one.
        boolean writePending = mPendingWrites.get() > 0;
        boolean hasKey = preferences.contains(key);
        if (hasKey) {
            defaultValue = preferences.getInt(key, defaultValue);
        }

        synchronized (getLock()) {
            // With addMissing true, the caller's default becomes the cached answer for a missing
            // key.
            if (!writePending && (addMissing || hasKey)) {
                cache.put(key, defaultValue);
            }
        }

        return (defaultValue);
    }

    /**
     * Get a cached long value from SharedPreference.
     * <p>
     * Cache will not be populated with default value if key not found (see getCachedLongSharedPreference(SharedPreferences, String, long, boolean))
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     * @see nz.co.meldavia.android.deprecated.JSAModelBase#getCachedLongSharedPreference(android.content.SharedPreferences, String, long, boolean)
     */
    protected long getCachedLongSharedPreference(SharedPreferences preferences, String key, long defaultValue) {
        // addMissing is false, so a missing long key is looked up in SharedPreferences on every
        // call.
        return getCachedLongSharedPreference(preferences, key, defaultValue, false);
    }

    /**
     * Get a cached long value from SharedPreference.
     * <p>
     * Using this method will populate a cache with a long the first time it is called. This can be especially useful if a value is
     * frequently read from SharedPreferences.
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     * @param addMissing   if value is not found should it be added to the cache?
     *                     <p/>
     *                     WARNING: setting this value to true and calling this method with many different keys that do not exist in SharedPreferences will result in a high memory usage
     */
    protected long getCachedLongSharedPreference(SharedPreferences preferences, String key, long defaultValue, boolean addMissing) {

        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        Map<String, Object> cache = getCachedSharedPreferenceMap(preferences, true);

        synchronized (getLock()) {
            if (cache.containsKey(key)) {
                // This cast requires the entry to be a Long. An int value stored under the same
                // key does not widen and fails here.
                return ((Long) cache.get(key));
            }
        }

        // This read happens outside the lock, and a concurrent insert for the same key may be
        // overwritten by this one.
        boolean writePending = mPendingWrites.get() > 0;
        boolean hasKey = preferences.contains(key);
        if (hasKey) {
            defaultValue = preferences.getLong(key, defaultValue);
        }

        synchronized (getLock()) {
            // With addMissing true, the caller's default becomes the cached answer for a missing
            // key.
            if (!writePending && (addMissing || hasKey)) {
                cache.put(key, defaultValue);
            }
        }

        return (defaultValue);
    }

    /**
     * Get a cached String value from SharedPreference.
     * <p>
     * Cache will not be populated with default value if key not found (see getCachedStringSharedPreference(SharedPreferences, String, String, boolean))
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     * @see nz.co.meldavia.android.deprecated.JSAModelBase#getCachedStringSharedPreference(android.content.SharedPreferences, String, String, boolean)
     */
    protected String getCachedStringSharedPreference(SharedPreferences preferences, String key, String defaultValue) {
        // addMissing is false, so a missing String key is looked up in SharedPreferences on every
        // call.
        return getCachedStringSharedPreference(preferences, key, defaultValue, false);
    }

    /**
     * Get a cached String value from SharedPreference.
     * <p>
     * Using this method will populate a cache with a String the first time it is called. This can be especially useful if a value is
     * frequently read from SharedPreferences.
     *
     * @param preferences  The SharedPreferences to read from
     * @param key          SharedPreference key. Will be used to un/String stored value
     * @param defaultValue the value to be returned if key is not found
     * @param addMissing   if value is not found should it be added to the cache?
     *                     <p/>
     *                     WARNING: setting this value to true and calling this method with many different keys that do not exist in SharedPreferences will result in a high memory usage
     */
    protected String getCachedStringSharedPreference(SharedPreferences preferences, String key, String defaultValue, boolean addMissing) {

        if (preferences == null || key == null) {
            throw new IllegalArgumentException();
        }

        Map<String, Object> cache = getCachedSharedPreferenceMap(preferences, true);

        synchronized (getLock()) {
            if (cache.containsKey(key)) {
                // A cached null is returned as null, not replaced by defaultValue.
                return ((String) cache.get(key));
            }
        }

        // This read happens outside the lock, and a concurrent insert for the same key may be
        // overwritten by this one.
        boolean writePending = mPendingWrites.get() > 0;
        boolean hasKey = preferences.contains(key);
        if (hasKey) {
            defaultValue = preferences.getString(key, defaultValue);
        }

        synchronized (getLock()) {
            // With addMissing true, the caller's default, even a null one, becomes the cached
            // answer for a missing key.
            if (!writePending && (addMissing || hasKey)) {
                cache.put(key, defaultValue);
            }
        }

        return (defaultValue);
    }

    /**
     * This queues the runnable on the same thread as preference writes, so it runs after any
     * writes already posted and before any posted later.
     */
    protected boolean runOnBackgroundThread(Runnable runnable) {
        if (runnable == null) {
            throw new IllegalArgumentException();
        }

        if (mBackgroundThreadHandler == null) {
            return false;
        } else {
            // The runnable runs later on the background thread. The return value only reports that
            // it was queued.
            mBackgroundThreadHandler.post(runnable);
            return true;
        }
    }

    /**
     * Returns object used getting locks
     *
     * @return returns locking object
     */
    protected final Object getLock() {
        // The lock is the model instance itself, so a subclass that synchronizes on this contends
        // with the preference cache.
        return this;
    }

    /**
     * Get SharedPreferences to be used by this model (ie the default shared preference for the current context).
     * <p>
     * Override to return a non-null value to use setSharedPreference() and getSharedPreference()
     */
    protected SharedPreferences getSharedPreferences() {
        // This returns null by default, which makes every key-only getter, setter and remover
        // throw IllegalStateException.
        return null;
    }

    /**
     * This carries an event from another thread onto the foreground handler. It holds a reference
     * to the model until it runs.
     */
    protected static final class DispatchEventRunnable implements Runnable {

        protected final JSAModelBase mModel;
        protected final String mPropertyName;
        protected final Object mValue;

        protected DispatchEventRunnable(JSAModelBase model, String propertyName, Object value) {
            // A null property name is refused here, so off-thread dispatch of a null name fails in
            // the caller's thread rather than on the foreground thread.
            if (model == null || propertyName == null) {
                throw new IllegalArgumentException();
            }

            mModel = model;
            mPropertyName = propertyName;
            mValue = value;
        }

        @Override
        public void run() {
            // By the time this runs it is on the foreground thread, so dispatchEvent delivers to
            // listeners directly instead of posting again.
            mModel.dispatchEvent(mPropertyName, mValue);
        }
    }

}
