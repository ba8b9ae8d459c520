/*
 * Turns a trips-for-route response into Vehicle objects. Each entry's status supplies the vehicle
 * id, position and orientation, and the references block supplies trip directions.
 */
package com.brarenor.quickmuni;

import com.brarenor.quickmuni.Db.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class OBAVehicleParser {
  private final ArrayList<Vehicle> mVehicles = new ArrayList<Vehicle>();

  public final ArrayList<Vehicle> getVehicles() {
    return mVehicles;
  }

  /**
   * Returns false only when data or its list is missing, which includes a null json throwing
   * inside the first try. Otherwise returns true, even with no vehicles.
   */
  protected boolean parseBody(JSONObject json) {
    JSONObject data;
    JSONArray vehicles;
    try {
      data = json.getJSONObject("data");
      vehicles = data.getJSONArray("list");
    } catch (Exception e) {
      return false;
    }
      HashMap<String, String> trips = new HashMap<String, String>();
      JSONArray trips_array;
      String id, head, dir;
      // Maps a trip id to its directionId. Errors are swallowed, which can leave the map partly or
      // fully empty.
      try {
        JSONObject data_ref = data.getJSONObject("references");
        trips_array = data_ref.getJSONArray("trips");
        for (int t = 0; t < trips_array.length(); t++) {
          JSONObject elem = trips_array.getJSONObject(t);
          id = elem.getString("id");
          dir = elem.getString("directionId");
          head = elem.optString("tripHeadsign");
          trips.put(id, dir);
        }
      } catch (Exception ex) {

      }
        for (int i = 0; i < vehicles.length(); i++)  {
          // Each vehicle has its own try, so a malformed entry is skipped and the rest are kept.
          try {
            JSONObject elem = vehicles.getJSONObject(i);
            final String pred_trip = elem.getString("tripId");
            final JSONObject status = elem.getJSONObject("status");
            final String vehicleId = status.getString("vehicleId");
            final JSONObject loc = status.getJSONObject("position");

            final double rawLat = loc.getDouble("lat");
            final double rawLon = loc.getDouble("lon");
            final double rawHead = status.getDouble("orientation");
            // An orientation of 30.7 truncates to 30 and gives a theta of 60. An orientation of
            // 120 gives -30.
            final int theta = 90 - (int) rawHead;
            final String tripDir = trips.get(pred_trip);
            // A vehicle whose trip has no known direction gets "0".
            final String vehic_dir = tripDir == null ? "0" : tripDir;

            final Vehicle vehic = new Vehicle(vehicleId, vehicleId,
                vehic_dir, (int) (rawLat * 1E6), (int) (rawLon * 1E6), 0, theta, true);

            mVehicles.add(vehic);

          } catch (Exception e) {

          }
        }
      return true;
  }
}
