package nz.co.meldavia.android.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;

/**
 * A mixin class that enables handling of tab change broadcasts inside of a tab.
 *
 */
public class JSATabInnerMixin implements JSABroadcastReceiver {

    /** The activity used by this object. */
    protected final Activity mActivity;

    /** The broadcast handler used to listen for tab change broadcasts. */
    protected final JSABroadcastHandler mBroadcastHandler;

    /** The navigate listener. */
    protected final OnNavigateListener mNavigateListener;



    /**
     * Creates a new instance.
     *
     * @param activity the activity
     * @param navigateListener the navigate listener
     */
    public JSATabInnerMixin(Activity activity, OnNavigateListener navigateListener) {
        if (activity == null)
            throw new IllegalArgumentException("activity cannot be null");
        if (navigateListener == null)
            throw new IllegalArgumentException("navigate listener cannot be null");
        // The handler is built with this object as its receiver before the fields below are
        // assigned, so a broadcast delivered synchronously during startHandling would see null
        // fields.
        mBroadcastHandler = new JSABroadcastHandler(activity, this);
        mBroadcastHandler.addAction("tabChanged");
        // Handling starts as soon as the mixin is constructed; callers only need startHandling
        // after an explicit stopHandling.
        mBroadcastHandler.startHandling();
        mNavigateListener = navigateListener;
        mActivity = activity;
    }



    //
    // JSABroadcastReceiver Members
    //

    public void onReceiveBroadcast(String action, Intent data) {

        // handle broadcast

        View contentView = mActivity.findViewById(android.R.id.content);
        // With no content view there is nothing to match the broadcast's view ids against, so the
        // broadcast is ignored.
        if (contentView == null)
            return;

        // Missing extras fall back to 0 for ids and -1 for indices; a tab host id of 0 is passed
        // on unchanged to the extended listener.
        int tabHostId = data.getIntExtra("tabHostId", 0);
        String oldTabTag = data.getStringExtra("oldTag");
        String newTabTag = data.getStringExtra("newTag");
        int oldIndex = data.getIntExtra("oldIndex", -1);
        int newIndex = data.getIntExtra("newIndex", -1);
        int oldContentViewId = data.getIntExtra("oldViewId", 0);
        int newContentViewId = data.getIntExtra("newViewId", 0);

        // The general onNavigate callback fires for every broadcast, whether or not this
        // activity's content is the old or new tab.
        OnExtendedNavigateListener extendedNavigateListener = getExtendedNavigateListener();
        if (extendedNavigateListener != null)
            extendedNavigateListener.onNavigate(tabHostId, oldTabTag, newTabTag, oldIndex, newIndex);

        // Tab views are identified by identity hash code, so the sender must put
        // System.identityHashCode of the same view object into oldViewId and newViewId for either
        // flag to be true.
        boolean isOldContentView = System.identityHashCode(contentView) == oldContentViewId;
        boolean isNewContentView = System.identityHashCode(contentView) == newContentViewId;
        // Leaving the old tab reports the tag being moved to, and the plain callback runs before
        // the extended one.
        if (isOldContentView)
            mNavigateListener.onNavigateFrom(newTabTag);
        if (isOldContentView && extendedNavigateListener != null)
            extendedNavigateListener.onNavigateFrom(tabHostId, newTabTag, newIndex);
        // Arriving at the new tab reports the tag being left, so onNavigateTo receives oldTag and
        // onNavigateFrom receives newTag.
        if (isNewContentView)
            mNavigateListener.onNavigateTo(oldTabTag);
        if (isNewContentView && extendedNavigateListener != null)
            extendedNavigateListener.onNavigateTo(tabHostId, oldTabTag, oldIndex);

    }



    /**
     * Gets cast to an extended navigate listener.
     *
     * @return the cast navigate listener
     */
    protected OnExtendedNavigateListener getExtendedNavigateListener() {
        // Returns null unless the listener passed to the constructor also implements the extended
        // interface.
        return !(mNavigateListener instanceof OnExtendedNavigateListener)
                ? null
                : (OnExtendedNavigateListener)mNavigateListener;
    }



    /**
     * Starts handling broadcasts.
     *
     */
    public void startHandling() {
        // Delegates to the broadcast handler; pair with stopHandling when the activity is paused
        // or destroyed.
        mBroadcastHandler.startHandling();
    }



    /**
     * Stops handling broadcasts.
     *
     */
    public void stopHandling() {
        mBroadcastHandler.stopHandling();
    }



    /**
     * A listener that receives tab navigation callbacks.
     *
     */
    public static interface OnNavigateListener {

        /**
         * Called when navigated to, from another tab.
         *
         * @param oldTag the old tab tag
         */
        public void onNavigateTo(String oldTag);

        /**
         * Called when navigated from, to another tab.
         *
         * @param newTag the new tab tag
         */
        public void onNavigateFrom(String newTag);

    }



    /**
     * A simple implementation of the navigate listener interface whose methods do nothing.
     * Intended to be used as the base class in anonymous declarations (so that only the required
     * methods need to be overriden).
     *
     */
    public static class SimpleOnNavigateListener implements OnNavigateListener {

        public void onNavigateTo(String oldTag) {
            // do nothing
        }

        public void onNavigateFrom(String newTag) {
            // do nothing
        }

    }



    /**
     * An extended version of the navigate listener interface.
     *
     */
    public static interface OnExtendedNavigateListener extends OnNavigateListener {

        /**
         * Called when navigated to, from another tab.
         *
         * @param tabHostId the tab host id
         * @see #onNavigateTo(String)
         */
        public void onNavigateTo(int tabHostId, String oldTag, int oldIndex);

        /**
         * Called when navigated from, to another tab.
         *
         * @param tabHostId the tab host id
         * @see #onNavigateFrom(String)
         */
        public void onNavigateFrom(int tabHostId, String newTag, int newIndex);

        /**
         * Called on navigation (before {@link #onNavigateTo(int, String, int)} and
         * {@link #onNavigateFrom(int, String, int)}).
         *
         * @param tabHostId the tab host id
         * @param oldTag the old tab tag
         * @param newTag the new tab tag
         * @param oldIndex the old index
         * @param newIndex the new index
         */
        public void onNavigate(int tabHostId,
                               String oldTag,
                               String newTag,
                               int oldIndex,
                               int newIndex);

    }



    /**
     * A simple implementation of the extended navigate listener interface whose methods do nothing.
     * Intended to be used as the base class in anonymous declarations (so that only the required
     * methods need to be overriden).
     *
     */
    public static class SimpleOnExtendedNavigateListener implements OnExtendedNavigateListener {

        public void onNavigate(int tabHostId,
                               String oldTag,
                               String newTag,
                               int oldIndex,
                               int newIndex) {
            // do nothing
        }

        public void onNavigateFrom(int tabHostId,
                                   String newTag,
                                   int newIndex) {
            // do nothing
        }

        public void onNavigateTo(int tabHostId,
                                 String oldTag,
                                 int oldIndex) {
            // do nothing
        }

        public void onNavigateTo(String oldTag) {
            // do nothing

        }

        public void onNavigateFrom(String newTag) {
            // do nothing
        }

    }

}
