/*
 * Parses a JSON vehicles response into Db.Vehicle objects, converting coordinates to integer
 * microdegrees and the heading to an int. Vehicles whose numbers fail to parse are skipped. A
 * missing field or a broken envelope fails the whole parse, and the helper then returns an empty
 * cursor.
 */
package com.brarenor.quickmuni;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class PGHVehicleParser {
    private final ArrayList<Db.Vehicle> vehicles = new ArrayList<Db.Vehicle>();

    public final ArrayList<Db.Vehicle> getVehicles() {
        return vehicles;
    }

    protected boolean parseBody(JSONObject jsonObject) {
        try {
            // A null response throws here, which ends in the outer catch and a false result.
            JSONObject response = jsonObject.getJSONObject("bustime-response");
            JSONArray vehiclesForRoute = response
                    .getJSONArray("vehicle");
            for (int i = 0; i < vehiclesForRoute.length(); i++) {
                JSONObject vehicle = vehiclesForRoute
                        .getJSONObject(i);

                String vid = vehicle.getString("vid");
                String route = vehicle.getString("rt");
                // The destination field "des" is what gets stored as the vehicle's direction.
                String direction = vehicle.getString("des");
                String lat_s = vehicle.getString("lat");
                String lon_s = vehicle.getString("lon");
                String heading_s = vehicle.getString("hdg");
                try {
                    // The coordinates are parsed as float before scaling, so precision is limited.
                    // For example, "40.4406" gives roughly 40440600, and the cast truncates toward
                    // zero.
                    int lat = (int) (1E6 * Float.parseFloat(lat_s));
                    int lon = (int) (1E6 * Float.parseFloat(lon_s));
                    // Age is always 0, and predictable below always ends up true, because neither
                    // value is read from the response.
                    int age = Integer.parseInt("0");
                    // A heading that is not an integer, such as "12.5", throws and skips this
                    // vehicle only.
                    int heading = Integer.parseInt(heading_s);
                    String predictable_s = "true";

                    boolean predictable = false;
                    predictable |= predictable_s.equals("true");
                    final Db.Vehicle v = new Db.Vehicle(vid, route, direction,
                            lat, lon, age, heading, predictable);
                    vehicles.add(v);
                } catch (Exception e) {
                    // These are sometimes garbage
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }
}
