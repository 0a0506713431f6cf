/*
 * Routes property change events to listeners through handler methods found by reflection. When a
 * listener registers, a per-listener container scans the listener class's own declared methods for
 * onEvent-prefixed methods carrying EventMethod and maps each named property to them. On each
 * event the composite listener takes a snapshot of its containers. Each container then calls the
 * listener's plain onEvent, unless that method is itself annotated, followed by the handlers
 * registered for the event's property. Listeners are held weakly, both in the container map and
 * inside each container.
 */
package nz.co.meldavia.android.model;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

abstract class JSAModelBaseEventMethod extends JSAModelBase {

	// * Class * //

	private static class ModelEventMethodContainer {

		/**
		 * Equals the length of ON_EVENT_PREFIX, so a name of exactly this length is the plain
		 * onEvent method.
		 */
		private static final int ON_EVENT_METHOD_NAME_LENGTH = 7;

		private static final String ON_EVENT_PREFIX = "onEvent";

		private final Map<String,List<Method>> mEventMethodMap;

		private final boolean mIsOnEventAnnotated;

		/**
		 * Weak so the container never keeps its listener alive; once the reference is cleared,
		 * events are dropped.
		 */
		private final WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>> mListener;

		private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> pListener) {

			if (pListener == null) {
				throw new IllegalArgumentException();
			}

			mEventMethodMap = new HashMap<String,List<Method>>();

			mListener = new WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>>(pListener);

			Method[] methods;
			{
				JSAModel.IgnoreEventMethods annotation = pListener.getClass().getAnnotation(JSAModel.IgnoreEventMethods.class);

				if (annotation != null) {
					methods = new Method[0];
				} else {
					// getDeclaredMethods covers private methods but not inherited ones, so
					// handlers declared in a superclass of the listener are not found.
					methods = pListener.getClass().getDeclaredMethods();
				}
			}

			boolean isOnEventAnnotated = false;
			for (Method method : methods) {

				String methodName = method.getName();

				// Methods lacking the prefix are ignored even if annotated.
				if (methodName.startsWith(ON_EVENT_PREFIX)) {

					JSAModel.EventMethod annotation = method.getAnnotation(JSAModel.EventMethod.class);

					if (annotation != null) {

						// an annotated plain onEvent method replaces the direct onEvent call
						if (methodName.length() == ON_EVENT_METHOD_NAME_LENGTH) {
							isOnEventAnnotated = true;
						}

						addAnnotatedMethodToMap(method,annotation);
					}
				}
			}

			mIsOnEventAnnotated = isOnEventAnnotated;
		}

		private void addAnnotatedMethodToMap(Method pMethod,JSAModel.EventMethod pAnnotation) {

			if (pMethod == null || pAnnotation == null) {
				throw new IllegalArgumentException();
			}

			Class<?>[] parameterTypes = pMethod.getParameterTypes();

			// The parameter type must be exactly JSAPropertyChangeEvent; a subtype or supertype
			// fails this check, and then only a warning is logged.
			if (parameterTypes.length == 1) {
				if (parameterTypes[0].equals(JSAPropertyChangeEvent.class)) {

					// Lets invoke reach private or otherwise inaccessible handlers.
					pMethod.setAccessible(true);

					String[] propertyNames = pAnnotation.value();

					// One method can serve several properties: @EventMethod({"a","b"}) puts it in
					// both the a and b lists, and a name repeated in the array adds it twice, so
					// it is invoked twice.
					for (String propertyName : propertyNames) {

						List<Method> methods = mEventMethodMap.get(propertyName);

						if (methods != null) {
							methods.add(pMethod);
						} else {
							methods = new ArrayList<Method>();

							methods.add(pMethod);

							mEventMethodMap.put(propertyName,methods);
						}
					}

					return;
				}
			}

			JSALogUtil.w("the method " + pMethod.getName() + " has an invalid signature for @EventMethod annotation");
		}

		private void onEvent(JSAPropertyChangeEvent pEvent) {

			JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();
			if (listener == null) {
				return;
			}

			if (!mIsOnEventAnnotated) {
				listener.onEvent(pEvent);
			}

			List<Method> methods = mEventMethodMap.get(pEvent.getPropertyName());
			if (methods == null) {
				return;
			}

			// Each reflective failure is logged and the loop continues, so one failing handler
			// doesn't block the rest; an exception from the direct onEvent call above is not
			// caught here.
			for (Method method : methods) {
				try {
					method.invoke(listener,pEvent);
				} catch (IllegalArgumentException exception) {
					logOnEventException(exception,method);
				} catch (IllegalAccessException exception) {
					logOnEventException(exception,method);
				} catch (InvocationTargetException exception) {
					logOnEventException(exception,method);
				}
			}
		}

		private void logOnEventException(Exception pException,Method pMethod) {

			JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();

			String clazz = listener != null ? listener.getClass().getSimpleName() : " nulled reference";

			JSALogUtil.e("error invoking annotated event method " + pMethod.getName() + " on object " + clazz,pException);
		}
	}

	private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent> {

		/**
		 * WeakHashMap keys let an entry disappear once the listener is otherwise unreachable; the
		 * container's own reference is weak, so the value doesn't pin its key.
		 */
		private final Map<JSAOnEventListener<JSAPropertyChangeEvent>,ModelEventMethodContainer> mContainerMap;

		public ModelEventListener() {
			mContainerMap = new WeakHashMap<JSAOnEventListener<JSAPropertyChangeEvent>,ModelEventMethodContainer>();
		}

		@Override
		public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> pListener, boolean weakReference) {

			// A container is built only after the superclass accepts the listener; a repeated
			// registration that the superclass accepts replaces the old container.
			boolean result = super.registerListener(pListener,weakReference);

			if (result) {
				mContainerMap.put(pListener,new ModelEventMethodContainer(pListener));
			} else {
				return false;
			}

			return true;
		}

		@Override
		public synchronized boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> pListener) {

			boolean result = super.unregisterListener(pListener);

			if (result) {
				mContainerMap.remove(pListener);
			} else {
				return false;
			}

			return true;
		}

		@Override
		public void onEvent(JSAPropertyChangeEvent pEvent) {

			List<ModelEventMethodContainer> containers;
			synchronized (this) {
				// Copying under the lock and dispatching outside it lets handlers register or
				// unregister listeners without changing the map being iterated and without holding
				// this lock.
				containers = new ArrayList<ModelEventMethodContainer>(mContainerMap.values());
			}

			// Delivery goes only through the containers; the composite superclass's onEvent is not
			// called.
			for (ModelEventMethodContainer container : containers) {
				container.onEvent(pEvent);
			}
		}
	}

	// * Implementation * //

	protected JSAModelBaseEventMethod() {
		// The no-argument form requests no background thread.
		super(false);

	}

	protected JSAModelBaseEventMethod(boolean createBackgroundThread) {
		super(createBackgroundThread);

	}

	// * Overridden Methods * //

	@Override
	protected final JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
		// Final, so every subclass gets the reflection-aware listener; the cast in
		// getEventListener assumes the inherited listener is the object returned here.
		return new ModelEventListener();
	}

	@Override
	protected final ModelEventListener getEventListener() {
		return (ModelEventListener)super.getEventListener();
	}
}
