/*
 * Converts a JSON response listing route patterns into point lists, one list per pattern. Each
 * point stores latitude in x and longitude in y, both as integer microdegrees.
 */
package com.brarenor.quickmuni;

import android.graphics.Point;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This class is not thread-safe
class PGHPathParser {
    /**
     * Paths accumulate across parseBody calls, so the helper creates a fresh parser for each
     * route.
     */
    ArrayList<ArrayList<Point>> mPaths = new ArrayList<ArrayList<Point>>();

    public final ArrayList<ArrayList<Point>> getPaths() {
        return mPaths;
    }


    protected boolean parseBody(JSONObject jsonObject) {
        // A null response counts as a failed parse, which makes the caller skip saving paths.
        if (jsonObject == null) return false;
        try {
            JSONArray paths = jsonObject.getJSONObject("bustime-response")
                    .getJSONArray("ptr");
            for (int i = 0; i < paths.length(); ++i) {
                JSONObject path = paths.getJSONObject(i);
                JSONArray points = path.getJSONArray("pt");

                ArrayList<Point> current_path = new ArrayList<Point>();
                for (int j = 0; j < points.length(); ++j) {
                    JSONObject point = points.getJSONObject(j);
                    final double lat = point.getDouble("lat");
                    final double lon = point.getDouble("lon");
                    // Multiplying by 1E6 and casting truncates toward zero. For example, a
                    // latitude of 40.4406 becomes about 40440600.
                    current_path.add(new Point((int) (lat * 1E6), (int) (lon * 1E6)));
                }
                mPaths.add(current_path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
