package com.brarenor.quickmuni;

import android.graphics.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a routeConfig body: the route's stops, its directions (stop lists in order) and its paths.
 */
class RouteConfigParser extends Parser {
    /**
     * Stops without a stopId get negative ids from this counter, so they never clash with real
     * stop numbers.
     */
    static long sStopId = 0;
    private final Map<String, Db.Stop> stops = new HashMap<String, Db.Stop>();
    private final Map<String, Db.Direction> directions = new LinkedHashMap<String, Db.Direction>();
    private final List<ArrayList<Point>> paths = new ArrayList<ArrayList<Point>>();

    public final Map<String, Db.Stop> getStops() { return stops; }

    public final Map<String, Db.Direction> getDirections() { return directions; }

    public final List<ArrayList<Point>> getPaths() { return paths; }

    @Override
    protected void parseBody() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "body");
        copyright = getAttr("copyright");
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            if (!"route".equals(parser.getName())) {
                skipToEndOfTag();
                continue;
            }
            // Stops come before the directions that refer to them by tag.
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ("stop".equals(name)) {
                    String tag = getAttr("tag");
                    String stopId = getAttr("stopId");
                    long id = stopId == null ? --sStopId : Long.parseLong(stopId);
                    stops.put(tag, new Db.Stop(id, tag, getAttr("title"),
                            Double.parseDouble(getAttr("lat")), Double.parseDouble(getAttr("lon"))));
                    skipToEndOfTag();
                } else if ("direction".equals(name)) {
                    parseDirection();
                } else if ("path".equals(name)) {
                    parsePath();
                } else {
                    skipToEndOfTag();
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "body");
        result_state = ResultState.SUCCESS;
    }

    private void parseDirection() throws IOException, XmlPullParserException {
        String tag = getAttr("tag");
        String title = getAttr("title");
        String name = getAttr("name");
        boolean useForUI = "true".equals(getAttr("useForUI"));
        ArrayList<Db.Stop> dirStops = new ArrayList<Db.Stop>();
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            // Stop tags missing from the route's stop list are left out.
            Db.Stop stop = stops.get(getAttr("tag"));
            if (stop != null) {
                dirStops.add(stop);
            }
            skipToEndOfTag();
        }
        directions.put(tag, new Db.Direction(dirStops.size(), tag, title, name, useForUI, dirStops));
    }

    private void parsePath() throws IOException, XmlPullParserException {
        ArrayList<Point> points = new ArrayList<Point>();
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            // Stored as integer microdegrees, with x as lat and y as lon.
            points.add(new Point((int) (1E6 * Double.parseDouble(getAttr("lat"))),
                    (int) (1E6 * Double.parseDouble(getAttr("lon")))));
            skipToEndOfTag();
        }
        paths.add(points);
    }
}
