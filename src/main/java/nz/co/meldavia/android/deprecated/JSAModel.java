package nz.co.meldavia.android.deprecated;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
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

@Deprecated
public abstract class JSAModel extends JSAModelBase {

    //region Listener Construction
    @Override
    protected final JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
        // getEventListener casts to ModelEventListener, which is valid only because this final
        // factory is the sole source of the listener.
        return new ModelEventListener();
    }
    //endregion

    //region Protected Methods
    @Override
    protected final ModelEventListener getEventListener() {
        return (ModelEventListener) super.getEventListener();
    }
    //endregion

    public static class Trojan {
        /**
         * Public static access to the model's runOnBackgroundThread, returning its result
         * unchanged.
         */
        public static boolean runOnBackgroundThread(JSAModel model, Runnable runnable) {
            return model.runOnBackgroundThread(runnable);
        }
    }

    //region Annotations
    /**
     * Put this annotation on a listener class to skip scanning it for {@link EventMethod} methods.
     * The listener's plain onEvent method is still called for every property.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface IgnoreEventMethods {
    }

    /**
     * A method with this annotation whose name starts with "onEvent" and which takes a single {@code JSAPropertyChangeEvent}
     * parameter is called for the property change events of the listed properties.
     * You can annotate a method with many different properties they all will be registered with the same method.
     * A method with any other signature is skipped and a warning is logged.
     * If the plain onEvent method itself is annotated, it is only called for the listed properties.
     * An Example of how to use
     * {@code
     * public class TestClass implements JSAOnEventListener<JSAPropertyChangeEvent> {
     * <p/>
     * //Create a list model to start listening to the "list" property of the class TestModel
     * private TestModel mTestModel = new TestModel();
     * private List<String> mList;
     * <p/>
     * //Set up as a normal event listener pattern to listen for the "lastName" property
     * private TestModel mTestModel2 = new TestModel();
     * private String mLastName;
     * <p/>
     * public TestClass() {
     * mTestModel.registerListener(this);
     * mTestModel2.registerListener(this);
     * }
     * //Will receive property change for the list property
     * {@code @EventMethod(JSATestModel.PROPERTY_LIST)}
     * private void onEventListChanged(JSAPropertyChangeEvent<TestModel, List<String>, ConsWrapper<TestEvent.Order, Object>> event) {
     * mList = event.getNewValue();
     * }
     * <p/>
     * //Will receive property change events for any property (non annotated event default behaviour)
     * public void onEvent(JSAPropertyChangeEvent event) {
     * if(JSATestModel.PROPERTY_LAST_NAME.equals(event.getPropertyName())) {
     * mLastName = event.getNewValue();
     * }
     * <p/>
     * //do other processing for all properties
     * }
     * }
     * }
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface EventMethod {
        String[] value();
    }

    /**
     * Source-only marker listing property names; it has no effect at runtime.
     * For runtime dispatch use {@link EventMethod} on an implemented method.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.METHOD)
    public @interface Event {
        String[] value();
    }
    //endregion

    //region Event Listener Implementations
    private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent> {
        private ModelEventListener() {
            // Weak keys let a listener that was never unregistered be collected; the container
            // also holds it weakly, so the map value never keeps its own key alive.
            mContainerMap = new WeakHashMap<>();
        }

        private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer> mContainerMap;

        @Override
        public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            return registerListener(listener, false);
        }

        @Override
        public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean weakReference) {
            if (!super.registerListener(listener, weakReference)) {
                return false;
            }
            // The method scan runs once per successful registration. A repeat registration is
            // refused above, so each listener has one container and gets one delivery per event.
            mContainerMap.put(listener, new ModelEventMethodContainer(listener));
            return true;
        }

        @Override
        public synchronized boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            if (!super.unregisterListener(listener)) {
                return false;
            }
            // Dropping the container is what stops delivery, because dispatch walks this map.
            mContainerMap.remove(listener);
            return true;
        }

        @Override
        public void onEvent(JSAPropertyChangeEvent event) {
            List<ModelEventMethodContainer> listenerList;
            synchronized (this) {
                // Copy under the lock and dispatch outside it, so a listener may register or
                // unregister during an event without a ConcurrentModificationException. A listener
                // removed mid-dispatch can still get the current event.
                listenerList = new ArrayList<>(mContainerMap.values());
            }
            for (ModelEventMethodContainer modelEventMethodContainer : listenerList) {
                modelEventMethodContainer.onEvent(event);
            }
        }
    }

    private static class ModelEventMethodContainer {
        private static final String ON_EVENT_PREFIX = "onEvent";
        private static final int ON_EVENT_METHOD_NAME_LENGTH = ON_EVENT_PREFIX.length();
        private final Map<String, List<Method>> mEventMethodMap;
        private final WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>> mListener;
        private final boolean mIsOnEventAnnotated;

        private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            if (listener == null) {
                throw new IllegalArgumentException();
            }
            mEventMethodMap = new HashMap<>();
            mListener = new WeakReference<>(listener);
            boolean ignore = (listener.getClass().getAnnotation(IgnoreEventMethods.class) != null);
            boolean isOnEventAnnotated = false;
            // Methods come from getDeclaredMethods on the listener's own class only, so annotated
            // methods inherited from a superclass are never found; with IgnoreEventMethods no map
            // entries exist and the plain onEvent gets every property.
            Method[] methods = (ignore) ? new Method[0] : listener.getClass().getDeclaredMethods();

            for (Method method : methods) {
                if (!method.getName().startsWith(ON_EVENT_PREFIX)) {
                    continue;
                }
                EventMethod eventAnnotation = method.getAnnotation(EventMethod.class);
                if (eventAnnotation == null) {
                    continue;
                }
                // Only a method named exactly "onEvent" sets this flag; "onEventListChanged"
                // shares the prefix but has a longer name. The flag is set before the signature
                // check, so an annotated plain onEvent with a bad signature is logged, left out of
                // the map and never called at all.
                if (method.getName().length() == ON_EVENT_METHOD_NAME_LENGTH) {
                    isOnEventAnnotated = true;
                }
                addAnnotatedMethodToMap(method, eventAnnotation);
            }

            mIsOnEventAnnotated = isOnEventAnnotated;
        }

        private void addAnnotatedMethodToMap(Method method, EventMethod annotation) {
            if (method == null || annotation == null) {
                throw new IllegalArgumentException();
            }
            Class<?>[] classes = method.getParameterTypes();
            // The parameter must be exactly JSAPropertyChangeEvent; a subclass or a second
            // parameter fails equals and the method is skipped with a warning.
            if (classes.length != 1 || !classes[0].equals(JSAPropertyChangeEvent.class)) {
                JSALogUtil.w("the method " + method.getName() + " has an invalid signature for @EventMethod annotation");
                return;
            }
            // Needed so private annotated methods, as in the EventMethod example, can be invoked
            // by reflection.
            method.setAccessible(true);
            // Listing the same property twice adds the method twice to that list, so it runs twice
            // per event.
            for (String property : annotation.value()) {
                List<Method> list = mEventMethodMap.get(property);
                if (list != null) {
                    list.add(method);
                } else {
                    ArrayList<Method> newList = new ArrayList<>();
                    newList.add(method);
                    mEventMethodMap.put(property, newList);
                }
            }
        }

        private void onEvent(JSAPropertyChangeEvent event) {
            // The listener may already have been collected; in that case nothing is delivered.
            JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();
            if (listener == null) {
                return;
            }
            // an annotated plain onEvent is only reached through the method map below
            if (!mIsOnEventAnnotated) {
                listener.onEvent(event);
            }
            List<Method> methodList = mEventMethodMap.get(event.getPropertyName());
            if (methodList == null) {
                return;
            }
            // A failure in one annotated method is logged and the rest of the list still runs. A
            // RuntimeException thrown by the listener's own plain onEvent is not caught here and
            // ends dispatch for this listener and the ones after it.
            for (Method method : methodList) {
                try {
                    method.invoke(listener, event);
                } catch (IllegalArgumentException e) {
                    logOnEventException(e, method);
                } catch (IllegalAccessException e) {
                    logOnEventException(e, method);
                } catch (InvocationTargetException e) {
                    logOnEventException(e, method);
                }
            }
        }

        private void logOnEventException(Exception e, Method method) {
            JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();
            String className = (listener != null) ? listener.getClass().getSimpleName() : " nulled reference";
            JSALogUtil.e("error invoking annotated event method " + method.getName() + " on object " + className);
        }
    }
    //endregion
}
