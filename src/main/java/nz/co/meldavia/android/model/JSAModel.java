/*
 * Abstract model base that adds event annotations, a collecting dispatch listener, static
 * forwarding helpers and a loading hook on top of the serializing base. The final onLoadModelInto
 * first asks the subclass hook for the loaded key/value tuples. It falls back to the inherited
 * loading when that hook returns null.
 */
package nz.co.meldavia.android.model;

import android.content.Context;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.tuple.JSATuple;

public abstract class JSAModel extends JSAModelBaseSerialize implements Serializable {

	// * Interface * //

	@Retention(RetentionPolicy.SOURCE)
	@Target(value = { ElementType.METHOD , ElementType.FIELD })

	public @interface Event {
		// Source-only retention: the compiler discards this annotation, so unlike EventMethod it
		// has no runtime effect.
		String[] value();
	}

	/**
	 * Kept at runtime because the event method container reads it by reflection from methods whose
	 * names start with onEvent, mapping each listed property name to that method.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.METHOD)

	public @interface EventMethod {
		String[] value();
	}

	/**
	 * When present on a listener's class, none of that class's declared methods are scanned for
	 * EventMethod handlers.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.TYPE)

	public @interface IgnoreEventMethods {
		
	}
	// * Class * //

	public static class SimpleEventDispatchListener implements EventDispatchListener {

		/**
		 * A set, so repeated dispatches of one property are recorded once; getDispatchedEvents
		 * returns this same set, not a copy.
		 */
		private final Set<String> mDispatchedEvents;

		public SimpleEventDispatchListener() {
			super();

			mDispatchedEvents = new HashSet<String >();
		}

		public void addDispatchedEvent(String pPropertyName) {
			mDispatchedEvents.add(pPropertyName);
		}

		public Set<String> getDispatchedEvents() {
			return mDispatchedEvents;
		}
	}

	// * Trojan Class * //

	public static class Trojan {

		/**
		 * Each helper forwards its arguments unchanged to the same-named method on the given model
		 * and returns that method's result, if any.
		 */
		public static void saveModel(JSAModel model,OnSaveModelListener listener) {
			model.saveModel(listener);
		}

		public static void loadModelInto(JSAModel model,OnLoadModelIntoListener listener) {
			model.loadModelInto(listener);
		}

		public static void loadModelIntoBackground(JSAModel model,OnLoadModelIntoListener listener) {
			model.loadModelIntoBackground(listener);
		}

		public static void loadModelIntoBackground(JSAModel model,long delay,OnLoadModelIntoListener listener) {
			model.loadModelIntoBackground(delay, listener);
		}

		public static void resetPersistentData(JSAModel model) {
			model.resetPersistentData();
		}

		public static void resetPersistentData(JSAModel model,Set<String> pExcludedKeys) {
			model.resetPersistentData(pExcludedKeys);
		}

		public static void registerEventDispatchListener(JSAModel model,EventDispatchListener pEventDispatchListener) {
			model.registerEventDispatchListener(pEventDispatchListener);
		}

		public static void unregisterEventDispatchListener(JSAModel model,EventDispatchListener pEventDispatchListener) {
			model.unregisterEventDispatchListener(pEventDispatchListener);
		}

		public static boolean runOnBackgroundThread(JSAModel model,Runnable pRunnable) {
			return model.runOnBackgroundThread(pRunnable);
		}
	}

	// * Implementation * //

	private static final long serialVersionUID = -3782700165369705457L;

	public JSAModel(Context pContext) {
		super(pContext);
	}

	// * Overridden Methods * //

	@Override
	protected final List<JSATuple<String, Object>> onLoadModelInto(JSAModelBaseSerialize pModel,Set<String> pExcludedKeys) {

		// The cast throws ClassCastException if pModel is not a JSAModel.
		List<JSATuple<String, Object>> pairs = onLoadModelInto((JSAModel)pModel,pExcludedKeys);
		if (pairs == null) {
			pairs = super.onLoadModelInto(pModel,pExcludedKeys);
		}

		return pairs;
	}

	/**
	 * Returning null, as this default does, selects the inherited loading; a subclass returns its
	 * own list to replace it.
	 */
	protected List<JSATuple<String, Object>> onLoadModelInto(JSAModel pModel,Set<String> pExcludedKeys) {
		return null;
	};
}
