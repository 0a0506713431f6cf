/*
 * Static helpers that send a global broadcast through a Context, either from a bare action string
 * or a caller-built intent, throwing a NullPointerException that names the argument when either is
 * null.
 */
package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Has only static members and is abstract, so it is used without an instance.
 */
public abstract class JSABroadcastSender {

    public static void sendBroadcast(@NonNull Context context, @NonNull String action) {

        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (action == null) {
            throw new NullPointerException("action cannot be null");
        }

        // The intent carries only the action, with no extras or component.
        context.sendBroadcast(new Intent(action));
    }

    public static void sendBroadcast(@NonNull Context context, @NonNull Intent intent) {

        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (intent == null) {
            throw new NullPointerException("intent cannot be null");
        }

        context.sendBroadcast(intent);
    }
}
