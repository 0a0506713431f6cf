/*
 * Declares how listeners for one event type are added to, removed from and looked up in an event
 * source's listener set. The two-argument register lets the caller choose weak holding, and the
 * one-argument form leaves that choice to the implementation.
 */
package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Something listeners can register on to be told of its events.
 * Each method returns whether the set of registered listeners changed (or, for
 * isListenerRegistered, whether the listener is in it).
 *
 * @param <E> The type of event dispatched to the listeners
 * @see JSACompositeEventListener
 */
public interface JSAICompositeEventListener<E extends JSAEvent> {

    boolean registerListener(JSAOnEventListener<E> listener);

    /**
     * @param weakReference whether to hold the listener by a weak reference (see
     *                      JSACompositeEventListener)
     */
    boolean registerListener(JSAOnEventListener<E> listener, boolean weakReference);

    boolean unregisterListener(JSAOnEventListener<E> listener);

    boolean isListenerRegistered(JSAOnEventListener<E> listener);

}
