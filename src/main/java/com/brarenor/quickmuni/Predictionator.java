/*
 * Supplies predictions plus a map from direction tags to titles.
 */
package com.brarenor.quickmuni;

import java.util.List;
import java.util.Map;

interface Predictionator {
	public Map<String, String> getDirectionTag2Title();
	public List<Db.Prediction> getPredictions();
}
