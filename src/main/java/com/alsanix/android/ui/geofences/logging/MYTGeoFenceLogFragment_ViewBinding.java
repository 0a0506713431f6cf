/*
 * Connects MYTGeoFenceLogFragment's two bound fields to views found in an inflated layout, and
 * clears them again on unbind. The constructor fails if either view is missing or if the empty
 * view is not a TextView. unbind may run only once; a second call throws because the target
 * reference is already dropped.
 */
package com.alsanix.android.ui.geofences.logging;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsanix.android.R;

public class MYTGeoFenceLogFragment_ViewBinding<T extends MYTGeoFenceLogFragment> implements Unbinder {
  protected T target;

  @UiThread
  public MYTGeoFenceLogFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mParentContainer = Utils.findRequiredView(source, R.id.parent_container, "field 'mParentContainer'");
    target.mEmptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'mEmptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mParentContainer = null;
    target.mEmptyView = null;

    this.target = null;
  }
}
