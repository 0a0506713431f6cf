package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Receives the events a dispatcher fires.
 *
 * @param <E> The type of event this listener receives
 */
public interface JSAOnEventListener<E extends JSAEvent> {

    /**
     * E binds the event type, so implementations need no cast.
     */
    void onEvent(E e);

}
