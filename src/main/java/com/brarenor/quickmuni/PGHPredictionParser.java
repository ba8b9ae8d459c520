/*
 * Reads a JSON predictions response and turns each "prd" entry into a Db.Prediction, recording a
 * map from destination to route direction as it goes. Errors are handled at two levels: a bad
 * entry is skipped and the loop goes on, while a missing or malformed response envelope makes
 * parseBody return false. A response whose only error message is "No arrival times" counts as
 * success with no predictions.
 */
package com.brarenor.quickmuni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PGHPredictionParser implements Predictionator {
    private final List<Db.Prediction> predictions = new ArrayList<Db.Prediction>();
    /**
     * Keyed by the capitalized destination and mapped to the route direction, or "INBOUND" when
     * the entry has no direction.
     */
    private final HashMap<String, String> direction_tag2title = new HashMap<String, String>();

    @Override
    public HashMap<String,String> getDirectionTag2Title() {
        return direction_tag2title;
    }

    @Override
    public List<Db.Prediction> getPredictions() {
        return predictions;
    }

	protected boolean parseBody(JSONObject jsonObject) {
        try {
            // Get the bustime-response object, which should contain a child
            // array "prd"
            JSONObject response = jsonObject.getJSONObject("bustime-response");

            // Without a "prd" array, only the first error entry is checked. Its message must be
            // exactly "No arrival times" to count as success; any other error, or no error array
            // at all, returns false.
            if (!response.has("prd")) {
                if (response.has("error")) {
                    final String noArrivalTimes = "No arrival times";
                    JSONArray errors = response.getJSONArray("error");
                    JSONObject error = errors.getJSONObject(0);
                    if (error.getString("msg").equals(noArrivalTimes)) {
                        return true;
                    }
                }
                return false;
            }

            // array of prd objects
            JSONArray predictions_for_stop = response
                    .getJSONArray("prd");

            // struct { des, rt,  tatripid, vid, stpid, tablockid }
            for (int i = 0; i < predictions_for_stop.length(); ++i) {
                // Each entry is parsed in its own try, so a missing required field such as "rt" or
                // "prdtm" drops only that prediction.
                try {
                    JSONObject prediction = predictions_for_stop.getJSONObject(i);

                    String route = prediction.getString("rt");   // "25"
                    String to = Util.capitalizeFully(prediction.getString("des"), "-/ ");  // "Lincoln-Downtown"
                    String trip_tag = "";
                    String bus_id = "";
                    String stop_tag = "";
                    String block_num = "";
                    String headsign = "";
                    if (prediction.has("tatripid")) trip_tag = prediction.getString("tatripid");
                    if (prediction.has("vid")) bus_id = prediction.getString("vid");
                    if (prediction.has("stpid")) stop_tag = prediction.getString("stpid");
                    if (prediction.has("tablockid")) block_num = prediction.getString("tablockid");
                    if (prediction.has("rtdir")) headsign = prediction.getString("rtdir");
                    else headsign = "INBOUND";

                    // Entries without "typ" are treated as arrivals. Only "D" turns into the
                    // string "true".
                    String departing = prediction.has("typ") ? prediction.getString("typ") : "A";
                    departing = departing.equals("D") ? "true" : "false";
                    String timeInfo = prediction.getString("prdtm"); // "20150808 14:19"
                    String minutes = prediction.getString("prdctdn"); // minutes until arrival, or "DUE"

                    long now = System.currentTimeMillis();
                    // "DUE" maps to 30,000 ms from now. A count of "5" gives now + 60000 × 5 + 30,
                    // that is now + 300,030 ms. A non-numeric count throws and the entry is
                    // skipped.
                    long time = "DUE".equals(minutes) ? now + 30000L : now + (60000 * Integer.valueOf(minutes) + 30);

                    String title = Util.capitalizeFully(headsign, null) + " to " + to;
                    // The route string is passed for both of the first two constructor arguments.
                    predictions.add(new Db.Prediction(route, route,
                            time, departing, title, block_num, trip_tag, stop_tag));

                    // A later entry with the same destination overwrites the direction stored by
                    // an earlier one.
                    direction_tag2title.put(to, headsign);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
