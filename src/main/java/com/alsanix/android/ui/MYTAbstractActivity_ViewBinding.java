package com.alsanix.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsanix.android.R;

/**
 * Binds the optional toolbar of every activity without a binding of its own, since ButterKnife
 * falls back to the superclass binding; a layout without R.id.toolbar leaves the field null.
 */
public class MYTAbstractActivity_ViewBinding<T extends MYTAbstractActivity> implements Unbinder {
  /**
   * Cleared by unbind; protected so that subclass bindings reach the same target.
   */
  protected T target;

  @UiThread
  public MYTAbstractActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Optional lookup: a missing view gives null instead of an exception.
    target.mToolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, after target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Released so the activity holds no view after unbinding.
    target.mToolbar = null;

    this.target = null;
  }
}
