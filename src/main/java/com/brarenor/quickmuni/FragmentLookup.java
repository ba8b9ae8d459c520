/*
 * Shows a cascading lookup screen where picking an agency, line, direction and stop in turn drives
 * four cursor loaders and ends in a live arrival prediction list. Each spinner's selection handler
 * stores its choice and restarts the next loader; that loader's finish callback fills the next
 * adapter and picks a saved or nearest row, which fires the next handler. Fixed one-row message
 * cursors stand in for loading, failed and empty results, and the code recognises them by
 * reference. A Handler reruns the prediction loader on a timer, and onResume, onPause and
 * setLookupRequeryClock keep a single timer pending. The star icon toggles the selected stop in
 * the shared model's favorites.
 */
package com.brarenor.quickmuni;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own loader callback, as a favorite listener on the model fragment and as a refresh
 * listener on the activity, so all loader results and refresh events arrive through the methods
 * below.
 */
public class FragmentLookup extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, FavoriteListener, RefreshHandler {

    /**
     * Loader ids; each spinner and the prediction list has one loader, and the ids pick the
     * adapter in setupSpinner, onCreateLoader, onLoadFinished and onLoaderReset.
     */
    public static final int LOADER_ROUTES = 1;
    public static final int LOADER_DIRECTIONS = 2;
    public static final int LOADER_STOPS = 4;
    public static final int LOADER_PREDICTIONS = 8;
    public static final String TAG = "lookupfragment";

    // Request spinners
    Spinner mAgencySpinner;
    /**
     * Line, direction and stop spinners are filled from loader cursors; the agency spinner is
     * filled from a fixed list.
     */
    Spinner mLineSpinner;
    Spinner mDirectionSpinner;
    Spinner mStopSpinner;

    // Star favorite icon on stop spinner.
    View mFaveIcon;

    /**
     * Message cursors made by makeConstantCursor, one row each, swapped into an adapter in place
     * of real results; the getSelected helpers and the selection handlers test for them with ==
     * before reading real columns.
     */
    public static Cursor m_directions_request_failed;

    public static Cursor m_line_request_failed;
    public static Cursor m_loading_directions;
    public static Cursor m_loading_lines;
    public static Cursor m_loading_predictions;
    public static Cursor m_loading_stops;
    public static Cursor m_no_predictions;
    public static Cursor m_prediction_request_failed;
    public static Cursor m_stop_request_failed;

    /**
     * Each spinner adapter binds one column to text1: "description" for lines, "title" for
     * directions and stops, and "predicted_time" for predictions, which matches the column each
     * message cursor is built with.
     */
    private ArrayAdapter mAgencyAdapter;
    private SimpleCursorAdapter mLineAdapter;
    private SimpleCursorAdapter mDirectionAdapter;
    private SimpleCursorAdapter mStopAdapter;
    private SimpleCursorAdapter mPredictionAdapter;
    private MainActivity mQuickMuni;
    private FragmentModel mModel;

    /**
     * Used to post and cancel mRequeryLookup; removeCallbacks on this handler is what keeps at
     * most one requery pending.
     */
    private Handler mHandler = new Handler();
    private ListView mPredictionList;
    /**
     * Route tag to the last direction tag chosen on that route, written by the direction handler
     * and read by onSuccessfulDirectionsQuery to reselect it; held only in memory.
     */
    private Map<String, String> mPrevDirections = new HashMap<String, String>();
    Agency mAgency = null;
    /**
     * Time in milliseconds when the shown predictions go stale; the starting 0 makes the first
     * onResume treat them as stale and reload at once.
     */
    long mLastPredictionExpires = 0;
    /**
     * Stop id or tag of the last prediction query; a prediction load started with no "stop"
     * argument, as the timer and refresh do, reuses it.
     */
    private String mCurrentStopNumber = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lookup, container, false);
    }

    /**
     * Finds the model fragment by tag, resolves the agency, builds the message cursors and
     * adapters, then wires the views; the message cursors must exist before the prediction adapter
     * is built because it starts out showing m_loading_predictions.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQuickMuni = (MainActivity) getActivity();
        FragmentManager fm = mQuickMuni.getSupportFragmentManager();
        mModel = (FragmentModel) fm.findFragmentByTag("modelFragment");
        mModel.addFavoriteListener(this);

        // An empty saved name falls back to MuniAgency.INSTANCE; a saved name missing from
        // sAgencyByName falls back to the first agency in MainActivity.sAgency.
        String selected_agency = mQuickMuni.mPrefsManager.getSavedAgency();
        if (selected_agency.equals(""))
            mAgency = MuniAgency.INSTANCE;
        else {
            mAgency = MainActivity.sAgencyByName.get(selected_agency);
            if (mAgency == null)
                mAgency = MainActivity.sAgency.iterator().next();
        }
        createStandardMessages();

        // Selects the spinner row whose getName matches the saved agency; if none matches, the
        // spinner keeps its default row, and its selection handler starts the route load either
        // way.
        List<Agency> agencies = new ArrayList<Agency>(MainActivity.sAgency);
        mAgencyAdapter = new ArrayAdapter<Agency>(mQuickMuni, android.R.layout.simple_spinner_item, agencies);
        mAgencySpinner = (Spinner) mQuickMuni.findViewById(R.id.agency);
        mAgencySpinner.setOnItemSelectedListener(mAgencyClickedHandler);
        mAgencySpinner.setAdapter(mAgencyAdapter);
        String savedagency = mQuickMuni.mPrefsManager.getSavedAgency();
        for (int i = 0; i < agencies.size(); ++i) {
            if (savedagency.equals(agencies.get(i).getName())) {
                mAgencySpinner.setSelection(i);
                break;
            }
        }

        // Spinner adapters start with no cursor; the loaders supply one through swapCursor.
        mLineAdapter = new SimpleCursorAdapter(mQuickMuni,
                android.R.layout.simple_spinner_item, null,
                new String[] { "description" },
                new int[] { android.R.id.text1 }, 0);

        mDirectionAdapter = new SimpleCursorAdapter(mQuickMuni,
                android.R.layout.simple_spinner_item, null,
                new String[] { "title" },
                new int[] { android.R.id.text1 }, 0);

        mStopAdapter = new SimpleCursorAdapter(mQuickMuni,
                android.R.layout.simple_spinner_item, null,
                new String[] { "title" },
                new int[] { android.R.id.text1 }, 0);

        // Uses the prediction_list_item layout, whose views the binder set next handles as
        // OnePredictionView.
        mPredictionAdapter = new SimpleCursorAdapter(mQuickMuni,
                R.layout.prediction_list_item,
                m_loading_predictions,
                new String[] { "predicted_time" },
                new int[] { android.R.id.text1}, 0);

        mAgencyAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        mLineAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        mDirectionAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        mStopAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        // The binder must be set before setupView attaches the prediction adapter to the list, so
        // the first rows already bind through it.
        setPredictionViewBinder();
        setupView();
        setupSwiper();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the addFavoriteListener from onActivityCreated so the model stops calling into a
        // fragment whose views are gone.
        mModel.removeFavoriteListener(this);
    }

    @Override
    public void onResume() {
        // Enables up navigation and the drawer, registers for refresh clicks and reschedules the
        // prediction timer from mLastPredictionExpires.
        super.onResume();
        mQuickMuni.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mQuickMuni.setNavDrawerEnabled(true);
        // Drops any pending requery first, so the post below never leaves two timers running.
        mHandler.removeCallbacks(mRequeryLookup);
        mQuickMuni.mRefreshListeners.add(this);
        // Stale predictions are reloaded now: the prediction loader is destroyed, the adapter is
        // attached again and shows the loading message, and the requery is posted at once.
        if (mLastPredictionExpires < System.currentTimeMillis()) {
            if (mPredictionList != null) {
                getLoaderManager().destroyLoader(LOADER_PREDICTIONS);
                setupPredictionList(mPredictionList);
            }
            mPredictionAdapter.swapCursor(m_loading_predictions);
            mHandler.post(mRequeryLookup);
        } else {
            // Fresh predictions wait until they expire plus 2000 ms; for example, if they expire
            // 10000 ms from now the requery runs in 12000 ms, and a negative gap is clamped so the
            // wait is just 2000 ms.
            long delay = mLastPredictionExpires - System.currentTimeMillis();
            if (delay < 0) delay = 0;
            mHandler.postDelayed(mRequeryLookup, delay + 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the add in onResume, so a paused fragment gets no refresh clicks, and cancels
        // the pending requery so no loader restarts while paused.
        mQuickMuni.mRefreshListeners.remove(this);
        try {
            mHandler.removeCallbacks(mRequeryLookup);
        } catch (Exception e) {
            Log.e("QuickMuni", "Exception removing callbacks: Lookup");
            e.printStackTrace();
        }
    }

    // ================= Standard messages ======================

    private void createStandardMessages() {
        // Builds every message cursor from string resources, using the column each target adapter
        // displays so the spinners and list show the message text without special handling.
        Context c = mQuickMuni;
        m_loading_lines = makeConstantCursor("description", c.getString(R.string.m_loading_lines));
        m_line_request_failed = makeConstantCursor("description", c.getString(R.string.m_line_request_failed));
        m_loading_directions = makeConstantCursor("title", c.getString(R.string.m_loading_directions));
        m_directions_request_failed = makeConstantCursor("title", c.getString(R.string.m_directions_request_failed));
        m_loading_stops = makeConstantCursor("title", c.getString(R.string.m_loading_stops));
        m_stop_request_failed = makeConstantCursor("title", c.getString(R.string.m_stop_request_failed));
        m_no_predictions = makeConstantCursor("predicted_time", c.getString(R.string.m_no_predictions));
        m_loading_predictions = makeConstantCursor("predicted_time", c.getString(R.string.m_loading_predictions));
        m_prediction_request_failed = makeConstantCursor("predicted_time", c.getString(R.string.m_prediction_request_failed));
    }

    // ===================== Prediction adapter ============================

    // Method to bind text views.
    void setPredictionViewBinder() {
        // The binder handles only OnePredictionView targets; returning false for other views
        // leaves them to the adapter's default text binding.
        mPredictionAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column_index) {
                if (view instanceof OnePredictionView) {
                    OnePredictionView oneview = (OnePredictionView) view;
                    // A message cursor's one column is shown as plain text with no arrival time.
                    if (cursor == m_loading_predictions || cursor == m_prediction_request_failed || cursor == m_no_predictions) {
                        oneview.setNoPredictionText(cursor.getString(column_index));
                        oneview.update();
                    } else {
                        oneview.setNoPredictionText("");
                        try {
                            // Reads the column as a long arrival time; if that throws
                            // NumberFormatException the raw string is shown as a message instead
                            // and binding stops early.
                            oneview.setExpectedArrival(new Db.LongPrediction(cursor.getLong(column_index), false));
                        } catch (NumberFormatException ee) {
                            oneview.setNoPredictionText(cursor.getString(column_index));
                            oneview.update();
                            return true;
                        }
                        oneview.setQueryRouteTag(getSelectedRoute());
                        oneview.setQueryDirectionTag(getSelectedDirection());
                        oneview.setPredictionRouteTag(cursor.getString(cursor.getColumnIndexOrThrow("route_title")));
                        oneview.setPredictionDirectionTag(cursor.getString(cursor.getColumnIndexOrThrow("direction_tag")));
                        oneview.setPredictionDirectionTitle(cursor.getString(cursor.getColumnIndexOrThrow("direction_title")));
                        oneview.update();
                    }
                    return true;
                }
                // Returning false tells SimpleCursorAdapter to bind this view itself.
                return false;
            }
        });
    }


    /**
     * Returns an in-memory cursor with columns "_id" and the given name, one row per message; for
     * example, makeConstantCursor("title", "a", "b") gives rows (0, "a") and (1, "b").
     */
    public static Cursor makeConstantCursor(String default_column, String... msgs) {
        MatrixCursor ret =
                new MatrixCursor(new String[]{ "_id", default_column }
                , msgs.length);
        // SimpleCursorAdapter needs an "_id" column, so rows get ids counted up from 0.
        int i = 0;
        for (String s : msgs)
            ret.addRow(new Object[] { i++, s });
        return ret;
    }

    /**
     * Binds the loader's adapter and the selection handler. Ids other than the three spinner
     * loaders leave the adapter unchanged.
     */
    public void setupSpinner(int id, Spinner v, AdapterView.OnItemSelectedListener handler){
        v.setOnItemSelectedListener(handler);
        switch(id){
            case LOADER_ROUTES:
                v.setAdapter(mLineAdapter);
                break;
            case LOADER_DIRECTIONS:
                v.setAdapter(mDirectionAdapter);
                break;
            case LOADER_STOPS:
                v.setAdapter(mStopAdapter);
                break;
        }
    }

    public void setupPredictionList(ListView v){
        // A null list, such as when the layout has no predictions view, is ignored.
        if (v != null)
            v.setAdapter(mPredictionAdapter);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for an id outside the four loaders.
        Loader<Cursor> ret = null;
        switch (id) {
            case LOADER_ROUTES:
                ret = new CursorLoader(mQuickMuni,
                        mAgency.getUri(Constants.ROUTES_URI),
                        null, null, null, null);
                break;
            case LOADER_DIRECTIONS:
                // The chosen route tag is appended as a path segment to the agency's directions
                // URI.
                Uri uri = Uri.withAppendedPath(mAgency.getUri(Constants.DIRECTIONS_URI), args.getString("route"));
                ret = new CursorLoader(mQuickMuni,
                        uri,
                        null, null, null, null);
                break;
            case LOADER_STOPS:
                // Route and direction are joined with "/" before being appended; for example,
                // route "5" and direction "out" append "5/out" to the agency's stops URI.
                String route_direction = args.getString("route") + "/" + args.getString("direction");
                Uri stopsUri = Uri.withAppendedPath(mAgency.getUri(Constants.STOPS_URI), route_direction);
                ret = new CursorLoader(
                        mQuickMuni,
                        stopsUri,
                        null, null, null, null);
                break;
            case LOADER_PREDICTIONS:
                String[] cols = {
                        "predicted_time",
                };
                // Only the stop handler passes "stop"; the timer and refresh pass an empty Bundle,
                // so they requery the stop remembered in mCurrentStopNumber.
                String specifiedstop = args.getString("stop");
                if (specifiedstop == null) {
                    specifiedstop = mCurrentStopNumber;
                } else {
                    mCurrentStopNumber = specifiedstop;
                }
                ret = new CursorLoader(
                        mQuickMuni,
                        Uri.withAppendedPath(mAgency.getUri(Constants.PREDICTIONS_URI), specifiedstop),
                        cols,
                        null, null, null);
                break;
        }
        return ret;
    }

    // When a loader finishes, give the results to the appropriate SimpleCursorAdapter.
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A result that arrives after the fragment has left its activity is dropped, since the
        // handlers below use the activity and loader manager.
        if  (!isAdded())
            return;
        switch (loader.getId()) {
            case LOADER_ROUTES:
                onSuccessfulRouteQuery(cursor);
                break;
            case LOADER_DIRECTIONS:
                onSuccessfulDirectionsQuery(cursor);
                break;
            case LOADER_STOPS:
                onSuccessfulStopsQuery(cursor);
                break;
            case LOADER_PREDICTIONS:
                onSuccessfulPredictionsQuery(cursor);
                break;
        }
    }

    // When a loader resets, release the previous set of results from the appropriate SimpleCursorAdapter.
    public void onLoaderReset(Loader<Cursor> loader) {
        if  (!isAdded())
            return;
        switch (loader.getId()) {
            case LOADER_ROUTES:
                // Clears each adapter's cursor so it no longer holds a cursor the loader is about
                // to release.
                mLineAdapter.swapCursor(null);
                break;
            case LOADER_DIRECTIONS:
                mDirectionAdapter.swapCursor(null);
                break;
            case LOADER_STOPS:
                mStopAdapter.swapCursor(null);
                break;
            case LOADER_PREDICTIONS:
                mPredictionAdapter.swapCursor(null);
                break;
        }
    }

    // -----------------------
    // Once every 30 seconds, refresh the lookup view.
    // -----------------------
    private final Runnable mRequeryLookup = new Runnable() {
        // Restarts the prediction loader with an empty Bundle, reusing mCurrentStopNumber, then
        // posts itself again; when the load finishes, setLookupRequeryClock swaps that post for a
        // new one, so only one stays pending.
        public void run() {
            try {
                if (isAdded()) {
                    getLoaderManager().destroyLoader(LOADER_PREDICTIONS);
                    // Destroying before restarting forces a new query rather than a cached result.
                    getLoaderManager().restartLoader(LOADER_PREDICTIONS, new Bundle(), FragmentLookup.this);
                    mHandler.postDelayed(this, MainActivity.REPREDICT_INTERVAL);
                }
            } catch (Exception e) {
                Log.e("QuickMuni", "Lookup fragment isn't attached to activity :-(");
            }
        }
    };

    @Override
    public void refreshClicked() {
        LLog.w("QuickMuni", "--Refreshing lookup");
        // Shows the loading message at once, then posts an immediate requery of the current stop.
        mPredictionAdapter.swapCursor(m_loading_predictions);
        mHandler.post(mRequeryLookup);
    }


    public String getSelectedRoute(int position) {
        Cursor c = mLineAdapter.getCursor();
        // Returns null while the line spinner shows a message cursor or has none, so callers never
        // read a "tag" column the message cursor lacks.
        if (c == null || c == m_loading_lines || c == m_line_request_failed)
            return null;
        // Moves the adapter's shared cursor; null means the position is outside the cursor's rows.
        if (!c.moveToPosition(position)) {
            return null;
        }
        return c.getString(c.getColumnIndexOrThrow("tag"));
    }

    public String getSelectedDirection(int position) {
        Cursor c = mDirectionAdapter.getCursor();
        if (c == null || c == m_loading_directions || c == m_directions_request_failed)
            return null;
        if (!c.moveToPosition(position)) {
            return null;
        }
        return c.getString(c.getColumnIndexOrThrow("tag"));
    }

    public String getSelectedDirectionName(int position) {
        Cursor c = mDirectionAdapter.getCursor();
        if (c == null || c == m_loading_directions || c == m_directions_request_failed)
            return null;
        if (!c.moveToPosition(position)) {
            return null;
        }
        return c.getString(c.getColumnIndexOrThrow("title"));
    }

    public void onSuccessfulRouteQuery(Cursor cursor) {
        if (!isAdded())
            return;
        if (mLineAdapter == null) {
            return;
        }
        // A null or empty route result shows the failure message and disables every spinner and
        // the star, so nothing downstream can be chosen.
        if (cursor == null || cursor.getCount() == 0) {
            mLineAdapter.swapCursor(m_line_request_failed);
            enableRouteDirStopFave(false, false, false, false);
            return;
        }

        mLineAdapter.swapCursor(cursor);
        // Looks for the saved line's tag; selecting that row makes the line handler start the
        // directions query. With no saved line or no match, nothing here changes the spinner's
        // selection.
        String prev_route = mQuickMuni.getSavedLine();
        if (!"".equals(prev_route)) {
            int idx = cursor.getColumnIndexOrThrow("tag");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getString(idx).equals(prev_route)) {
                    // Returns at once so the saved route is selected once and the scan stops.
                    setRouteSpinner(cursor.getPosition());
                    return;
                }
                cursor.moveToNext();
            }

        }
    }
    public void onSuccessfulStopsQuery(Cursor cursor) {
        if (!isAdded())
            return;
        if (mStopAdapter == null) {
            return;
        }

        // A null or empty stop result shows the failure message; the spinners enabled by the
        // direction step stay as they were.
        if (cursor == null || cursor.getCount() == 0) {
            mStopAdapter.swapCursor(m_stop_request_failed);
            return;
        }

        mStopAdapter.swapCursor(cursor);
        // The activity chooses which row to select from the loaded stops cursor; selecting it
        // enables every control and lets the stop handler start the predictions query.
        int i = mQuickMuni.getClosestStop(null, cursor);
        setStopSpinner(i);
    }
    public void onSuccessfulDirectionsQuery(Cursor cursor) {
        if (!isAdded())
            return;
        if (mDirectionAdapter == null) {
            return;
        }
        if (cursor == null || cursor.getCount() == 0) {
            mDirectionAdapter.swapCursor(m_directions_request_failed);
            return;
        }
        mDirectionAdapter.swapCursor(cursor);
        // Reselects the direction last chosen on this route; if there is none, or its tag is no
        // longer in the result, row 0 is selected, so the stops query still follows.
        String dir = getPreviousDirections().get(getSelectedRoute());
        if (dir != null) {
            int idx = cursor.getColumnIndexOrThrow("tag");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (dir.equals(cursor.getString(idx))) {
                    setDirectionSpinner(cursor.getPosition());
                    return;
                }
                cursor.moveToNext();
            }
            // Reached when the remembered tag is not in the new cursor.
            setDirectionSpinner(0);
            return;
        }
        setDirectionSpinner(0);
    }


    public void onSuccessfulPredictionsQuery(Cursor cursor) {
        if (!isAdded())
            return;
        if (mPredictionAdapter == null) {
            return;
        }
        // Real rows make each list item open SetAlarmActivity for the selected route, direction
        // and stop; an empty or failed result removes that click handling.
        if (cursor != null && cursor.getCount() != 0) {
            mPredictionAdapter.swapCursor(cursor);
            // Reads the current spinner selections when clicked, not when the list loaded; any
            // failure building the alarm intent is logged and the click is ignored.
            mPredictionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        String route = getSelectedRoute();
                        String direction = getSelectedDirectionName();
                        Column dir = mAgency.getDirectionColumn(direction, route);
                        String stoptitle = getSelectedStop();
                        StreetCorner corner = mModel.lookupCorner(mAgency, MainActivity.cleanTitle(mAgency, stoptitle));
                        Intent intent = new Intent(mQuickMuni, SetAlarmActivity.class);
                        intent.putExtra("corner", (Parcelable)corner);
                        intent.putExtra("title", corner.title);
                        intent.putExtra("route", route);
                        intent.putExtra("route_name", route);
                        intent.putExtra("dir", dir);
                        intent.putExtra("agency", corner.agency.getName());
                        mQuickMuni.startActivity(intent);
                    }
                    catch(Exception ee) {
                        Log.e("QuickMuni", "Can't open the alarm for this arrival: Lookup");
                        ee.printStackTrace();
                    }
                }
            });
        } else {
            // A null cursor shows the request-failed message and an empty one shows the
            // no-predictions message.
            mPredictionAdapter.swapCursor(cursor == null ? m_prediction_request_failed : m_no_predictions);
            mPredictionList.setOnItemClickListener(null);
        }
        // Runs on success, empty and failure alike, so a failed load is retried at the next
        // interval.
        setLookupRequeryClock();
    }

    void setupFaveClicky() {
        mFaveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cursor c = (Cursor) mStopSpinner.getSelectedItem();
                // Only a real stop row with at least five columns is read; column 4 holds the stop
                // title, which is cleaned before the favorite is toggled.
                if (c != null && c != m_loading_stops && c != m_stop_request_failed
                        && c.getColumnCount() >= 5) {
                    String title = MainActivity.cleanTitle(mAgency, c.getString(4));
                    if (title != null)
                        toggleFavorite(title);
                }
            }
        });
    }

    void setupView() {
        mPredictionList = (ListView) mQuickMuni.findViewById(R.id.predictions);
        mLineSpinner = (Spinner) mQuickMuni.findViewById(R.id.line);
        // Without a line spinner in the layout, the rest of the view setup is skipped; the
        // prediction list has already been looked up.
        if (mLineSpinner == null)
            return;
        setupSpinner(LOADER_ROUTES, mLineSpinner, mLineClickedHandler);
        mDirectionSpinner = (Spinner) mQuickMuni.findViewById(R.id.direction);
        setupSpinner(LOADER_DIRECTIONS, mDirectionSpinner, mDirectionClickedHandler);
        mStopSpinner = (Spinner) mQuickMuni.findViewById(R.id.stop);
        setupSpinner(LOADER_STOPS, mStopSpinner, mStopClickedHandler);
        mFaveIcon = mQuickMuni.findViewById(R.id.faveIconLookup);
        // Starts with every control enabled; the agency handler disables them again until routes
        // load.
        enableRouteDirStopFave(true, true, true, true);
        setupPredictionList(mPredictionList);
        setupFaveClicky();

    }

    /**
     * Arguments run line, direction, stop, star; the chain enables each control only once the step
     * before it has a real choice.
     */
    private void enableRouteDirStopFave(boolean rt, boolean dt, boolean st, boolean f) {
        mLineSpinner.setEnabled(rt);
        mDirectionSpinner.setEnabled(dt);
        mStopSpinner.setEnabled(st);
        mFaveIcon.setEnabled(f);
    }

    // Agency selection: reset the dependent spinners and reload the routes of the chosen agency.
    private final AdapterView.OnItemSelectedListener mAgencyClickedHandler = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!isAdded())
                return;
            // A new agency puts loading messages in every adapter and disables every control until
            // its routes arrive.
            mLineAdapter.swapCursor(m_loading_lines);
            mDirectionAdapter.swapCursor(m_loading_directions);
            mStopAdapter.swapCursor(m_loading_stops);
            mPredictionAdapter.swapCursor(m_loading_predictions);

            setupFaveIcon(null);
            enableRouteDirStopFave(false, false, false, false);

            // The agency is taken from the spinner before it is saved to preferences and the route
            // loader restarts, so the routes URI is built for the new agency.
            tryToSetAgencyFromDropDown();
            if (isAdded()) {
                mQuickMuni.mPrefsManager.setSelectedAgency(mAgency.getName());
                mQuickMuni.mPrefsManager.apply();
                Bundle b = new Bundle();
                // Destroying first makes the restart query the new agency instead of returning the
                // old routes.
                getLoaderManager().destroyLoader(LOADER_ROUTES);
                getLoaderManager().restartLoader(LOADER_ROUTES, b, FragmentLookup.this);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) { }
    };

    void tryToSetAgencyFromDropDown() {
        if (mAgencySpinner != null) {
            int pos = mAgencySpinner.getSelectedItemPosition();
            Agency a = (Agency) mAgencySpinner.getItemAtPosition(pos);
            if (a != null)
                mAgency = a;
        }
        if (mAgency == null)
            mAgency = MainActivity.sAgency.iterator().next();
    }

    void setupFaveIcon(String title) {
        if (mModel.isFavorite(title))
            mFaveIcon.setBackgroundResource(R.drawable.star_yellow);
        else
            mFaveIcon.setBackgroundResource(R.drawable.star_grey);
    }

    // Make sure to set up the route spinner, and a subquery to get the proper directions tied
    // to the chosen route.
    private final AdapterView.OnItemSelectedListener mLineClickedHandler = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!isAdded())
                return;
            mDirectionAdapter.swapCursor(m_loading_directions);
            mStopAdapter.swapCursor(m_loading_stops);

            setupFaveIcon(null);
            enableRouteDirStopFave(true, false, false, false);

            // On a message row, nothing is saved or loaded.
            Cursor c = (Cursor) parent.getItemAtPosition(position);
            if (c == m_loading_lines || c == m_line_request_failed) {
                onNothingSelected(parent);
                if (c == m_line_request_failed && position == 1) {
                    queryRoutes();
                }
                return;
            }
            // Column 1 of the route row is used as the tag saved as the selected line and passed
            // to the directions query.
            String tag = c.getString(1);
            if (isAdded()) {
                mQuickMuni.mPrefsManager.setSelectedLine(tag);
                mQuickMuni.mPrefsManager.apply();
            }
            Bundle b = new Bundle();
            b.putString("route", tag);
            // Leaves the directions and stops adapters showing loading messages until the new
            // directions arrive; only line choice is enabled meanwhile.
            mPredictionAdapter.swapCursor(m_loading_predictions);
            if (isAdded()) {
                getLoaderManager().destroyLoader(LOADER_DIRECTIONS);
                getLoaderManager().restartLoader(LOADER_DIRECTIONS, b, FragmentLookup.this);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    // Use the route and direction tags to make a query for a list of stops
    // matching the route and direction.
    private final AdapterView.OnItemSelectedListener mDirectionClickedHandler = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!isAdded())
                return;
            // Stop and star stay disabled until the stop query completes.
            enableRouteDirStopFave(true, true, false, false);

            Cursor c = (Cursor) parent.getItemAtPosition(position);
            if (c == m_loading_directions || c == m_directions_request_failed) {
                onNothingSelected(parent);
                return;
            }
            String route_tag = null;
            Bundle b = new Bundle();
            try {
                route_tag = c.getString(1);
                String direction_tag = c.getString(2);
                // Column 1 is the route tag and column 2 the direction tag; storing the pair lets
                // a later directions load for this route reselect the direction.
                getPreviousDirections().put(route_tag, direction_tag);
                b.putString("route", route_tag);
                b.putString("direction", direction_tag);
            }
            catch (CursorIndexOutOfBoundsException e) {
                return;
            }
            if (isAdded()) {
                getLoaderManager().destroyLoader(LOADER_STOPS);
                getLoaderManager().restartLoader(LOADER_STOPS, b, FragmentLookup.this);
            }
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    private final AdapterView.OnItemSelectedListener mStopClickedHandler = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Enables every control first; a message row or a row with fewer than five columns
            // then returns without starting a query.
            enableRouteDirStopFave(true, true, true, true);
            Cursor c = (Cursor) parent.getItemAtPosition(position);
            if (c == m_loading_stops || c == m_stop_request_failed) {
                onNothingSelected(parent);
                return;
            }

            // Agencies that use stop numbers query predictions by "stop_id", others by "stop_tag".
            int idIdx = c.getColumnIndex(mAgency.useStopNumber() ? "stop_id" : "stop_tag");
            int titleIdx = c.getColumnIndex("title");
            if (c.getColumnCount() < 5)
                return;
            String tag = c.getString(idIdx);
            String  title = MainActivity.cleanTitle(mAgency, c.getString(titleIdx));
            setupFaveIcon(title);

            // The pending requery is cancelled because the new load's finish schedules the next
            // one through setLookupRequeryClock.
            mHandler.removeCallbacks(mRequeryLookup);
            Bundle b = new Bundle();
            b.putString("stop", tag);
            if (isAdded()) {
                mPredictionAdapter.swapCursor(m_loading_predictions);
                getLoaderManager().destroyLoader(LOADER_PREDICTIONS);
                getLoaderManager().restartLoader(LOADER_PREDICTIONS, b, FragmentLookup.this);
            }
        }
        public void onNothingSelected(AdapterView<?> parent) {
            mHandler.removeCallbacks(mRequeryLookup);
        }
    };

    @Override
    public void favoriteAdded(StreetCorner c) {
        // Any favorite change, for any corner, re-reads the selected stop's title and redraws the
        // star from the model.
        updateLookupStar(c);
    }

    @Override
    public void favoriteRemoved(StreetCorner c) {
        updateLookupStar(c);
    }

    @Override
    public void favoritesAreReady() {
        try {
            // Once favorites load, the star is set from the selected stop's title in column 4; any
            // exception leaves the star as it is.
            Cursor c = (Cursor) mStopSpinner.getSelectedItem();
            if (c != null  && c.getColumnCount() >= 5) {
                String  title = c.getString(4);
                setupFaveIcon(MainActivity.cleanTitle(mAgency, title));
            }
        } catch (Exception ee) {

        }
    }

    /**
     * Shared route-to-direction map, read and written on the same map instance.
     */
    Map<String,String> getPreviousDirections() {
        return mPrevDirections;
    }

    /**
     * Each no-argument getter passes the spinner's position to its positional version and returns
     * null when nothing is selected.
     */
    public String getSelectedRoute() {
        int pos = mLineSpinner.getSelectedItemPosition();
        return pos == AdapterView.INVALID_POSITION ? null : getSelectedRoute(pos);
    }

    public String getSelectedDirection() {
        int pos = mDirectionSpinner.getSelectedItemPosition();
        return pos == AdapterView.INVALID_POSITION ? null : getSelectedDirection(pos);
    }
    public String getSelectedDirectionName() {
        int pos = mDirectionSpinner.getSelectedItemPosition();
        return pos == AdapterView.INVALID_POSITION ? null : getSelectedDirectionName(pos);
    }
    public String getSelectedStop() {
        int pos = mStopSpinner.getSelectedItemPosition();
        return pos == AdapterView.INVALID_POSITION ? null : getSelectedStop(pos);
    }
    /**
     * Each setter selects a row and enables controls only up to that level, so the next level
     * unlocks only when its own data arrives.
     */
    void setRouteSpinner(int pos) {
        mLineSpinner.setSelection(pos);
        enableRouteDirStopFave(true, false, false, false);
    }
    void setDirectionSpinner(int pos) {
        mDirectionSpinner.setSelection(pos);
        enableRouteDirStopFave(true, true, false, false);
    }
    void setStopSpinner(int pos) {
        mStopSpinner.setSelection(pos);
        enableRouteDirStopFave(true, true, true, true);
    }
    void setLookupRequeryClock() {
        // Records when these predictions expire and schedules the next requery 30 s later, in place
        // of the one mRequeryLookup posted for itself, so only one requery chain runs.
        mLastPredictionExpires = System.currentTimeMillis() + MainActivity.REPREDICT_INTERVAL;
        mHandler.removeCallbacks(mRequeryLookup);
        mHandler.postDelayed(mRequeryLookup, MainActivity.REPREDICT_INTERVAL);
    }
    public String getSelectedStop(int position) {
        Cursor c = mStopAdapter.getCursor();
        if (c == null || c == m_loading_stops || c == m_stop_request_failed)
            return null;
        if (!c.moveToPosition(position)) {
            return null;
        }
        return c.getString(c.getColumnIndexOrThrow("title"));
    }



    /**
     * Destroys and restarts the route loader for the current agency; exceptions are printed and
     * ignored.
     */
    private void queryRoutes() {
        try {
            if (isAdded()) {
                getLoaderManager().destroyLoader(LOADER_ROUTES);
                Bundle b = new Bundle();
                getLoaderManager().restartLoader(LOADER_ROUTES, b, FragmentLookup.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Updates the favorite star for the selected stop.
    void updateLookupStar(StreetCorner c) {
        // Does nothing before setupView has found the stop spinner and the star icon, or while the
        // stop spinner shows a message or a short row.
        if (mStopSpinner == null || mFaveIcon == null)
            return;
        Cursor cr = (Cursor) mStopSpinner.getSelectedItem();
        if (cr == null || cr == m_loading_stops || cr == m_stop_request_failed)
            return;
        if (cr.getColumnCount() < 5)
            return;
        String title =  MainActivity.cleanTitle(mAgency, cr.getString(4));
        if (mModel.isFavorite(title))
            mFaveIcon.setBackgroundResource(R.drawable.star_yellow);
        else
            mFaveIcon.setBackgroundResource(R.drawable.star_grey);
    }
    /**
     * Adds a favorite only when the model finds a corner for this agency and title; a null title
     * does nothing.
     */
    private void toggleFavorite(String title) {
        if (title != null) {
            if (mModel.isFavorite(title))
                mModel.removeFavorite (title);
            else {
                StreetCorner c = mModel.lookupCorner(mAgency, title);
                if (c != null)
                    mModel.addFavorite(title, c);
            }
        }
    }


    void setupSwiper() {
        final SwipeRefreshLayout swiper = (SwipeRefreshLayout) mQuickMuni.findViewById(R.id.lswiper);
        if (swiper != null) {
            swiper.setColorSchemeResources(R.color.green_accent,
                    R.color.deepred,
                    R.color.periwinkle,
                    R.color.megadeepred);
            // A swipe reloads the predictions and turns the spinner off at once, because the list
            // shows its own loading message.
            swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshClicked();
                    swiper.setRefreshing(false);
                }
            });
        }
    }

}
