/*
 * Binds the four views FragmentMapList uses from a given source through ButterKnife's Finder, then
 * clears them again. inject looks up each id with findRequiredView, whose description string names
 * the field if the view is absent. It casts the spinner, list and row to their field types, while
 * the spacer stays a plain View.
 */
package com.brarenor.quickmuni;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import butterknife.ButterKnife;

public class FragmentMapList$$ViewInjector<T extends FragmentMapList> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.spinnerMapAgency, "field 'mSpinner'");
    target.mSpinner = finder.castView(view, R.id.spinnerMapAgency, "field 'mSpinner'");
    view = finder.findRequiredView(source, R.id.listMaps, "field 'mListMaps'");
    target.mListMaps = finder.castView(view, R.id.listMaps, "field 'mListMaps'");
    view = finder.findRequiredView(source, R.id.agencyPickerRow, "field 'mAgencyRow'");
    target.mAgencyRow = finder.castView(view, R.id.agencyPickerRow, "field 'mAgencyRow'");
    view = finder.findRequiredView(source, R.id.mapListSpacer, "field 'mAgencySpacer'");
    target.mAgencySpacer = view;
  }

  /**
   * Nulls the same four fields that inject set, so the fragment keeps no references to views from
   * a destroyed layout.
   */
  @Override public void reset(T target) {
    target.mSpinner = null;
    target.mListMaps = null;
    target.mAgencyRow = null;
    target.mAgencySpacer = null;
  }
}
