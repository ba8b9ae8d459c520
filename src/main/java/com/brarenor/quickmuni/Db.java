package com.brarenor.quickmuni;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Route database of one agency, in the file "<agency name>.db". A missing file starts as a copy
 * of the agency's prebuilt asset (plain or gzip), else as empty tables. The write methods below
 * are called while QueryHelper.semaphore is held and must not take it themselves.
 */
class Db extends SQLiteOpenHelper {

    static final int VERSION = 1;

    /**
     * While set, route lists and route details are fetched from the network even if stored.
     */
    static volatile boolean sGeneratingMode = false;

    /**
     * While set (during a region switch), street-corner bulk inserts write nothing.
     */
    static volatile boolean sStopSavingCorners = false;

    private final Context mCtx;
    private final Agency mAgency;

    Db(Context ctx, Agency agency) {
        super(ctx, fileName(agency.getName()), null, VERSION);
        mCtx = ctx;
        mAgency = agency;
        File f = getFile();
        if (!f.exists()) {
            copyPrebuilt(f);
        }
    }

    static String fileName(String agencyName) {
        return agencyName + ".db";
    }

    private void copyPrebuilt(File f) {
        try {
            InputStream in = mCtx.getAssets().open(mAgency.getPrebuiltDbResource());
            try {
                f.getParentFile().mkdirs();
                copy(in, f);
            } finally {
                in.close();
            }
            LLog.i("QuickMuni", "DATABASE: copied prebuilt " + mAgency.getPrebuiltDbResource());
        } catch (IOException e) {
            LLog.i("QuickMuni", "DATABASE: no prebuilt database for " + mAgency.getName());
        }
    }

    static void copy(InputStream in, File out) throws IOException {
        FileOutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } finally {
            os.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS, so a prebuilt file without a user_version keeps its rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS Routes (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT UNIQUE, "
                + "description TEXT, name TEXT, sort INTEGER, last_direction_update_ms INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Directions (_id INTEGER PRIMARY KEY AUTOINCREMENT, route_id INTEGER, "
                + "tag TEXT, title TEXT, name TEXT, use_for_ui INTEGER, num_stops INTEGER)");
        // _id is the stop id (the stop number where the agency has one).
        db.execSQL("CREATE TABLE IF NOT EXISTS Stops (_id INTEGER PRIMARY KEY, tag TEXT UNIQUE, title TEXT, "
                + "latitude REAL, longitude REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS DirectionStops (direction_id INTEGER, stop_id INTEGER, position INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS DirectionStopsIdx ON DirectionStops (direction_id)");
        // stops: ':'-joined stop ids; multistop: ':'-joined "route|stopTag" pairs.
        db.execSQL("CREATE TABLE IF NOT EXISTS StreetCorners (_id INTEGER PRIMARY KEY, title TEXT, latitude REAL, "
                + "longitude REAL, stops TEXT, multistop TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Paths (_id INTEGER PRIMARY KEY AUTOINCREMENT, route_tag TEXT)");
        // Path points are integer micro-degrees.
        db.execSQL("CREATE TABLE IF NOT EXISTS PathPoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, path_id INTEGER, "
                + "latitude INTEGER, longitude INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS PathPointsIdx ON PathPoints (path_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each open (after a restart or a database update) fills the agency's direction groups.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        fillDirectionGroups(db);
    }

    /**
     * A direction's group is its name from the route configuration, keyed "routeTag~title" as the
     * agencies look it up.
     */
    private void fillDirectionGroups(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT r.tag, d.title, d.name FROM Directions d JOIN Routes r ON r._id = d.route_id "
                + "WHERE d.name IS NOT NULL", null);
        try {
            while (c.moveToNext()) {
                mAgency.getDirectionGroupLookup().put(c.getString(0) + "~" + c.getString(1), c.getString(2));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Upserts by tag, so a route keeps its _id. Routes are stored in sortOrder, ties in the map's
     * order.
     */
    void setRoutes(Map<String, Route> routes) {
        List<Route> sorted = new ArrayList<Route>(routes.values());
        Collections.sort(sorted, new Comparator<Route>() {
            @Override
            public int compare(Route a, Route b) {
                return Integer.compare(a.sortOrder, b.sortOrder);
            }
        });
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int sort = 0;
            for (Route r : sorted) {
                ContentValues v = new ContentValues();
                v.put("description", r.description);
                v.put("name", r.name);
                v.put("sort", sort++);
                if (db.update("Routes", v, "tag = ?", new String[] { r.tag }) == 0) {
                    v.put("tag", r.tag);
                    db.insert("Routes", null, v);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    Route getRoute(String tag) {
        Cursor c = getReadableDatabase().query("Routes",
                new String[] { "_id", "sort", "tag", "description", "name" },
                "tag = ?", new String[] { tag }, null, null, null);
        try {
            if (!c.moveToFirst()) return null;
            return new Route(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), 0L, c.getString(4));
        } finally {
            c.close();
        }
    }

    /**
     * Upserts by tag. A new stop takes st.id as _id if it is free; OBA and PGH ids restart in
     * every process, so a taken id gets a fresh one.
     */
    void addStop(Stop st, long routeId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("title", st.title);
        v.put("latitude", st.lat);
        v.put("longitude", st.lon);
        if (db.update("Stops", v, "tag = ?", new String[] { st.tag }) == 0) {
            v.put("tag", st.tag);
            if (DatabaseUtils.queryNumEntries(db, "Stops", "_id = ?", new String[] { st.id + "" }) == 0) {
                v.put("_id", st.id);
            }
            db.insert("Stops", null, v);
        }
    }

    /**
     * Replaces the route's directions and their stop lists. Stops are linked by tag, so they must
     * have been added first.
     */
    void setDirections(long routeId, Map<String, Direction> directions) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = { routeId + "" };
        db.beginTransaction();
        try {
            db.delete("DirectionStops", "direction_id IN (SELECT _id FROM Directions WHERE route_id = ?)", args);
            db.delete("Directions", "route_id = ?", args);
            for (Direction d : directions.values()) {
                ContentValues v = new ContentValues();
                v.put("route_id", routeId);
                v.put("tag", d.tag);
                v.put("title", d.title);
                v.put("name", d.name);
                v.put("use_for_ui", d.useForUI ? 1 : 0);
                v.put("num_stops", d.numStops);
                long dirId = db.insert("Directions", null, v);
                int position = 0;
                for (Stop st : d.stops) {
                    db.execSQL("INSERT INTO DirectionStops (direction_id, stop_id, position) "
                            + "SELECT ?, _id, ? FROM Stops WHERE tag = ?", new Object[] { dirId, position++, st.tag });
                }
            }
            fillDirectionGroups(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void erasePaths(String routeTag) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = { routeTag };
        db.delete("PathPoints", "path_id IN (SELECT _id FROM Paths WHERE route_tag = ?)", args);
        db.delete("Paths", "route_tag = ?", args);
    }

    /**
     * Points are x = latitude, y = longitude, in micro-degrees.
     */
    void addPath(String routeTag, ArrayList<Point> points) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("route_tag", routeTag);
            long pathId = db.insert("Paths", null, v);
            for (Point p : points) {
                v = new ContentValues();
                v.put("path_id", pathId);
                v.put("latitude", p.x);
                v.put("longitude", p.y);
                db.insert("PathPoints", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears all route data (not the street corners), so the next route query fetches afresh.
     */
    int clearRoutes() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int n = db.delete("Routes", null, null);
            db.delete("Directions", null, null);
            db.delete("DirectionStops", null, null);
            db.delete("Stops", null, null);
            db.delete("Paths", null, null);
            db.delete("PathPoints", null, null);
            db.setTransactionSuccessful();
            return n;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the whole table.
     */
    int setStreetCorners(ContentValues[] corners) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("StreetCorners", null, null);
            for (ContentValues v : corners) {
                db.insertOrThrow("StreetCorners", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return corners.length;
    }

    File getFile() {
        return mCtx.getDatabasePath(fileName(mAgency.getName()));
    }

    /**
     * Closes the database and moves "new-<agency>.db" over the live file. The next use reopens
     * it.
     */
    boolean swapInNewFile() {
        close();
        File live = getFile();
        File fresh = new File(live.getParent(), "new-" + fileName(mAgency.getName()));
        if (!fresh.exists()) return false;
        // Also removes the old file's journal files.
        SQLiteDatabase.deleteDatabase(live);
        return fresh.renameTo(live);
    }

    public static class Route {
        public long id;
        public int sortOrder;
        public String tag;
        public String description;
        public String name;

        public Route(long id, int sortOrder, String tag, String description, long lastDirectionUpdateMs, String name) {
            this.id = id;
            this.sortOrder = sortOrder;
            this.tag = tag;
            this.description = description;
            this.name = name;
        }

        @Override
        public String toString() {
            return tag;
        }
    }

    public static class Stop {
        public long id;
        public String tag;
        public String title;
        public double lat;
        public double lon;

        public Stop(long id, String tag, String title, double lat, double lon) {
            this.id = id;
            this.tag = tag;
            this.title = title;
            this.lat = lat;
            this.lon = lon;
        }
    }

    public static class Direction {
        public int numStops;
        public String tag;
        public String title;
        public String name;
        public boolean useForUI;
        public List<Stop> stops;

        public Direction(int numStops, String tag, String title, String name, boolean useForUI, List<Stop> stops) {
            this.numStops = numStops;
            this.tag = tag;
            this.title = title;
            this.name = name;
            this.useForUI = useForUI;
            this.stops = stops;
        }
    }

    /**
     * lat and lon are micro-degrees, age is seconds since the last report.
     */
    public static class Vehicle {
        public String route;
        public String dir;
        public int lat;
        public int lon;
        public int age;
        public int heading;
        public boolean predictable;

        public Vehicle(String id, String route, String dir, int lat, int lon, int age, int heading, boolean predictable) {
            this.route = route;
            this.dir = dir;
            this.lat = lat;
            this.lon = lon;
            this.age = age;
            this.heading = heading;
            this.predictable = predictable;
        }
    }

    /**
     * direction holds a direction tag or title; isDeparture is "true" or "false".
     */
    public static class Prediction {
        public String routeTag;
        public String routeTitle;
        public long timeMs;
        public String isDeparture;
        public String direction;
        public String trip;
        public String stopTag;

        public Prediction(String routeTag, String routeTitle, long timeMs, String isDeparture, String direction,
                          String block, String trip, String stopTag) {
            this.routeTag = routeTag;
            this.routeTitle = routeTitle;
            this.timeMs = timeMs;
            this.isDeparture = isDeparture;
            this.direction = direction;
            this.trip = trip;
            this.stopTag = stopTag;
        }
    }

    /**
     * Ordered by time only.
     */
    public static class LongPrediction implements Comparable<LongPrediction>, Serializable {
        private static final long serialVersionUID = 1L;
        public long time;
        public boolean isDeparture;

        public LongPrediction(long time, boolean isDeparture) {
            this.time = time;
            this.isDeparture = isDeparture;
        }

        @Override
        public int compareTo(LongPrediction other) {
            return Long.compare(time, other.time);
        }
    }
}
