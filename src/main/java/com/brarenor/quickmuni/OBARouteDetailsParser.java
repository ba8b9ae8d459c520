/*
 * Parses a route's stop-details response into stops keyed by stop id, directions keyed by tag, and
 * decoded path shapes. Stops are read from the references block first, because each direction
 * group resolves its stop ids against them.
 */
package com.brarenor.quickmuni;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.brarenor.quickmuni.Db.Direction;
import com.brarenor.quickmuni.Db.Stop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OBARouteDetailsParser {
  /**
   * Shared by all instances and never reset, so stop ids keep rising across every parse in the
   * process.
   */
  static int sStopId = 0;
  Map<String,Stop> mStops = new HashMap<String, Stop>();
  Map<String,Direction> mDirs = new LinkedHashMap<String, Direction>();
  ArrayList<ArrayList<Point>> mPaths = new ArrayList<ArrayList<Point>>();


  protected boolean parseBody(JSONObject json) {
    if (json == null) return false;
    try {

      JSONObject data = json.getJSONObject("data");
      JSONArray stop_list = data.getJSONObject("references").getJSONArray("stops");
      for (int i = 0; i < stop_list.length(); ++i) {
        JSONObject element = stop_list.getJSONObject(i);
        String tag =  element.getString("id");
        String title = element.getString("name");
        double rawLatitude = element.getDouble("lat");
        double rawLongitude = element.getDouble("lon");
        Stop stop = new Stop(sStopId++, tag, title, rawLatitude, rawLongitude);
        mStops.put(tag,stop);

      }

      JSONObject entry = data.getJSONObject("entry");
      String route_id = entry.getString("routeId");

      JSONArray groupings = entry.getJSONArray("stopGroupings");
      // Only the first stop grouping is read.
      JSONArray groups = groupings.getJSONObject(0).getJSONArray("stopGroups");
      // Keyed by title, so directions are sorted alphabetically. A later group with the same title
      // replaces an earlier one.
      TreeMap<String,Direction> direction_set = new TreeMap<String,Direction>();
      for(int i = 0 ; i<groups.length() ; i++) {
        JSONObject element = groups.getJSONObject(i);
        String direction = element.getJSONObject("name").getJSONArray("names").getString(0);
        direction = Util.capitalizeFully(direction, null);
        JSONArray stop_ids = element.getJSONArray("stopIds");
        String dir_tag = element.getString("id");
        ArrayList<Stop> stopList = new ArrayList<Stop>();
        for(int j = 0 ; j< stop_ids.length()  ; j++) {
          String id = stop_ids.getString(j);
          Stop stop = mStops.get(id);
          // Ids absent from references are dropped from stopList. The count given to Direction is
          // still the full stop_ids length.
          if(stop != null) {
            stopList.add(stop);
          }
        }
        // Group "0" on route "R" becomes tag "R_0".
        dir_tag = route_id + "_" + dir_tag;
        direction_set.put(direction, new Direction(stop_ids.length(), dir_tag, direction, direction, true, stopList));

        JSONArray polyline_array = element.getJSONArray("polylines");
        for(int j =0 ; j<polyline_array.length() ; j++) {
          JSONObject polyline = polyline_array.getJSONObject(j);

          String encodedString = polyline.getString("points");

          List<LatLng> list = Util.decodePolyLine(encodedString);
          ArrayList<Point> latLon = new ArrayList<Point>();

          // Store coordinates as microdegrees
          for(int k = 0 ; k<list.size() ; k++) {
            LatLng pnt = list.get(k);
            // Latitude goes in x and longitude in y. 47.6062 becomes 47606200, truncated toward
            // zero.
            latLon.add(new Point((int)(pnt.latitude*1E6D),(int)(pnt.longitude*1E6D)));

          }
          // Paths from every group go into one flat list, not grouped by direction.
          mPaths.add(latLon);
        }
      }

      // The LinkedHashMap keeps the alphabetical title order while keying by tag.
      for(Direction dir : direction_set.values()) {
        LLog.i("Directions", "### DIR: " + dir.title);
        mDirs.put(dir.tag,dir);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }
}
