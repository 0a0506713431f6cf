/*
 * Extends the broadcast handler to record the latest receipt time of each action and to track
 * JSABroadcastActionProvider objects. startLogging stores a provider with its start time and
 * re-registers so the filter also covers that provider's actions. stopLogging removes it,
 * re-registers, and returns which of its actions arrived since logging began. Providers are weak
 * keys, so a collected provider drops out of the next filter built.
 */
package nz.co.meldavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class JSALoggedBroadcastHandler extends JSABroadcastHandler {

    /**
     * Latest receipt time per action in milliseconds, shared by all providers; a newer broadcast
     * of the same action overwrites the older time.
     */
    private final Map<String, Long> mBroadcastTimeMap = new HashMap<String, Long>();
    /**
     * Value holds the time logging started for that provider.
     */
    private final Map<JSABroadcastActionProvider, BroadcastLogInfo> mProviderMap =
            new WeakHashMap<JSABroadcastActionProvider, BroadcastLogInfo>();

    public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        this(context, receiver, new String[0]);
    }

    public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver, String... actions) {
        this(context, receiver, true, actions);
    }

    public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean handleExceptions) {
        this(context, receiver, handleExceptions, new String[0]);
    }

    public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean handleExceptions,
                                     String... actions) {

        super(context, receiver, handleExceptions, actions);
    }

    @Override
    protected BroadcastReceiver createBroadcastReceiver() {

        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Timestamp is taken at receipt, before the receiver's callback runs.
                long broadcastTime = System.currentTimeMillis();
                mBroadcastTimeMap.put(intent.getAction(), broadcastTime);
                getReceiver().onReceiveBroadcast(intent.getAction(), intent);
            }
        };
    }

    @Override
    protected synchronized Set<String> getIntentFilterActions() {

        // A fresh set, so provider actions widen the filter without being added to the handler's
        // own action set.
        Set<String> actions = new HashSet<String>();
        actions.addAll(super.getIntentFilterActions());
        for (JSABroadcastActionProvider provider : mProviderMap.keySet()) {
            actions.addAll(provider.getActions());
        }

        return actions;
    }

    public void startLogging(JSABroadcastActionProvider provider) {

        if (provider == null) {
            throw new IllegalArgumentException();
        } else if (mProviderMap.containsKey(provider)) {
            // Repeat calls for a provider already logging are ignored, keeping its original start
            // time.
            return;
        }

        mProviderMap.put(provider, new BroadcastLogInfo());
        resetHandler();
    }

    public Set<String> stopLogging(JSABroadcastActionProvider provider) {

        if (provider == null) {
            throw new IllegalArgumentException();
        }

        BroadcastLogInfo logInfo = mProviderMap.remove(provider);

        if (logInfo == null) {
            // For a provider that was not logging, returns an empty set without a reset.
            return new HashSet<String>();
        }

        resetHandler();

        // Example: logging started at 1000, action X last arrived at 1500 and Y at 900, so the
        // result is {X}. resetHandler above leaves handling on.
        return getLoggedActions(provider, logInfo.mLogStartTime);
    }

    /**
     * filter is a millisecond timestamp; an action qualifies when its latest receipt is at or
     * after it, and never-received actions are excluded.
     */
    public Set<String> getLoggedActions(JSABroadcastActionProvider provider, long filter) {

        if (provider == null) {
            throw new IllegalArgumentException();
        }

        Set<String> result = new HashSet<String>();

        for (String action : provider.getActions()) {
            Long broadcastTime = mBroadcastTimeMap.get(action);

            if (broadcastTime != null && broadcastTime >= filter) {
                result.add(action);
            }
        }

        return result;
    }

    private static final class BroadcastLogInfo {

        private final long mLogStartTime;

        private BroadcastLogInfo() {

            super();
            mLogStartTime = System.currentTimeMillis();
        }
    }
}
