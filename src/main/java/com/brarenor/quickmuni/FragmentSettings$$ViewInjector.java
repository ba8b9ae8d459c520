/*
 * Binds FragmentSettings's annotated fields to the views in its inflated layout and connects the
 * region row's click to clickSelectRegion. inject must run after the layout exists. reset clears
 * the same fields when the view goes away, so the fragment keeps no stale views.
 */
package com.brarenor.quickmuni;

import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

// Generated code from Butter Knife. Do not modify!
public class FragmentSettings$$ViewInjector<T extends FragmentSettings> implements ButterKnife.Injector<T> {
  /**
   * Each lookup goes through finder against source, so the same code serves any container the
   * Finder can search. The quoted label names the field in the error raised when a required id is
   * absent.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnVibrate, "field 'mCheckBox'");
    target.mCheckBox = finder.castView(view, R.id.btnVibrate, "field 'mCheckBox'");
    view = finder.findRequiredView(source, R.id.txtRingtone, "field 'mRingtone'");
    target.mRingtone = finder.castView(view, R.id.txtRingtone, "field 'mRingtone'");
    view = finder.findRequiredView(source, R.id.btnGenerateDatabase, "field 'mBtnGenerateDatabase'");
    target.mBtnGenerateDatabase = finder.castView(view, R.id.btnGenerateDatabase, "field 'mBtnGenerateDatabase'");
    view = finder.findRequiredView(source, R.id.btnResetDatabase, "field 'mBtnResetDatabase'");
    target.mBtnResetDatabase = finder.castView(view, R.id.btnResetDatabase, "field 'mBtnResetDatabase'");
    // These two fields are declared as plain View, so the found view is stored without a cast.
    target.mBtnAlarmSound = finder.findRequiredView(source, R.id.layoutAlarmSound, "field 'mBtnAlarmSound'");
    target.mBtnAlarmVibrate = finder.findRequiredView(source, R.id.layoutAlarmVibrate, "field 'mBtnAlarmVibrate'");
    view = finder.findRequiredView(source, R.id.txtSelectedRegion, "field 'vSelectedRegion'");
    target.vSelectedRegion = finder.castView(view, R.id.txtSelectedRegion, "field 'vSelectedRegion'");
    view = finder.findRequiredView(source, R.id.layoutRegion, "method 'clickSelectRegion'");
    // The debouncing listener filters out rapid repeated taps on the region row before calling
    // clickSelectRegion.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickSelectRegion();
      }
    });
  }

  /**
   * Nulls every bound field; the click listener stays on the view itself.
   */
  @Override public void reset(T target) {
    target.mCheckBox = null;
    target.mRingtone = null;
    target.mBtnGenerateDatabase = null;
    target.mBtnResetDatabase = null;
    target.mBtnAlarmSound = null;
    target.mBtnAlarmVibrate = null;
    target.vSelectedRegion = null;
  }
}
