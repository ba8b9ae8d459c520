/*
 * Holds entries for one stop under string keys, ordered by a human-friendly comparator, and prints
 * as that stop's title.
 */
package com.brarenor.quickmuni;

import java.io.Serializable;
import java.util.TreeMap;

class CornerPredictionMap extends TreeMap<String, RouteDirectionMap> implements Serializable {
  private static final long serialVersionUID = -7109419099951901052L;
  String stop_title;

  public CornerPredictionMap(String t) {
    super(NaturalOrderComparator.HUMAN_ORDER);
    stop_title = t;
  }

  @Override
  public String toString() {
    return stop_title;
  }
}
