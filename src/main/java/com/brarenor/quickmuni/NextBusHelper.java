/*
 * Fetches NextBus data for one agency and turns it into database rows or cursors. Each call builds
 * a URI with NextBusUriBuilder and hands it to getAndParse with the expected parser class. Where
 * the result is checked, null ends the work. Route lists and route configuration are written to db
 * only while holding semaphore, which serializes these writes. Predictions pass through
 * cleanUpPredictions, and vehicle positions come back as an in-memory MatrixCursor.
 */
package com.brarenor.quickmuni;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Map;

public class NextBusHelper extends QueryHelper {

    public NextBusHelper(Context ctx, Agency agency) {
        super(ctx, agency);
    }

    @Override
    Boolean getRoutes() {
        String routeUri = NextBusUriBuilder.buildRouteListUri(mAgency.getName()).toString();
        RouteListParser routesParser = (RouteListParser) getAndParse(routeUri, RouteListParser.class);
        // False when the route list could not be fetched or parsed, or the wait to store it was
        // interrupted.
        if (routesParser == null) return false;
        // The network fetch happens before the semaphore is taken, so only the database write
        // holds it.
        try {
            semaphore.acquire();
        } catch (InterruptedException e1) {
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

    @Override
    void fillDbForRoute(String agencyName, Db.Route route, boolean forceConfigFetch) {
        try {
            // Unlike getRoutes, this method holds the semaphore and the transaction through the
            // network fetch below, so other locked writers wait for it.
            semaphore.acquire();
        } catch (InterruptedException e1) {
            return;
        }
        try {
            LLog.d("DBLOCK", "~~fillDbForRoute");
            SQLiteDatabase ldb = db.getWritableDatabase();
            ldb.beginTransaction();
            try {

                // Skip the fetch if the route's directions were updated within the last 15 minutes
                if (!forceConfigFetch) {
                    String sql = "SELECT last_direction_update_ms FROM Routes WHERE _id == ?";
                    String [] selectionArgs = { route.id +""};
                    long updateMs = DatabaseUtils.longForQuery(ldb, sql, selectionArgs);
                    // Example: an update 10 minutes ago is 600000 ms old, within the 900000 ms
                    // window, so nothing is fetched. Returning here skips
                    // setTransactionSuccessful, so endTransaction rolls back, and the outer
                    // finally still releases the semaphore.
                    if (updateMs >= System.currentTimeMillis() - 900000L) return; 
                }
                
                RouteConfigParser routeParser = getAndParseRoute(agencyName, route.tag);
                
                if (routeParser == null) return;
                for (Db.Stop st : routeParser.getStops().values()) {
                    db.addStop(st, route.id);
                }

                Map<String, Db.Direction> directions = routeParser.getDirections();
                db.setDirections(route.id, directions);

                // Old paths for the route are erased before the new ones are added, so the paths
                // are replaced rather than piled up.
                db.erasePaths(route.tag);
                for (int i = 0; i < routeParser.getPaths().size(); ++i) {
                    ArrayList<Point> pts = routeParser.getPaths().get(i);
                    db.addPath(route.tag, pts);
                }

                // The timestamp is written last, inside the same transaction, so the route is
                // marked fresh only when all its stops, directions and paths commit together.
                ContentValues v = new ContentValues(1);
                v.put("last_direction_update_ms", System.currentTimeMillis());
                String whereClause = "_id = ?";
                String whereArgs [] = { route.id + "" };
                ldb.update("Routes", v, whereClause , whereArgs);
                
                ldb.setTransactionSuccessful();
            } finally {
                ldb.endTransaction();
            }
        } finally {
            semaphore.release();
        }
    }

    RouteConfigParser getAndParseRoute(String agencyTag, String routeTag) {
        String routeHref = NextBusUriBuilder.buildRouteDetailsUri(agencyTag, routeTag).toString();
        return (RouteConfigParser) getAndParse(routeHref, RouteConfigParser.class);   
    }

    @Override
    StopPrediction getPredictionsFromNextMuni(String agencyTag, String tag) {
        String url = NextBusUriBuilder.buildPredictionUri(agencyTag, tag).toString();        
        PredictionsParser predictionData = (PredictionsParser) getAndParse(url, PredictionsParser.class);
        return cleanUpPredictions(predictionData, tag);   
    }

    @Override
    Cursor queryVehicles(String agencyTag, String routeTag, String lastTimeIgnore) {
        // Always returns this cursor with these columns, empty when nothing was parsed.
        MatrixCursor curs = new MatrixCursor(new String[] { "_id", "route", "dir", "lat", "lon", "age", "heading", "predictable" });
        String url = NextBusUriBuilder.buildVehicleUri(agencyTag, routeTag, lastTimeIgnore).toString();
        VehicleLocationParser locationsData = (VehicleLocationParser) getAndParse(url, VehicleLocationParser.class);
        if (locationsData != null) {
            // Row ids are positions in this reply, counting from 0, not vehicle identifiers.
            int id = 0;
            for (Db.Vehicle v : locationsData.getVehicles()) {
                MatrixCursor.RowBuilder row = curs.newRow();
                row.add(id++);
                row.add(v.route);
                row.add(v.dir);
                row.add(v.lat);
                row.add(v.lon);
                row.add(v.age);
                row.add(v.heading);
                row.add(v.predictable);
            }
        }
        return curs;
    }

    @Override
    StopPrediction getMultiPredictionsFromNextMuni(String agencyTag, String tag) {
        // Differs from getPredictionsFromNextMuni only in the URI builder it uses.
        String url = NextBusUriBuilder.buildMultiPredictionUri(agencyTag, tag).toString();
        PredictionsParser predictionData = (PredictionsParser) getAndParse(url, PredictionsParser.class);
        return cleanUpPredictions(predictionData, tag);
    }    
}
