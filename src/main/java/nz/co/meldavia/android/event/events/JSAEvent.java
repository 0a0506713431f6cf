package nz.co.meldavia.android.event.events;

/**
 * Base class of every event a {@link nz.co.meldavia.android.event.JSACompositeEventListener}
 * dispatches. It is Cloneable so that subclasses can copy themselves with super.clone().
 */
public abstract class JSAEvent implements Cloneable {

    /**
     * Abstract with a protected constructor, so only subclasses make events.
     */
    protected JSAEvent() {
    }

}
