/*
 * Pairs a direction label and its prediction group with the earliest arrival, comparing and
 * ordering buckets by that time alone.
 */
package com.brarenor.quickmuni;

import android.view.View;

class PredictionBucket implements Comparable<PredictionBucket> {
	public View directionText;
	public View predictions;
	public long arrival = 0;

	public int compareTo(PredictionBucket another) {
		if (arrival == another.arrival) return 0;
		return arrival < another.arrival ? -1 : 1;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PredictionBucket)) return false;
		return arrival == ((PredictionBucket) o).arrival;
	}
}
