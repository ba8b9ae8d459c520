/*
 * Turns a JSON stops response into Db.Stop objects, numbering each stop from a counter shared by
 * all instances. One parser is used per route direction.
 */
package com.brarenor.quickmuni;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// This class is not thread-safe
class PGHStopsParser {
    /**
     * Stops accumulate across calls, so the helper creates a new parser for each direction.
     */
    ArrayList<Db.Stop> mStops = new ArrayList<>();

    public final ArrayList<Db.Stop> getStops() {
        return mStops;
    }

    /**
     * This counter is static, so numbering carries on across parsers and routes. With two
     * directions of 3 and 4 stops parsed from a fresh start, the ids are 0–2 and then 3–6.
     */
    static int sStopId = 0;

    protected boolean parseBody(JSONObject jsonObject) {
        try {
            // A null response throws here and is caught below, so the method returns false.
            JSONArray stops = jsonObject.getJSONObject("bustime-response").getJSONArray("stops");

            for (int i = 0; i < stops.length(); i++) {
                JSONObject stop = stops.getJSONObject(i);
                final String stop_tag = stop.getString("stpid");
                final String s_name = stop.getString("stpnm");
                final double lat = stop.getDouble("lat");
                final double lon = stop.getDouble("lon");
                // The counter advances only for stops that are added. If a later stop fails,
                // earlier ones remain in mStops and keep their ids, but false is returned.
                mStops.add(new Db.Stop(sStopId++, stop_tag, s_name, lat, lon));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
