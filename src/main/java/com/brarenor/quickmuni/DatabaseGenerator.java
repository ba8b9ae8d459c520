/*
 * Builds a street-corner table for every agency on a background thread by merging stops that share
 * a cleaned title. generateDatabasesNOW starts mGenerateStreetCorners, which raises
 * Db.sGeneratingMode and walks each agency's routes, directions and stops through its content
 * provider. It then passes the combined corners to writeStreetCornersToDb and finally queries each
 * agency's export URI. Corners are kept in mSortedCorners between the gathering and writing steps,
 * and the mode flag is lowered on both the normal path and the early-exit path.
 */
package com.brarenor.quickmuni;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatabaseGenerator {

  private Context mCtx;
  MainActivity mQuickMuni;
  /**
   * Copy-on-write, so anything iterating it is not disturbed when run() swaps in a new list. It
   * holds corners in agency order, and each agency's corners in its map's iteration order.
   */
  private CopyOnWriteArrayList<StreetCorner> mSortedCorners = new CopyOnWriteArrayList<>();

  public DatabaseGenerator(MainActivity ctx) {
    mQuickMuni = ctx;
    mCtx = mQuickMuni.getApplicationContext();
  }

  void generateDatabasesNOW() {
    new Thread(mGenerateStreetCorners).start();
  }

  private final Runnable mGenerateStreetCorners = new Runnable() {
    @Override
    public void run() {
      Log.w("QuickMuni", "DATABASE: Starting db generation");
      // The flag is set before any provider query and cleared when the run ends.
      Db.sGeneratingMode = true;

      ArrayList<StreetCorner> linear = new ArrayList<>();
      for (Agency agency : MainActivity.sAgency) {
        ConcurrentHashMap<String, StreetCorner> corners = generateStreetCornersFromAgency(agency);
        // A null map means an agency's routes could not be queried. The whole run stops there, so
        // no agency gets its corners written or its export queried.
        if (corners == null) {
          Db.sGeneratingMode = false;
          return;
        }
        linear.addAll(corners.values());
      }
      /**
       * Now we have a giant array of all StreetCorners over all agencies. Let's dump it to the
       * shared list.
       */
      mSortedCorners = new CopyOnWriteArrayList<>(linear);
      writeStreetCornersToDb();

      exportDatabases();

      Db.sGeneratingMode = false;
      Log.w("QuickMuni", "DATABASE: Finished db generation");
    }
  };

  void writeStreetCornersToDb() {
    LLog.i("QuickMuni", "writing street-corner cache to Db");
    // With nothing gathered, the existing street-corner tables are left as they are rather than
    // emptied.
    if (mSortedCorners.size() == 0) {
      return;
    }
    Map<Agency, ArrayList<ContentValues>> cvs = new HashMap<>();

    for (Agency agency : MainActivity.sAgency) {
      cvs.put(agency, new ArrayList<ContentValues>(4096));
    }

    // Ids count across all agencies. For example, if the first agency has 3 corners and the second
    // has 2, the second agency's rows get _id 3 and 4.
    int id = 0;
    for (StreetCorner corner : mSortedCorners) {
      ContentValues cv = new ContentValues();
      String stops = join(corner.stops, ":");

      Agency agency = corner.agency;

      cv.put("_id", id);
      cv.put("title", corner.title);
      cv.put("latitude", corner.lat);
      cv.put("longitude", corner.lon);
      cv.put("stops", stops);
      cv.put("multistop", corner.multistop);

      cvs.get(agency).add(cv);

      ++id;
    }
    try {
      for (Agency agency : cvs.keySet()) {
        LLog.i("QuickMuni", "### Bulkinserting rows now for @@ " + agency.getName());
        // Each agency's old rows are deleted just before its new batch is inserted. An
        // SQLiteException ends the loop, so agencies not yet reached keep their previous rows.
        mCtx.getContentResolver().delete(agency.getUri(Constants.STREETCORNERS_URI), null, null);
        mCtx.getContentResolver().bulkInsert(agency.getUri(Constants.STREETCORNERS_URI),
                                             cvs.get(agency).toArray(
                                                 new ContentValues[cvs.get(agency).size()]));
      }
    } catch (SQLiteException e) {
      LLog.e("QuickMuni", "### saveStreetCorners: couldn't!!");
    }
  }

  /**
   * Returns corners keyed by cleaned stop title, or null only when the routes query gives no
   * cursor. Cursor errors and interruption end the walk early, but the corners gathered so far are
   * still returned.
   */
  ConcurrentHashMap<String, StreetCorner> generateStreetCornersFromAgency(Agency agency) {
    final String _ID = "_id";
    final String ROUTE_TAG = "tag";
    final String DIRECTION_TAG = "tag";

    ConcurrentHashMap<String, StreetCorner> corners = new ConcurrentHashMap<>();

    ContentResolver cr = mCtx.getContentResolver();
    /**
     * First we have Cursors for the DB tables we need.
     */
    String[] idAndTagColumns = new String[]{_ID, ROUTE_TAG};

    cr.delete(agency.getUri(Constants.ROUTES_URI), null, null);
    Cursor routeCursor = cr.query(agency.getUri(Constants.ROUTES_URI), idAndTagColumns, null, null, null);
    if (routeCursor == null) {
      corners = null;

    } else {
      int ROUTE_TAG_POS = routeCursor.getColumnIndexOrThrow(ROUTE_TAG);
      try {
        /**
         * Collect a list of tags for all routes.
         */
        ArrayList<String> list = new ArrayList<>();
        for (routeCursor.moveToFirst(); !routeCursor.isAfterLast(); routeCursor.moveToNext()) {
          String tag = routeCursor.getString(ROUTE_TAG_POS);
          list.add(tag);
        }
        // Close temp cursor after fetching data from it
        routeCursor.close();
        Collections.sort(list, NaturalOrderComparator.HUMAN_ORDER);

        /**
         * Now cycle through routes.
         */
        for (String route_tag : list) {
          // Pauses a third of a second per route, so an agency with 60 routes spends at least 20
          // seconds sleeping. An interrupt here ends this agency's walk.
          Thread.sleep(333);
          // Get a cursor over the tags listed under this route.
          Cursor directionCursor = cr.query(Uri.withAppendedPath(agency.getUri(Constants.DIRECTIONS_URI), route_tag),
                                       idAndTagColumns, null, null, null);
          if (directionCursor != null) {
            ArrayList<String> directionTags = new ArrayList<>();
            int DIRECTION_TAG_POS = directionCursor.getColumnIndexOrThrow(DIRECTION_TAG);
            for (directionCursor.moveToFirst(); !directionCursor.isAfterLast(); directionCursor.moveToNext()) {
              String directionTag = directionCursor.getString(DIRECTION_TAG_POS);
              directionTags.add(directionTag);
            }
            // Close temp cursor after fetching data from it
            directionCursor.close();

            for (String direction_tag : directionTags) {
              String[] projection = new String[]{"_id", "title", "stop_id",
                                                 "lat", "lon", "stop_tag"};
              Cursor stopCursor = cr.query(Uri.withAppendedPath(agency.getUri(Constants.STOPS_URI),
                                                                 route_tag + "/" + direction_tag), projection, null, null,
                                            null);

              if (stopCursor != null) {
                int titleCol = stopCursor.getColumnIndexOrThrow("title");
                int stopCol = stopCursor.getColumnIndexOrThrow("stop_id");
                int latCol = stopCursor.getColumnIndexOrThrow("lat");
                int lonCol = stopCursor.getColumnIndexOrThrow("lon");
                int tagCol = stopCursor.getColumnIndexOrThrow("stop_tag");

                for (stopCursor.moveToFirst(); !stopCursor.isAfterLast(); stopCursor.moveToNext()) {
                  String title = stopCursor.getString(titleCol);
                  title = MainActivity.cleanTitle(agency, title);

                  String stop = stopCursor.getString(stopCol);
                  String tag = stopCursor.getString(tagCol);
                  double lat = stopCursor.getDouble(latCol);
                  double lon = stopCursor.getDouble(lonCol);

                  // Each stop contributes a route|stopTag entry, for example route 5 with tag 4021
                  // gives 5|4021. Merged corners join these entries with ':'.
                  String multi = String.format("%s|%s", route_tag, tag);
                  if (corners.containsKey(title)) {
                    StreetCorner sc = corners.get(title);
                    // A stop id is listed once per corner, while multistop gains an entry for
                    // every route and tag pair even when the stop id repeats.
                    if (!sc.stops.contains(stop)) {
                      sc.stops.add(stop);
                    }
                    sc.multistop = sc.multistop + ":" + multi;

                    // This is a running pairwise average, so stops merged later carry more weight.
                    // For example, latitudes 0, 0 and 3 end at 1.5, not at their mean of 1.
                    sc.lat = (lat + sc.lat) * .5d;
                    sc.lon = (sc.lon + lon) * .5d;
                  } else {
                    StreetCorner corner = new StreetCorner(agency, title, lat, lon, stop, multi);
                    corners.put(title, corner);
                  }
                }
                stopCursor.close(); // Close stopcursor
              }
            }
          }
        }
      } catch (IllegalStateException e) {
        LLog.i("QuickModel", "Model: IllegalStateException" + e);
      } catch (StaleDataException e) {
        LLog.i("QuickModel", "Model: StaleDataException" + e);
      } catch (InterruptedException e) {
        LLog.i("QuickModel", "Model: InterruptedException" + e);
      }
      LLog.i("QuickMuni", "ZING! Built corners: " + corners.size());
    }
    return corners;
  }

  private void exportDatabases() {
    // The export work happens inside each provider; the cursor this query returns is not read.
    for (Agency agency : MainActivity.sAgency) {
      Uri uri = agency.getUri(Constants.EXPORT_DATABASE_URI);
      Cursor agencyExport = mCtx.getContentResolver().query(uri, null, null, null, null);
    }
  }

  static String join(Collection<String> s, String delimiter) {
    StringBuilder builder = new StringBuilder();
    Iterator<String> iter = s.iterator();
    int l = 0;
    while (iter.hasNext()) {
      builder.append(iter.next());
      l++;
      // Checking the count against size() keeps the delimiter off the end, so [a, b] with ':'
      // gives a:b.
      if (l < s.size()) {
        builder.append(delimiter);
      }
    }
    return builder.toString();
  }
}
