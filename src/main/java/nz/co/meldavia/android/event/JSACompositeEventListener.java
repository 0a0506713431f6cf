package nz.co.meldavia.android.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSAWeakUtil;

/**
 * 
 * A Concrete implementation of a composite event listener that a Android
 * Dispatcher can use to notify registered listeners of an event.
 * If you want to bind an event listener to your own event you can just extend
 * this class. (i.e. MyEventListener extends {@link JSACompositeEventListener} and then register
 * MyEventListener on your class
 * 
 * @param <E> The type of event for this listener
 */
public class JSACompositeEventListener<E extends JSAEvent> implements
		JSAICompositeEventListener<E>, JSAOnEventListener<E> {

	
	/**
	 * Weak entries may point to collected listeners. Those are skipped wherever entries are read.
	 */
	private List<WeakReference<JSAOnEventListener<E>>> mWeakListeners;
	private List<JSAOnEventListener<E>> mListeners;

	public JSACompositeEventListener() {
		mWeakListeners = new ArrayList<WeakReference<JSAOnEventListener<E>>>();
		mListeners = new ArrayList<JSAOnEventListener<E>>();
	}

	@Override
	public synchronized boolean registerListener(JSAOnEventListener<E> listener) {
		return registerListener(listener, false);
	}

	@Override
	public synchronized boolean registerListener(
			JSAOnEventListener<E> listener, boolean weakReference) {
		// A listener is stored once across both lists, whether held weakly or strongly. A repeat
		// registration returns false.
		if (isListenerRegistered(listener)) {
			return false;
		}

		if (weakReference) {
			
			mWeakListeners.add(new WeakReference<JSAOnEventListener<E>>(listener));
			
		} else {
			mListeners.add(listener);
		}

		return true;
	}

	@Override
	public synchronized boolean isListenerRegistered(
			JSAOnEventListener<E> listener) {
		return JSAWeakUtil.contains(mWeakListeners, listener)
				|| mListeners.contains(listener);
	}

	@Override
	public synchronized boolean unregisterListener(
			JSAOnEventListener<E> listener) {
		// The strong list is only searched if the weak removal found nothing. That is enough,
		// because registration keeps each listener in a single list.
		return JSAWeakUtil.remove(mWeakListeners, listener)
				|| mListeners.remove(listener);
	}

	public synchronized List<JSAOnEventListener<E>> getRegisteredListeners() {
		// Collected weak entries are dropped, and weak listeners come before strong ones. The
		// result is a new list, so callers can change it freely.
		ArrayList<JSAOnEventListener<E>> registeredListeners = JSAWeakUtil.strip(mWeakListeners);
		registeredListeners.addAll(mListeners);

		return registeredListeners;
	}

	/**
	 * Moves every live listener to the target, keeping whether each was weak or strong. Listeners
	 * the target already holds are skipped. This object is then left with none.
	 */
	public synchronized void transferListeners(JSACompositeEventListener<E> listener) {
		if(listener==null)
			throw new IllegalArgumentException();
		
		 for (WeakReference<JSAOnEventListener<E>> weakListener : mWeakListeners) {
			 JSAOnEventListener<E> innerListener = weakListener.get();
			 if (innerListener != null) {
			 listener.registerListener(innerListener, true);
			 }
			}
		 
		 for(JSAOnEventListener<E> l : mListeners){
			 listener.registerListener(l);
		 }
		 
		 mWeakListeners.clear();
		 mListeners.clear();
	}
	
	@Override
	public void onEvent(E e) {
		 // Iterates a snapshot taken under the lock. Listeners may register or unregister during
		 // dispatch without breaking the loop, and changes apply from the next event.
		 for(JSAOnEventListener<E> l : getRegisteredListeners()){
			 l.onEvent(e);
		 }
	}

}
