/*
 * Callback for the end of fetching, given a count of extra cards.
 */
package com.brarenor.quickmuni;

interface PredictionLooper {
	public void finishedFetching(int extraCards);
}
