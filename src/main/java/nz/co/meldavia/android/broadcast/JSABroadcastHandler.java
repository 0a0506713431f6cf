/*
 * Keeps a mutable set of intent actions and one BroadcastReceiver registered on the application
 * context, passing each matching broadcast's action and intent to the supplied
 * JSABroadcastReceiver. startHandling registers with an IntentFilter built from
 * getIntentFilterActions, and stopHandling unregisters. Each add or remove that actually changes
 * the set calls resetHandler, which unregisters if needed and registers again with a freshly built
 * filter. That means a change to the set also switches handling on when it was off. The mutators
 * and start/stop are synchronized on the instance.
 */
package nz.co.meldavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nz.co.meldavia.android.util.JSALogUtil;

public class JSABroadcastHandler implements JSABroadcastActionProvider {

    private final Context mContext;
    private final JSABroadcastReceiver mReceiver;
    private final Set<String> mActions;
    private final BroadcastReceiver mBroadcastReceiver;
    /**
     * True from a successful registerReceiver in startHandling until the next stopHandling;
     * subclasses read it to skip a duplicate start.
     */
    protected boolean mHandling;
    /**
     * When true, an IllegalArgumentException from unregisterReceiver is logged rather than
     * rethrown; the constructors without this argument pass true.
     */
    private final boolean mHandleExceptions;

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        this(context, receiver, new String[0]);
    }

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, String... actions) {
        this(context, receiver, true, actions);
    }

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean handleExceptions) {
        this(context, receiver, handleExceptions, new String[0]);
    }

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean handleExceptions,
                               String... actions) {

        super();
        if (context == null || receiver == null) {
            throw new IllegalArgumentException();
        }

        // Registration is made on the application context, not the context passed in, so the
        // receiver is not bound to that component.
        mContext = context.getApplicationContext();
        mReceiver = receiver;
        // Called from the constructor, so an override runs before a subclass's own field
        // initialisers; the one receiver returned here is reused for every registration.
        mBroadcastReceiver = createBroadcastReceiver();
        mHandleExceptions = handleExceptions;
        mActions = new HashSet<String>();

        // Duplicate entries in the array collapse into a single set entry.
        int length = actions.length;
        for (int x = 0; x < length; x ++) {
            mActions.add(actions[x]);
        }
    }

    protected BroadcastReceiver createBroadcastReceiver() {

        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Without a handler argument to registerReceiver, this runs on the main thread.
                mReceiver.onReceiveBroadcast(intent.getAction(), intent);
            }
        };
    }

    protected IntentFilter createIntentFilter() {

        // Locks the handler so the set cannot change while it is being copied into the filter.
        synchronized (JSABroadcastHandler.this) {
            IntentFilter intentFilter = new IntentFilter();

            for (String action : getIntentFilterActions()) {
                intentFilter.addAction(action);
            }

            return intentFilter;
        }
    }

    /**
     * Returns the live set, not a copy; subclasses override it to widen the filter beyond the
     * stored actions.
     */
    protected synchronized Set<String> getIntentFilterActions() {

        return mActions;
    }

    /**
     * Returns false for null or an action already present; only a real change triggers
     * resetHandler.
     */
    public synchronized boolean addAction(String action) {

        if (action == null) {
            return false;
        }

        boolean addResult = mActions.add(action);
        if (addResult) {
            resetHandler();
        }

        return addResult;
    }

    public synchronized boolean addActions(Collection<String> actions) {

        if (actions == null) {
            throw new IllegalArgumentException();
        }

        boolean actionsAdded = false;

        for (String action : actions) {
            if (action == null) {
                continue;
            }

            // Once any single add succeeds the flag stays true, so for [a, b] with b already
            // present the result is true and there is one reset.
            if (mActions.add(action) || actionsAdded) {
                actionsAdded = true;
            }
        }

        if (actionsAdded) {
            resetHandler();
        }

        return actionsAdded;
    }

    public synchronized boolean removeAction(String action) {

        if (action == null) {
            return false;
        }

        boolean removeResult = mActions.remove(action);
        if (removeResult) {
            resetHandler();
        }

        return removeResult;
    }

    public synchronized boolean removeActions(Collection<String> actions) {

        if (actions == null) {
            throw new IllegalArgumentException();
        }

        boolean actionsRemoved = false;

        for (String action : actions) {
            if (action == null) {
                continue;
            }

            if (mActions.remove(action) || actionsRemoved) {
                actionsRemoved = true;
            }
        }

        if (actionsRemoved) {
            resetHandler();
        }

        return actionsRemoved;
    }

    @Override
    public Set<String> getActions() {

        // Read-only view of the live set, so later adds and removes show through it; this getter
        // takes no lock.
        return Collections.unmodifiableSet(mActions);
    }

    protected JSABroadcastReceiver getReceiver() {

        return mReceiver;
    }

    public synchronized void startHandling() {

        if (mHandling) {
            return;
        }

        // The filter is rebuilt on each start, so actions changed while stopped take effect here.
        mContext.registerReceiver(mBroadcastReceiver, createIntentFilter());
        mHandling = true;
    }

    public synchronized void stopHandling() {

        if (!mHandling) {
            return;
        }

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered.
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            if (!mHandleExceptions) {
                throw e;
            } else {
                JSALogUtil.e("error unregistering receiver", e, JSABroadcastHandler.class);
            }
        } finally {
            // Cleared even when the exception is rethrown, so a later start registers again.
            mHandling = false;
        }
    }

    /**
     * Always ends registered, whether or not it was handling before.
     */
    protected synchronized void resetHandler() {

        if (mHandling) {
            stopHandling();
        }

        startHandling();
    }
}
