package com.brarenor.quickmuni;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a predictions body (one or more predictions elements). Messages are skipped; a body with
 * no prediction elements is a success with no rows.
 */
class PredictionsParser extends Parser implements Predictionator {
    private final List<Db.Prediction> predictions = new ArrayList<Db.Prediction>();
    private final Map<String, String> direction_tag2title = new HashMap<String, String>();

    @Override
    public Map<String, String> getDirectionTag2Title() {
        return direction_tag2title;
    }

    @Override
    public List<Db.Prediction> getPredictions() {
        return predictions;
    }

    @Override
    protected void parseBody() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "body");
        copyright = getAttr("copyright");
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            // The feed's error reply: one to retry counts as a failed request; any other (such as a
            // stop this agency doesn't have) is an answer with no predictions.
            if ("Error".equals(parser.getName()) && !"false".equals(getAttr("shouldRetry"))) return;
            if (!"predictions".equals(parser.getName())) {
                skipToEndOfTag();
                continue;
            }
            String routeTag = getAttr("routeTag");
            String stopTag = getAttr("stopTag");
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                if (!"direction".equals(parser.getName())) {
                    skipToEndOfTag();
                    continue;
                }
                String title = getAttr("title");
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    String dirTag = getAttr("dirTag");
                    // The route tag doubles as the title: trimRoute and buildRouteIcon expect
                    // the short route name ("N", "KT", "38").
                    predictions.add(new Db.Prediction(routeTag, routeTag, Long.parseLong(getAttr("epochTime")),
                            getAttr("isDeparture"), dirTag, getAttr("block"), getAttr("tripTag"), stopTag));
                    direction_tag2title.put(dirTag, title);
                    skipToEndOfTag();
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "body");
        result_state = ResultState.SUCCESS;
    }
}
