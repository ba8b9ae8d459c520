package com.brarenor.quickmuni;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Shows one arrival as minutes from now, in the font named by its layout's typeface attribute.
 * Mode 2 is a list item ("3,"), mode 1 the last item with its unit ("12 min"). A departure-based
 * time gets a "*". Every setter that changes the arrival or the mode redraws the text, so callers
 * need not call update().
 */
public class OnePredictionView extends RobotoTextView {

    private int mTextMode = 1;
    private Db.LongPrediction mPrediction = null;
    private String mNoPredictionText = "";
    private String mQueryRouteTag, mQueryDirectionTag;
    private String mPredictionRouteTag, mPredictionDirectionTag, mPredictionDirectionTitle;

    public OnePredictionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setTextMode(int mode) {
        mTextMode = mode;
        update();
    }

    void setExpectedArrival(Db.LongPrediction p) {
        mPrediction = p;
        update();
    }

    void setNoPredictionText(String text) {
        mNoPredictionText = text;
    }

    void setQueryRouteTag(String tag) {
        mQueryRouteTag = tag;
    }

    void setQueryDirectionTag(String tag) {
        mQueryDirectionTag = tag;
    }

    void setPredictionRouteTag(String tag) {
        mPredictionRouteTag = tag;
    }

    void setPredictionDirectionTag(String tag) {
        mPredictionDirectionTag = tag;
    }

    void setPredictionDirectionTitle(String title) {
        mPredictionDirectionTitle = title;
    }

    /**
     * A message set through setNoPredictionText wins over the arrival. An arrival for another route
     * or direction than the one asked for is labelled with that route and direction title.
     */
    void update() {
        if (mNoPredictionText != null && mNoPredictionText.length() > 0) {
            setText(mNoPredictionText);
            return;
        }
        if (mPrediction == null) {
            setText("");
            return;
        }
        long minutes = (mPrediction.time - System.currentTimeMillis()) / 60000;
        String text = minutes + (mPrediction.isDeparture ? "*" : "");
        text += (mTextMode == 2) ? "," : " min";
        if (mPredictionRouteTag != null && !mPredictionRouteTag.equals(mQueryRouteTag)) {
            text += "  " + mPredictionRouteTag;
        }
        if (mPredictionDirectionTag != null && !mPredictionDirectionTag.equals(mQueryDirectionTag)
                && mPredictionDirectionTitle != null) {
            text += "  " + mPredictionDirectionTitle;
        }
        setText(text);
    }
}
