/*
 * Parses the JSON route list into Db.Route objects held in a TreeMap keyed by route name. The
 * map's comparator sorts the names in human order rather than plain string order.
 */
package com.brarenor.quickmuni;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PGHRouteListParser {
    private Map<String, Db.Route> routes;

    public PGHRouteListParser() {
        // The comparator sorts route names in human order rather than character by character.
        routes = new TreeMap<String, Db.Route>(NaturalOrderComparator.HUMAN_ORDER);
    }

    public final Map<String, Db.Route> getRoutes() {
        return routes;
    }

    protected boolean parseBody(JSONObject jsonObject) {
        // A null response fails the parse, so getRoutes returns false and does not touch the
        // database.
        if (jsonObject == null) return false;
        try {
            JSONArray route_array = jsonObject.getJSONObject("bustime-response")
                    .getJSONArray("routes");
            for (int i = 0; i < route_array.length(); i++) {
                // fields: rt, rtnm, rtclr
                final JSONObject rt = route_array.getJSONObject(i);
                final String tag = rt.getString("rt");
                final String descr = rt.getString("rtnm");
                final String color = rt.getString("rtclr");
                // Replacing " - " with "-" and then "-" with " - " gives every hyphen single
                // spaces on both sides, so "A-B" and "A - B" end up the same. The loop index
                // becomes the route's first constructor argument, and the name is the tag, a
                // hyphen and the capitalized description.
                final Db.Route route = new Db.Route(i, 1, tag, tag + "-" + Util.capitalizeFully(descr.replace(" - ", "-").replace("-", " - "), " -"), 0L, tag);
                // Routes with the same built name overwrite each other, and the later one in the
                // response wins.
                routes.put(route.name, route);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    String cleanDescription(String descr) {
        return Util.capitalize(descr, null);
    }

}
