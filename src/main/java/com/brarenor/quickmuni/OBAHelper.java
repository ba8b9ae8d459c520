/*
 * Fetches route lists, route details, stop arrivals and live vehicle positions for an agency. Each
 * request URI comes from OBAUriBuilder, and the JSON response goes to the matching parser. Route
 * data is written to the local database. Both writing methods parse the network response before
 * taking the inherited semaphore, and release it in a finally block, so database writes run one at
 * a time. Predictions go through cleanUpPredictions, and vehicles come back as an in-memory
 * cursor.
 */
package com.brarenor.quickmuni;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brarenor.quickmuni.Db.Vehicle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class OBAHelper extends QueryHelper {
  public OBAHelper(Context context, Agency agency) {
    super(context, agency);
  }

  /**
   * Parsing happens before the lock, so the network wait never holds the semaphore. Returns false,
   * storing nothing, if parsing fails or the wait is interrupted.
   */
  @Override
  Boolean getRoutes() {
    final Uri uri = OBAUriBuilder.buildRouteListUri(mAgency.getName());
    final JSONObject j = getJson(uri.toString());
    OBARouteListParser parser = new OBARouteListParser();
    if(!parser.parseBody(j))
      return false;
    try {
      semaphore.acquire();
    } catch (InterruptedException e) {
      return false;
    }
    try {
      LLog.d("DBLOCK", "~~getRoutes");
      db.setRoutes(parser.getRoutes());
    } finally {
      semaphore.release();
    }
    return true;
  }

  /**
   * Refreshes stops, directions and path shapes for one route in a single transaction.
   * Interruption or a failed parse returns without writing anything.
   */
  @Override
  void fillDbForRoute(String agency, Db.Route route, boolean force) {
    try {
      semaphore.acquire();
    } catch (InterruptedException e) {
      return;
    }
    try {
      LLog.d("DBLOCK", "~~fillDbForRoute");
      final SQLiteDatabase db_raw = db.getWritableDatabase();
      db_raw.beginTransaction();
      try {
        // Skip the refresh if the directions were updated within the last 15 minutes
        if (!force) {
          String sql = "SELECT last_direction_update_ms FROM Routes WHERE _id == ?";
          String[] args = new String[] {""+route.id};
          long update_ms = DatabaseUtils.longForQuery(db_raw, sql, args);
          // The window is 60 * 15 * 1000 = 900000 ms. A route stamped 600000 ms ago is skipped,
          // and one stamped 1000000 ms ago is refreshed. Returning here never marks the
          // transaction successful, so endTransaction rolls it back.
          if (update_ms >= System.currentTimeMillis() - 60 * 15 * 1000)
            return;
        }

        OBARouteDetailsParser parser = new OBARouteDetailsParser();
        final Uri uri = OBAUriBuilder.buildRouteDetailsUri(mAgency.getName(),route.tag);
        JSONObject j = getJson(uri.toString());
        if(!parser.parseBody(j))
          return;
        for (Db.Stop stp : parser.mStops.values()) {
          db.addStop(stp, route.id);
        }

        Map<String, Db.Direction> dirs = parser.mDirs;
        db.setDirections(route.id, dirs);

        // Old shapes for the route tag are erased first, so the new paths replace them instead of
        // adding to them.
        db.erasePaths(route.tag);
        LLog.i("QuickMuni", "   --> Saving "+parser.mPaths.size()+" paths for the "+route.name);
        for (int i=0; i<parser.mPaths.size(); i++) {
          db.addPath(route.tag,parser.mPaths.get(i));
        }

        // The timestamp is reached only after every earlier step succeeded, so a refresh that
        // returned early is retried on the next call.
        final ContentValues updateValues =  new ContentValues(1);
        updateValues.put("last_direction_update_ms", System.currentTimeMillis());
        db_raw.update("Routes", updateValues, "_id = ?", new String[]{"" + route.id});
        db_raw.setTransactionSuccessful();
      } finally {
        db_raw.endTransaction();
      }
    } finally {
      semaphore.release();
    }
  }

  /**
   * Fetches arrivals for one stop. Returns null when the response is missing or does not parse.
   */
  @Override
  StopPrediction getPredictionsFromNextMuni(String agency, String stop_tag) {
    OBAPredictionParser parser = new OBAPredictionParser(mAgency);
    LLog.i("QuickMuni", "~~ Querying stops: "+ stop_tag);
      Uri uri = OBAUriBuilder.buildMultiPredictionUri(agency, stop_tag);
      LLog.i("QuickMuni", "~~ Fetching: "+ uri);
      JSONObject j = getJson(uri.toString());
      if(j == null) {
        LLog.i("QuickMuni", "~~ got null. sadface!");
        return null;
      }
      boolean success = parser.parseBody(j);
      if (!success)
        return null;
      return cleanUpPredictions(parser, stop_tag);

  }

  /**
   * Each colon-separated piece keeps only the text after "|". "5|1234:7|1234" yields the set
   * {1234}, so each distinct stop is fetched once. A piece without "|" stays whole, because
   * indexOf gives -1 and the substring starts at 0.
   */
  @Override
  StopPrediction getMultiPredictionsFromNextMuni(String agency, String stop_tag) {
    OBAPredictionParser parser = new OBAPredictionParser(mAgency);
    Set<String> stops = new HashSet<String>();
    String[] splits = stop_tag.split(":");
    for (int i = 0; i < splits.length; i++) {
      String stp = splits[i].substring(splits[i].indexOf("|") + 1);
      stops.add(stp);
    }

    boolean final_success = false;
    LLog.i("QuickMuni", "~~ Querying stops: "+stops);
      for (String stop : stops) {
        Uri uri = OBAUriBuilder.buildMultiPredictionUri(agency,stop);
        LLog.i("QuickMuni", "~~ Fetching: " + uri);
        JSONObject j = getJson(uri.toString());
        if (j != null) {
          // One parser collects every stop's results. parseBody comes first in the expression so
          // it still runs after an earlier success. Any single parsed response counts as success.
          final_success = parser.parseBody(j) || final_success;
        }
      }
    if (!final_success)
      return null;
    return cleanUpPredictions(parser, stop_tag);
  }

  /**
   * The _id column is a running index from 0. A failed fetch or parse yields an empty cursor, not
   * null.
   */
  @Override
  Cursor queryVehicles(String agency, String route, String dir) {
    final String[] cols = new String[]{"_id", "route", "dir", "lat", "lon", "age", "heading", "predictable"};
    final MatrixCursor c = new MatrixCursor(cols);
    final Uri uri = OBAUriBuilder.buildVehiclesUri(agency, route);
    final JSONObject j = getJson(uri.toString());
    OBAVehicleParser parser = new OBAVehicleParser();
    if (parser.parseBody(j)) {
      ArrayList<Vehicle> vehics = parser.getVehicles();
      int i = 0;
      for (Vehicle vehic : vehics) {
        MatrixCursor.RowBuilder builder = c.newRow();
        builder.add(i++); // _id
        builder.add(vehic.route);
        builder.add(vehic.dir);
        builder.add(vehic.lat);
        builder.add(vehic.lon);
        builder.add(vehic.age);
        builder.add(vehic.heading);
        builder.add(vehic.predictable);
      }
    }
    return c;
  }


}
