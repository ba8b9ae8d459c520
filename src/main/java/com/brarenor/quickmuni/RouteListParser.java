package com.brarenor.quickmuni;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class RouteListParser extends Parser {

    private Map<String, Db.Route> routes = new HashMap<String, Db.Route>();
    
    public final Map<String, Db.Route> getRoutes() { return routes; }
    
    @Override
    protected void parseBody() throws IOException, XmlPullParserException {

        int position = 0;
        parser.require(XmlPullParser.START_TAG, null, "body");
        this.copyright = getAttr("copyright");
        
        // position counts every child tag, including skipped ones
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            if (!"route".equals(parser.getName())) {
                skipToEndOfTag();
                position++;
                continue;
            }
            
            parser.require(XmlPullParser.START_TAG, null, "route");
            String tag = getAttr("tag");
            String title = getAttr("title");
            
            // For children route, other, route, the two routes get positions 0 and 2.
            Db.Route r = new Db.Route(-1L, position, tag, title, 0L, tag);
            // A repeated tag overwrites the earlier entry, so the later position wins.
            routes.put(r.tag, r);
            
            // This consumes the route element's contents, so the next nextTag lands on its
            // following sibling.
            skipToEndOfTag();
            
            position++;
        }
        parser.require(XmlPullParser.END_TAG, null, "body");

        result_state = ResultState.SUCCESS;
    }
}
