/*
 * Gives model subclasses a property-change event channel and a typed, cached front end over
 * Android SharedPreferences. Setters post the file write to one background HandlerThread, update
 * an in-memory cache for that SharedPreferences instance at once, and then fire a
 * JSAPropertyChangeEvent, which reaches listeners either directly or by posting to the main
 * looper. Plain getters always read the file and refresh the cache, while cached getters answer
 * from the cache first and fall back to the file. A counter of queued writes, shared by all these
 * paths, stops reads from copying the file into the cache while a write or removal may not have
 * reached it yet. Cache maps and their entries are guarded by the model instance itself, which
 * getLock() returns.
 */
package nz.co.meldavia.android.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * Abstract and package-private. Subclasses get listener registration, which is forwarded to
 * mListener, and preference helpers that need either getSharedPreferences() overridden or a
 * SharedPreferences passed in.
 */
abstract class JSAModelBase implements JSAICompositeEventListener<JSAPropertyChangeEvent> {

    /**
     * Message of the IllegalStateException thrown by each overload without a SharedPreferences
     * parameter when getSharedPreferences() returns null, which is what the base class returns.
     */
    private static final String SHARED_PREFERENCE_ERROR = "error accessing shared preference. override getSharedPreferences() to use";

    /**
     * Built once in the constructor by constructEventListener(), and all registration and dispatch
     * go through it. Like the other transient fields, it is left out of Java serialization.
     */
    protected final transient JSACompositeEventListener<JSAPropertyChangeEvent> mListener;
    /**
     * Handler on the main looper; dispatchEvent posts here when it is called from a thread that
     * JSAThreadUtil.isUiThread() rejects.
     */
    protected final transient Handler mUIThreadHandler;
    /**
     * Non-null only when the model was built with createBackgroundThread true. It is started in
     * the constructor.
     */
    protected final transient HandlerThread mBackgroundThread;
    /**
     * Queue for preference writes, removals and runOnBackgroundThread work. It serves a single
     * thread, so posted tasks run one at a time in the order they were posted. When it is null,
     * every setter and remover throws IllegalStateException and runOnBackgroundThread returns
     * false.
     */
    protected final transient Handler mBackgroundThreadHandler;
    /**
     * Maps a SharedPreferences identity hash to a map from preference key to the boxed value
     * (Boolean, Float, Integer, Long or String) last written or read. Both levels are read and
     * changed only while holding getLock().
     */
    protected final transient SparseArray<Map<String,Object>> mCachedSharedPreferenceMap;
    /** Writes and removals queued on the background thread that have not run yet. */
    private final transient AtomicInteger mPendingWrites = new AtomicInteger();

    /**
     * Builds a model with no background thread, so only the listener and read methods work; every
     * setSharedPreference and removeSharedPreference call throws IllegalStateException.
     */
    protected JSAModelBase() {
        this(false);
    }

    /**
     * createBackgroundThread decides once, for the model's lifetime, whether preference writes and
     * runOnBackgroundThread are possible.
     */
    protected JSAModelBase(final boolean createBackgroundThread) {
        // constructEventListener() can be overridden and runs here, before any subclass
        // constructor body, so an override must not rely on subclass fields.
        mListener = constructEventListener();
        mUIThreadHandler = new Handler(Looper.getMainLooper());
        mBackgroundThread = createBackgroundThread ? new HandlerThread("JSAModelBackgroundThread") : null;
        if (mBackgroundThread != null)
            mBackgroundThread.start();
        // The thread has to be started first, because HandlerThread.getLooper() waits until the
        // started thread has prepared its looper and returns null for a thread that was never
        // started.
        mBackgroundThreadHandler = createBackgroundThread ? new Handler(mBackgroundThread.getLooper()) : null;
        mCachedSharedPreferenceMap = new SparseArray<>();
    }

    /**
     * Fires a property-change event with a null value.
     */
    protected boolean dispatchEvent(final String propertyName) {
        return dispatchEvent(propertyName, null);
    }

    /**
     * Returns true when the event was delivered to listeners during this call, and false when it
     * was posted instead. In the posted case a DispatchEventRunnable later calls this method again
     * from the main looper, so a false result means the listeners may not have run yet.
     */
    protected boolean dispatchEvent(final String propertyName, final Object value) {
        final boolean dispatched = JSAThreadUtil.isUiThread();
        if (dispatched)
            mListener.onEvent(new JSAPropertyChangeEvent(propertyName, value));
        else
            mUIThreadHandler.post(new DispatchEventRunnable(this, propertyName, value));
        return dispatched;
    }

    /**
     * Factory hook for mListener, called once from the constructor; a subclass may return a
     * subtype of JSACompositeEventListener.
     */
    protected JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
        return new JSACompositeEventListener<>();
    }

    /**
     * Exposes the container itself, so subclasses can use JSACompositeEventListener members that
     * are not forwarded here.
     */
    protected JSACompositeEventListener<JSAPropertyChangeEvent> getEventListener() {
        return mListener;
    }

    @Override
    public final boolean isListenerRegistered(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mListener.isListenerRegistered(listener);
    }

    /**
     * The final overloads delegate unchanged; of the registration methods, only the weak-reference
     * overload below can be overridden.
     */
    @Override
    public final boolean registerListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mListener.registerListener(listener);
    }

    /**
     * Passes weakReference to mListener unchanged; how the listener is then held is decided there.
     */
    @Override
    public boolean registerListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener, final boolean weakReference) {
        return mListener.registerListener(listener, weakReference);
    }

    @Override
    public final boolean unregisterListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mListener.unregisterListener(listener);
    }

    /**
     * Package-private, so only classes in this package can move listeners. The direction and
     * effect are those of JSACompositeEventListener.transferListeners.
     */
    final void transferListeners(final JSACompositeEventListener<JSAPropertyChangeEvent> listener) {
        mListener.transferListeners(listener);
    }

    /**
     * The boolean overloads funnel into the five-argument form. A missing event name means no
     * event is fired, and a missing onlySetIfChanged means false, so the value is always written.
     */
    protected final void setSharedPreference(final String propertyName, final boolean value) {
        setSharedPreference(propertyName, value, null);
    }

    protected final void setSharedPreference(final String propertyName, final boolean value, final String eventName) {
        setSharedPreference(propertyName, value, eventName, false);
    }

    /**
     * Resolves preferences through getSharedPreferences() and fails before anything is queued when
     * the name is null or no preferences are available.
     */
    protected final void setSharedPreference(final String propertyName, final boolean value, final String eventName, final boolean onlySetIfChanged) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        setSharedPreference(preferences, propertyName, value, eventName, onlySetIfChanged);
    }

    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final boolean value) {
        setSharedPreference(preferences, propertyName, value, null);
    }

    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final boolean value, final String eventName) {
        setSharedPreference(preferences, propertyName, value, eventName, false);
    }

    /**
     * Core boolean setter. It queues the file write, stores the value in the cache at once, and
     * then fires the event, so cached getters, and listeners reading through them, see the new
     * value before the background write lands. mPendingWrites goes up before the task is posted
     * and stays up until the task has run, so plain getters leave the cache alone in the meantime.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final boolean value, final String eventName, final boolean onlySetIfChanged) {
        // Checked before the arguments, so a model without a background thread throws
        // IllegalStateException even when the arguments are null.
        if (mBackgroundThreadHandler == null)
            throw new IllegalStateException("model created without background thread");
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap;
        // The write is skipped only when the cache already holds an equal value for this key. With
        // no cache map for these preferences, or no entry for the key, the write always goes
        // ahead. Example: the cache holds Boolean.TRUE for a key and true is set again with the
        // flag on; the method returns here with nothing written, cached or dispatched.
        if (onlySetIfChanged) {
            cacheMap = getCachedSharedPreferenceMap(preferences, false);
            if (cacheMap != null) {
                synchronized (getLock()) {
                    if (cacheMap.containsKey(propertyName) && JSAObjectUtil.equals(cacheMap.get(propertyName), value))
                        return;
                }
            }
        }
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, propertyName, value));
        // Boxed to Boolean here. getCachedBooleanSharedPreference casts the entry back, so a key
        // must be read with the same type it was written with, or that cast throws
        // ClassCastException.
        setCachedSharedPreferenceValue(preferences, propertyName, value);
        // The event carries the new value and fires even though the background write may not have
        // run yet.
        if (eventName != null)
            dispatchEvent(eventName, value);
    }

    /**
     * The float overloads mirror the boolean chain: no event name means no event, and no flag
     * means the value is always written.
     */
    protected final void setSharedPreference(final String propertyName, final float value) {
        setSharedPreference(propertyName, value, null);
    }

    protected final void setSharedPreference(final String propertyName, final float value, final String eventName) {
        setSharedPreference(propertyName, value, eventName, false);
    }

    protected final void setSharedPreference(final String propertyName, final float value, final String eventName, final boolean onlySetIfChanged) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        setSharedPreference(preferences, propertyName, value, eventName, onlySetIfChanged);
    }

    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final float value) {
        setSharedPreference(preferences, propertyName, value, null);
    }

    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final float value, final String eventName) {
        setSharedPreference(preferences, propertyName, value, eventName, false);
    }

    /**
     * Same steps as the boolean core setter. The cache entry is a Float, so the early return
     * happens only when JSAObjectUtil.equals accepts the stored Float and the new value.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final float value, final String eventName, final boolean onlySetIfChanged) {
        if (mBackgroundThreadHandler == null)
            throw new IllegalStateException("model created without background thread");
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap;
        if (onlySetIfChanged) {
            cacheMap = getCachedSharedPreferenceMap(preferences, false);
            if (cacheMap != null) {
                synchronized (getLock()) {
                    if (cacheMap.containsKey(propertyName) && JSAObjectUtil.equals(cacheMap.get(propertyName), value))
                        return;
                }
            }
        }
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, propertyName, value));
        // Stored as a Float; reading this key through the int or long cached getter would fail
        // that getter's cast.
        setCachedSharedPreferenceValue(preferences, propertyName, value);
        if (eventName != null)
            dispatchEvent(eventName, value);
    }

    /**
     * The int overloads follow the same chain as the boolean and float ones.
     */
    protected final void setSharedPreference(final String propertyName, final int value) {
        setSharedPreference(propertyName, value, null);
    }

    protected final void setSharedPreference(final String propertyName, final int value, final String eventName) {
        setSharedPreference(propertyName, value, eventName, false);
    }

    protected final void setSharedPreference(final String propertyName, final int value, final String eventName, final boolean onlySetIfChanged) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        setSharedPreference(preferences, propertyName, value, eventName, onlySetIfChanged);
    }

    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final int value) {
        setSharedPreference(preferences, propertyName, value, null);
    }

    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final int value, final String eventName) {
        setSharedPreference(preferences, propertyName, value, eventName, false);
    }

    /**
     * Same flow as the other core setters, with the value boxed to Integer. Example: after
     * setSharedPreference(prefs, "count", 3, "countChanged", true) the cache holds 3. A second
     * identical call returns before posting anything, so no second event fires.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final int value, final String eventName, final boolean onlySetIfChanged) {
        if (mBackgroundThreadHandler == null)
            throw new IllegalStateException("model created without background thread");
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap;
        if (onlySetIfChanged) {
            cacheMap = getCachedSharedPreferenceMap(preferences, false);
            if (cacheMap != null) {
                synchronized (getLock()) {
                    if (cacheMap.containsKey(propertyName) && JSAObjectUtil.equals(cacheMap.get(propertyName), value))
                        return;
                }
            }
        }
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, propertyName, value));
        setCachedSharedPreferenceValue(preferences, propertyName, value);
        if (eventName != null)
            dispatchEvent(eventName, value);
    }

    /**
     * The long overloads resolve preferences the same way as the others.
     */
    protected final void setSharedPreference(final String propertyName, final long value) {
        setSharedPreference(propertyName, value, null);
    }

    protected final void setSharedPreference(final String propertyName, final long value, final String eventName) {
        setSharedPreference(propertyName, value, eventName, false);
    }

    protected final void setSharedPreference(final String propertyName, final long value, final String eventName, final boolean onlySetIfChanged) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        setSharedPreference(preferences, propertyName, value, eventName, onlySetIfChanged);
    }

    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final long value) {
        setSharedPreference(preferences, propertyName, value, null);
    }

    /**
     * Long core setter with the change check; the value is cached as a Long.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final long value, final String eventName, final boolean onlySetIfChanged) {
        if (mBackgroundThreadHandler == null)
            throw new IllegalStateException("model created without background thread");
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap;
        if (onlySetIfChanged) {
            cacheMap = getCachedSharedPreferenceMap(preferences, false);
            if (cacheMap != null) {
                synchronized (getLock()) {
                    if (cacheMap.containsKey(propertyName) && JSAObjectUtil.equals(cacheMap.get(propertyName), value))
                        return;
                }
            }
        }
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, propertyName, value));
        setCachedSharedPreferenceValue(preferences, propertyName, value);
        if (eventName != null)
            dispatchEvent(eventName, value);
    }

    /**
     * This four-argument long overload writes without consulting the cache, which gives the same
     * result as the five-argument form with onlySetIfChanged false.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final long value, final String eventName) {
        if (mBackgroundThreadHandler == null)
            throw new IllegalStateException("model created without background thread");
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, propertyName, value));
        setCachedSharedPreferenceValue(preferences, propertyName, value);
        if (eventName != null)
            dispatchEvent(eventName, value);
    }

    /**
     * The String overloads resolve preferences the same way. The value is not checked, so a null
     * is cached as a null entry, and getCachedStringSharedPreference then returns that null
     * instead of its default.
     */
    protected final void setSharedPreference(final String propertyName, final String value) {
        setSharedPreference(propertyName, value, null);
    }

    protected final void setSharedPreference(final String propertyName, final String value, final String eventName) {
        setSharedPreference(propertyName, value, eventName, false);
    }

    protected final void setSharedPreference(final String propertyName, final String value, final String eventName, final boolean onlySetIfChanged) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        setSharedPreference(preferences, propertyName, value, eventName, onlySetIfChanged);
    }

    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final String value) {
        setSharedPreference(preferences, propertyName, value, null);
    }

    /**
     * Like the long one, this four-argument String form writes without the change check.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final String value, final String eventName) {
        if (mBackgroundThreadHandler == null)
            throw new IllegalStateException("model created without background thread");
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, propertyName, value));
        setCachedSharedPreferenceValue(preferences, propertyName, value);
        if (eventName != null)
            dispatchEvent(eventName, value);
    }

    /**
     * String core setter with the change check. Example: the cache holds "dark" for "theme";
     * setting "dark" again with the flag on returns early when JSAObjectUtil.equals matches the
     * two strings.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final String value, final String eventName, final boolean onlySetIfChanged) {
        if (mBackgroundThreadHandler == null)
            throw new IllegalStateException("model created without background thread");
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap;
        if (onlySetIfChanged) {
            cacheMap = getCachedSharedPreferenceMap(preferences, false);
            if (cacheMap != null) {
                synchronized (getLock()) {
                    if (cacheMap.containsKey(propertyName) && JSAObjectUtil.equals(cacheMap.get(propertyName), value))
                        return;
                }
            }
        }
        postPreferenceWrite(new JSAPreferenceUtil.WriteSharedPreferenceRunable(preferences, propertyName, value));
        setCachedSharedPreferenceValue(preferences, propertyName, value);
        if (eventName != null)
            dispatchEvent(eventName, value);
    }

    /**
     * Enums are stored as the String that JSAStringUtil.enumToString produces and follow the
     * String setter path, including its caching and events; read them back with an enum getter for
     * the same class.
     */
    protected final void setSharedPreference(final String propertyName, final Enum<?> value) {
        setSharedPreference(propertyName, JSAStringUtil.enumToString(value), null);
    }

    protected final void setSharedPreference(final String propertyName, final Enum<?> value, final String eventName) {
        setSharedPreference(propertyName, JSAStringUtil.enumToString(value), eventName);
    }

    protected final void setSharedPreference(final String propertyName, final Enum<?> value, final String eventName, final boolean onlySetIfChanged) {
        setSharedPreference(propertyName, JSAStringUtil.enumToString(value), eventName, onlySetIfChanged);
    }

    /**
     * Goes through the three-argument String overload, so no event is fired.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final Enum<?> value) {
        setSharedPreference(preferences, propertyName, JSAStringUtil.enumToString(value));
    }

    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final Enum<?> value, final String eventName) {
        setSharedPreference(preferences, propertyName, JSAStringUtil.enumToString(value), eventName);
    }

    protected final void setSharedPreference(final SharedPreferences preferences, final String propertyName, final Enum<?> value, final String eventName, final boolean onlySetIfChanged) {
        setSharedPreference(preferences, propertyName, JSAStringUtil.enumToString(value), eventName, onlySetIfChanged);
    }

    /**
     * Plain getter: it always reads the file and then refreshes the cache, as the overload below
     * does.
     */
    protected final boolean getBooleanSharedPreference(final String propertyName, final boolean defaultValue) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        return getBooleanSharedPreference(preferences, propertyName, defaultValue);
    }

    /**
     * writePending is sampled before the file read, so a write that finishes between the two still
     * counts as pending, and this call does not copy its result into the cache.
     */
    protected final boolean getBooleanSharedPreference(final SharedPreferences preferences, final String propertyName, final boolean defaultValue) {
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        final boolean writePending = mPendingWrites.get() > 0;
        final boolean value = preferences.getBoolean(propertyName, defaultValue);
        // The cache mirrors the file. While a queued write or removal is pending, the file may not
        // hold it yet, so the cache is kept. Otherwise a stored key updates the cache, and an absent
        // key drops any stale cached entry, so a later cached read goes back to the file instead of
        // returning an old value.
        if (writePending)
            return value;
        if (preferences.contains(propertyName))
            setCachedSharedPreferenceValue(preferences, propertyName, value);
        else
            removeCachedSharedPreferenceValue(preferences, propertyName);
        return value;
    }

    /**
     * Cached boolean getter resolved through getSharedPreferences(). It reaches the overload with
     * cacheDefault false, so a default is never cached by this path.
     */
    protected final boolean getCachedBooleanSharedPreference(final String propertyName, final boolean defaultValue) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        return getCachedBooleanSharedPreference(preferences, propertyName, defaultValue);
    }

    protected final float getFloatSharedPreference(final String propertyName, final float defaultValue) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        return getFloatSharedPreference(preferences, propertyName, defaultValue);
    }

    /**
     * Same file-first read as the boolean getter. Example: with no pending writes and the key
     * absent, getFloat returns defaultValue, say 1.5f, and any cached entry for the key is
     * removed, so the next cached read goes back to the file.
     */
    protected final float getFloatSharedPreference(final SharedPreferences preferences, final String propertyName, final float defaultValue) {
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        final boolean writePending = mPendingWrites.get() > 0;
        final float value = preferences.getFloat(propertyName, defaultValue);
        if (writePending)
            return value;
        if (preferences.contains(propertyName))
            setCachedSharedPreferenceValue(preferences, propertyName, value);
        else
            removeCachedSharedPreferenceValue(preferences, propertyName);
        return value;
    }

    protected final float getCachedFloatSharedPreference(final String propertyName, final float defaultValue) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        return getCachedFloatSharedPreference(preferences, propertyName, defaultValue);
    }

    protected final int getIntSharedPreference(final String propertyName, final int defaultValue) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        return getIntSharedPreference(preferences, propertyName, defaultValue);
    }

    /**
     * Returns the file value even while a write is pending, so during that window the result can
     * differ from the cache, which the setter has already updated.
     */
    protected final int getIntSharedPreference(final SharedPreferences preferences, final String propertyName, final int defaultValue) {
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        final boolean writePending = mPendingWrites.get() > 0;
        final int value = preferences.getInt(propertyName, defaultValue);
        if (writePending)
            return value;
        if (preferences.contains(propertyName))
            setCachedSharedPreferenceValue(preferences, propertyName, value);
        else
            removeCachedSharedPreferenceValue(preferences, propertyName);
        return value;
    }

    protected final int getCachedIntSharedPreference(final String propertyName, final int defaultValue) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        return getCachedIntSharedPreference(preferences, propertyName, defaultValue);
    }

    protected final long getLongSharedPreference(final String propertyName, final long defaultValue) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        return getLongSharedPreference(preferences, propertyName, defaultValue);
    }

    /**
     * Same refresh rule as the other plain getters; the entry it stores is a Long, matching the
     * cast in getCachedLongSharedPreference.
     */
    protected final long getLongSharedPreference(final SharedPreferences preferences, final String propertyName, final long defaultValue) {
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        final boolean writePending = mPendingWrites.get() > 0;
        final long value = preferences.getLong(propertyName, defaultValue);
        if (writePending)
            return value;
        if (preferences.contains(propertyName))
            setCachedSharedPreferenceValue(preferences, propertyName, value);
        else
            removeCachedSharedPreferenceValue(preferences, propertyName);
        return value;
    }

    protected final long getCachedLongSharedPreference(final String propertyName, final long defaultValue) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        return getCachedLongSharedPreference(preferences, propertyName, defaultValue);
    }

    protected final String getStringSharedPreference(final String propertyName, final String defaultValue) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        return getStringSharedPreference(preferences, propertyName, defaultValue);
    }

    /**
     * When the key is absent, defaultValue is returned but not cached, and any stale entry is
     * dropped.
     */
    protected final String getStringSharedPreference(final SharedPreferences preferences, final String propertyName, final String defaultValue) {
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        final boolean writePending = mPendingWrites.get() > 0;
        final String value = preferences.getString(propertyName, defaultValue);
        if (writePending)
            return value;
        if (preferences.contains(propertyName))
            setCachedSharedPreferenceValue(preferences, propertyName, value);
        else
            removeCachedSharedPreferenceValue(preferences, propertyName);
        return value;
    }

    protected final String getCachedStringSharedPreference(final String propertyName, final String defaultValue) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        return getCachedStringSharedPreference(preferences, propertyName, defaultValue);
    }

    /**
     * Reads the String with a null default, so an absent key reaches JSAStringUtil.stringToEnum as
     * null, together with defaultValue and clazz, and that call decides the result. The read also
     * refreshes the cache through getStringSharedPreference.
     */
    protected final <T extends Enum<T>> T getEnumSharedPreference(final String propertyName, final T defaultValue, final Class<T> clazz) {
        if (propertyName == null || clazz == null)
            throw new IllegalArgumentException();
        return JSAStringUtil.stringToEnum(getStringSharedPreference(propertyName, null), defaultValue, clazz);
    }

    /**
     * Checks clazz here, because getStringSharedPreference checks only preferences and the name.
     */
    protected final <T extends Enum<T>> T getEnumSharedPreference(final SharedPreferences preferences, final String propertyName, final T defaultValue, final Class<T> clazz) {
        if (preferences == null || null == propertyName || clazz == null)
            throw new IllegalArgumentException();
        return JSAStringUtil.stringToEnum(getStringSharedPreference(preferences, propertyName, null), defaultValue, clazz);
    }

    /**
     * Cached variant: the String comes from the cache when it is present there, with null as the
     * fallback, and is then converted as in getEnumSharedPreference.
     */
    protected final <T extends Enum<T>> T getCachedEnumSharedPreference(final String propertyName, final T defaultValue, final Class<T> clazz) {
        if (propertyName == null || clazz == null)
            throw new IllegalArgumentException();
        return JSAStringUtil.stringToEnum(getCachedStringSharedPreference(propertyName, null), defaultValue, clazz);
    }

    /**
     * Fires no event; the null check is repeated in the overload it calls.
     */
    protected final void removeSharedPreference(final String propertyName) {
        if (propertyName == null)
            throw new IllegalArgumentException();
        removeSharedPreference(propertyName, null);
    }

    protected final void removeSharedPreference(final String propertyName, final String eventName) {
        if (propertyName == null)
            throw new IllegalArgumentException();

        final SharedPreferences preferences = getSharedPreferences();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        removeSharedPreference(preferences, propertyName, eventName);
    }

    /**
     * Unlike the other overloads, a null preferences here throws IllegalStateException with the
     * shared message, not IllegalArgumentException.
     */
    protected final void removeSharedPreference(final SharedPreferences preferences, final String propertyName) {
        if (propertyName == null)
            throw new IllegalArgumentException();
        if (preferences == null)
            throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
        removeSharedPreference(preferences, propertyName, null);
    }

    protected final void removeSharedPreference(final SharedPreferences preferences, final String propertyName, final String eventName) {
        if (mBackgroundThreadHandler == null)
            throw new IllegalStateException("model created without background thread");
        if (preferences == null || propertyName == null)
            throw new IllegalArgumentException();
        // The cache entry is dropped right away while the file removal is queued. Cached getters
        // then fall back to the file, which may still hold the old value until the queued removal
        // runs; that value is not cached.
        postPreferenceWrite(new JSAPreferenceUtil.RemoveSharedPreferenceRunnable(preferences, propertyName));
        removeCachedSharedPreferenceValue(preferences, propertyName);
        // Fires with a null value, possibly before the file removal has run.
        if (eventName != null)
            dispatchEvent(eventName, null);
    }

    /**
     * Creates the cache map for these preferences on first use, then stores the boxed value under
     * getLock(). Setters call it with the new value, and plain getters with the value read from
     * the file.
     */
    private void setCachedSharedPreferenceValue(final SharedPreferences preferences, final String key, final Object value) {
        if (preferences == null || key == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            cacheMap.put(key, value);
        }
    }

    /**
     * The counter goes up before posting, so a read on another thread that starts after this call
     * sees the write as pending. The finally block brings it back down even if the task throws.
     * There is one counter for all preferences instances and keys, so any pending write stops
     * every plain or cached read from refreshing the cache.
     */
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

    /**
     * Passes ensureMap false, so removing a key from preferences that were never cached does not
     * create an empty map.
     */
    private void removeCachedSharedPreferenceValue(final SharedPreferences preferences, final String key) {
        final Map<String,Object> cacheMap = getCachedSharedPreferenceMap(preferences, false);
        if (cacheMap == null)
            return;
        synchronized (getLock()) {
            cacheMap.remove(key);
        }
    }

    // cache maps are keyed by the identity of the SharedPreferences instance
    private Map<String,Object> getCachedSharedPreferenceMap(final SharedPreferences preferences, final boolean ensureMap) {
        // Two references to the same SharedPreferences object share one map; a different instance
        // gets its own map, even for the same file.
        final int sharedPreferencesId = System.identityHashCode(preferences);
        // Lookup and creation happen under one lock, so two threads that ask at the same time get
        // the same map.
        synchronized (getLock()) {
            Map<String,Object> cacheMap = mCachedSharedPreferenceMap.get(sharedPreferencesId);
            // With ensureMap false a missing map comes back as null, and callers treat that as an
            // empty cache.
            if (cacheMap == null && ensureMap) {
                cacheMap = new HashMap<>();
                mCachedSharedPreferenceMap.put(sharedPreferencesId, cacheMap);
            }
            return cacheMap;
        }
    }

    /**
     * Uses cacheDefault false, so an absent key returns defaultValue without caching it.
     */
    protected boolean getCachedBooleanSharedPreference(final SharedPreferences preferences, final String key, final boolean defaultValue) {
        return getCachedBooleanSharedPreference(preferences, key, defaultValue, false);
    }

    /**
     * Answers from the cache when the key is there and otherwise reads the file. The cache check
     * and the cache fill are two separate locked steps, and the file read between them runs
     * without the lock.
     */
    protected boolean getCachedBooleanSharedPreference(final SharedPreferences preferences, final String key, final boolean defaultValue, final boolean cacheDefault) {
        if (preferences == null || key == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            // An entry is returned as it is, so it must be a non-null Boolean; an entry of another
            // type throws on the cast, and a null throws on unboxing.
            if (cacheMap.containsKey(key))
                return (Boolean)cacheMap.get(key);
        }
        // Sampled before contains() and the read, as in the plain getters.
        final boolean writePending = mPendingWrites.get() > 0;
        final boolean containsKey = preferences.contains(key);
        final boolean value = containsKey ? preferences.getBoolean(key, defaultValue) : defaultValue;
        synchronized (getLock()) {
            // Example: the key is absent, defaultValue is true and no writes are pending. With
            // cacheDefault false nothing is cached and the next call reads the file again. With
            // cacheDefault true, true is cached, and later calls return it even when given another
            // default, until a setter, remover or plain getter changes the entry.
            if (!writePending && (cacheDefault || containsKey))
                cacheMap.put(key, value);
            return value;
        }
    }

    protected float getCachedFloatSharedPreference(final SharedPreferences preferences, final String key, final float defaultValue) {
        return getCachedFloatSharedPreference(preferences, key, defaultValue, false);
    }

    /**
     * Float counterpart; a cached entry must be a Float.
     */
    protected float getCachedFloatSharedPreference(final SharedPreferences preferences, final String key, final float defaultValue, final boolean cacheDefault) {
        if (preferences == null || key == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            if (cacheMap.containsKey(key))
                return (Float)cacheMap.get(key);
        }
        final boolean writePending = mPendingWrites.get() > 0;
        final boolean containsKey = preferences.contains(key);
        final float value = containsKey ? preferences.getFloat(key, defaultValue) : defaultValue;
        synchronized (getLock()) {
            if (!writePending && (cacheDefault || containsKey))
                cacheMap.put(key, value);
            return value;
        }
    }

    protected int getCachedIntSharedPreference(final SharedPreferences preferences, final String key, final int defaultValue) {
        return getCachedIntSharedPreference(preferences, key, defaultValue, false);
    }

    protected int getCachedIntSharedPreference(final SharedPreferences preferences, final String key, final int defaultValue, final boolean cacheDefault) {
        if (preferences == null || key == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            if (cacheMap.containsKey(key))
                return (Integer)cacheMap.get(key);
        }
        final boolean writePending = mPendingWrites.get() > 0;
        final boolean containsKey = preferences.contains(key);
        final int value = containsKey ? preferences.getInt(key, defaultValue) : defaultValue;
        synchronized (getLock()) {
            // Example: key "retries" is absent, defaultValue is 3 and cacheDefault is true. 3 is
            // cached, so a later call with defaultValue 7 returns 3 from the cache.
            if (!writePending && (cacheDefault || containsKey))
                cacheMap.put(key, value);
            return value;
        }
    }

    protected long getCachedLongSharedPreference(final SharedPreferences preferences, final String key, final long defaultValue) {
        return getCachedLongSharedPreference(preferences, key, defaultValue, false);
    }

    /**
     * Long counterpart. The entry must be a Long, so a value written through the int setter under
     * the same key fails the cast here.
     */
    protected long getCachedLongSharedPreference(final SharedPreferences preferences, final String key, final long defaultValue, final boolean cacheDefault) {
        if (preferences == null || key == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            if (cacheMap.containsKey(key))
                return (Long)cacheMap.get(key);
        }
        final boolean writePending = mPendingWrites.get() > 0;
        final boolean containsKey = preferences.contains(key);
        final long value = containsKey ? preferences.getLong(key, defaultValue) : defaultValue;
        synchronized (getLock()) {
            if (!writePending && (cacheDefault || containsKey))
                cacheMap.put(key, value);
            return value;
        }
    }

    protected String getCachedStringSharedPreference(final SharedPreferences preferences, final String key, final String defaultValue) {
        return getCachedStringSharedPreference(preferences, key, defaultValue, false);
    }

    /**
     * String counterpart. A cached null is returned as null, because containsKey, not the value,
     * decides whether the cache answers.
     */
    protected String getCachedStringSharedPreference(final SharedPreferences preferences, final String key, final String defaultValue, final boolean cacheDefault) {
        if (preferences == null || key == null)
            throw new IllegalArgumentException();
        final Map<String,Object> cacheMap = getCachedSharedPreferenceMap(preferences, true);
        synchronized (getLock()) {
            if (cacheMap.containsKey(key))
                return (String)cacheMap.get(key);
        }
        final boolean writePending = mPendingWrites.get() > 0;
        final boolean containsKey = preferences.contains(key);
        // containsKey is checked first, so an absent key yields defaultValue without calling
        // getString.
        final String value = containsKey ? preferences.getString(key, defaultValue) : defaultValue;
        synchronized (getLock()) {
            if (!writePending && (cacheDefault || containsKey))
                cacheMap.put(key, value);
            return value;
        }
    }

    /**
     * Runs work on the preference thread after any writes already queued there, because one
     * Handler serves both. These tasks are not counted in mPendingWrites. Returns false and posts
     * nothing when the model has no background thread.
     */
    protected boolean runOnBackgroundThread(final Runnable runnable) {
        if (runnable == null)
            throw new IllegalArgumentException();
        if (mBackgroundThreadHandler == null)
            return false;
        mBackgroundThreadHandler.post(runnable);
        return true;
    }

    /**
     * The model itself is the monitor, so subclass code that synchronizes on the model blocks, and
     * is blocked by, every cache access in this class.
     */
    protected final Object getLock() {
        return this;
    }

    /**
     * Returns null here, so every overload without a SharedPreferences parameter throws
     * IllegalStateException until a subclass overrides this method.
     */
    protected SharedPreferences getSharedPreferences() {
        return null;
    }

    /**
     * Carries one event to the main looper and keeps a strong reference to the model until it
     * runs.
     */
    protected final static class DispatchEventRunnable implements Runnable {
        protected final JSAModelBase mModel;
        protected final String mPropertyName;
        protected final Object mValue;

        protected DispatchEventRunnable(final JSAModelBase model, final String propertyName, final Object value) {
            // propertyName must be non-null; value may be null, as dispatchEvent(name) passes it.
            if (model == null || propertyName == null)
                throw new IllegalArgumentException();
            mModel = model;
            mPropertyName = propertyName;
            mValue = value;
        }

        @Override
        public void run() {
            // Calls dispatchEvent again, now from the main looper; JSAThreadUtil.isUiThread()
            // there decides whether it delivers the event or posts once more.
            mModel.dispatchEvent(mPropertyName, mValue);
        }
    }

}
