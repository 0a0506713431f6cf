package nz.co.meldavia.android.broadcast;

import android.content.Intent;

/**
 * Receives the broadcasts a {@link JSABroadcastHandler} registered for, with their action.
 */
public interface JSABroadcastReceiver {

    /**
     * The action is given with the intent so one receiver can tell several apart.
     */
    void onReceiveBroadcast(String action, Intent intent);

}
