/*
 * Builds the request URIs for each endpoint of the bus-time JSON API, covering routes, patterns,
 * stops, directions, predictions and vehicles. Every builder starts from one of the base constants
 * at the bottom of the class and always adds the key and format=json query parameters, plus
 * whichever route, direction or stop parameters that endpoint takes. Uri.Builder percent-encodes
 * each appended value.
 */
package com.brarenor.quickmuni;

import android.net.Uri;

class PGHUriBuilder {
    /**
     * This value is sent as the "key" parameter on every request built here.
     */
    private static String KEY = "YOUR_API_KEY";

    /**
     * The route list request carries no route or stop filter, only the key and format.
     */
    static Uri buildRouteListUri(String agencyName) {
        Uri.Builder builder = Uri.parse(s_route_list_base).buildUpon();
        builder.appendQueryParameter("key", KEY);
        builder.appendQueryParameter("format", "json");
        return builder.build();
    }

    static Uri buildPathsUri(String routeTag) {
        Uri.Builder builder = Uri.parse(s_paths_base).buildUpon();
        builder.appendQueryParameter("rt", routeTag);
        builder.appendQueryParameter("key", KEY);
        builder.appendQueryParameter("format", "json");
        return builder.build();
    }

    /**
     * Both the route tag and the direction tag are needed, because stops are requested one
     * direction at a time.
     */
    static Uri buildStopsUri(String routeTag, String directionTag) {
        Uri.Builder builder = Uri.parse(s_stops_base).buildUpon();
        builder.appendQueryParameter("rt", routeTag);
        builder.appendQueryParameter("dir", directionTag);
        builder.appendQueryParameter("key", KEY);
        builder.appendQueryParameter("format", "json");
        return builder.build();
    }

    static Uri buildDirectionsUri(String routeTag) {
        final Uri.Builder builder = Uri.parse(s_directions_base).buildUpon();
        builder.appendQueryParameter("rt", routeTag);
        builder.appendQueryParameter("key", KEY);
        builder.appendQueryParameter("format", "json");
        return builder.build();
    }

    /**
     * @param stopsParam: stop_id1, stop_id2, ...
     * @return URL to get a prediction
     */
    static Uri buildMultiPredictionUri(String agencyName, final String stopsParam) {
        // This URL adds "top"=20, which limits the number of predictions in the response;
        // buildPredictionUri omits it.
        final Uri.Builder uriBuilder = Uri.parse(s_predictions_base).buildUpon();
        uriBuilder.appendQueryParameter("stpid", stopsParam);
        uriBuilder.appendQueryParameter("key", KEY);
        uriBuilder.appendQueryParameter("top", "20");
        uriBuilder.appendQueryParameter("format", "json");
        return uriBuilder.build();
    }

    /**
     * This builds the same request as buildMultiPredictionUri but without the "top" parameter.
     */
    static Uri buildPredictionUri(String agencyName, String stopTagParam) {
        final Uri.Builder uriBuilder = Uri.parse(s_predictions_base).buildUpon();
        uriBuilder.appendQueryParameter("stpid", stopTagParam);
        uriBuilder.appendQueryParameter("key", KEY);
        uriBuilder.appendQueryParameter("format", "json");
        return uriBuilder.build();
    }

    /**
     * Only the route tag is added as a filter.
     */
    static Uri buildVehicleUri(String agency, String routeTag, String directionTag) {
        final Uri.Builder uriBuilder = Uri.parse(s_vehicles_base).buildUpon();
        uriBuilder.appendQueryParameter("rt", routeTag);
        uriBuilder.appendQueryParameter("key", KEY);
        uriBuilder.appendQueryParameter("format", "json");
        return uriBuilder.build();
    }

    /**
     * These base URLs are static finals, but the builders above only read them when called, so the
     * declaration order is not a problem.
     */
    private static final String s_route_list_base = "http://realtime.portauthority.org/bustime/api/v2/getroutes";
    private static final String s_paths_base = "http://realtime.portauthority.org/bustime/api/v2/getpatterns";
    private static final String s_stops_base = "http://realtime.portauthority.org/bustime/api/v2/getstops";
    private static final String s_directions_base = "http://realtime.portauthority.org/bustime/api/v2/getdirections";
    private static final String s_predictions_base = "http://realtime.portauthority.org/bustime/api/v2/getpredictions";
    private static final String s_vehicles_base = "http://realtime.portauthority.org/bustime/api/v2/getvehicles";
}
