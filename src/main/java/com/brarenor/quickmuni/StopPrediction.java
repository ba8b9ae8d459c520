package com.brarenor.quickmuni;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The predictions for one stop or multistop, as rows of the predictions cursor. Rows are added in
 * time order by QueryHelper.cleanUpPredictions.
 */
class StopPrediction {
    static final String[] COLUMNS = { "_id", "route_tag", "route_title", "direction_tag", "direction_title",
            "predicted_time", "trip", "stop_title", "is_departure" };

    private final List<Object[]> mRows = new ArrayList<Object[]>();

    void add(Db.Prediction p, String directionTitle, String stopTitle) {
        mRows.add(new Object[] { mRows.size(), p.routeTag, p.routeTitle, p.direction, directionTitle, p.timeMs,
                p.trip, stopTitle, p.isDeparture });
    }

    Cursor getCursor() {
        MatrixCursor c = new MatrixCursor(COLUMNS, mRows.size());
        for (Object[] row : mRows) {
            c.addRow(row);
        }
        return c;
    }
}
