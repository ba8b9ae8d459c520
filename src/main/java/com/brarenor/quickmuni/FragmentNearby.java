/*
 * Shows nearby stop cards through a NearbyAdapter and keeps them fresh with a Handler-posted
 * runnable that requeries and then reschedules itself. onActivityCreated finds the views and
 * builds the adapter, and onResume compares the saved expiry time with the clock to choose between
 * a full restart, a requery or a plain redraw. onPause undoes the handler, refresh-listener, model
 * and bus registrations that onResume makes. mLastPredictionExpires is the shared state: each
 * query sets it through saveQueryTimeStamp, and it survives recreation through the saved bundle.
 * Location, header, restart and asterisk events reach the fragment over the Otto bus only while it
 * is resumed.
 */
package com.brarenor.quickmuni;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

public class FragmentNearby extends Fragment implements RefreshHandler, StopOrderHandler {
    public static final String TAG = "nearbyfragment";

    private MainActivity mQuickMuni;
    private NearbyAdapter mNearbyAdapter;
    private FragmentModel mModel;
    private View mProgress;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the fragment;
     * every requery runnable runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Wall-clock millis after which predictions count as stale; starting at 0 means a first resume
     * with no saved state always lands in one of the two stale branches of onResume.
     */
    long mLastPredictionExpires = 0;

    //UI
    private LinearLayout mNearbyList;
    private View mLayoutSimpleMessage;
    private TextView mTxtSimpleMessage;
    private View mFrameList;
    /**
     * Limits the asterisk warning to one showing per fragment instance, while mShowAsterisk is a
     * stored count checked against AsteriskEvent.MAX_TIMES.
     */
    private boolean mAlreadyShowedAsterisk = false;
    private int mShowAsterisk = 0;

    /**
     * Last location received from the bus, kept so a repeated identical location can be ignored.
     */
    Location mMyLocation = null;

    @Subscribe
    public void handleAsteriskEvent(AsteriskEvent e) {
        if(mShowAsterisk >= AsteriskEvent.MAX_TIMES) return;
        if(mAlreadyShowedAsterisk) return;
        if(e.card != StopCard.CardType.NEARBY) return;
        // A missing tri-pane fragment makes this lookup throw, which is swallowed, so the warning
        // can still show when there is no tri-pane layout.
        try {
            FragmentTriPane fragTri = ((FragmentTriPane) mQuickMuni.getSupportFragmentManager().findFragmentByTag(FragmentTriPane.TAG));
            if(fragTri.getActivePane() != FragmentTriPane.NEARBY) return;
        }
        catch(Exception ex) {

        }
        // The flag takes the warning's own result, so a warning that reports it did not show can
        // be tried again on a later event.
        mAlreadyShowedAsterisk = e.showAsteriskWarning(mQuickMuni);
    }

    @Subscribe
    public void handleRestartEvent(RestartEvent e) {
        refreshClicked();
    }

    @Subscribe
    public void handleChangeHeaderEvent(ChangeNearbyHeaderEvent e) {
        // Either label may be absent from the current layout, so each is set only when found.
        Agency a = e.agency;

        TextView left = (TextView)mQuickMuni.findViewById(R.id.labelInbound);
        if(left != null) left.setText(getString(a.getStringResourceForColumn(Column.LEFT)));
        TextView right = (TextView)mQuickMuni.findViewById(R.id.labelOutbound);
        if(right != null) right.setText(getString(a.getStringResourceForColumn(Column.RIGHT)));
    }

    @Subscribe
    public void handleNewLocation(Location l) {
        LLog.i("QuickNearby", "## otto ## NEARBY got a new location, too.");
        // An event equal to the stored location changes nothing; otherwise the location is stored
        // and, if the list is still empty, the scanning message is shown.
        if(l.equals(mMyLocation)) {
            LLog.i("QuickNearby", "## otto ## NEARBY nevermind.");
            return;
        }
        else {
            mMyLocation = l;
        }

        //SHOW the header, and have the nearby list header show "scanning"
        if(mNearbyList.getChildCount() == 0) layoutSimpleMessage(true, getString(R.string.scanning));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nearby, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LLog.i("QuickNearby", "ACTIVITY CRETED");
        QueryHelper.reset();

        mQuickMuni = (MainActivity) getActivity();
        // The model fragment must already be added under this tag; every later model call in this
        // fragment relies on it.
        mModel = (FragmentModel) mQuickMuni.getSupportFragmentManager().findFragmentByTag("modelFragment");
        mShowAsterisk = mQuickMuni.mPrefsManager.getShowAsterisk();

        // On tablets the nearby column title bar is hidden.
        if(MainActivity.sIsTablet)  mQuickMuni.findViewById(R.id.nearbyColumnTitleBar).setVisibility(View.GONE);

        // Restoring the expiry lets a rotation within the prediction window skip the full restart
        // in onResume.
        if(savedInstanceState != null) {
            mLastPredictionExpires = savedInstanceState.getLong("expiration");
        }

        // The static message cursors are built before the adapter is created.
        createStandardMessages();

        //Find the views
        mFrameList = mQuickMuni.findViewById(R.id.frameNearbyList);
        mLayoutSimpleMessage = mQuickMuni.findViewById(R.id.layoutSimpleMsg);
        mProgress = mQuickMuni.findViewById(R.id.simple_message_progress);
        mTxtSimpleMessage = (TextView) mQuickMuni.findViewById(R.id.txtSimpleMessage);
        mNearbyList = (LinearLayout)mQuickMuni.findViewById(R.id.list_nearby);

        mNearbyAdapter = new NearbyAdapter(mQuickMuni, mModel, mNearbyList, mFrameList, mLayoutSimpleMessage);
        setupSwiper();

        setUsefulInitialMessage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("expiration", mLastPredictionExpires);
    }

    @Override
    public void onResume() {
        super.onResume();

        LLog.i("QuickNearby", "NEARBY - RESUME!");
        mQuickMuni.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mQuickMuni.setNavDrawerEnabled(true);

        //Stop repeated timer refreshes.
        mHandler.removeCallbacks(mRequeryNearbyStops);
        // Registered here and removed in onPause, so toolbar refreshes reach this fragment only
        // while it is resumed.
        mQuickMuni.mRefreshListeners.add(this);

        mModel.addStopOrderHandler(this);

        // Three cases: expiry older than BORDERLINE_STALE wipes predictions and rebuilds, an
        // expiry just passed requeries, and a future expiry only redraws and waits out the
        // remaining time.
        if (mLastPredictionExpires + MainActivity.BORDERLINE_STALE < System.currentTimeMillis()) {
            //If long since last run, zap predictions and restart list
            LLog.i("QuickNearby", "Nearby: REALLY stale.  Cleaning up.");
            mNearbyAdapter.zapPredictions();
            onStopOrderChanged();
            // The first periodic requery follows 31 s after the restart; the runnable then repeats
            // every 35 s.
            mHandler.postDelayed(mRequeryNearbyStops, 31000);
        }
        else if (mLastPredictionExpires < System.currentTimeMillis()) {
            LLog.i("QuickNearby", "Nearby: Just barely stale.  Refreshing.");
            //If barely stale, re-run.
            if(mNearbyList.getChildCount() == 0) //if Locations are not enabled, we need to kick start the list-making process.
                onStopOrderChanged();
            else {
                // A non-empty list is requeried in place; with an empty list onStopOrderChanged is
                // called instead to start building it.
                mNearbyAdapter.requery();
                saveQueryTimeStamp();
                mHandler.postDelayed(mRequeryNearbyStops, 31000);
            }
        }
        else {
            //If still current, then just redraw.
            LLog.i("QuickNearby", "Nearby: Still current. Hang tight...");
            mNearbyAdapter.handleNewClosestCorners();
            // Example: an expiry 20000 ms ahead gives a delay of 20000, so the requery runs after
            // 21000 ms; a negative delay is clamped to 0, giving 1000 ms.
            long delay = mLastPredictionExpires - System.currentTimeMillis();
            if (delay < 0) delay = 0;
            mHandler.postDelayed(mRequeryNearbyStops, delay + 1000);
        }


        OttoBus.get().register(this);
    }

    @Override
    public void onPause() {
        try {
            // Any failure while clearing the pending requery is logged and does not stop the rest
            // of onPause.
            mHandler.removeCallbacks(mRequeryNearbyStops);
        } catch (Exception e) {
            Log.e("QuickNearby", "Exception removing callbacks: Nearby");
            e.printStackTrace();
        }
        mModel.removeStopOrderHandler(this);
        mQuickMuni.mRefreshListeners.remove(this);

        OttoBus.get().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter from the model's favorite listeners when the view is torn down;
        // null when the activity was never created.
        if(mNearbyAdapter != null)
            mModel.removeFavoriteListener(mNearbyAdapter);
        super.onDestroyView();
    }

    @Override
    public void refreshClicked() {
        LLog.i("QuickNearby", "--Refreshing nearby");
        // Collapses open cards and resets the message before onStopOrderChanged rebuilds the list
        // and restarts the timer.
        if(mNearbyAdapter != null) mNearbyAdapter.collapseAllCards();
        setUsefulInitialMessage();
        onStopOrderChanged();
    }

    void setupSwiper() {
        SwipeRefreshLayout swiper = (SwipeRefreshLayout) mQuickMuni.findViewById(R.id.swiper);
        if(swiper != null) {
            swiper.setColorSchemeResources(R.color.green_accent, R.color.deepred, R.color.periwinkle, R.color.megadeepred);
            swiper.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshClicked();
                            // The spinner is cleared right after the refresh starts, not when the
                            // query finishes.
                            swiper.setRefreshing(false);
                        }
                    });
        }
    }

    /**
     * Hides the list frame and shows the message panel with white text; progress toggles the
     * spinner beside it.
     */
    void layoutSimpleMessage(boolean progress, String message) {
        mTxtSimpleMessage.setText(message);
        mTxtSimpleMessage.setTextColor(Color.WHITE);
        mProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
        mFrameList.setVisibility(View.GONE);
        mLayoutSimpleMessage.setVisibility(View.VISIBLE);
    }

    private void setUsefulInitialMessage() {
        LLog.d("QuickMuni", "** setting useful initial message.");
        // Without any location the message has no spinner, since nothing is loading; with one it
        // shows scanning with a spinner.
        if(Locationator.get().getLastLocation() == null) {
            LLog.i("QuickMuni", "LOCATIONATOR: No location yet!");
            layoutSimpleMessage(false, mQuickMuni.getString(R.string.no_location));
        }
        else {
            layoutSimpleMessage(true, mQuickMuni.getString(R.string.scanning));
        }
    }

    /**
     * Rerun the nearby query periodically.
     **/
    private final Runnable mRequeryNearbyStops = new Runnable() {
        @Override
        public void run() {
            LLog.d("QuickNearby", "saving timestamp - in mRequeryNearbyStops");
            saveQueryTimeStamp();
            if(mNearbyAdapter != null) {
                mNearbyAdapter.requery();
            }

            // Removing before posting keeps at most one pending instance of this runnable in the
            // handler queue.
            mHandler.removeCallbacks(mRequeryNearbyStops);
            mHandler.postDelayed(mRequeryNearbyStops, 35000);
        }
    };

    void saveQueryTimeStamp() {
        // Expiry is now plus REPREDICT_INTERVAL; onResume compares against this value.
        mLastPredictionExpires = System.currentTimeMillis() + MainActivity.REPREDICT_INTERVAL;
    }

    //Constant message cursors
    public static  Cursor m_no_predictions;
    /**
     * Static, so each onActivityCreated replaces the cursors shared by all users of this class.
     */
    public static  Cursor m_loading_predictions;
    public static  Cursor m_prediction_request_failed;

    private void createStandardMessages() {
        m_no_predictions            = makeConstantCursor("predicted_time", mQuickMuni.getString(R.string.m_no_predictions));
        m_loading_predictions       = makeConstantCursor("predicted_time", mQuickMuni.getString(R.string.m_loading_predictions));
        m_prediction_request_failed = makeConstantCursor("predicted_time", mQuickMuni.getString(R.string.m_prediction_request_failed));
    }

    public static Cursor makeConstantCursor(String columnName, String... values) {
        // Example: ("predicted_time", "A", "B") gives rows (0, "A") and (1, "B"); no values give
        // an empty cursor with the two columns.
        MatrixCursor mc = new MatrixCursor(new String[] {"_id", columnName}, values.length);
        int count = 0;
        for (String v : values) {
            mc.addRow(new Object[] {count++, v});
        }
        return mc;
    }

    @Override
    public void onStopOrderChanged() {
        LLog.w("QuickNearby", "NEARBY: onStopOrderChanged");

        //IF NO LOCATION ENABLED (and no corners found yet) --> display warning panel
        if (Locationator.get().getLastLocation() == null && mNearbyList.getChildCount() == 0) {
            // The warning panel is only shown while there is no location and no corners are listed
            // yet.
            setUsefulInitialMessage();
        }

        // Rebuilds the corner list, marks the new expiry and resets the timer so the next requery
        // is 31 s from now.
        mNearbyAdapter.handleNewClosestCorners();
        saveQueryTimeStamp();

        mHandler.removeCallbacks(mRequeryNearbyStops);
        mHandler.postDelayed(mRequeryNearbyStops, 31000);
    }

}
