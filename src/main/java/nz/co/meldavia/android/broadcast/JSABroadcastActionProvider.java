package nz.co.meldavia.android.broadcast;

import java.util.Set;

/**
 * Something that can name the broadcast actions it handles.
 */
public interface JSABroadcastActionProvider {

    /**
     * Being a set, it names each action at most once.
     */
    Set<String> getActions();

}
