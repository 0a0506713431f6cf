/*
 * Routes every model operation of a concrete helper to one shared JSAModel, either directly or
 * through another JSAModelProxy, so several helper instances can keep state on a single model.
 * Each constructor sets exactly one of mModel and mModelProxy and rejects null. Every method uses
 * mModel when it is set and otherwise hands the call to mModelProxy, so a chain of proxies
 * resolves down to the proxy that holds a model. Persistent-property keys gain a class-name prefix
 * at each proxy they pass through. Shared-preference keys, event property names, listeners, the
 * lock and the context pass through unchanged.
 */
package nz.co.meldavia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * <p>
 * A superclass for proxying (containing and passing calls through) to a JSAModel.
 * </p><p>
 * Useful when you want to wrap a JSAModel in your own helper class where the JSAModel itself
 * does not contain any information and exists only to service other instances.
 * </p><p>
 * An example of the use case this is designed for, a class which stores some properties on
 * a model, where those properties may be used by multiple instances of this class, therefore
 * it is useful for this helper class to act as a proxy to the underlying model rather than
 * creating a new model for each instance of this helper class.
 * </p><p>
 * Registered listeners will not receive any events dispatched via this class unless they are
 * also registered with the wrapped model object.
 * </p>
 */
public abstract class JSAModelProxy implements JSAICompositeEventListener<JSAPropertyChangeEvent>, Serializable {

	/**
	 * Fixed explicitly, so Java serialization compares this value rather than one computed from
	 * the class's shape when a proxy is read back.
	 */
	private static final long serialVersionUID = 7639375951793907572L;

	/**
	 * Model that calls go to directly; it is null when this proxy wraps another proxy. Exactly one
	 * of mModel and mModelProxy is non-null, and every method relies on that by testing mModel
	 * first and falling back to mModelProxy without a null check.
	 */
	protected final JSAModel mModel;
	
	/**
	 * Next proxy in a chain; it is null when this proxy holds a model directly. Calls through it
	 * run that proxy's own logic, so its class-name prefix is added to persistent keys as well.
	 */
	protected final JSAModelProxy mModelProxy;
	
	public JSAModelProxy( JSAModel model ) {
		// Null is rejected here because the methods dereference mModelProxy whenever mModel is
		// null. Allowing null would move the failure to a NullPointerException at the first
		// forwarded call.
		if ( model == null ) throw new IllegalArgumentException();
		
		this.mModel = model;
		this.mModelProxy = null;
	}
	
	/**
	 * Builds a chain. This proxy's calls go to modelProxy, which forwards them again until a proxy
	 * holding a model is reached.
	 */
	public JSAModelProxy( JSAModelProxy modelProxy ) {
		if ( modelProxy == null ) throw new IllegalArgumentException();
		
		this.mModelProxy = modelProxy;
		this.mModel = null;
	}
	
	protected Context getContext() {
		// Resolves recursively down the chain and returns the context of the model at its end.
		return mModel != null ? mModel.getContext() : mModelProxy.getContext();
	}
	
	// Persistent properties are namespaced by the concrete proxy class name
	protected String getParentPersistentPropertyName( String childPropertyName ) {
		// For a subclass named SettingsHelper and the key "volume", this yields
		// "SettingsHelper:volume". Only the simple name is used, so every instance of one class
		// reads and writes the same keys on the model. Classes with equal simple names in
		// different packages also share those keys.
		return getClass().getSimpleName() + ":" + childPropertyName;
	}
	
	protected void setPersistentProperty(String key, Serializable value ) {
		if ( mModel != null ) {
			// The key is prefixed before storing, so subclasses never touch raw model keys through
			// these persistent-property methods.
			mModel.setPersistentProperty(getParentPersistentPropertyName( key ), value );
		} else {
			// The prefixed key goes to the inner proxy, which prefixes it again with its own class
			// name. With an outer Foo wrapping an inner Bar, "x" becomes "Foo:x" and then
			// "Bar:Foo:x" on the model. Renaming either class or changing the nesting order
			// therefore changes where values are stored.
			mModelProxy.setPersistentProperty(getParentPersistentPropertyName( key ), value );
		}
	}

	/**
	 * Same routing and prefixing as the two-argument form, with dispatch forwarded untouched to
	 * the model's three-argument setter.
	 */
	protected void setPersistentProperty(String key, Serializable value, boolean dispatch ) {
		if ( mModel != null ) {
			mModel.setPersistentProperty(getParentPersistentPropertyName( key ), value, dispatch );
		} else {
			mModelProxy.setPersistentProperty(getParentPersistentPropertyName( key ), value, dispatch );
		}
	}
	
	/**
	 * Reads prefix the key exactly as writes do, so a stored value is found only through a proxy
	 * of the same class at the same position in the chain.
	 */
	protected Serializable getPersistentProperty(String key ) {
		return ( mModel != null ) ?
				mModel.getPersistentProperty(getParentPersistentPropertyName( key ) ) :
				mModelProxy.getPersistentProperty(getParentPersistentPropertyName( key ) );
	}
	
	/**
	 * The defaultValue is forwarded as is; what comes back for a missing key is decided by the
	 * model.
	 */
	protected Serializable getPersistentProperty(String key, Serializable defaultValue ) {
		return ( mModel != null ) ?
				mModel.getPersistentProperty(getParentPersistentPropertyName( key ), defaultValue ) :
				mModelProxy.getPersistentProperty(getParentPersistentPropertyName( key ), defaultValue );
	}
	
	/**
	 * Tests the prefixed key, so it matches only what setPersistentProperty on this same class
	 * stored.
	 */
	protected boolean containsPersistentProperty(String key ) {
		return ( mModel != null ) ?
				mModel.containsPersistentProperty(getParentPersistentPropertyName( key ) ) :
				mModelProxy.containsPersistentProperty(getParentPersistentPropertyName( key ) );
	}
	
	/**
	 * Clears the prefixed key, so only this class's entry is removed and other proxies' entries
	 * under the same short key remain.
	 */
	protected void clearPersistentProperty(String key ) {
		if ( mModel != null ) {
			mModel.clearPersistentProperty(getParentPersistentPropertyName( key ) );
		} else {
			mModelProxy.clearPersistentProperty(getParentPersistentPropertyName( key ) );
		}
	}
	
	/**
	 * Same as the one-argument clear, with dispatch passed through to the model.
	 */
	protected void clearPersistentProperty(String key, boolean dispatch ) {
		if ( mModel != null ) {
			mModel.clearPersistentProperty(getParentPersistentPropertyName( key ), dispatch );
		} else {
			mModelProxy.clearPersistentProperty(getParentPersistentPropertyName( key ), dispatch );
		}
	}
	
	/**
	 * Sends null as the new value.
	 */
	protected final boolean dispatchEvent( String propertyName ) {
		return dispatchEvent(propertyName, null);
	}
	
	protected final boolean dispatchEvent( String propertyName, Object newValue ) {
		// preventModelSave false, as in the model's own two-argument dispatchEvent.
		return dispatchEvent(propertyName, newValue, false);
	}
	
	protected final boolean dispatchEvent( String propertyName, Object newValue, boolean preventModelSave ) {
		if ( mModel != null ) {
			// The property name is not prefixed, unlike persistent keys, so the event carries the
			// name exactly as the subclass passed it.
			mModel.dispatchEvent(propertyName, newValue, preventModelSave );
		} else {
			mModelProxy.dispatchEvent(propertyName, newValue, preventModelSave );
		}
		// The model's outcome is not read; true is returned in every case.
		return true;
	}
	
	/**
	 * Returns the object that the model at the end of the chain gives from its own getLock. Code
	 * synchronizing on it from any proxy in the chain therefore uses the same monitor as code
	 * using that model's lock.
	 */
	public final Object getLock() {
		return ( mModel != null ) ?
				mModel.getLock() :
				mModelProxy.getLock();
	}
	
	/**
	 * Answers for the model, not for this proxy, so it reports listeners registered directly on
	 * the model or through any other proxy sharing it.
	 */
	@Override
	public final boolean isListenerRegistered( JSAOnEventListener<JSAPropertyChangeEvent> listener ) {
		return ( mModel != null ) ?
				mModel.isListenerRegistered(listener) :
				mModelProxy.isListenerRegistered(listener);
	}

	/**
	 * The listener is registered with the model at the end of the chain, not stored on this proxy.
	 * Any proxy over the same model will then report it as registered.
	 */
	@Override
	public final boolean registerListener( JSAOnEventListener<JSAPropertyChangeEvent> listener ) {
		return ( mModel != null ) ?
				mModel.registerListener(listener) :
				mModelProxy.registerListener(listener);
	}

	/**
	 * Unlike its neighbours this overload is not final, so a subclass may change how registration
	 * with weakReference reaches the model.
	 */
	@Override
	public boolean registerListener( JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean weakReference ) {
		// The weakReference flag is forwarded unchanged; how the reference is held is up to the
		// model.
		return ( mModel != null ) ?
				mModel.registerListener(listener, weakReference) :
				mModelProxy.registerListener(listener, weakReference);
	}

	@Override
	public final boolean unregisterListener( JSAOnEventListener<JSAPropertyChangeEvent> listener ) {
		// Because registration lives in the model, a listener added directly on the model can be
		// removed here, and the reverse.
		return ( mModel != null ) ?
				mModel.unregisterListener(listener) :
				mModelProxy.unregisterListener(listener);
	}
	
	protected final SharedPreferences getSharedPreferences() {
		// Returns whatever preferences object the model uses for the overloads that take no prefs
		// argument.
		return ( mModel != null ) ?
				mModel.getSharedPreferences() :
				mModelProxy.getSharedPreferences();
	}
	
	protected final void setSharedPreference( String key, boolean value ) {
		// Shared-preference keys are forwarded without the class-name prefix. Subclasses writing
		// here share one key space with the model and with every other proxy on it, so two helpers
		// using the same key read and write the same entry.
		if ( mModel != null ) {
			mModel.setSharedPreference(key, value);
		} else {
			mModelProxy.setSharedPreference(key, value);
		}
	}
	
	/**
	 * The eventName is forwarded unchanged, and this class adds no namespacing of its own to it.
	 */
	protected final void setSharedPreference( String key, boolean value, String eventName ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(key, value, eventName);
		} else {
			mModelProxy.setSharedPreference(key, value, eventName);
		}
	}
	
	protected final void setSharedPreference( SharedPreferences prefs, String key, boolean value ) {
		// The caller-supplied prefs object travels down the chain unchanged to the model, which
		// writes to it instead of its default preferences.
		if ( mModel != null ) {
			mModel.setSharedPreference(prefs, key, value);
		} else {
			mModelProxy.setSharedPreference(prefs, key, value);
		}
	}
	
	protected final void setSharedPreference( SharedPreferences prefs, String key, boolean value, String eventName ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(prefs, key, value, eventName);
		} else {
			mModelProxy.setSharedPreference(prefs, key, value, eventName);
		}
	}
	
	protected final void setSharedPreference( String key, float value ) {
		// Float values follow the same unprefixed routing as the boolean setters.
		if ( mModel != null ) {
			mModel.setSharedPreference(key, value);
		} else {
			mModelProxy.setSharedPreference(key, value);
		}
	}
	
	protected final void setSharedPreference( String key, float value, String eventName ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(key, value, eventName);
		} else {
			mModelProxy.setSharedPreference(key, value, eventName);
		}
	}
	
	protected final void setSharedPreference( SharedPreferences prefs, String key, float value ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(prefs, key, value);
		} else {
			mModelProxy.setSharedPreference(prefs, key, value);
		}
	}
	
	protected final void setSharedPreference( SharedPreferences prefs, String key, float value, String eventName ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(prefs, key, value, eventName);
		} else {
			mModelProxy.setSharedPreference(prefs, key, value, eventName);
		}
	}
	
	protected final void setSharedPreference( String key, int value ) {
		// Int values follow the same unprefixed routing; the eventName overloads below also pass
		// their name through as given.
		if ( mModel != null ) {
			mModel.setSharedPreference(key, value);
		} else {
			mModelProxy.setSharedPreference(key, value);
		}
	}
	
	protected final void setSharedPreference( String key, int value, String eventName ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(key, value, eventName);
		} else {
			mModelProxy.setSharedPreference(key, value, eventName);
		}
	}
	
	protected final void setSharedPreference( SharedPreferences prefs, String key, int value ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(prefs, key, value);
		} else {
			mModelProxy.setSharedPreference(prefs, key, value);
		}
	}
	
	protected final void setSharedPreference( SharedPreferences prefs, String key, int value, String eventName ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(prefs, key, value, eventName);
		} else {
			mModelProxy.setSharedPreference(prefs, key, value, eventName);
		}
	}
	
	protected final void setSharedPreference( String key, long value ) {
		// Long values follow the same unprefixed routing.
		if ( mModel != null ) {
			mModel.setSharedPreference(key, value);
		} else {
			mModelProxy.setSharedPreference(key, value);
		}
	}
	
	protected final void setSharedPreference( String key, long value, String eventName ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(key, value, eventName);
		} else {
			mModelProxy.setSharedPreference(key, value, eventName);
		}
	}
	
	protected final void setSharedPreference( SharedPreferences prefs, String key, long value ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(prefs, key, value);
		} else {
			mModelProxy.setSharedPreference(prefs, key, value);
		}
	}
	
	protected final void setSharedPreference( SharedPreferences prefs, String key, long value, String eventName ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(prefs, key, value, eventName);
		} else {
			mModelProxy.setSharedPreference(prefs, key, value, eventName);
		}
	}
	
	protected final void setSharedPreference( String key, String value ) {
		// String values follow the same unprefixed routing; whether a null value is accepted is
		// decided by the model.
		if ( mModel != null ) {
			mModel.setSharedPreference(key, value);
		} else {
			mModelProxy.setSharedPreference(key, value);
		}
	}
	
	protected final void setSharedPreference( String key, String value, String eventName ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(key, value, eventName);
		} else {
			mModelProxy.setSharedPreference(key, value, eventName);
		}
	}
	
	protected final void setSharedPreference( SharedPreferences prefs, String key, String value ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(prefs, key, value);
		} else {
			mModelProxy.setSharedPreference(prefs, key, value);
		}
	}
	
	protected final void setSharedPreference( SharedPreferences prefs, String key, String value, String eventName ) {
		if ( mModel != null ) {
			mModel.setSharedPreference(prefs, key, value, eventName);
		} else {
			mModelProxy.setSharedPreference(prefs, key, value, eventName);
		}
	}
	
	protected final boolean getBooleanSharedPreference( String key, boolean defaultValue ) {
		// Reads the unprefixed key, so it sees values written by setSharedPreference on any proxy
		// or on the model itself.
		return ( mModel != null ) ?
				mModel.getBooleanSharedPreference(key, defaultValue)	:
				mModelProxy.getBooleanSharedPreference(key, defaultValue);
	}
	
	protected final boolean getBooleanSharedPreference( SharedPreferences prefs, String key, boolean defaultValue ) {
		return ( mModel != null ) ?
				mModel.getBooleanSharedPreference(prefs, key, defaultValue)	:
				mModelProxy.getBooleanSharedPreference(prefs, key, defaultValue);
	}
	
	protected final boolean getCachedBooleanSharedPreference( String key, boolean defaultValue ) {
		// Cached and uncached readers are separate model calls. This proxy keeps no cache of its
		// own, since its only state is the two final references, so any caching lives in the
		// model.
		return ( mModel != null ) ?
				mModel.getCachedBooleanSharedPreference(key, defaultValue)	:
				mModelProxy.getCachedBooleanSharedPreference(key, defaultValue);
	}
	
	protected final float getFloatSharedPreference( String key, float defaultValue ) {
		// The defaultValue is passed through; the value returned for a missing key comes from the
		// model.
		return ( mModel != null ) ?
				mModel.getFloatSharedPreference(key, defaultValue)	:
				mModelProxy.getFloatSharedPreference(key, defaultValue);
	}
	
	protected final float getFloatSharedPreference( SharedPreferences prefs, String key, float defaultValue ) {
		return ( mModel != null ) ?
				mModel.getFloatSharedPreference(prefs, key, defaultValue)	:
				mModelProxy.getFloatSharedPreference(prefs, key, defaultValue);
	}
	
	protected final float getCachedFloatSharedPreference( String key, float defaultValue ) {
		return ( mModel != null ) ?
				mModel.getCachedFloatSharedPreference(key, defaultValue)	:
				mModelProxy.getCachedFloatSharedPreference(key, defaultValue);
	}
	
	protected final int getIntSharedPreference( String key, int defaultValue ) {
		return ( mModel != null ) ?
				mModel.getIntSharedPreference(key, defaultValue)	:
				mModelProxy.getIntSharedPreference(key, defaultValue);
	}
	
	protected final int getIntSharedPreference( SharedPreferences prefs, String key, int defaultValue ) {
		return ( mModel != null ) ?
				mModel.getIntSharedPreference(prefs, key, defaultValue)	:
				mModelProxy.getIntSharedPreference(prefs, key, defaultValue);
	}
	
	protected final int getCachedIntSharedPreference( String key, int defaultValue ) {
		return ( mModel != null ) ?
				mModel.getCachedIntSharedPreference(key, defaultValue)	:
				mModelProxy.getCachedIntSharedPreference(key, defaultValue);
	}
	
	protected final long getLongSharedPreference( String key, long defaultValue ) {
		return ( mModel != null ) ?
				mModel.getLongSharedPreference(key, defaultValue)	:
				mModelProxy.getLongSharedPreference(key, defaultValue);
	}
	
	protected final long getLongSharedPreference( SharedPreferences prefs, String key, long defaultValue ) {
		return ( mModel != null ) ?
				mModel.getLongSharedPreference(prefs, key, defaultValue)	:
				mModelProxy.getLongSharedPreference(prefs, key, defaultValue);
	}
	
	protected final long getCachedLongSharedPreference( String key, long defaultValue ) {
		return ( mModel != null ) ?
				mModel.getCachedLongSharedPreference(key, defaultValue)	:
				mModelProxy.getCachedLongSharedPreference(key, defaultValue);
	}
	
	protected final String getStringSharedPreference( String key, String defaultValue ) {
		return ( mModel != null ) ?
				mModel.getStringSharedPreference(key, defaultValue)	:
				mModelProxy.getStringSharedPreference(key, defaultValue);
	}
	
	protected final String getStringSharedPreference( SharedPreferences prefs, String key, String defaultValue ) {
		return ( mModel != null ) ?
				mModel.getStringSharedPreference(prefs, key, defaultValue)	:
				mModelProxy.getStringSharedPreference(prefs, key, defaultValue);
	}
	
	protected final String getCachedStringSharedPreference( String key, String defaultValue ) {
		return ( mModel != null ) ?
				mModel.getCachedStringSharedPreference(key, defaultValue)	:
				mModelProxy.getCachedStringSharedPreference(key, defaultValue);
	}
	
	protected final void removeSharedPreference( String key ) {
		// Removes the unprefixed key, unlike clearPersistentProperty, which removes only the
		// class-prefixed entry.
		if ( mModel != null ) {
			mModel.removeSharedPreference(key);
		} else {
			mModelProxy.removeSharedPreference(key);
		}
	}
	
	protected final void removeSharedPreference( SharedPreferences prefs, String key ) {
		// Removes the key from the given prefs rather than from the model's default preferences.
		if ( mModel != null ) {
			mModel.removeSharedPreference(prefs, key);
		} else {
			mModelProxy.removeSharedPreference(prefs, key);
		}
	}

	/**
	 * This overload and the remaining cached readers below are not final, so subclasses may
	 * override them. The cacheDefault flag is passed through unchanged.
	 */
	protected boolean getCachedBooleanSharedPreference( SharedPreferences prefs, String key, boolean defaultValue ) {
		// An override in a subclass affects calls made on that proxy and calls an outer proxy
		// forwards to it through mModelProxy. It does not affect callers that use the model or
		// other proxies directly.
		return ( mModel != null ) ?
				mModel.getCachedBooleanSharedPreference(prefs, key, defaultValue)	:
				mModelProxy.getCachedBooleanSharedPreference(prefs, key, defaultValue);
	}

	protected boolean getCachedBooleanSharedPreference( SharedPreferences prefs, String key, boolean defaultValue, boolean cacheDefault ) {
		// Both defaultValue and cacheDefault reach the model as given.
		return ( mModel != null ) ?
				mModel.getCachedBooleanSharedPreference(prefs, key, defaultValue, cacheDefault)	:
				mModelProxy.getCachedBooleanSharedPreference(prefs, key, defaultValue, cacheDefault);
	}

	protected float getCachedFloatSharedPreference( SharedPreferences prefs, String key, float defaultValue ) {
		
		// Same routing as the boolean cached reader above; the prefs argument decides which
		// preferences the model reads.
		return ( mModel != null ) ?
				mModel.getCachedFloatSharedPreference(prefs, key, defaultValue)	:
				mModelProxy.getCachedFloatSharedPreference(prefs, key, defaultValue);
	}

	protected float getCachedFloatSharedPreference( SharedPreferences prefs, String key, float defaultValue, boolean cacheDefault ) {
		return ( mModel != null ) ?
				mModel.getCachedFloatSharedPreference(prefs, key, defaultValue, cacheDefault)	:
				mModelProxy.getCachedFloatSharedPreference(prefs, key, defaultValue, cacheDefault);
	}

	protected int getCachedIntSharedPreference( SharedPreferences prefs, String key, int defaultValue ) {
		// Int variant of the cached reader, forwarding all arguments unchanged.
		return ( mModel != null ) ?
				mModel.getCachedIntSharedPreference(prefs, key, defaultValue)	:
				mModelProxy.getCachedIntSharedPreference(prefs, key, defaultValue);
	}

	protected int getCachedIntSharedPreference( SharedPreferences prefs, String key, int defaultValue, boolean cacheDefault ) {
		return ( mModel != null ) ?
				mModel.getCachedIntSharedPreference(prefs, key, defaultValue, cacheDefault)	:
				mModelProxy.getCachedIntSharedPreference(prefs, key, defaultValue, cacheDefault);
	}

	protected long getCachedLongSharedPreference( SharedPreferences prefs, String key, long defaultValue ) {
		return ( mModel != null ) ?
				mModel.getCachedLongSharedPreference(prefs, key, defaultValue)	:
				mModelProxy.getCachedLongSharedPreference(prefs, key, defaultValue);
	}

	protected long getCachedLongSharedPreference( SharedPreferences prefs, String key, long defaultValue, boolean cacheDefault ) {
		// Long variant with cacheDefault, forwarding all arguments unchanged.
		return ( mModel != null ) ?
				mModel.getCachedLongSharedPreference(prefs, key, defaultValue, cacheDefault)	:
				mModelProxy.getCachedLongSharedPreference(prefs, key, defaultValue, cacheDefault);
	}

	protected String getCachedStringSharedPreference( SharedPreferences prefs, String key, String defaultValue ) {
		return ( mModel != null ) ?
				mModel.getCachedStringSharedPreference(prefs, key, defaultValue)	:
				mModelProxy.getCachedStringSharedPreference(prefs, key, defaultValue);
	}

	protected String getCachedStringSharedPreference( SharedPreferences prefs, String key, String defaultValue, boolean cacheDefault ) {
		// String variant with cacheDefault. As with every reader here, the key is not prefixed, so
		// it sees the same entry as any other proxy on this model.
		return ( mModel != null ) ?
				mModel.getCachedStringSharedPreference(prefs, key, defaultValue, cacheDefault)	:
				mModelProxy.getCachedStringSharedPreference(prefs, key, defaultValue, cacheDefault);
	}

}
