package com.brarenor.quickmuni;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the XML feed parsers. Subclasses read from the root element on and set SUCCESS once the
 * whole body checks out; any exception leaves result_state as it was.
 */
abstract class Parser {
    enum ResultState { NOT_PARSED, SUCCESS }

    protected XmlPullParser parser;
    String copyright;
    ResultState result_state = ResultState.NOT_PARSED;

    void parse(InputStream in) {
        try {
            parser = Xml.newPullParser();
            parser.setInput(in, null);
            // Moves to the root START_TAG, where parseBody begins.
            parser.nextTag();
            parseBody();
        } catch (Exception e) {
            LLog.w("QuickMuni", "~~ parse failed: " + e);
        }
    }

    protected abstract void parseBody() throws IOException, XmlPullParserException;

    String getAttr(String name) {
        return parser.getAttributeValue(null, name);
    }

    /**
     * Called on a START_TAG; consumes everything through its matching END_TAG.
     */
    void skipToEndOfTag() throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.START_TAG:
                depth++;
                break;
            case XmlPullParser.END_TAG:
                depth--;
                break;
            }
        }
    }
}
