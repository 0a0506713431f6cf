/*
 * Base for handlers that wait for a condition signalled by broadcasts. Subclasses implement
 * handleBroadcast and return true once satisfied, after which the internal receiver calls
 * stopHandling. Before registering, handleBroadcast is called with a null action and intent, so a
 * condition that already holds skips registration entirely.
 */
package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;

public abstract class JSAOneShotBroadcastHandler extends JSABroadcastHandler {

    /**
     * Defaults differ from the base handler: handleExceptions is false, so an unregister failure
     * is rethrown, and handleOnStart is true.
     */
    public JSAOneShotBroadcastHandler(Context context) {
        this(context, false);
    }

    public JSAOneShotBroadcastHandler(Context context, boolean handleExceptions) {
        this(context, handleExceptions, new String[0]);
    }

    public JSAOneShotBroadcastHandler(Context context, String... actions) {
        this(context, false, actions);
    }

    public JSAOneShotBroadcastHandler(Context context, boolean handleExceptions, String... actions) {
        this(context, true, handleExceptions, actions);
    }

    public JSAOneShotBroadcastHandler(Context context, boolean handleOnStart, boolean handleExceptions,
                                      String... actions) {

        // The receiver needs a reference back to this handler, which cannot exist before super
        // returns, so it is set right after.
        super(context, new InternalBroadcastReceiver(), handleExceptions, actions);
        ((InternalBroadcastReceiver) getReceiver()).mHandler = this;

        // handleBroadcast runs here before subclass field initialisers, so its null-argument check
        // cannot rely on them. If handleOnStart is false, the handler always registers.
        if (!handleOnStart || !handleBroadcast(null, null)) {
            super.startHandling();
        }
    }

    @Override
    public void startHandling() {

        if (mHandling) {
            return;
        }

        // Repeats the null-argument check on each restart, so a condition met while stopped is not
        // registered for again.
        if (!handleBroadcast(null, null)) {
            super.startHandling();
        }
    }

    /**
     * Both arguments are null for the pre-registration check; return true once handling is
     * complete.
     */
    protected abstract boolean handleBroadcast(String action, Intent intent);

    protected static class InternalBroadcastReceiver implements JSABroadcastReceiver {

        protected JSAOneShotBroadcastHandler mHandler;

        @Override
        public void onReceiveBroadcast(String action, Intent intent) {

            if (mHandler.handleBroadcast(action, intent)) {
                mHandler.stopHandling();
            }
        }
    }
}
