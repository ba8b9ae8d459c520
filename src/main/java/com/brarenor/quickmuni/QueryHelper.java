/*
 * Answers content-provider calls for one agency: query, bulkInsert and delete match the URI
 * against the patterns set up in the constructor and serve rows from the route database, the
 * favorites database or a network fetch. Route lists and route details are fetched through the
 * abstract getRoutes and fillDbForRoute when stored rows are missing or Db.sGeneratingMode is set,
 * and predictions and vehicles come from the abstract fetchers. Street-corner writes, route
 * clearing, the database swap and the export run while holding the shared semaphore. query turns
 * runtime failures into a logged null cursor.
 */
package com.brarenor.quickmuni;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.SparseArray;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Content-provider logic shared by the agency providers: URI matching, the route database, the
 * favorites database and network fetches. Subclasses fetch from their agency's feeds.
 */
abstract class QueryHelper {

    /**
     * One permit, shared by every helper. Database writes happen while it is held; the helpers take
     * it themselves in getRoutes and fillDbForRoute, so query() does not hold it around those.
     */
    static Semaphore semaphore = new Semaphore(1);

    /**
     * Default projection for a routes query made with a null projection.
     */
    static final String[] ROUTE_COLUMNS = { "_id", "tag", "description", "name" };

    // Column 1 is the route tag and column 2 the direction tag.
    static final String DIRECTIONS_SQL = "SELECT d._id AS _id, r.tag AS route_tag, d.tag AS tag, d.title AS title, "
            + "d.name AS name FROM Directions d JOIN Routes r ON d.route_id = r._id "
            + "WHERE r._id = ? AND d.use_for_ui != 0 ORDER BY d._id";

    // Column 4 is the title.
    static final String STOPS_SQL = "SELECT s._id AS _id, s._id AS stop_id, s.tag AS stop_tag, d.tag AS direction_tag, "
            + "s.title AS title, s.latitude AS lat, s.longitude AS lon "
            + "FROM Routes r JOIN Directions d ON d.route_id = r._id "
            + "JOIN DirectionStops ds ON ds.direction_id = d._id JOIN Stops s ON s._id = ds.stop_id "
            + "WHERE r.tag = ? AND d.tag = ? ORDER BY ds.position";

    Agency mAgency;
    Db db;
    private final Context mCtx;
    private final DbFaves mFaves;
    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    QueryHelper(Context ctx, Agency agency) {
        mCtx = ctx;
        mAgency = agency;
        // Constructing Db already copies the agency's prebuilt asset when its file is missing, so
        // the first query can find stored rows.
        db = new Db(ctx, agency);
        mFaves = new DbFaves(ctx, favoritesFileName(agency.getName()));

        SparseArray<Uri> lookup = new SparseArray<Uri>();
        addUri(lookup, Constants.ROUTES_URI, "routes", "");
        addUri(lookup, Constants.DIRECTIONS_URI, "directions", "/*");
        addUri(lookup, Constants.STOPS_URI, "stops", "/*/*");
        addUri(lookup, Constants.PREDICTIONS_URI, "predictions", "/*");
        addUri(lookup, Constants.STREETCORNERS_URI, "streetcorners", "");
        addUri(lookup, Constants.FAVORITES_URI, "favorites", "");
        addUri(lookup, Constants.PATHS_URI, "paths", "/*");
        addUri(lookup, Constants.PATHPOINTS_URI, "pathpoints", "/*");
        addUri(lookup, Constants.VEHICLES_URI, "vehicles", "/*/*");
        addUri(lookup, Constants.STOPINFO_URI, "stopinfo", "/*");
        addUri(lookup, Constants.CLEAR_URI, "clear", "");
        addUri(lookup, Constants.MULTI_PREDICTIONS_URI, "multipredictions", "/*");
        addUri(lookup, Constants.ROUTE_CORNERS_URI, "routecorners", "/*");
        addUri(lookup, Constants.NEW_DATABASE_URI, "newdatabase", "");
        addUri(lookup, Constants.EXPORT_DATABASE_URI, "exportdatabase", "");
        // The agency keeps the lookup so other code can build a URI from a code.
        agency.setUriLookup(lookup);
    }

    private void addUri(SparseArray<Uri> lookup, int code, String path, String args) {
        lookup.put(code, Uri.parse("content://" + mAgency.getDBAuthority() + "/" + path));
        mMatcher.addURI(mAgency.getDBAuthority(), path + args, code);
    }

    static String favoritesFileName(String agencyName) {
        return "favorites-" + agencyName + ".db";
    }

    abstract Boolean getRoutes();

    abstract void fillDbForRoute(String agencyName, Db.Route route, boolean force);

    abstract StopPrediction getPredictionsFromNextMuni(String agencyName, String stop);

    abstract StopPrediction getMultiPredictionsFromNextMuni(String agencyName, String multistop);

    abstract Cursor queryVehicles(String agencyName, String routeTag, String x);

    /**
     * Predictions are fetched on every query; nothing is cached, so there is nothing to clear.
     */
    static void reset() {
    }

    /**
     * Runs on the caller's thread and may block on network fetches; unmatched URIs and caught
     * failures both return null.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        try {
            SQLiteDatabase ldb = db.getReadableDatabase();
            switch (mMatcher.match(uri)) {
            case Constants.ROUTES_URI: {
                // With stored routes and sGeneratingMode off, no fetch happens. With it on, a
                // failed fetch still returns the stored rows; only an empty table with a failed
                // fetch gives null.
                boolean noRoutes = DatabaseUtils.queryNumEntries(ldb, "Routes") == 0;
                // No stored routes and none fetched: null tells callers the request failed.
                if ((noRoutes || Db.sGeneratingMode) && !fetchRoutes() && noRoutes) return null;
                // The default order follows the sort column that setRoutes numbers from 0.
                return ldb.query("Routes", projection == null ? ROUTE_COLUMNS : projection,
                        selection, selectionArgs, null, null, sortOrder == null ? "sort, _id" : sortOrder);
            }
            case Constants.DIRECTIONS_URI: {
                // seg.get(1) is the route tag; an unknown tag returns null without any fetch.
                Db.Route route = db.getRoute(seg.get(1));
                if (route == null) return null;
                // Filling first means the directions exist before they are read; sGeneratingMode
                // forces a refetch even when they are stored.
                fillRoute(route, Db.sGeneratingMode);
                return ldb.rawQuery(DIRECTIONS_SQL, new String[] { route.id + "" });
            }
            case Constants.STOPS_URI:
                // Nothing is fetched here, so rows come back only once the route's details are
                // stored.
                return ldb.rawQuery(STOPS_SQL, new String[] { seg.get(1), seg.get(2) });
            case Constants.PREDICTIONS_URI: {
                StopPrediction p = getPredictionsFromNextMuni(mAgency.getName(), seg.get(1));
                return p == null ? null : p.getCursor();
            }
            case Constants.MULTI_PREDICTIONS_URI: {
                StopPrediction p = getMultiPredictionsFromNextMuni(mAgency.getName(), seg.get(1));
                return p == null ? null : p.getCursor();
            }
            case Constants.STREETCORNERS_URI: {
                // With a selection, an empty result is a real answer and is returned as it is.
                Cursor c = ldb.query("StreetCorners", projection, selection, selectionArgs, null, null,
                        sortOrder == null ? "_id" : sortOrder);
                // An empty table means the stop database is missing; null makes FragmentModel ask
                // for a fresh download.
                if (selection == null && c.getCount() == 0) {
                    c.close();
                    return null;
                }
                return c;
            }
            case Constants.FAVORITES_URI:
                return mFaves.getFavorites();
            case Constants.PATHS_URI: {
                String[] args = { seg.get(1) };
                // Only a route with no stored paths triggers a fetch, with force off; a route
                // whose details bring no paths tries again on every query.
                if (DatabaseUtils.queryNumEntries(ldb, "Paths", "route_tag = ?", args) == 0) {
                    // Paths come with the route details.
                    Db.Route route = db.getRoute(seg.get(1));
                    if (route != null) fillRoute(route, false);
                }
                return ldb.query("Paths", new String[] { "_id" }, "route_tag = ?", args,
                        null, null, "_id");
            }
            case Constants.PATHPOINTS_URI:
                // seg.get(1) is a Paths _id, as returned by the paths query.
                return ldb.query("PathPoints", new String[] { "_id", "latitude", "longitude" }, "path_id = ?",
                        new String[] { seg.get(1) }, null, null, "_id");
            case Constants.VEHICLES_URI:
                return queryVehicles(mAgency.getName(), seg.get(1), seg.get(2));
            case Constants.STOPINFO_URI:
                return ldb.query("Stops", projection, selection, selectionArgs, null, null, sortOrder);
            case Constants.CLEAR_URI:
                reset();
                return null;
            case Constants.ROUTE_CORNERS_URI:
                // The leading ':' lets the first entry match and anchors the tag: for multistop
                // "N|5:KT|7", route "KT" searches ":KT|" and matches, while route "T" searches
                // ":T|" and does not.
                return ldb.rawQuery("SELECT * FROM StreetCorners WHERE instr(':' || multistop, ?) > 0 ORDER BY _id",
                        new String[] { ":" + seg.get(1) + "|" });
            case Constants.NEW_DATABASE_URI: {
                // Held so no street-corner or route write reaches the database while its file is
                // closed and replaced.
                semaphore.acquireUninterruptibly();
                try {
                    if (!db.swapInNewFile()) return null;
                } finally {
                    semaphore.release();
                }
                LLog.w("QuickMuni", "DATABASE: new database in place for " + mAgency.getName());
                // getReadableDatabase reopens the swapped-in file, which refills the direction
                // groups in onOpen; the one-row count tells the caller how many street corners it
                // holds.
                return db.getReadableDatabase().rawQuery("SELECT count(*) FROM StreetCorners", null);
            }
            case Constants.EXPORT_DATABASE_URI:
                exportDatabase();
                return null;
            }
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught here; the result is null, as for an unmatched
            // URI.
            LLog.e("QuickMuni", "~~ query failed: " + uri + " " + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * getRoutes returns a Boolean; a null would throw NullPointerException on unboxing, which is
     * caught below and reported as false.
     */
    private boolean fetchRoutes() {
        try {
            return getRoutes();
        } catch (RuntimeException e) {
            LLog.e("QuickMuni", "~~ route list failed: " + e);
            return false;
        }
    }

    /**
     * On failure the stored details stay in use.
     */
    private void fillRoute(Db.Route route, boolean force) {
        try {
            fillDbForRoute(mAgency.getName(), route, force);
        } catch (RuntimeException e) {
            LLog.e("QuickMuni", "~~ route details failed: " + route + " " + e);
        }
    }

    /**
     * Dev only: copies the database to the external files dir under the prebuilt asset's name.
     */
    private void exportDatabase() {
        semaphore.acquireUninterruptibly();
        try {
            // Closes the open connection before the file is read as plain bytes; the next query
            // reopens it.
            db.close();
            File out = new File(mCtx.getExternalFilesDir(null), mAgency.getPrebuiltDbResource());
            InputStream in = new FileInputStream(db.getFile());
            try {
                Db.copy(in, out);
            } finally {
                in.close();
            }
            LLog.w("QuickMuni", "DATABASE: exported to " + out);
        } catch (IOException e) {
            LLog.e("QuickMuni", "DATABASE: export failed: " + e);
        } finally {
            semaphore.release();
        }
    }

    public String getType(Uri uri) {
        return null;
    }

    public int bulkInsert(Uri uri, ContentValues[] values) {
        switch (mMatcher.match(uri)) {
        case Constants.STREETCORNERS_URI:
            // Returns 0 without taking the semaphore, so nothing is written and the caller sees no
            // rows stored.
            if (Db.sStopSavingCorners) return 0;
            semaphore.acquireUninterruptibly();
            try {
                // Delete and inserts share one transaction: if insertOrThrow throws, the
                // transaction ends unsuccessful, the old rows stay and the exception leaves
                // bulkInsert.
                return db.setStreetCorners(values);
            } finally {
                semaphore.release();
            }
        case Constants.FAVORITES_URI:
            // Favorites go to their own database without the semaphore; the count returned is
            // always values.length.
            mFaves.addFavorites(values);
            return values.length;
        }
        return 0;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (mMatcher.match(uri)) {
        case Constants.ROUTES_URI:
            semaphore.acquireUninterruptibly();
            try {
                // The count is the number of route rows only, not of the directions, stops or
                // paths also removed.
                return db.clearRoutes();
            } finally {
                semaphore.release();
            }
        case Constants.STREETCORNERS_URI:
            semaphore.acquireUninterruptibly();
            try {
                // A null selection deletes every row.
                return db.getWritableDatabase().delete("StreetCorners", selection, selectionArgs);
            } finally {
                semaphore.release();
            }
        }
        return 0;
    }

    private ResponseBody fetch(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = PrebuiltDatabaseMgr.sOkHttpClient.newCall(request).execute();
        // On a failed status the body is closed before throwing; on success the caller owns the
        // returned body and must close it.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
        return response.body();
    }

    /**
     * Returns null if the fetch or the JSON parse fails.
     */
    JSONObject getJson(String url) {
        try {
            // Any exception, whether from the network or from JSON parsing, becomes null.
            return new JSONObject(fetch(url).string());
        } catch (Exception e) {
            LLog.w("QuickMuni", "~~ fetch failed: " + url + " " + e);
            return null;
        }
    }

    /**
     * Returns the parser only if it parsed the whole reply.
     */
    Parser getAndParse(String url, Class<? extends Parser> parserClass) {
        try {
            ResponseBody body = fetch(url);
            // parserClass needs a no-argument constructor reachable from this package; a failure
            // to create it is caught below and gives null.
            Parser p = parserClass.newInstance();
            InputStream in = body.byteStream();
            try {
                p.parse(in);
            } finally {
                in.close();
            }
            // A parse that stopped early leaves result_state at NOT_PARSED, so a partial reply
            // gives null, not partial rows.
            return p.result_state == Parser.ResultState.SUCCESS ? p : null;
        } catch (Exception e) {
            LLog.w("QuickMuni", "~~ fetch failed: " + url + " " + e);
            return null;
        }
    }

    /**
     * Sorts the predictions by time and adds direction and stop titles. A direction with no title
     * keeps its tag. Returns null for a null argument.
     */
    StopPrediction cleanUpPredictions(Predictionator predictionator, String stop) {
        if (predictionator == null) return null;
        // Sorts a copy, so the predictionator's own list keeps feed order; Collections.sort is
        // stable, so equal times also keep feed order.
        List<Db.Prediction> predictions = new ArrayList<Db.Prediction>(predictionator.getPredictions());
        Collections.sort(predictions, new Comparator<Db.Prediction>() {
            @Override
            public int compare(Db.Prediction a, Db.Prediction b) {
                return Long.compare(a.timeMs, b.timeMs);
            }
        });
        Map<String, String> tag2title = predictionator.getDirectionTag2Title();
        Map<String, String> stopTitles = new HashMap<String, String>();
        StopPrediction sp = new StopPrediction();
        for (Db.Prediction p : predictions) {
            String dirTitle = tag2title.get(p.direction);
            // Each stop tag is looked up once per call: six predictions at two stops cost two
            // queries.
            if (!stopTitles.containsKey(p.stopTag)) {
                stopTitles.put(p.stopTag, getStopTitle(p.stopTag));
            }
            sp.add(p, dirTitle == null ? p.direction : dirTitle, stopTitles.get(p.stopTag));
        }
        return sp;
    }

    private String getStopTitle(String stopTag) {
        // A null tag or one not in Stops gives an empty title.
        if (stopTag == null) return "";
        Cursor c = db.getReadableDatabase().query("Stops", new String[] { "title" }, "tag = ?",
                new String[] { stopTag }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }
}
