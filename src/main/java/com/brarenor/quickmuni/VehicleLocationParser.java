/*
 * Parses a vehicle-location XML reply into Db.Vehicle objects, collected in a list that
 * getVehicles returns directly rather than copying. parseBody walks the children of body, keeping
 * vehicle elements and skipping all others.
 */
package com.brarenor.quickmuni;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VehicleLocationParser extends Parser {
  private final ArrayList<Db.Vehicle> vehicles = new ArrayList<Db.Vehicle>();

  public final ArrayList<Db.Vehicle> getVehicles() {
    return vehicles;
  }

  @Override
  protected void parseBody() throws IOException, XmlPullParserException {
    String id, routeTag, dirId, lat, lon, secsSinceReport, heading, predictable;
    parser.require(XmlPullParser.START_TAG, null, "body");
    copyright = getAttr("copyright");
    while (parser.nextTag() != XmlPullParser.END_TAG) {
      String name = parser.getName();
      if (!"vehicle".equals(name)) {
        skipToEndOfTag();
        continue;
      }
      parser.require(XmlPullParser.START_TAG, null, "vehicle");

      id = getAttr("id");
      routeTag = getAttr("routeTag");
      dirId = getAttr("dirTag");
      lat = getAttr("lat");
      lon = getAttr("lon");
      secsSinceReport = getAttr("secsSinceReport");
      predictable = getAttr("predictable");
      heading = getAttr("heading");
      // Coordinates become integer millionths of a degree, so 37.5 becomes 37500000. A missing or
      // malformed attribute throws here, and that vehicle is silently dropped.
      try {
        int ilat = (int) (1e6 * Float.parseFloat(lat));
        int ilon = (int) (1e6 * Float.parseFloat(lon));
        int isecs = Integer.parseInt(secsSinceReport);
        int iheading = Integer.parseInt(heading);
        boolean ipredict = predictable.equals("true") | false;
        Db.Vehicle v = new Db.Vehicle(id, routeTag, dirId, ilat, ilon, isecs, iheading, ipredict);
        vehicles.add(v);
      } catch (Exception e) {
      }
      // Moves past the vehicle's end tag so nextTag lands on the next sibling.
      skipToEndOfTag();
    }
    parser.require(XmlPullParser.END_TAG, null, "body");
    // Reached only when body closes cleanly; XML errors propagate as exceptions instead.
    result_state = ResultState.SUCCESS;
  }
}
