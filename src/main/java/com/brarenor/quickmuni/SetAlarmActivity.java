/*
 * Lets the user choose a direction, one or more routes at a street corner and a lead time in
 * minutes, then hands the resulting Alarm to AlarmService through a short-lived bind. Each resume
 * reads the launching extras: either an existing alarm under "edit", or a corner with title,
 * route, direction and agency. It then fills the toolbar, spinner and buttons and starts
 * FigureOutRoutesTask. That task fetches the corner's predictions off the UI thread, splits routes
 * into inbound and outbound maps and records every trip's predicted time. Back on the UI thread it
 * builds one checkbox per route on each side and shows the side picked by the radio buttons.
 * Setting the alarm compares the nearest checked bus with the chosen minutes and may offer to skip
 * trips that arrive sooner.
 */
package com.brarenor.quickmuni;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SetAlarmActivity extends AppCompatActivity {
    String mTitle;
    StreetCorner mCorner;
    String mRouteClicked;
    /**
     * Route key to its list of Run entries for the LEFT column; the task's background run replaces
     * both maps with fresh instances rather than clearing them.
     */
    SortedRouteMap mInbound = new SortedRouteMap();
    SortedRouteMap mOutbound = new SortedRouteMap();
    // Filled by the route task's worker thread while the set button may read it.
    Map<String, Long> mTripTable = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * LEFT stands for the inbound column and RIGHT for the outbound one; it comes from the intent
     * or the edited alarm and only preselects a radio button.
     */
    Column mDirection = null;
    /**
     * Non-null only while editing; onPause clears it and setupEditMode restores it from the intent
     * on the next resume.
     */
    Alarm mAlarmBeingEdited = null;
    boolean mEditMode = false;
    String mRingtone = null;

    /**
     * Each list is rebuilt by the task after every fetch; updateInOutStatus places only one of the
     * two lists in the route table at a time.
     */
    ArrayList<RouteCheckBox> mCheckboxesIn = new ArrayList<RouteCheckBox>();
    ArrayList<RouteCheckBox> mCheckboxesOut = new ArrayList<RouteCheckBox>();

    FigureOutRoutesTask mRouteTask = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                mRingtone = uri.toString();
            }
            LLog.w("QuickMuni", "New alarm tone set: " + uri);
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        // Only the layout and toolbar are set up here; everything that depends on the intent
        // extras waits for onResume.
        super.onCreate(state);
        setContentView(R.layout.set_alarm);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        if (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) == null &&
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) == null &&
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) == null) {
            // No default tone available; nothing is done here
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // doInBackground polls isCancelled between steps and returns null, which onPostExecute
        // ignores, so a stale fetch does not rebuild the table after the screen is left.
        if (mRouteTask != null) {
            mRouteTask.cancel(true);
        }
        mAlarmBeingEdited = null;
    }

    /**
     * The edited alarm supplies the corner, title and column, and the corner's agency is looked up
     * again by its agencyName; mRouteClicked is unset because createCheckBox takes the checked
     * routes from the alarm in edit mode.
     */
    void setupEditMode(Bundle i) {
        mEditMode = true;
        mAlarmBeingEdited = (Alarm) i.getSerializable("edit");
        LLog.i("QuickMuni", "Editing alarm: " +  mAlarmBeingEdited.corner.title);
        mCorner = mAlarmBeingEdited.corner;
        mTitle = mAlarmBeingEdited.corner.title;
        mDirection = mAlarmBeingEdited.direction;
        mCorner.agency = MainActivity.sAgencyByName.get(mCorner.agencyName);
        mRouteClicked = null;
    }

    // Check if this alarm exists already
    boolean doesThisCornerAlreadyHaveAnAlarm(StreetCorner corner) {

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without extras nothing is set up and no task is started; with extras each resume
        // rebuilds the view and launches a new fetch.
        Bundle i = getIntent().getExtras();
        if (i != null) {
            if (i.containsKey("edit")) {
                setupEditMode(i);
            } else {
                // A new alarm takes its corner from the "corner" parcelable, and an "agency"
                // extra, when present, replaces the corner's agency.
                mCorner = i.getParcelable("corner");
                if (doesThisCornerAlreadyHaveAnAlarm(mCorner)) {
                    setupEditMode(i);
                } else {
                    mEditMode = false;
                    mTitle = i.getString("title");
                    mRouteClicked = i.getString("route");
                    mDirection = (Column) i.getSerializable("dir");
                    if (i.containsKey("agency")) {
                        mCorner.agency = MainActivity.sAgencyByName.get(i.getString("agency"));
                    }
                }
            }
            setupView();

            mRouteTask = new FigureOutRoutesTask();
            mRouteTask.threadedExecute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    void setupView() {
        ActionBar bar = getSupportActionBar();
        bar.setTitle(mTitle);
        if (mEditMode) {
            bar.setSubtitle(getString(R.string.edit_alarm));
        }

        if (mCorner != null) {
            // verifyAgency runs before the agency is used for the button labels below.
            mCorner.verifyAgency();

            // A failure while labelling either direction button is swallowed, leaving that button
            // with its layout text.
            try {
                Button button = (Button)findViewById(R.id.btn_inbound);
                button.setText(getString(mCorner.agency.getStringResourceForColumn(Column.LEFT)));
            } catch (Exception e) { }

            try {
                Button button = (Button)findViewById(R.id.btn_outbound);
                button.setText(getString(mCorner.agency.getStringResourceForColumn(Column.RIGHT)));
            } catch (Exception e) { }
        }

        // Set spinner options
        Spinner spinner = (Spinner) findViewById(R.id.alarm_minutes_dropdown);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.alarm_minutes, android.R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
        // Editing restores the alarm's own spinner position; otherwise the last position used,
        // which armAlarm stores in MainActivity.default_alarm, is preselected.
        spinner.setSelection(mEditMode ? mAlarmBeingEdited.spinnerItem : MainActivity.default_alarm);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        setupListeners();
    }

    void setupListeners() {
        // Both direction buttons rebuild the route table on click, so switching sides swaps the
        // checkbox set.
        RadioButton inButton = (RadioButton)findViewById(R.id.btn_inbound);
        inButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateInOutStatus();
            }
        });

        RadioButton outButton = (RadioButton)findViewById(R.id.btn_outbound);
        outButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateInOutStatus();
            }
        });

        Button button = (Button)findViewById(R.id.btn_cancel);
        if (mEditMode) {
            button.setText(getString(R.string.alarm_cancel));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelClicked();
            }
        });

        button = (Button)findViewById(R.id.btn_set_alarm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAlarmClicked();
            }
        });

        // When mDirection is null neither button is checked, and armAlarm then treats the alarm as
        // RIGHT.
        if (mDirection == Column.LEFT) {
            inButton.setChecked(true);
        }
        if (mDirection == Column.RIGHT) {
            outButton.setChecked(true);
        }
    }

    void cancelClicked() {
        // Outside edit mode cancel only closes the screen; in edit mode it also removes the stored
        // alarm for this corner.
        if (mEditMode) {
            cancelAlarm(mAlarmBeingEdited);
        }
        finish();
    }

    /**
     * startService before bindService keeps the service running after the one-shot unbind. The
     * cancel happens only once the connection arrives, after the caller may already have finished,
     * so the bind is made on the application context, which outlives this screen.
     */
    void cancelAlarm(final Alarm alarm) {
        Intent intent = new Intent(this, AlarmService.class);
        startService(intent);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IMuniAlarmService msc = (IMuniAlarmService) service;
                // The service is told which alarm to drop by its corner alone.
                msc.cancelAlarm(alarm.corner);
                getApplicationContext().unbindService(this);
            }
        };
        getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * ignoreSoonerTrips is true only when the user accepted the dialog about a bus arriving before
     * the alarm time.
     */
    void armAlarm(boolean ignoreSoonerTrips) {
        RadioButton inButton = (RadioButton)findViewById(R.id.btn_inbound);

        // Anything other than a checked inbound button yields RIGHT.
        Column direction = (inButton.isChecked()) ? Column.LEFT : Column.RIGHT;
        Spinner spinner = (Spinner) findViewById(R.id.alarm_minutes_dropdown);
        String minutesString = spinner.getSelectedItem().toString();
        int selectedSpinnerItem = spinner.getSelectedItemPosition();
        // Spinner items must read "number space unit"; for "10 minutes" this gives 10, and an item
        // without a space makes substring throw.
        int intMinutes = Integer.parseInt(minutesString.substring(0, minutesString.indexOf(" ")));

        TreeSet<String> routes = new TreeSet<String>();

        // Only enabled, checked boxes that are in the table count, so routes from the hidden
        // direction are never included; the TreeSet keeps route names sorted and unique.
        LinearLayout alarmRouteTable = (LinearLayout) findViewById(R.id.alarm_route_table);
        for (int i = 0; i < alarmRouteTable.getChildCount(); i++) {
            if (alarmRouteTable.getChildAt(i) instanceof RouteCheckBox) {
                RouteCheckBox cb = (RouteCheckBox) alarmRouteTable.getChildAt(i);
                if (cb.isEnabled() && cb.isChecked()) {
                    routes.add(cb.route_name);
                }
            }
        }

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Whatever onActivityResult put in mRingtone is replaced here by the stored preference,
        // with a bundled resource URI used when none is set.
        mRingtone = preferences.getString("alarm_sound",
                "android.resource://com.brarenor.quickmuni/2131099648");

        // Create the alarm
        Alarm alarm = new Alarm(direction, intMinutes, selectedSpinnerItem, mCorner,
                routes, mRingtone, "com.brarenor.quickmuni.AlarmService");
        if (ignoreSoonerTrips) {
            // Trips predicted before now plus one minute more than the lead time are skipped; with
            // 5 minutes the cutoff is now + 360000 ms, so a trip due in 4 minutes lands in the
            // skip set.
            Long busPredictionFailTime = System.currentTimeMillis() + ((intMinutes + 1) * 60 * 1000);
            HashSet<String> tripsToSkip = new HashSet<String>();
            // Iterating a synchronized map's key set needs the map's own lock, since the route
            // task may still be adding trips.
            synchronized (mTripTable) {
                for (String tripTag : mTripTable.keySet()) {
                    Long prediction = mTripTable.get(tripTag);
                    if (prediction < busPredictionFailTime) {
                        LLog.i("QuickMuni", "Alarm will be skipping trip: " + tripTag);
                        tripsToSkip.add(tripTag);
                    }
                }
            }
            alarm.ignoredTrips = tripsToSkip;
        }

        // Update default alarm (saved for later)
        MainActivity.default_alarm = selectedSpinnerItem;

        // Set the alarm
        sendAlarmToService(alarm);
    }

    /**
     * Same one-shot bind pattern as cancelAlarm; the alarm is captured for delivery once the
     * connection arrives.
     */
    void sendAlarmToService(final Alarm alarm) {
        Intent intent = new Intent(this, AlarmService.class);
        startService(intent);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IMuniAlarmService msc = (IMuniAlarmService) service;
                msc.setAlarm(alarm);
                getApplicationContext().unbindService(this);
            }
        };
        getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    void setAlarmClicked() {
        // When the bus is sooner, the dialog decides, and the screen closes only if the user
        // confirms.
        if (isBusSoonerThanAlarm()) {
            notifyUserTheBusIsAlreadyHere();
        } else {
            armAlarm(false);
            finish();
        }
    }

    /**
     * Reads the leading number of the estimate text written by updateArrivalEstimate; "4 minutes"
     * against a "5 minutes" choice gives 4 <= 5, so true, and equal counts as sooner. Any parse
     * failure yields false.
     */
    boolean isBusSoonerThanAlarm() {
        Spinner spinner = (Spinner) findViewById(R.id.alarm_minutes_dropdown);
        String minutesString = spinner.getSelectedItem().toString();
        int intMinutes = Integer.parseInt(minutesString.substring(0, minutesString.indexOf(" ")));

        boolean busSooner = false;

        try {
            String[] minutesTextParts = ((TextView) findViewById(R.id.textEstimate2)).getText().toString().trim().split(" ");

            // Now, see if the bus comes sooner than user's preset alarm
            busSooner = (Integer.parseInt(minutesTextParts[0]) <= intMinutes);
        } catch (Exception e) {
        }

        return busSooner;
    }

    void notifyUserTheBusIsAlreadyHere() {
        // The spinner's text is inserted into the dialog message; OK arms the alarm while skipping
        // the earlier trips, and cancel just dismisses.
        String minutesString = ((Spinner)findViewById(R.id.alarm_minutes_dropdown))
                .getSelectedItem().toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(SetAlarmActivity.this);
        builder.setTitle(getString(R.string.ignore_arrivals_title));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setMessage(getString(R.string.ignore_arrivals_msg, minutesString));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                armAlarm(true);
                finish();
            }
        });

        builder.show();
    }

    /**
     * Shows the soonest checked route of the direction chosen by the radio buttons, read from the
     * matching list rather than from the table.
     */
    void updateArrivalEstimate() {
        RadioButton inButton = (RadioButton)findViewById(R.id.btn_inbound);
        TextView tv1 = (TextView) findViewById(R.id.textEstimate1);
        TextView tv2 = (TextView) findViewById(R.id.textEstimate2);
        // Sentinel for "no checked bus"; only a checked box whose offset from now is below it
        // replaces it.
        long selected_prediction = (long)1E12;

        ArrayList<RouteCheckBox> checkboxes = (inButton.isChecked()) ? mCheckboxesIn : mCheckboxesOut;

        long now = System.currentTimeMillis();
        RouteCheckBox first_bus = null;
        for (RouteCheckBox cb : checkboxes) {
            // Boxes 3.5 and 7 minutes away leave selected_prediction at 210000 ms, which prints "3
            // minutes" below.
            if (cb.isChecked() && (cb.prediction - now) < selected_prediction) {
                first_bus = cb;
                selected_prediction = (cb.prediction - now);
            }
        }

        if (selected_prediction != (long)1E12) {
            // Predictions already past are shown as 0 minutes; the plural "s" is appended to
            // R.string.minute unless the count is exactly 1.
            long millis = (selected_prediction < 0) ? 0 : selected_prediction;
            int minutes = (int) (millis / (1000 * 60));

            tv1.setText(getString(R.string.current_arrival_estimate, first_bus.route_name));
            tv2.setText(String.format("%d %s%s", minutes, getString(R.string.minute),
                    ((minutes == 1) ? "" : "s")));

            tv1.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.VISIBLE);

            // Fade animation too
            tv1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.checkbox_fade_in));
            tv2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.checkbox_fade_in));
        } else {
            tv1.setVisibility(View.INVISIBLE);
            tv2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The set button is enabled exactly when some checkbox in the table is checked.
     */
    void updateSetAlarmButton() {
        Button setAlarmButton = (Button) findViewById(R.id.btn_set_alarm);
        LinearLayout alarmRouteTable = (LinearLayout) findViewById(R.id.alarm_route_table);
        int count = alarmRouteTable.getChildCount();
        for (int i = 0; i < count; i++) {
            // The loading row of a later resume can stand beside the checkboxes; only these count.
            if (!(alarmRouteTable.getChildAt(i) instanceof RouteCheckBox)) {
                continue;
            }
            RouteCheckBox cb = (RouteCheckBox) alarmRouteTable.getChildAt(i);
            if (cb.isChecked()) {
                setAlarmButton.setEnabled(true);
                return;
            }
        }
        setAlarmButton.setEnabled(false);
    }

    void updateInOutStatus() {
        LinearLayout alarmRouteTable = (LinearLayout) findViewById(R.id.alarm_route_table);
        // Emptying the table first also removes the task's loading row and the previous
        // direction's boxes.
        alarmRouteTable.removeAllViews();

        RadioButton inButton = (RadioButton)findViewById(R.id.btn_inbound);
        RadioButton outButton = (RadioButton)findViewById(R.id.btn_outbound);

        boolean in_out = inButton.isChecked();
        // The chosen direction is shown in bold and the other in normal weight.
        inButton.setTypeface(null, ((in_out) ? Typeface.BOLD : Typeface.NORMAL));
        outButton.setTypeface(null, ((in_out) ? Typeface.NORMAL : Typeface.BOLD));

        ArrayList<RouteCheckBox> checkboxes = (in_out) ? mCheckboxesIn : mCheckboxesOut;
        // The checked routes of the set being hidden carry over by route to the set
        // being shown. Unchecking them fires their listeners while the table is already empty.
        ArrayList<RouteCheckBox> hiddenBoxes = (in_out) ? mCheckboxesOut : mCheckboxesIn;
        Set<String> checked = new HashSet<String>();

        // Save out checked routes
        for (RouteCheckBox cb : hiddenBoxes) {
            if (cb.isChecked()) {
                // Routes are matched across directions by cb.route, so a route checked inbound
                // stays checked when switching to outbound.
                checked.add(cb.route);
            }
        }

        // Uncheck/clear out old ones - last thing we do before actually
        // making the new live so we don't have two checkbox sets
        // per item
        for (int i = 0; i < hiddenBoxes.size(); i++) {
            hiddenBoxes.get(i).setChecked(false);
        }

        // Now setup new ones
        for (int i = 0; i < checkboxes.size(); i++) {
            final RouteCheckBox cb = checkboxes.get(i);
            if (checked.contains(cb.route)) {
                cb.setChecked(true);
            }
            // Boxes are added invisible and faded in one after another; box i appears after i * 50
            // ms, so the fourth (i = 3) shows at 150 ms.
            cb.setVisibility(View.INVISIBLE);
            alarmRouteTable.addView(cb);

            final int a = i;
            cb.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cb.setVisibility(View.VISIBLE);
                    cb.startAnimation(AnimationUtils.loadAnimation(SetAlarmActivity.this,
                            R.anim.checkbox_fade_in));
                }
            }, a * 50);
        }

        // Refreshed after the new boxes are in place, because the unchecking above ran while the
        // table was empty.
        updateSetAlarmButton();
        updateArrivalEstimate();
    }

    /**
     * No parameters, no progress, and the corner's prediction map as result; a null result means
     * nothing to show.
     */
    class FigureOutRoutesTask extends MultiAsyncTask<Void, Void, CornerPredictionMap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner row stays until onPostExecute calls updateInOutStatus; a null or empty
            // result leaves it in place.
            showLoadingRow();
        }

        void showLoadingRow() {
            LinearLayout alarmRouteTable = (LinearLayout) findViewById(R.id.alarm_route_table);
            if (alarmRouteTable != null) {
                LinearLayout ll = new LinearLayout(SetAlarmActivity.this);
                ll.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                ProgressBar pb = new ProgressBar(SetAlarmActivity.this);
                pb.startAnimation(AnimationUtils.loadAnimation(SetAlarmActivity.this,
                        R.anim.slow_fade_in));
                ll.addView(pb);

                alarmRouteTable.addView(ll);
            }
        }

        /**
         * Keys of mInbound and mOutbound all come from cp in doInBackground, so cp.get always
         * finds their route tag.
         */
        void buildCheckBoxLists(CornerPredictionMap cp) {
            mCheckboxesIn.clear();
            mCheckboxesOut.clear();

            // Inbound
            for (String routeKey : SetAlarmActivity.this.mInbound.keySet()) {
                String routeTag = cp.get(routeKey).route_tag;
                mCheckboxesIn.add(createCheckBox(mCorner, routeTag, routeKey, mInbound, Column.LEFT));
            }
            // Outbound
            for (String routeKey : SetAlarmActivity.this.mOutbound.keySet()) {
                String routeTag = cp.get(routeKey).route_tag;
                mCheckboxesOut.add(createCheckBox(mCorner, routeTag, routeKey, mOutbound, Column.RIGHT));
            }
        }

        @Override
        protected CornerPredictionMap doInBackground(Void... v) {
            LLog.i("QuickMuni", "SetAlarm - Querying routes");
            CornerPredictionMap cp = MainActivity.getPredictionsAtCorner(getApplicationContext(), mCorner);

            // Set up the inbound/outbound map
            // This also fills mTripTable - the prediction time of each trip
            if (cp == null) {
                return null;
            }

            if (isCancelled()) {
                return null;
            }

            mInbound = new SortedRouteMap();
            mOutbound = new SortedRouteMap();
            for (String routeKey : cp.keySet()) {
                RouteDirectionMap dm = cp.get(routeKey);
                String routeTag = dm.route_tag;
                // Go thru each direction
                for (String direction : dm.keySet()) {
                    // Should we put this in our inbound or outbound list
                    SortedRouteMap sorted_map = null;
                    // Only an explicit LEFT column goes inbound; every other answer places the
                    // direction in the outbound map.
                    if (mCorner.agency.getDirectionColumn(direction, routeKey) == Column.LEFT) {
                        sorted_map = mInbound;
                    } else {
                        sorted_map = mOutbound;
                    }
                    if (!sorted_map.containsKey(routeKey)) {
                        sorted_map.put(routeKey, new ArrayList<>());
                    }
                    // set up the direction
                    ArrayList<Run> runs = sorted_map.get(routeKey);
                    LinkedHashMap<String, Db.LongPrediction> trips = dm.get(direction);
                    // Only the first trip becomes a run; every trip goes into the trip table
                    Iterator<Map.Entry<String, Db.LongPrediction>> it = trips.entrySet().iterator();
                    // Each direction is expected to hold at least one trip; an empty trip map
                    // would make next() throw.
                    Map.Entry<String, Db.LongPrediction> tripEntry = it.next();
                    String tripId = tripEntry.getKey();
                    Db.LongPrediction prediction = tripEntry.getValue();
                    // Only the first trip of a direction becomes a Run, so each route shows one
                    // time per direction.
                    Run run = new Run(direction, prediction.time);
                    runs.add(run);
                    if (isCancelled()) {
                        return null;
                    }
                    // Trip id to predicted time on the same clock as System.currentTimeMillis,
                    // which armAlarm compares against.
                    mTripTable.put(tripId, prediction.time);
                    while (it.hasNext()) {
                        tripEntry = it.next();
                        tripId = tripEntry.getKey();
                        prediction = tripEntry.getValue();
                        if (isCancelled()) {
                            return null;
                        }
                        mTripTable.put(tripId, prediction.time);
                    }
                }
            }

            if (isCancelled()) {
                return null;
            }
            return cp;
        }

        @Override
        protected void onPostExecute(CornerPredictionMap cp) {
            // Null covers both a failed fetch and a cancelled task.
            super.onPostExecute(cp);
            if (cp == null || cp.size() == 0) {
                return;
            }
            buildCheckBoxLists(cp);

            // Enabled here, but updateInOutStatus below resets it from the checked state; each
            // direction button is enabled only if that side has routes.
            findViewById(R.id.btn_set_alarm).setEnabled(true);
            if (mInbound.size() > 0) {
                findViewById(R.id.btn_inbound).setEnabled(true);
            }
            if (mOutbound.size() > 0) {
                findViewById(R.id.btn_outbound).setEnabled(true);
            }

            updateInOutStatus();
        }

        /**
         * The box takes the earliest Run of the route as its prediction and lists every Run's
         * direction as its text.
         */
        RouteCheckBox createCheckBox(StreetCorner corner, String routeTag, String routeKey,
                SortedRouteMap map, Column dir) {
            RouteCheckBox cb = new RouteCheckBox(corner, SetAlarmActivity.this, routeTag, routeKey);

            ArrayList<String> direction_tags = new ArrayList<String>();
            ArrayList<Run> r = map.get(routeKey);

            long now = System.currentTimeMillis();
            long least_millis = (long)1E12;
            for (Run rr : r) {
                if ((rr.prediction - now) < least_millis) {
                    least_millis = rr.prediction - now;
                    cb.prediction = rr.prediction;
                }
                // Drops the "Inbound " or "Outbound " prefix, so "Inbound to Downtown" becomes "to
                // Downtown"; Run.dir is changed in place, and a bare "Inbound" is kept because of
                // the length check.
                if (rr.dir.startsWith("Inbound") && rr.dir.length() > 8) {
                    rr.dir = rr.dir.substring(8);
                }
                if (rr.dir.startsWith("Outbound") && rr.dir.length() > 9) {
                    rr.dir = rr.dir.substring(9);
                }
                direction_tags.add(rr.dir);
            }
            cb.setText(direction_tags);

            // If we already have an alarm set here, then switch default settings
            // Current alarms for this stop take precedence
            if (mEditMode) {
                // Editing checks a box only when its column matches the alarm's and the alarm's
                // routes contain this route key.
                cb.setChecked((dir == mAlarmBeingEdited.direction)
                        && (mAlarmBeingEdited.routes.contains(routeKey)));
            } else {
                // Default to selected stop
                cb.setChecked((dir == mDirection) && (routeTag.equals(mRouteClicked)));
            }

            cb.setTypeface((cb.isChecked()) ? Typeface.BOLD : Typeface.NORMAL);
            // Checked boxes are drawn black, unchecked ones opaque dark grey.
            cb.setTextColor((cb.isChecked()) ? Color.BLACK : 0xFF303030);

            // Bold the route if we're checked
            final RouteCheckBox _cb = cb;
            // Also fires when updateInOutStatus unchecks hidden boxes or carries checks over,
            // keeping style, button and estimate in step.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _cb.setTypeface((isChecked) ? Typeface.BOLD : Typeface.NORMAL);
                    _cb.setTextColor((isChecked) ? Color.BLACK : 0xFF303030);

                    updateSetAlarmButton();
                    updateArrivalEstimate();
                }
            });

            return cb;
        }
    } // FigureOutRoutesTask
}
