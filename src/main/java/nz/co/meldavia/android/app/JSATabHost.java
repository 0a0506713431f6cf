/*
 * TabHost that broadcasts a tabChanged intent through JSABroadcastSender whenever setCurrentTab
 * actually moves to a different tab. The intent carries this host's id from the jsaTabHostId
 * layout attribute, the old and new indices, identity hashes of each tab's content view, and the
 * old and new tags when they are present.
 */
package nz.co.meldavia.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;

public class JSATabHost extends TabHost {
    public static final String ACTION_TAB_CHANGED = "tabChanged";
    public static final String TAB_HOST_ID = "tabHostId";
    public static final String OLD_INDEX = "oldIndex";
    public static final String NEW_INDEX = "newIndex";
    public static final String OLD_VIEW_ID = "oldViewId";
    public static final String NEW_VIEW_ID = "newViewId";
    public static final String OLD_TAG = "oldTag";
    public static final String NEW_TAG = "newTag";

    /**
     * Stays 0 when the host is built from code or the attribute is absent, so hosts on the same
     * screen need distinct attribute values to be told apart.
     */
    protected int mTabHostId;

    public JSATabHost(Context context) {
        super(context);
    }
    public JSATabHost(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.JSATabHost );

        mTabHostId = a.getInt(R.styleable.JSATabHost_jsaTabHostId, 0);
        a.recycle();
    }

    @Override
    public void setCurrentTab(int index) {
        // The old state must be read before super.setCurrentTab replaces it.
        int oldIndex = getCurrentTab();
        View oldView = getCurrentView();
        String oldTag = getCurrentTabTag();

        super.setCurrentTab(index);

        // nothing to report if the tab did not change
        int newIndex = getCurrentTab();
        if(oldIndex == newIndex)
            return;

        View newView = getCurrentView();
        String newTag = getCurrentTabTag();

        Intent i = new Intent(ACTION_TAB_CHANGED);
        i.putExtra(TAB_HOST_ID, mTabHostId);
        i.putExtra(OLD_INDEX, oldIndex);
        i.putExtra(NEW_INDEX, newIndex);
        if(oldView != null)
            i.putExtra(OLD_VIEW_ID, System.identityHashCode(oldView.findViewById(android.R.id.content)));
        if(newView != null)
            i.putExtra(NEW_VIEW_ID, System.identityHashCode(newView.findViewById(android.R.id.content)));
        if(oldTag != null)
            i.putExtra(OLD_TAG, oldTag);
        if(newTag != null)
            i.putExtra(NEW_TAG, newTag);

        JSABroadcastSender.sendBroadcast(getContext(), i);
    }
}
