/*
 * Parses the agency route list into Route objects. The map is keyed by route name and sorted by
 * NaturalOrderComparator.HUMAN_ORDER, so a later route with the same name replaces an earlier one.
 */
package com.brarenor.quickmuni;

import com.brarenor.quickmuni.Db.Route;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OBARouteListParser {
  private Map<String, Route> routes =
      new TreeMap<String, Route>(NaturalOrderComparator.HUMAN_ORDER);

  public final Map<String, Route> getRoutes() {
    return routes;
  }

  protected boolean parseBody(JSONObject json) {
    if (json == null) return false;
    try {
      JSONArray arr = json.getJSONObject("data").getJSONArray("list");
      for(int i = 0 ; i< arr.length() ; i++){
        JSONObject obj = arr.getJSONObject(i);
        String tag = obj.getString("id");
        String short_name = obj.getString("shortName");
        // The trailing " Line" is 5 characters, so "A Line" becomes "A". The long name then joins
        // it with the cleaned description, as "A-Description".
        if(short_name.endsWith(" Line")) {
          short_name = short_name.substring(0, short_name.length()-5);
        }
        String long_name = short_name + "-" + cleanDescription(obj.getString("description"));
        // The list index i is passed as the route's first value.
        Route route = new Route(i, 1, tag, long_name, 0L, short_name);
        routes.put(route.name, route);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  String cleanDescription(String badDesc) {
    return Util.capitalize(badDesc, null);
  }

}
