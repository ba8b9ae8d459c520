/*
 * Binds WelcomeActivity's pager, Skip and Next buttons and three dot images from the layout,
 * failing if any one is missing. Skip calls endWelcome and Next calls clickedNextOrDone through
 * debouncing listeners, which drop clicks that follow too closely. reset nulls every bound field
 * so the destroyed activity's views are released.
 */
package com.brarenor.quickmuni;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class WelcomeActivity$$ViewInjector<T extends WelcomeActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.welcome_viewpager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) finder.castView(view, R.id.welcome_viewpager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.btnSkip, "field 'mBtnSkip' and method 'endWelcome'");
    target.mBtnSkip = (Button) finder.castView(view, R.id.btnSkip, "field 'mBtnSkip'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.endWelcome();
      }
    });
    view = finder.findRequiredView(source, R.id.btnNext, "field 'mBtnNext' and method 'clickedNextOrDone'");
    target.mBtnNext = (Button) finder.castView(view, R.id.btnNext, "field 'mBtnNext'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.clickedNextOrDone();
      }
    });
    // The dots list keeps layout order from imgWelcome1 to imgWelcome3, so index i is the dot for
    // page i.
    target.mDots = ButterKnife.Finder.listOf(
        finder.<ImageView>findRequiredView(source, R.id.imgWelcome1, "field 'mDots'"), 
        finder.<ImageView>findRequiredView(source, R.id.imgWelcome2, "field 'mDots'"), 
        finder.<ImageView>findRequiredView(source, R.id.imgWelcome3, "field 'mDots'"));
  }

  @Override public void reset(T target) {
    target.mViewPager = null;
    target.mBtnSkip = null;
    target.mBtnNext = null;
    target.mDots = null;
  }
}
