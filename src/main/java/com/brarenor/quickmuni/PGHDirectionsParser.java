package com.brarenor.quickmuni;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

class PGHDirectionsParser {
	private Set<String> directions;

	PGHDirectionsParser() {
		// HUMAN_ORDER decides both the sort order and which names count as duplicates, so
		// duplicate directions are stored once.
		directions = new TreeSet<>(NaturalOrderComparator.HUMAN_ORDER);
	}

	/**
	 * 
	 * @return the parsed directions, in natural order
	 */
	public final Set<String> getDirections() {
		return directions;
	}

	/**
	 * 
	 * @param jso
	 *            the json object holding the "bustime-response" with its "directions" array
	 * @return if the parsing was successful
	 */
	protected boolean parseBody(final JSONObject jso) {
		boolean ok = false;
		try {
			JSONObject body = jso.getJSONObject("bustime-response");
			JSONArray jsdirections = body.getJSONArray("directions");
			for (int i = 0; i < jsdirections.length(); ++i) {
				JSONObject jsdir = jsdirections.getJSONObject(i);
				String dir = jsdir.getString("dir");
				directions.add(dir);
			}
			// Set only when every entry parsed. After a failure, the directions added before the
			// error stay in the set.
			ok = true;
		} catch (Exception x) {
			x.printStackTrace();
		}
		return ok;
	}

}
