package com.brarenor.quickmuni;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Runs per route, with routes in NaturalOrderComparator.HUMAN_ORDER.
 */
class SortedRouteMap extends TreeMap<String, ArrayList<Run>> {
    SortedRouteMap() {
        super(NaturalOrderComparator.HUMAN_ORDER);
    }
}
