package nz.co.meldavia.android.deprecated;

import android.content.SharedPreferences;

import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * A proxy which forwards listener registration, event dispatching and shared preference access to a parent.
 *
 * <p>Each proxy maintains a single parent, which is either a {@link JSAModel} or another {@link JSAModelProxy}.</p>
 */
@Deprecated
public abstract class JSAModelProxy implements JSAICompositeEventListener<JSAPropertyChangeEvent> {

    /**
     * The model being proxied.
     */
    protected final JSAModel mModel;

    /**
     * The model proxy being proxied.
     */
    protected final JSAModelProxy mModelProxy;

    /**
     * Rejecting null here keeps the rule every method relies on: exactly one of mModel and
     * mModelProxy is non-null, so the else branches below never dereference null.
     */
    public JSAModelProxy(final JSAModel pModel) {
        if (pModel != null) {
            mModel = pModel;
            mModelProxy = null;
        } else {
            // Failing at construction surfaces a missing parent where it was passed, not later at
            // the first forwarded call.
            throw new IllegalArgumentException();
        }
    }

    /**
     * The same rule applies when the parent is another proxy. A chain of proxies always ends at a
     * JSAModel, and each call passes through every link, so a call's cost grows with the chain's
     * length.
     */
    public JSAModelProxy(final JSAModelProxy pModel) {
        if (pModel != null) {
            mModelProxy = pModel;
            // This field is assigned explicitly because both fields are final and must be set on
            // every path. Leaving it unset would not compile, and setting both would break the
            // one-parent rule.
            mModel = null;
        } else {
            // A proxy cannot be built without a parent, so there is no null-parent state that
            // methods would need to handle.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Dispatches an event to all registered listeners through the parent.
     *
     * @param pEventType a string identifying event type
     * @return always true
     */
    protected final boolean dispatchEvent(final String pEventType) {
        // Every forwarding method tests mModel first and falls back to mModelProxy. A new method
        // must follow this same test, because only one of the two is ever set.
        if (mModel != null) {
            mModel.dispatchEvent(pEventType);
        } else {
            mModelProxy.dispatchEvent(pEventType);
        }
        // The result is true whatever the parent does with the event. Callers cannot use this
        // value to learn whether any listener received it.
        return true;
    }

    /**
     * Dispatches an event to all registered listeners through the parent.
     *
     * @param pEventType a string identifying event type
     * @param pObject    the update to send to all registered listeners
     * @return always true
     */
    protected final boolean dispatchEvent(final String pEventType, final Object pObject) {
        if (mModel != null) {
            mModel.dispatchEvent(pEventType, pObject);
        } else {
            mModelProxy.dispatchEvent(pEventType, pObject);
        }
        // As in the single-argument form, true is returned unconditionally. The payload is passed
        // on as is, so any null handling is up to the parent.
        return true;
    }

    /**
     * Returns the lock of the parent.
     *
     * @return Object to lock on.
     */
    public final Object getLock() {
        // The whole chain resolves to the lock of the root model. Proxies therefore synchronize on
        // the same object as the model, not on one of their own. Holding this lock while calling
        // back into the model keeps a single lock order.
        return (mModel != null) ? mModel.getLock() : mModelProxy.getLock();
    }

    @Override
    public final boolean isListenerRegistered(final JSAOnEventListener<JSAPropertyChangeEvent> pListener) {
        // The check is made against the parent's listener set. A listener registered through any
        // proxy in the chain is reported here as registered, and the reverse is also true.
        return (mModel != null) ? mModel.isListenerRegistered(pListener) : mModelProxy.isListenerRegistered(pListener);
    }

    @Override
    public final boolean registerListener(final JSAOnEventListener<JSAPropertyChangeEvent> pListener) {
        // The proxy keeps no listeners of its own. Registration here is registration on the root
        // model, so the listener receives events dispatched by the model and by every other proxy
        // of it.
        return (mModel != null) ? mModel.registerListener(pListener) : mModelProxy.registerListener(pListener);
    }

    /**
     * This is the only listener method that is not final. A subclass overriding it could stop
     * forwarding and leave the proxy out of step with the model's listener set.
     */
    @Override
    public boolean registerListener(final JSAOnEventListener<JSAPropertyChangeEvent> pListener, final boolean weakReference) {
        // The weak-reference flag is passed through unchanged. Its meaning is decided by the root
        // model.
        return (mModel != null) ? mModel.registerListener(pListener, weakReference) : mModelProxy.registerListener(pListener, weakReference);
    }

    @Override
    public final boolean unregisterListener(final JSAOnEventListener<JSAPropertyChangeEvent> pListener) {
        // Removal acts on the root model, so a listener can be unregistered through a different
        // proxy from the one used to register it.
        return (mModel != null) ? mModel.unregisterListener(pListener) : mModelProxy.unregisterListener(pListener);
    }

    /**
     * Returns the shared preference instance to get/save values to.
     *
     * @return Shared preferences instance to get values from.
     */
    protected final SharedPreferences getSharedPreferences() {
        // All proxies in a chain share the root model's default preferences instance, so they read
        // and write the same store.
        return (mModel != null) ? mModel.getSharedPreferences() : mModelProxy.getSharedPreferences();
    }

    /**
     * Sets a boolean preference in the default shared preference instance.
     *
     * @param pKey   The key value of the boolean preference to set.
     * @param pValue The value to set the boolean.
     */
    protected final void setSharedPreference(final String pKey, final boolean pValue) {
        // Overload choice depends on the static type of the value. An int literal picks the int
        // overload, a long needs an L suffix, and a float needs an f suffix. A double has no
        // matching overload and does not compile.
        if (mModel != null) {
            mModel.setSharedPreference(pKey, pValue);
        } else {
            mModelProxy.setSharedPreference(pKey, pValue);
        }
    }

    /**
     * Sets a boolean preference in the default shared preference instance.
     *
     * @param pKey       The key value of the boolean preference to set.
     * @param pValue     The value to set the boolean.
     * @param pEventType The event type passed on to the parent.
     */
    protected final void setSharedPreference(final String pKey, final boolean pValue, final String pEventType) {
        // The event type is passed on to the parent. Whether and when an event is dispatched for
        // the write is up to the root model.
        if (mModel != null) {
            mModel.setSharedPreference(pKey, pValue, pEventType);
        } else {
            mModelProxy.setSharedPreference(pKey, pValue, pEventType);
        }
    }

    /**
     * Sets a boolean preference in the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to save the value in.
     * @param pKey               The key value of the boolean preference to set.
     * @param pValue             The value to set the boolean.
     */
    protected final void setSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final boolean pValue) {
        // Passing null as the first argument here can be ambiguous with the String-keyed
        // three-argument overloads, for example the String, String, String form. Cast the null to
        // the intended type.
        if (mModel != null) {
            mModel.setSharedPreference(pSharedPreferences, pKey, pValue);
        } else {
            mModelProxy.setSharedPreference(pSharedPreferences, pKey, pValue);
        }
    }

    /**
     * Sets a boolean preference in the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to save the value in.
     * @param pKey               The key value of the boolean preference to set.
     * @param pValue             The value to set the boolean.
     * @param pEventType         The event type passed on to the parent.
     */
    protected final void setSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final boolean pValue, final String pEventType) {
        if (mModel != null) {
            mModel.setSharedPreference(pSharedPreferences, pKey, pValue, pEventType);
        } else {
            mModelProxy.setSharedPreference(pSharedPreferences, pKey, pValue, pEventType);
        }
    }

    /**
     * Sets a float preference in the default shared preference instance.
     *
     * @param pKey   The key value of the float preference to set.
     * @param pValue The value to set the float.
     */
    protected final void setSharedPreference(final String pKey, final float pValue) {
        // The float value is passed as float all the way to the root, so no widening to double
        // happens along the chain.
        if (mModel != null) {
            mModel.setSharedPreference(pKey, pValue);
        } else {
            mModelProxy.setSharedPreference(pKey, pValue);
        }
    }

    /**
     * Sets a float preference in the default shared preference instance.
     *
     * @param pKey       The key value of the float preference to set.
     * @param pValue     The value to set the float.
     * @param pEventType The event type passed on to the parent.
     */
    protected final void setSharedPreference(final String pKey, final float pValue, final String pEventType) {
        if (mModel != null) {
            mModel.setSharedPreference(pKey, pValue, pEventType);
        } else {
            mModelProxy.setSharedPreference(pKey, pValue, pEventType);
        }
    }

    /**
     * Sets a float preference in the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to save the value in.
     * @param pKey               The key value of the float preference to set.
     * @param pValue             The value to set the float.
     */
    protected final void setSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final float pValue) {
        if (mModel != null) {
            mModel.setSharedPreference(pSharedPreferences, pKey, pValue);
        } else {
            mModelProxy.setSharedPreference(pSharedPreferences, pKey, pValue);
        }
    }

    /**
     * Sets a float preference in the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to save the value in.
     * @param pKey               The key value of the float preference to set.
     * @param pValue             The value to set the float.
     * @param pEventType         The event type passed on to the parent.
     */
    protected final void setSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final float pValue, final String pEventType) {
        if (mModel != null) {
            mModel.setSharedPreference(pSharedPreferences, pKey, pValue, pEventType);
        } else {
            mModelProxy.setSharedPreference(pSharedPreferences, pKey, pValue, pEventType);
        }
    }

    /**
     * Sets a integer preference in the default shared preference instance.
     *
     * @param pKey   The key value of the integer preference to set.
     * @param pValue The value to set the integer.
     */
    protected final void setSharedPreference(final String pKey, final int pValue) {
        // A char or short value widens to int and takes this overload, not the long one.
        if (mModel != null) {
            mModel.setSharedPreference(pKey, pValue);
        } else {
            mModelProxy.setSharedPreference(pKey, pValue);
        }
    }

    /**
     * Sets a integer preference in the default shared preference instance.
     *
     * @param pKey       The key value of the integer preference to set.
     * @param pValue     The value to set the integer.
     * @param pEventType The event type passed on to the parent.
     */
    protected final void setSharedPreference(final String pKey, final int pValue, final String pEventType) {
        if (mModel != null) {
            mModel.setSharedPreference(pKey, pValue, pEventType);
        } else {
            mModelProxy.setSharedPreference(pKey, pValue, pEventType);
        }
    }

    /**
     * Sets a integer preference in the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to save the value in.
     * @param pKey               The key value of the integer preference to set.
     * @param pValue             The value to set the integer.
     */
    protected final void setSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final int pValue) {
        if (mModel != null) {
            mModel.setSharedPreference(pSharedPreferences, pKey, pValue);
        } else {
            mModelProxy.setSharedPreference(pSharedPreferences, pKey, pValue);
        }
    }

    /**
     * Sets a integer preference in the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to save the value in.
     * @param pKey               The key value of the integer preference to set.
     * @param pValue             The value to set the integer.
     * @param pEventType         The event type passed on to the parent.
     */
    protected final void setSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final int pValue, final String pEventType) {
        if (mModel != null) {
            mModel.setSharedPreference(pSharedPreferences, pKey, pValue, pEventType);
        } else {
            mModelProxy.setSharedPreference(pSharedPreferences, pKey, pValue, pEventType);
        }
    }

    /**
     * Sets a long preference in the default shared preference instance.
     *
     * @param pKey   The key value of the long preference to set.
     * @param pValue The value to set the long.
     */
    protected final void setSharedPreference(final String pKey, final long pValue) {
        // An int expression passed here only reaches this long overload through an explicit cast
        // or an L literal. Otherwise the int overload is chosen.
        if (mModel != null) {
            mModel.setSharedPreference(pKey, pValue);
        } else {
            mModelProxy.setSharedPreference(pKey, pValue);
        }
    }

    /**
     * Sets a long preference in the default shared preference instance.
     *
     * @param pKey       The key value of the long preference to set.
     * @param pValue     The value to set the long.
     * @param pEventType The event type passed on to the parent.
     */
    protected final void setSharedPreference(final String pKey, final long pValue, final String pEventType) {
        if (mModel != null) {
            mModel.setSharedPreference(pKey, pValue, pEventType);
        } else {
            mModelProxy.setSharedPreference(pKey, pValue, pEventType);
        }
    }

    /**
     * Sets a long preference in the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to save the value in.
     * @param pKey               The key value of the long preference to set.
     * @param pValue             The value to set the long.
     */
    protected final void setSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final long pValue) {
        if (mModel != null) {
            mModel.setSharedPreference(pSharedPreferences, pKey, pValue);
        } else {
            mModelProxy.setSharedPreference(pSharedPreferences, pKey, pValue);
        }
    }

    /**
     * Sets a long preference in the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to save the value in.
     * @param pKey               The key value of the long preference to set.
     * @param pValue             The value to set the long.
     * @param pEventType         The event type passed on to the parent.
     */
    protected final void setSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final long pValue, final String pEventType) {
        if (mModel != null) {
            mModel.setSharedPreference(pSharedPreferences, pKey, pValue, pEventType);
        } else {
            mModelProxy.setSharedPreference(pSharedPreferences, pKey, pValue, pEventType);
        }
    }

    /**
     * Sets a string preference in the default shared preference instance.
     *
     * @param pKey   The key value of the string preference to set.
     * @param pValue The value to set the string.
     */
    protected final void setSharedPreference(final String pKey, final String pValue) {
        // A null value is passed on unchanged. The root model decides whether null stores or
        // removes the entry.
        if (mModel != null) {
            mModel.setSharedPreference(pKey, pValue);
        } else {
            mModelProxy.setSharedPreference(pKey, pValue);
        }
    }

    /**
     * Sets a string preference in the default shared preference instance.
     *
     * @param pKey       The key value of the string preference to set.
     * @param pValue     The value to set the string.
     * @param pEventType The event type passed on to the parent.
     */
    protected final void setSharedPreference(final String pKey, final String pValue, final String pEventType) {
        if (mModel != null) {
            mModel.setSharedPreference(pKey, pValue, pEventType);
        } else {
            mModelProxy.setSharedPreference(pKey, pValue, pEventType);
        }
    }

    /**
     * Sets a string preference in the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to save the value in.
     * @param pKey               The key value of the string preference to set.
     * @param pValue             The value to set the string.
     */
    protected final void setSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final String pValue) {
        if (mModel != null) {
            mModel.setSharedPreference(pSharedPreferences, pKey, pValue);
        } else {
            mModelProxy.setSharedPreference(pSharedPreferences, pKey, pValue);
        }
    }

    /**
     * Sets a string preference in the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to save the value in.
     * @param pKey               The key value of the string preference to set.
     * @param pValue             The value to set the string.
     * @param pEventType         The event type passed on to the parent.
     */
    protected final void setSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final String pValue, final String pEventType) {
        if (mModel != null) {
            mModel.setSharedPreference(pSharedPreferences, pKey, pValue, pEventType);
        } else {
            mModelProxy.setSharedPreference(pSharedPreferences, pKey, pValue, pEventType);
        }
    }

    /**
     * Returns the boolean shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned.
     *
     * @param pKey     The boolean key to find in the shared preference.
     * @param pDefault The default boolean to return when no value is found.
     * @return The boolean value found in the shared preference.
     */
    protected final boolean getBooleanSharedPreference(final String pKey, final boolean pDefault) {
        // The default is returned by the root model when the key is absent. The proxy never
        // substitutes its own default.
        return (mModel != null) ? mModel.getBooleanSharedPreference(pKey, pDefault) : mModelProxy.getBooleanSharedPreference(pKey, pDefault);
    }

    /**
     * Returns the boolean shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned.
     *
     * @param pSharedPreferences The shared preference instance to look in.
     * @param pKey               The boolean key to find in the shared preference instance.
     * @param pDefault           The default boolean to return when no value is found.
     * @return The boolean value found in the shared preference instance.
     */
    protected final boolean getBooleanSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final boolean pDefault) {
        return (mModel != null) ? mModel.getBooleanSharedPreference(pSharedPreferences, pKey, pDefault) : mModelProxy.getBooleanSharedPreference(pSharedPreferences, pKey, pDefault);
    }

    /**
     * Returns the boolean shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned. This function uses a cache, if a shared preference has not changed yet, a value will be returned from cache.
     *
     * @param pKey     The boolean key to find in the shared preference.
     * @param pDefault The default boolean to return when no value is found.
     * @return The boolean value found in the shared preference.
     */
    protected final boolean getCachedBooleanSharedPreference(final String pKey, final boolean pDefault) {
        // The cached reads share the root model's cache across all proxies. A proxy cannot hold a
        // cached value that differs from what the model or another proxy sees.
        return (mModel != null) ? mModel.getCachedBooleanSharedPreference(pKey, pDefault) : mModelProxy.getCachedBooleanSharedPreference(pKey, pDefault);
    }

    /**
     * Returns the boolean shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned. This function uses a cache, if a shared preference has not changed yet, a value will be returned from cache.
     *
     * @param pSharedPreferences The shared preference instance to look in.
     * @param pKey               The boolean key to find in the shared preference instance.
     * @param pDefault           The default boolean to return when no value is found.
     * @return The boolean value found in the shared preference instance.
     */
    protected final boolean getCachedBooleanSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final boolean pDefault) {
        // Reads from a supplied instance still go through the root model and its cache, so the
        // proxy adds no caching of its own.
        return (mModel != null) ? mModel.getCachedBooleanSharedPreference(pSharedPreferences, pKey, pDefault) : mModelProxy.getCachedBooleanSharedPreference(pSharedPreferences, pKey, pDefault);
    }

    /**
     * Returns the float shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned.
     *
     * @param pKey     The float key to find in the shared preference.
     * @param pDefault The default float to return when no value is found.
     * @return The float value found in the shared preference.
     */
    protected final float getFloatSharedPreference(final String pKey, final float pDefault) {
        return (mModel != null) ? mModel.getFloatSharedPreference(pKey, pDefault) : mModelProxy.getFloatSharedPreference(pKey, pDefault);
    }

    /**
     * Returns the float shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned.
     *
     * @param pSharedPreferences The shared preference instance to look in.
     * @param pKey               The float key to find in the shared preference instance.
     * @param pDefault           The default float to return when no value is found.
     * @return The float value found in the shared preference instance.
     */
    protected final float getFloatSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final float pDefault) {
        return (mModel != null) ? mModel.getFloatSharedPreference(pSharedPreferences, pKey, pDefault) : mModelProxy.getFloatSharedPreference(pSharedPreferences, pKey, pDefault);
    }

    /**
     * Returns the float shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned. This function uses a cache, if a shared preference has not changed yet, a value will be returned from cache.
     *
     * @param pKey     The float key to find in the shared preference.
     * @param pDefault The default float to return when no value is found.
     * @return The float value found in the shared preference.
     */
    protected final float getCachedFloatSharedPreference(final String pKey, final float pDefault) {
        return (mModel != null) ? mModel.getCachedFloatSharedPreference(pKey, pDefault) : mModelProxy.getCachedFloatSharedPreference(pKey, pDefault);
    }

    /**
     * Returns the float shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned. This function uses a cache, if a shared preference has not changed yet, a value will be returned from cache.
     *
     * @param pSharedPreferences The shared preference instance to look in.
     * @param pKey               The float key to find in the shared preference instance.
     * @param pDefault           The default float to return when no value is found.
     * @return The float value found in the shared preference instance.
     */
    protected final float getCachedFloatSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final float pDefault) {
        return (mModel != null) ? mModel.getCachedFloatSharedPreference(pSharedPreferences, pKey, pDefault) : mModelProxy.getCachedFloatSharedPreference(pSharedPreferences, pKey, pDefault);
    }

    /**
     * Returns the integer shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned.
     *
     * @param pKey     The integer key to find in the shared preference.
     * @param pDefault The default integer to return when no value is found.
     * @return The integer value found in the shared preference.
     */
    protected final int getIntSharedPreference(final String pKey, final int pDefault) {
        return (mModel != null) ? mModel.getIntSharedPreference(pKey, pDefault) : mModelProxy.getIntSharedPreference(pKey, pDefault);
    }

    /**
     * Returns the integer shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned.
     *
     * @param pSharedPreferences The shared preference instance to look in.
     * @param pKey               The integer key to find in the shared preference instance.
     * @param pDefault           The default integer to return when no value is found.
     * @return The integer value found in the shared preference instance.
     */
    protected final int getIntSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final int pDefault) {
        return (mModel != null) ? mModel.getIntSharedPreference(pSharedPreferences, pKey, pDefault) : mModelProxy.getIntSharedPreference(pSharedPreferences, pKey, pDefault);
    }

    /**
     * Returns the integer shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned. This function uses a cache, if a shared preference has not changed yet, a value will be returned from cache.
     *
     * @param pKey     The integer key to find in the shared preference.
     * @param pDefault The default integer to return when no value is found.
     * @return The integer value found in the shared preference.
     */
    protected final int getCachedIntSharedPreference(final String pKey, final int pDefault) {
        return (mModel != null) ? mModel.getCachedIntSharedPreference(pKey, pDefault) : mModelProxy.getCachedIntSharedPreference(pKey, pDefault);
    }

    /**
     * Returns the integer shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned. This function uses a cache, if a shared preference has not changed yet, a value will be returned from cache.
     *
     * @param pSharedPreferences The shared preference instance to look in.
     * @param pKey               The integer key to find in the shared preference instance.
     * @param pDefault           The default integer to return when no value is found.
     * @return The integer value found in the shared preference instance.
     */
    protected final int getCachedIntSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final int pDefault) {
        return (mModel != null) ? mModel.getCachedIntSharedPreference(pSharedPreferences, pKey, pDefault) : mModelProxy.getCachedIntSharedPreference(pSharedPreferences, pKey, pDefault);
    }

    /**
     * Returns the long shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned.
     *
     * @param pKey     The long key to find in the shared preference.
     * @param pDefault The default long to return when no value is found.
     * @return The long value found in the shared preference.
     */
    protected final long getLongSharedPreference(final String pKey, final long pDefault) {
        // The long read and the int read are separate paths. Reading with the wrong one for a
        // stored key's type is handled by the root model, not here.
        return (mModel != null) ? mModel.getLongSharedPreference(pKey, pDefault) : mModelProxy.getLongSharedPreference(pKey, pDefault);
    }

    /**
     * Returns the long shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned.
     *
     * @param pSharedPreferences The shared preference instance to look in.
     * @param pKey               The long key to find in the shared preference instance.
     * @param pDefault           The default long to return when no value is found.
     * @return The long value found in the shared preference instance.
     */
    protected final long getLongSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final long pDefault) {
        return (mModel != null) ? mModel.getLongSharedPreference(pSharedPreferences, pKey, pDefault) : mModelProxy.getLongSharedPreference(pSharedPreferences, pKey, pDefault);
    }

    /**
     * Returns the long shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned. This function uses a cache, if a shared preference has not changed yet, a value will be returned from cache.
     *
     * @param pKey     The long key to find in the shared preference.
     * @param pDefault The default long to return when no value is found.
     * @return The long value found in the shared preference.
     */
    protected final long getCachedLongSharedPreference(final String pKey, final long pDefault) {
        return (mModel != null) ? mModel.getCachedLongSharedPreference(pKey, pDefault) : mModelProxy.getCachedLongSharedPreference(pKey, pDefault);
    }

    /**
     * Returns the long shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned. This function uses a cache, if a shared preference has not changed yet, a value will be returned from cache.
     *
     * @param pSharedPreferences The shared preference instance to look in.
     * @param pKey               The long key to find in the shared preference instance.
     * @param pDefault           The default long to return when no value is found.
     * @return The long value found in the shared preference instance.
     */
    protected final long getCachedLongSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final long pDefault) {
        return (mModel != null) ? mModel.getCachedLongSharedPreference(pSharedPreferences, pKey, pDefault) : mModelProxy.getCachedLongSharedPreference(pSharedPreferences, pKey, pDefault);
    }

    /**
     * Returns the string shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned.
     *
     * @param pKey     The string key to find in the shared preference.
     * @param pDefault The default string to return when no value is found.
     * @return The string value found in the shared preference.
     */
    protected final String getStringSharedPreference(final String pKey, final String pDefault) {
        // The default may be null for strings, and that null is then returned as is.
        return (mModel != null) ? mModel.getStringSharedPreference(pKey, pDefault) : mModelProxy.getStringSharedPreference(pKey, pDefault);
    }

    /**
     * Returns the string shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned.
     *
     * @param pSharedPreferences The shared preference instance to look in.
     * @param pKey               The string key to find in the shared preference instance.
     * @param pDefault           The default string to return when no value is found.
     * @return The string value found in the shared preference instance.
     */
    protected final String getStringSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final String pDefault) {
        return (mModel != null) ? mModel.getStringSharedPreference(pSharedPreferences, pKey, pDefault) : mModelProxy.getStringSharedPreference(pSharedPreferences, pKey, pDefault);
    }

    /**
     * Returns the string shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned. This function uses a cache, if a shared preference has not changed yet, a value will be returned from cache.
     *
     * @param pKey     The string key to find in the shared preference.
     * @param pDefault The default string to return when no value is found.
     * @return The string value found in the shared preference.
     */
    protected final String getCachedStringSharedPreference(final String pKey, final String pDefault) {
        return (mModel != null) ? mModel.getCachedStringSharedPreference(pKey, pDefault) : mModelProxy.getCachedStringSharedPreference(pKey, pDefault);
    }

    /**
     * Returns the string shared preference which is defined by the pKeY param. If the value is not found then the pDefault value is returned. This function uses a cache, if a shared preference has not changed yet, a value will be returned from cache.
     *
     * @param pSharedPreferences The shared preference instance to look in.
     * @param pKey               The string key to find in the shared preference instance.
     * @param pDefault           The default string to return when no value is found.
     * @return The string value found in the shared preference instance.
     */
    protected final String getCachedStringSharedPreference(final SharedPreferences pSharedPreferences, final String pKey, final String pDefault) {
        return (mModel != null) ? mModel.getCachedStringSharedPreference(pSharedPreferences, pKey, pDefault) : mModelProxy.getCachedStringSharedPreference(pSharedPreferences, pKey, pDefault);
    }

    /**
     * Removes the shared preference with key pKey. The default shared preference instance is used.
     *
     * @param pKey The key value of the preference to remove.
     */
    protected final void removeSharedPreference(final String pKey) {
        // Removal goes through the root model, so every proxy of that model stops seeing the key
        // afterwards.
        if (mModel != null) {
            mModel.removeSharedPreference(pKey);
        } else {
            mModelProxy.removeSharedPreference(pKey);
        }
    }

    /**
     * Removes the shared preference with key pKey from the supplied shared preference instance.
     *
     * @param pSharedPreferences The shared preference instance to remove the value from.
     * @param pKey               The key value of the preference to remove.
     */
    protected final void removeSharedPreference(final SharedPreferences pSharedPreferences, final String pKey) {
        // The supplied instance is passed on to the parent, so removing a key from it goes through
        // the same root model path as the default instance.
        if (mModel != null) {
            mModel.removeSharedPreference(pSharedPreferences, pKey);
        } else {
            mModelProxy.removeSharedPreference(pSharedPreferences, pKey);
        }
    }
}
