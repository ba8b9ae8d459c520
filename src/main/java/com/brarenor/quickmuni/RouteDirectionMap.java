/*
 * A HashMap from a string key to an insertion-ordered map of Db.LongPrediction values. It is
 * tagged with a route tag, a route name and a stop title, and toString returns only the route
 * name.
 */
package com.brarenor.quickmuni;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

class RouteDirectionMap extends HashMap<String, LinkedHashMap<String, Db.LongPrediction>> implements Serializable {
    private static final long serialVersionUID = 8731232632220834082L;
    public String route_tag;
    public String route_name;
    public String stop_title;

    public RouteDirectionMap(String route_tag, String route_name, String stop_title) {
        super();
        this.route_tag = route_tag;
        this.route_name = route_name;
        this.stop_title = stop_title;
    }

    @Override
    public String toString() {
        return this.route_name;
    }
}
