/*
 * Looks up the geofence log activity's tab layout and view pager by id after the parent binding
 * has run, and clears both fields again on unbind.
 */
package com.alsanix.android.ui;

import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.internal.Utils;

import com.alsanix.android.R;

public class MYTGeofenceLogActivity_ViewBinding<T extends MYTGeofenceLogActivity> extends MYTAbstractActivity_ViewBinding<T>
{
    @UiThread
    public MYTGeofenceLogActivity_ViewBinding(T target, View source)
    {
        super(target, source);

        // findRequiredViewAsType throws an exception naming the field when the id is missing or
        // the view has a different type.
        target.mTabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabs'", TabLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.content_pager, "field 'mViewPager'", ViewPager.class);
    }

    @Override
    public void unbind()
    {
        MYTGeofenceLogActivity target = (MYTGeofenceLogActivity) this.target;

        super.unbind();

        // Nulling the fields after super.unbind drops the activity's references to its views.
        target.mTabs = null;
        target.mViewPager = null;
    }
}
