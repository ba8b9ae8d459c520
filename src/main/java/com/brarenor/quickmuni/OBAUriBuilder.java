/*
 * Builds request URIs for the transit API. Each one joins a fixed endpoint base, an id and
 * ".json", then appends the key and any endpoint-specific query parameters. The id is concatenated
 * into the path without encoding, while appendQueryParameter encodes query values.
 */
package com.brarenor.quickmuni;

import android.net.Uri;

class OBAUriBuilder {
  final private static String s_route_list_base = "http://api.pugetsound.onebusaway.org/api/where/routes-for-agency/";
  final private static String s_route_details_base = "http://api.pugetsound.onebusaway.org/api/where/stops-for-route/";
  final private static String s_predictions_base = "http://api.pugetsound.onebusaway.org/api/where/arrivals-and-departures-for-stop/";
  final private static String s_vehicles_base = "http://api.pugetsound.onebusaway.org/api/where/trips-for-route/";
  private static String KEY = "TEST";

  static Uri buildRouteListUri(String agency) {
    Uri.Builder b = Uri.parse(s_route_list_base + agency + ".json").buildUpon();
    b.appendQueryParameter("key", KEY);
    return b.build();
  }

  /**
   * Only the route tag enters the path. The agency argument is not used here.
   */
  static Uri buildRouteDetailsUri(String agency, String route_tag) {
    Uri.Builder b = Uri.parse(s_route_details_base + route_tag + ".json").buildUpon();
    b.appendQueryParameter("key", KEY);
    b.appendQueryParameter("version", "2");
    return b.build();
  }

  /**
   * Sets minutesBefore to 0. buildPredictionUri uses the same endpoint but sets minutesAfter to 61
   * instead.
   */
  static Uri buildMultiPredictionUri(String agency, String stop_tag) {
    Uri.Builder b = Uri.parse(s_predictions_base + stop_tag + ".json").buildUpon();
    b.appendQueryParameter("key", KEY);
    b.appendQueryParameter("minutesBefore", "0");
    return b.build();
  }

  static Uri buildPredictionUri(String agency, String stop_tag) {
    Uri.Builder b = Uri.parse(s_predictions_base + stop_tag + ".json").buildUpon();
    b.appendQueryParameter("key", KEY);
    b.appendQueryParameter("minutesAfter", "61");
    return b.build();
  }

  /**
   * Requests references and status but no schedules. OBAVehicleParser reads trip directions from
   * the references and positions from each status.
   */
  static Uri buildVehiclesUri(String agency, String route) {
    Uri.Builder b = Uri.parse(s_vehicles_base + route + ".json").buildUpon();
    b.appendQueryParameter("key", KEY);
    b.appendQueryParameter("includeReferences", "true");
    b.appendQueryParameter("includeSchedules", "false");
    b.appendQueryParameter("includeStatus", "true");
    return b.build();
  }
}
