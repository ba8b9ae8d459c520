/*
 * Binds the progressRegion view to the activity's mProgressBar field, failing if the layout lacks
 * it, and clears the field on reset so the view is released.
 */
package com.brarenor.quickmuni;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

public class SwitchRegionActivity$$ViewInjector<T extends SwitchRegionActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progressRegion, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) finder.castView(view, R.id.progressRegion, "field 'mProgressBar'");
  }

  @Override public void reset(T target) {
    target.mProgressBar = null;
  }
}
