/*
 * Implements the QueryHelper operations against a JSON bus-time web service. Each method builds a
 * request URL with PGHUriBuilder, fetches it through getJson, passes the result to one of the PGH
 * parsers, and then either writes the parsed data into the shared Db or returns it directly.
 * Database writes are serialized through the inherited semaphore, and every held section releases
 * it in a finally block so an exception cannot leave it taken. Per-route data is refreshed at most
 * once every fifteen minutes unless forced, while predictions and vehicle positions are fetched
 * live on every call and not stored here.
 */
package com.brarenor.quickmuni;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PGHHelper extends QueryHelper {
  public PGHHelper(Context context, Agency agency) {
      super(context, agency);
  }

  @Override
  Boolean getRoutes() {

      // The route list is downloaded and parsed before the semaphore is taken, so the lock is not
      // held while waiting on the network.
      String routes_url = PGHUriBuilder.buildRouteListUri(mAgency.getName()).toString();
      JSONObject json =  getJson(routes_url);
      PGHRouteListParser routesParser = new PGHRouteListParser();
      if (!routesParser.parseBody(json)) {
          return false;
      } else {

          // If the wait for the lock is interrupted, the method reports failure without touching
          // the database.
          try {
              semaphore.acquire();
          } catch (InterruptedException e) {
              return false;
          }
          try {
              LLog.d("DBLOCK", "~~getRoutes");
              db.setRoutes(routesParser.getRoutes());
          } finally {
              semaphore.release();
          }

          return true;
      }
  }

  @Override
  void fillDbForRoute(String agencyName, Db.Route route, boolean forceUpdate) {
      // 1. Download the directions and paths for that route
      // 2. Save it to the db
      try {
          // Unlike getRoutes, this method takes the lock before any download, so it stays held
          // across every request made for this route.
          semaphore.acquire();
      } catch (InterruptedException e) {
          return;
      }
      try {
          LLog.d("DBLOCK", "~~fillDbForRoute");
          final SQLiteDatabase dbw = db.getWritableDatabase();
          // The staleness check, the downloads and all writes run inside one transaction on dbw,
          // which the finally block below always ends.
          dbw.beginTransaction();
          try {
              // Fifteen minutes is 900,000 ms. If the stored update time is T and it is now T plus
              // ten minutes, the stored value is at least now minus 900,000, so the route is
              // skipped.
              final long DIRECTION_UPDATE_INTERVAL_MS = 1000 * 60 * 15;
              if (!forceUpdate && DatabaseUtils.longForQuery(
                      dbw, "SELECT last_direction_update_ms FROM Routes WHERE _id == ?",
                      new String[]{route.id + ""}) >= System.currentTimeMillis() - DIRECTION_UPDATE_INTERVAL_MS) {
                  // Returning before setTransactionSuccessful means endTransaction in the finally
                  // block ends the transaction without marking it successful.
                  return;
              }

              String direction_url = PGHUriBuilder.buildDirectionsUri(route.tag).toString();
              PGHDirectionsParser directionsParser = new PGHDirectionsParser();
              JSONObject json = getJson(direction_url);
              boolean ok = directionsParser.parseBody(json);
              if (!ok) {
                  return;
              }
              Map<String, Db.Direction> directions = new HashMap<String, Db.Direction>();
              Set<String> direction_tags = directionsParser.getDirections();
              // Each direction tag gets its own stops request. A direction whose stops fail to
              // parse is left out of the map, while the other directions are still saved.
              for (String dir_tag : direction_tags) {
                  final String stops_url = PGHUriBuilder.buildStopsUri(route.tag, dir_tag).toString();
                  final PGHStopsParser stopsParser = new PGHStopsParser();
                  json = getJson(stops_url);
                  final boolean stops_ok = stopsParser.parseBody(json);
                  if (stops_ok) {
                      ArrayList<Db.Stop> stops = stopsParser.getStops();
                      for (Db.Stop s : stops) {
                          db.addStop(s, route.id);
                      }
                      // The map key joins the route's string form and the direction tag with an
                      // underscore. The tag itself is passed as both name and title.
                      final String tag = route + "_" + dir_tag;
                      directions.put(tag, new Db.Direction(stops.size(), tag, dir_tag, dir_tag, true, stops));
                  }
              }
              db.setDirections(route.id, directions);

              // 2. Now do paths
              final String paths_url = PGHUriBuilder.buildPathsUri(route.tag).toString();
              final PGHPathParser pathParser = new PGHPathParser();
              json = getJson(paths_url);
              ok = pathParser.parseBody(json);
              // The timestamp update and setTransactionSuccessful happen only when the paths
              // parse, so a failed paths request leaves the transaction unmarked and the next call
              // downloads again regardless of the interval.
              if (ok) {
                  // Old paths for the route are erased before the new ones are added, so repeated
                  // refreshes do not pile up duplicate paths.
                  db.erasePaths(route.tag);
                  LLog.i("QuickMuni", "   --> Saving " + pathParser.getPaths().size() + " paths for the " + route.name);
                  for (int i = 0; i < pathParser.getPaths().size(); i++) {
                      db.addPath(route.tag, pathParser.getPaths().get(i));
                  }

                  ContentValues new_values = new ContentValues(1);
                  new_values.put("last_direction_update_ms", System.currentTimeMillis());
                  dbw.update("Routes", new_values, "_id = ?", new String[]{"" + route.id});
                  dbw.setTransactionSuccessful();
              }

          } finally {
              dbw.endTransaction();
          }
      } finally {
          semaphore.release();
      }
  }

    @Override
    StopPrediction
    getPredictionsFromNextMuni(String agencyName, String stopId) {
        StopPrediction p = null;
        PGHPredictionParser pp = new PGHPredictionParser();

        LLog.i("QuickMuni", "~~ Querying stops: " + stopId);

        boolean ok = false;

        {
            // A single stop still goes through the multi-prediction URL, which asks for at most 20
            // predictions.
            Uri query_url = PGHUriBuilder.buildMultiPredictionUri(agencyName, stopId);
            LLog.i("QuickMuni", "~~ Fetching: " + query_url);

            JSONObject json = getJson(query_url.toString());

            // A null response leaves ok false, so the method returns null instead of an empty
            // prediction.
            if (json == null) {
                LLog.i("QuickMuni", "~~ got null. sadface!");
            } else {
                    if (pp.parseBody(json)) {
                        ok = true;
                    }
            }
        }

        if (ok) {
            p = cleanUpPredictions(pp, stopId);
        }


        return p;
    }

    @Override
    StopPrediction
    getMultiPredictionsFromNextMuni(String agencyName, String stopString) {
        boolean ok = false;
        PGHPredictionParser pp = new PGHPredictionParser();

        // Extract the stop ids
        Set<String> stopIds = new HashSet<>();
        // Entries are separated by ":" and each keeps only the text after its "|". For example,
        // "A|123:B|456" yields the stop ids 123 and 456.
        String[] stops = stopString.split(":");
        for (int i = 0; i < stops.length; i++) {
            // When an entry has no "|", indexOf returns -1 and the substring starts at 0, so the
            // whole entry is used as the id.
            stopIds.add(stops[i].substring(stops[i].indexOf("|")+1));
        }

        LLog.i("QuickMuni", "~~ Querying stops: " + stopIds);

        // Duplicate ids were already collapsed by the set. One request is sent per distinct stop,
        // and all the results accumulate in the single parser pp.
        for (String stopId : stopIds) {
            Uri query_url = PGHUriBuilder.buildMultiPredictionUri(agencyName, stopId);
            LLog.i("QuickMuni", "~~ Fetching: " + query_url);

            JSONObject json = getJson(query_url.toString());

            if (json != null) {
                if (pp.parseBody(json)) {
                    ok = true;
                }
            }
        }

        // The result is non-null if at least one stop's response parsed; stops that failed
        // contribute nothing.
        if (ok) {
            // The full original stop string, not the extracted ids, is handed to
            // cleanUpPredictions.
            return cleanUpPredictions(pp, stopString);
        } else {
            return null;
        }
    }

    @Override
    Cursor queryVehicles(String agencyName, String routeTag, String directionTag) {
        String[] columns = {"_id", "route", "dir", 
                "lat", "lon", "age", "heading", "predictable" };

        MatrixCursor c = new MatrixCursor(columns);
        final JSONObject json = getJson(PGHUriBuilder.buildVehicleUri(agencyName, routeTag, directionTag).toString());

        final PGHVehicleParser parser = new PGHVehicleParser();
        boolean ok = parser.parseBody(json);
        // On a failed fetch or parse, the caller gets a cursor with the expected columns but no
        // rows.
        if (!ok) {
            return c;
        } else {
            int i = 0;
            for (Db.Vehicle v : parser.getVehicles()) {
                MatrixCursor.RowBuilder b = c.newRow();
                // The _id column is a running row index starting at 0, not the vehicle id.
                b.add(i);
                b.add(v.route);
                b.add(v.dir);
                b.add(v.lat);
                b.add(v.lon);
                b.add(v.age);
                b.add(v.heading);
                b.add(v.predictable);
                i += 1;
            }
        }
        return c;
  }
}
