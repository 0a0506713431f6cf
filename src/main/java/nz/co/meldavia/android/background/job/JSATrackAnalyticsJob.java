/*
 * Turns analytics requests packed into a bundle into calls on abstract tracking methods that a
 * subclass implements. The static builders write an action name and its arguments under fixed
 * keys. execute reads the action back and dispatches to trackPageView, trackEvent or one of the
 * two setCustomVar overloads. It returns true when an action was dispatched and false for an
 * absent or unknown action.
 */
package nz.co.meldavia.android.background.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAObjectUtil;

public abstract class JSATrackAnalyticsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    /**
     * Scope values a caller can pass to the four-argument buildBundleSetCustomVar; they are stored
     * and forwarded unchanged.
     */
    public static final int CUSTOM_VAR_SCOPE_VISITOR_LEVEL = 1;
    public static final int CUSTOM_VAR_SCOPE_SESSION_LEVEL = 2;
    public static final int CUSTOM_VAR_SCOPE_PAGE_LEVEL = 3;

    public static final int MAX_CUSTOM_VARS = 5;

    /**
     * Key for which of the three action names below the bundle carries.
     */
    protected static final String ANALYTICS_ACTION = "analytics_action";

    protected static final String ANALYTICS_ACTION_TRACK_PAGE_VIEW = "analytics_action_track_page_view";
    protected static final String ANALYTICS_ACTION_TRACK_EVENT = "analytics_action_track_event";
    protected static final String ANALYTICS_ACTION_SET_CUSTOM_VAR = "analytics_action_set_custom_var";

    protected static final String PAGE = "page";

    protected static final String CATEGORY = "category";
    protected static final String ACTION = "action";
    protected static final String LABEL = "label";
    /**
     * VALUE is shared: trackEvent stores an int under it and setCustomVar a String, so each action
     * reads it with the matching getter.
     */
    protected static final String VALUE = "value";

    protected static final String INDEX = "index";
    protected static final String NAME = "name";
    protected static final String SCOPE = "scope";

    public static Bundle buildBundleTrackEvent(String category, String action, String label, int value)
    {
        Bundle requestInfo = new Bundle();

        requestInfo.putString(ANALYTICS_ACTION, ANALYTICS_ACTION_TRACK_EVENT);

        requestInfo.putString(CATEGORY, category);
        requestInfo.putString(ACTION, action);
        requestInfo.putString(LABEL, label);
        requestInfo.putInt(VALUE, value);

        return requestInfo;
    }

    public static Bundle buildBundleTrackPageView(String page)
    {
        Bundle requestInfo = new Bundle();

        requestInfo.putString(ANALYTICS_ACTION, ANALYTICS_ACTION_TRACK_PAGE_VIEW);

        requestInfo.putString(PAGE, page);

        return requestInfo;
    }

    public static Bundle buildBundleSetCustomVar(int index, String name, String value)
    {
        Bundle requestInfo = new Bundle();

        requestInfo.putString(ANALYTICS_ACTION, ANALYTICS_ACTION_SET_CUSTOM_VAR);

        requestInfo.putInt(INDEX, index);
        requestInfo.putString(NAME, name);
        requestInfo.putString(VALUE, value);

        return requestInfo;
    }

    /**
     * Adding SCOPE is what makes execute choose the four-argument setCustomVar.
     */
    public static Bundle buildBundleSetCustomVar(int index, String name, String value, int scope)
    {
        Bundle requestInfo = buildBundleSetCustomVar(index, name, value);

        requestInfo.putInt(SCOPE, scope);

        return requestInfo;
    }

    @Override
    public Boolean execute(Context context, Bundle requestInfo, Handler handler) throws Exception
    {
        String analyticsAction = requestInfo.getString(ANALYTICS_ACTION);

        // Checked in the order page view, event, custom variable; the first match is dispatched.
        if (JSAObjectUtil.equals(analyticsAction, ANALYTICS_ACTION_TRACK_PAGE_VIEW))
        {
            String page = requestInfo.getString(PAGE);

            trackPageView(page);
        }
        else if (JSAObjectUtil.equals(analyticsAction, ANALYTICS_ACTION_TRACK_EVENT))
        {
            String category = requestInfo.getString(CATEGORY);
            String action = requestInfo.getString(ACTION);
            String label = requestInfo.getString(LABEL);
            // getInt yields 0 if VALUE was not stored as an int.
            int value = requestInfo.getInt(VALUE);

            trackEvent(category, action, label, value);
        }
        else if (JSAObjectUtil.equals(analyticsAction, ANALYTICS_ACTION_SET_CUSTOM_VAR))
        {
            // The presence of SCOPE, not its value, chooses the overload; without it the
            // three-argument form is called and no scope is passed.
            if (requestInfo.containsKey(SCOPE))
            {
                setCustomVar(requestInfo.getInt(INDEX), requestInfo.getString(NAME), requestInfo.getString(VALUE), requestInfo.getInt(SCOPE));
            }
            else
            {
                setCustomVar(requestInfo.getInt(INDEX), requestInfo.getString(NAME), requestInfo.getString(VALUE));
            }
        }
        else
        {
            // Missing or unknown action: nothing is tracked, and the result is false rather than
            // an exception.
            return false;
        }

        return true;
    }

    protected abstract void trackPageView(String page);

    protected abstract void trackEvent(String category, String action, String label, int value);

    protected abstract void setCustomVar(int index, String name, String value, int scope);

    protected abstract void setCustomVar(int index, String name, String value);
}
