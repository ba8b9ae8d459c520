/*
 * Builds GET URIs for the transit XML feed, one static method per command. Each method starts from
 * the same base, appends the command, the agency and that command's own keys through Uri.Builder,
 * which percent-encodes each key and value.
 */
package com.brarenor.quickmuni;

import android.net.Uri;

/**
 * Every URI carries the command and the agency tag a.
 */
class NextBusUriBuilder {
    /**
     * Parsed again by every builder, so each URI starts with only the parameters its own method
     * appends.
     */
    private static final String s_base = "http://webservices.nextbus.com/service/publicXMLFeed";

    static Uri buildRouteListUri(String agency) {
        Uri.Builder b = Uri.parse(s_base).buildUpon();
        b.appendQueryParameter("command", "routeList");
        b.appendQueryParameter("a", agency);
        return b.build();
    }

    static Uri buildRouteDetailsUri(String agency, String routeTag) {
        Uri.Builder b = Uri.parse(s_base).buildUpon();
        b.appendQueryParameter("command", "routeConfig");
        b.appendQueryParameter("a", agency);
        b.appendQueryParameter("r", routeTag);
        return b.build();
    }

    static Uri buildPredictionUri(String agency, String stopId) {
        Uri.Builder b = Uri.parse(s_base).buildUpon();
        b.appendQueryParameter("command", "predictions");
        b.appendQueryParameter("a", agency);
        b.appendQueryParameter("stopId", stopId);
        return b.build();
    }

    static Uri buildVehicleUri(String agency, String routeTag, String lastTime) {
        Uri.Builder b = Uri.parse(s_base).buildUpon();
        b.appendQueryParameter("command", "vehicleLocations");
        b.appendQueryParameter("a", agency);
        b.appendQueryParameter("r", routeTag);
        b.appendQueryParameter("t", lastTime);
        return b.build();
    }

    /**
     * @param multistop "route|stopTag:route|stopTag", sent as one stops=route|stopTag per entry
     */
    static Uri buildMultiPredictionUri(String agency, String multistop) {
        Uri.Builder b = Uri.parse(s_base).buildUpon();
        b.appendQueryParameter("command", "predictionsForMultiStops");
        b.appendQueryParameter("a", agency);
        // For "N|5:KT|7" this appends stops=N|5 and stops=KT|7, with '|' percent-encoded.
        // String.split drops trailing empty pieces, so a trailing ':' adds nothing, but an empty
        // multistop still yields one empty stops parameter.
        for (String stop : multistop.split(":")) {
            b.appendQueryParameter("stops", stop);
        }
        return b.build();
    }
}
