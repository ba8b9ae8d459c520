/*
 * Turns arrival-and-departure responses into Prediction objects plus a headsign map. Both
 * collections persist across parseBody calls, so one parser can gather several stops. Trip
 * references in each response supply the direction prefix of every prediction label.
 */
package com.brarenor.quickmuni;

import com.brarenor.quickmuni.Db.Prediction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OBAPredictionParser implements Predictionator {
  private final String mAgencyPrefix;
  private final Agency mAgency;
  private final List<Prediction> predictions =
      new ArrayList<Prediction>();
  private final HashMap<String, String> direction_tag2title =
      new HashMap<String, String>();

  public OBAPredictionParser(Agency agency) {
    mAgency = agency;
    mAgencyPrefix = agency.getName() + "_";
  }

  @Override
  public HashMap<String, String> getDirectionTag2Title() {
    return direction_tag2title;
  }

  @Override
  public List<Prediction> getPredictions() {
    return predictions;
  }

  /**
   * Returns false on a non-200 code or any JSONException. Predictions added before the failure
   * stay in the list.
   */
  protected boolean parseBody(JSONObject json) {
    try {
      final int retCode = json.getInt("code");
      if (retCode != 200) {
        LLog.w("QuickMuni", "~~ bad code: " + retCode);
        return false;
      }
      final JSONObject data = json.getJSONObject("data");
     JSONArray arr = null;
      // Arrivals sit either under data.entry or directly under data.
      if (data.has("entry")) {
        final JSONObject entry = data.getJSONObject("entry");
        arr = entry.getJSONArray("arrivalsAndDepartures");
      } else {
        arr = data.getJSONArray("arrivalsAndDepartures");
      }
      HashMap<String,String> trips = new HashMap<String, String>();
      // Maps a trip id to "Inbound to " when directionId is "1", otherwise to "Outbound to ". An
      // error here is swallowed, and trips left unmapped fall back to the default prefix below.
      try{
        JSONObject data_ref = data.getJSONObject("references");
        JSONArray trips_array = data_ref.getJSONArray("trips");
        for (int t = 0; t < trips_array.length(); t++) {
          JSONObject elem = trips_array.getJSONObject(t);
          String k = elem.getString("id");
          String v = elem.getString("directionId").equals("1") ? "Inbound to " : "Outbound to ";
          trips.put(k, v);
        }
      } catch (Exception e) {

      }
      for (int i = 0; i < arr.length(); i++) {
        final JSONObject elem = arr.getJSONObject(i);
        final String pred_route_tag = elem.getString("routeId");
        final String pred_route_title = elem.getString("routeShortName");
        final String pred_direction = Util.capitalizeFully(elem.getString("tripHeadsign"), " -&");
        final String pred_trip = elem.has("tripId") ? elem.getString("tripId") : "";
        final String pred_vehicle = elem.has("vehicleId") ? elem.getString("vehicleId") : "";
        final String pred_stop = elem.has("stopId") ? elem.getString("stopId") : "";
        final String pred_block = elem.has("blockTripSequence") ? elem.getString("blockTripSequence") : "";
        final long pred_eta_ms = elem.getLong("scheduledDepartureTime");
        long pred_eta_ms_real;
        final String pred_isScheduled;
        // An absent or zero predictedDepartureTime means no live estimate. A predicted value of 0
        // with a scheduled value of 1000 gives an eta of 1000 flagged "true".
        if(elem.has("predictedDepartureTime") && (pred_eta_ms_real = elem.getLong("predictedDepartureTime")) != 0L) {
          pred_isScheduled = "false";
        } else {
          pred_eta_ms_real = pred_eta_ms;
          pred_isScheduled = "true";
        }


        // Trip T mapped to "Outbound to " with headsign "Downtown" gives "Outbound to Downtown".
        // Unmapped trips get "INBOUND to " in front.
        final String dir_and_loc = trips.containsKey(pred_trip) ? trips.get(pred_trip) + pred_direction: "INBOUND to " + pred_direction;

        Prediction prediction =
            new Prediction(pred_route_tag, pred_route_title, pred_eta_ms_real, pred_isScheduled, dir_and_loc, pred_block, pred_trip, pred_stop);
        predictions.add(prediction);
        // Headsigns map to themselves, so repeated ones collapse into one entry.
        direction_tag2title.put(pred_direction,pred_direction);

      }
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }
}
