/*
 * Keeps bus alarms keyed by street corner and polls arrival predictions until one is due. A
 * Handler runnable re-posts itself on a short or long interval and starts a CheckMyBusesTask. The
 * task queries predictions for each alarm, picks the next trains, refreshes the status
 * notification and publishes a RingingAlarm. onProgressUpdate then either slows polling when no
 * predictions came back, or rings the alarm and cancels it. Alarms arrive through onStartCommand
 * extras or the binder. setAlarm keeps a single alarm and writes it to a file, so a system restart
 * with a null intent can re-arm it. Once the alarm map is empty the service stops itself.
 */
package com.brarenor.quickmuni;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class AlarmService extends Service {

    // List of Alarms to check. A bus check reads it on a worker thread while the main thread sets
    // and cancels alarms.
    ConcurrentHashMap<StreetCorner, Alarm> mAlarms = new ConcurrentHashMap<>();
    /**
     * The current check. The runnable replaces it only once it is null, cancelled or finished.
     * setAlarm and cancelAlarm cancel it, so a replaced or removed alarm gets no further results
     * from it.
     */
    CheckMyBusesTask mAlarmChecker = null;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the service. The polling runnable runs there.
     */
    private final Handler mHandler = new Handler();
    private final MyServiceBinder myServiceBinder = new MyServiceBinder();
    /**
     * Switches between the short and long interval. onProgressUpdate sets it to the long one when
     * a check finds no predictions. determineNextTrains sets it back to the short one once
     * predictions return.
     */
    private int mRequeryInterval = SHORT_QUERY_INTERVAL_SECONDS;
    // Reschedules itself every mRequeryInterval seconds and starts a bus check:
    private final Runnable mCheckForBuses = new Runnable() {
        @Override
        public void run() {
            LLog.w("QuickMuniService", "%% service checking for buses...");
            // Rescheduling comes before the task check, so polling goes on even in a round that
            // starts no task. It ends only when removeCallbacks is called in cancelAlarm or
            // onDestroy. At the short interval the delay is 10 × 1000 = 10000 ms.
            mHandler.postDelayed(mCheckForBuses, mRequeryInterval * 1000);

            // A check still running is left to finish, so there is only ever one that cancel can
            // stop; a cancelled or finished one makes way for the next.
            if (mAlarmChecker == null || mAlarmChecker.isCancelled()
                    || mAlarmChecker.getStatus() == AsyncTask.Status.FINISHED) {
                mAlarmChecker = new CheckMyBusesTask();
                mAlarmChecker.threadedExecute();
            }
        }
    };
    static final int SHORT_QUERY_INTERVAL_SECONDS = 10;
    static final int LONG_QUERY_INTERVAL_SECONDS = 60;
    /**
     * Read by cancelAlarm only when the map ends up empty. cancelAlarmButKeepNotifications sets it
     * to false for the length of one call.
     */
    boolean m_clear_all_notifications_on_cancel = true;
    /**
     * Passed as the toast argument, so the one-argument cancelAlarm cancels without showing a
     * toast.
     */
    private static boolean NO_TOAST = false;
    /**
     * Name of the file holding the alarm to restore after a restart. readAlarmFromFile deletes it
     * once it has read it.
     */
    static final String sActiveAlarmsFile = "ActiveAlarms";

    /**
     * Each binder method forwards to the service. The two query methods return nothing and answer
     * through a local broadcast instead.
     */
    public class MyServiceBinder extends Binder implements IMuniAlarmService {
        public void setAlarm(Alarm alarm) {
            AlarmService.this.setAlarm(alarm);
        }

        public void cancelAlarm(StreetCorner corner) {
            AlarmService.this.cancelAlarm(corner);
        }

        public void isAlarmSet() {
            AlarmService.this.isAlarmSet();
        }

        public void getAlarm() {
            AlarmService.this.getAlarm();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder instance is returned to every client.
        return myServiceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LLog.w("QuickMuni", "AlarmService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling loop. A task that is already running is not cancelled here.
        mHandler.removeCallbacks(mCheckForBuses);
        LLog.w("QuickMuniService", "Service shutting down.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LLog.w("QuickService", "Received start id " + startId + ": " + intent);

        // If null intent, system restarted us; un-cancel the last Alarm.
        if (intent == null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            // A null intent is how the system restarts the service. Reading the file also deletes
            // it, and setAlarm then writes it again. The result is null when no file was stored.
            Alarm restartMe = readAlarmFromFile(this, sActiveAlarmsFile);
            if (restartMe != null) {
                setAlarm(restartMe);
                LLog.w("QuickService", "Alarm Service crashed; restarting active alarm.");
            } else {
                // With nothing to restore, the base Service return value is used instead of
                // START_NOT_STICKY.
                return super.onStartCommand(intent, flags, startId);
            }
            return START_NOT_STICKY;
        }

        // An intent with no extras changes nothing.
        if (intent.getExtras() == null)
            return super.onStartCommand(intent, flags, startId);

        // Check for a cancel or a new alarm:
        Bundle bundle = intent.getExtras();

        // Cancel is handled before arm, so a bundle carrying both ends with the new alarm set.
        // Only the corner of the cancel alarm is used.
        if (bundle.containsKey("cancel")) {
            cancelAlarm(((Alarm) bundle.get("cancel")).corner);
        }

        if (bundle.containsKey("arm")) {
            setAlarm((Alarm) bundle.get("arm"));
        }

        return START_NOT_STICKY;
    }

    void cancelAlarmButKeepNotifications(StreetCorner corner) {
        // The flag is restored right after the call, so later cancels clear every notification
        // again. This keeps the ringing notification posted after an alarm fires.
        m_clear_all_notifications_on_cancel = false;
        cancelAlarm(corner, NO_TOAST);
        m_clear_all_notifications_on_cancel = true;
    }

    void badAlarmNoArrivals(final RingingAlarm result) {
        LLog.w("QuickMuni", "Bad alarm! Cancelling.");
        // False goes in as the toast argument, so the user sees only the bad-alarm message below
        // and not the cleared-alarm toast.
        final boolean SILENTLY = false;
        cancelAlarm(result.alarm.corner, SILENTLY);
        Toast.makeText(this,
                getString(R.string.bad_alarm_no_arrivals_msg),
                Toast.LENGTH_LONG).show();
    }

    public void isAlarmSet() {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        final Intent intent = new Intent();
        intent.setAction("com.brarenor.quicklibs.isAlarmSet");
        // True when at least one alarm is stored.
        intent.putExtra("isAlarmSet", !mAlarms.isEmpty());
        broadcaster.sendBroadcast(intent);
    }

    public void getAlarm() {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        final Intent intent = new Intent();
        // Uses the same action as isAlarmSet. Receivers tell the two replies apart by whether the
        // alarm extra is present.
        intent.setAction("com.brarenor.quicklibs.isAlarmSet");
        // Only the first alarm is sent.
        for (Alarm alarm: mAlarms.values()) {
            intent.putExtra("alarm", alarm);
            broadcaster.sendBroadcast(intent);
            return;
        }
        // Reached only when the map is empty, so the broadcast carries no alarm extra.
        broadcaster.sendBroadcast(intent);
    }

    void removeStoredAlarmFile() {
        try {
            // The boolean result is ignored, so a missing file is not treated as an error.
            getApplicationContext().deleteFile(sActiveAlarmsFile);
        } catch (Exception e) {
            // if it's not there, no prob.
        }
    }

    public void cancelAlarm(StreetCorner corner) {
        cancelAlarm(corner, NO_TOAST);
    }

    void cancelAlarm(StreetCorner corner, boolean toast) {
        // Runs on every call, even when the corner is not stored, so a later restart never brings
        // back a cancelled alarm.
        removeStoredAlarmFile();
        NotificationManager notify_mgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (mAlarms.containsKey(corner)) {
            LLog.w("QuickMuniService", "Found that alarm; cancelling.");

            if (mAlarmChecker != null) {
                // The task's loop checks isCancelled after each alarm. Cancelling also lets the
                // runnable start a fresh task on its next round.
                mAlarmChecker.cancel(true);
            }
            mAlarms.remove(corner);
            // Same id that updateNotification uses for this corner's status notification.
            notify_mgr.cancel(corner.title.hashCode());

            if (toast)
                Toast.makeText(this,
                        getString(R.string.alarm_cleared),
                        Toast.LENGTH_SHORT).show();
        }

        if (mAlarms.isEmpty()) {
            // Maybe we stop, then.
            LLog.w("QuickMuniService", "Alarm list is empty.");
            if (m_clear_all_notifications_on_cancel) {
                LLog.w("QuickMuniService", "Clearing all on cancel.");
                // Also removes the ringing notification, unless cancelAlarmButKeepNotifications
                // has cleared the flag.
                notify_mgr.cancelAll();
            }
            mHandler.removeCallbacks(mCheckForBuses);
            stopSelf();
        } else {
            // Tickle timer to free up its time spot.
            mHandler.removeCallbacks(mCheckForBuses);
            // Some alarms remain, so a check starts at once instead of waiting out the current
            // interval.
            mHandler.post(mCheckForBuses);
        }
    }

    public void setAlarm(Alarm new_alarm) {
        // One of corner.agency or corner.agencyName must be set. If both are null, the agencyName
        // lookup below throws.
        if (new_alarm.corner.agency == null) {
            // The map lookup returns null for an unknown name, which leaves agency null.
            new_alarm.corner.agency =
                    MainActivity.sAgencyByName.get(new_alarm.corner.agencyName);
        }
        if (new_alarm.corner.agencyName == null) {
            // Both fields are now filled before the alarm is written. readAlarmFromFile restores
            // the agency from this name.
            new_alarm.corner.agencyName = new_alarm.corner.agency.getName();
        }

        // FIXME: only allow one alarm at a time for now.
        if (mAlarmChecker != null) {
            // Stops a check still working on the alarm that is about to be replaced.
            mAlarmChecker.cancel(true);
        }

        // Clearing the map and every notification keeps at most one alarm in the map after
        // setAlarm.
        if (!mAlarms.isEmpty()) {
            NotificationManager notify_mgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notify_mgr.cancelAll();
            mAlarms.clear();
        }
                    
        mAlarms.put(new_alarm.corner, new_alarm);
        mHandler.removeCallbacks(mCheckForBuses);
        // Replaces any pending run with one posted now, so the first check does not wait an
        // interval.
        mHandler.post(mCheckForBuses);
        // Minutes of -1 marks a new alarm: updateNotification clears existing notifications and
        // sets the alarm-set ticker.
        updateNotification(new_alarm, -1, null);
        // This copy is what onStartCommand reads after a restart.
        writeAlarmToFile(this, sActiveAlarmsFile, new_alarm);

        // A second copy is saved under a name built from corner, direction and routes.
        // readAlarmFromFile deletes only the active-alarm file, so these copies stay.
        String fName = "ALARM_" + new_alarm.corner.toString()
        	+ new_alarm.direction
        	+ new_alarm.routes;
        LLog.i("QuickMuni", "WRITING Alarm file: " + fName);
        writeAlarmToFile(this, fName, new_alarm);
    }

    // Shorter route names for the notification text.
    static final Map<String, String> routeTweaks = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("KT-Ingleside/Third Street", "KT-Ingleside/3rd");
            put("48-Quintara - 24th Street", "48-Quintara/24th");
            put("F-Market & Wharves", "F-Market/Wharves");
            put("1AX-California A Express", "1AX-California A Expr");
            put("1BX-California B Express", "1BX-California B Expr");
            put("28L-19th Avenue Limited", "28L-19th Ave Ltd");
            put("31AX-Balboa A Express", "31AX-Balboa A Expr");
            put("31BX-Balboa B Express", "31BX-Balboa B Expr");
            put("71L-Haight-Noriega Limited", "71L-Haight/Noriega Ltd");
        }
    });

    /**
     * Posts or replaces the status notification for an alarm. A minutes value of -1 means a newly
     * set alarm. A null route_name gives the waiting title. Otherwise the title names the route
     * and the minutes. It is also called from determineNextTrains inside the background check.
     */
    void updateNotification(Alarm alarm, int mins, String route_name) {
        NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(this);
        String ticker = null;

        // Only a new alarm clears notifications and gets a ticker. Later updates reuse the same id
        // and replace the notification in place with no ticker.
        if (mins == -1) {
            // A new alarm: clear existing notifications.
            notifyMgr.cancelAll();
            ticker = getString(R.string.alarm_set_for_stop, alarm.corner);
        }
        Intent resultIntent = new Intent(this, SetAlarmActivity.class);
        resultIntent.putExtra("edit", alarm);
        // FLAG_CANCEL_CURRENT replaces the pending intent from the last call, so its extra always
        // carries the current alarm.
        PendingIntent resultPendingIntent = 
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Send this to the service to cancel the alarm:
        Intent cancelIntent = new Intent(this, AlarmService.class);
        cancelIntent.putExtra("cancel", alarm);
        // The Cancel action sends this intent to onStartCommand, which reads the cancel extra.
        PendingIntent cancelPendingIntent = 
                PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String title, text;
        // Example: mins 1 gives "" and mins 3 gives "s". When route_name is null this value goes
        // unused.
        final String plural = (mins == 1) ? "" : "s";

        text = getString(R.string.alarm_details, alarm.corner.title, alarm.when);

        if (route_name == null) {
            title = getString(R.string.alarm_notification_waiting);
        } else {
            // Lookup a shorter name for the route:
            if (routeTweaks.containsKey(route_name)) {
                route_name = routeTweaks.get(route_name);
            }
            title = getString(R.string.alarm_notification_at_stop_in,
                    route_name, mins, plural);
        }

        Bitmap bg = BitmapFactory.decodeResource(this.getResources(), R.drawable.wearable_background);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(bg)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(resultPendingIntent)
                .addAction(android.R.drawable.ic_menu_delete, "Cancel", cancelPendingIntent)
                .addAction(android.R.drawable.ic_menu_edit, "Edit", resultPendingIntent);
        Notification n = notificationBuilder.build();
        // Derived from the corner title, so each update replaces the same notification and
        // cancelAlarm can remove it.
        int id = alarm.corner.title.hashCode();

        try {
            // A failure is only printed, so the check that called this method carries on.
            notifyMgr.notify(id, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an intent stack whose last entry, SetAlarmActivity with the alarm to edit, is the
     * top. MainActivity sits beneath it. From Honeycomb on, a restart-task MainActivity intent
     * goes first, giving three intents; on earlier versions there are two. The lint suppression
     * covers makeRestartActivityTask, which is guarded by this version check.
     */
    @SuppressLint("NewApi")
    static Intent[] buildAlarmEditStack(Context context, Alarm resultAlarm) {
        // We put in the MainActivity, so that when we
        // leave Alarm Editing later on, we get put there.
        ArrayList<Intent> intent_stack = new ArrayList<>();

        // Make MainActivity the root so we can return to it.
        if (MainActivity.api >= Build.VERSION_CODES.HONEYCOMB)
            intent_stack.add(
                    Intent.makeRestartActivityTask(
                            new ComponentName(context, MainActivity.class)));

        intent_stack.add(new Intent(context, MainActivity.class));

        // An intent to edit the Alarm that just went off.
        Intent result_intent = new Intent(context, SetAlarmActivity.class);
        result_intent.putExtra("edit", resultAlarm);
        intent_stack.add(result_intent);

        return intent_stack.toArray(new Intent[0]);
    }

    void ringTheAlarm(RingingAlarm result) {
        String route_name;
        try {
            // Reads the vehicle in the first entry. A null map or a null vehicle there throws
            // NullPointerException, which is handled as an alarm with no arrivals.
            route_name = "" + result.nextTrains.entrySet().iterator().next().getValue().route_name;
        } catch (java.lang.NullPointerException e) {
            badAlarmNoArrivals(result);
            return;
        }

        SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // The preference may be a URI.
        String noise = sp.getString("alarm_sound",
                "android.resource://com.brarenor.quickmuni/" + R.raw.bikebell);
        // An empty preference means no sound: the URI stays null and setSound is skipped. The
        // default is the bundled bell resource.
        Uri alarm_uri = noise.equals("") ? null : Uri.parse(noise);
        LLog.w("QuickMuni", "Alarm: " + noise);
        boolean vibrate = sp.getBoolean("alarm_vibrate", true);

        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.wearable_background);
        // The key is the arrival time in epoch milliseconds. The difference × 0.001 gives seconds,
        // and / 60 gives minutes, truncated by the cast. Example: 270000 ms ahead → 270 s → 4.5 →
        // 4.
        String lead_time_str =
                getString(R.string.arriving_msg,
                        (int) (0.001 * (result.nextTrains.keySet().iterator().next() - System.currentTimeMillis()) / 60.0)
                 );

        String title = route_name + ", " + result.alarm.corner;

        Intent snoozeIntent = new Intent(this, OneMoreBeerActivity.class);
        snoozeIntent.putExtra("snooze", result.alarm);
        PendingIntent snoozePendingIntent =
                PendingIntent.getActivity(this, 0, snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.WearableExtender extender =
                new NotificationCompat.WearableExtender()
                        .setHintHideIcon(true);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification)
                        .setLargeIcon(bg)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(lead_time_str)
                        .setContentIntent(snoozePendingIntent)
                        .setContentText(title)
                        .setOnlyAlertOnce(true)
                        .setLights(0xffff00ff, 500, 500)
                        .addAction(R.drawable.ic_snooze, getString(R.string.btn_snooze),
                                snoozePendingIntent)
                        .extend(extender);

        if (alarm_uri != null) {
            builder = builder.setSound(alarm_uri, AudioManager.STREAM_ALARM);
        }
        if (vibrate) {
            // Android reads this pattern as alternating off and on durations, starting with off.
            // So: no delay, buzz 400 ms, pause 200, buzz 400, pause 200, buzz 800, then 5000 ms of
            // quiet.
            long[] pattern = { 0, 400, 200, 400, 200, 800, 5000 };
            builder = builder.setVibrate(pattern);
        }

        Notification n = builder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
        // window is opened.
        n.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Fixed id 1, separate from the per-corner status id. It survives the cancel that follows
        // ringing because cancelAll is suppressed during that cancel.
        notificationManager.notify(1, n);

        Intent alarmScreenIntent = new Intent(this, OneMoreBeerActivity.class);
        alarmScreenIntent.putExtra("alarmUpdate", result);
        // Starting an activity from a service context needs a new task.
        alarmScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(alarmScreenIntent);
    }

    /**
     * Runs one pass over the alarms. Anything to report is sent through publishProgress, and
     * onProgressUpdate acts on it.
     */
    private class CheckMyBusesTask extends MultiAsyncTask<Void, RingingAlarm, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // ConcurrentHashMap iteration does not throw when alarms are set or cancelled during
            // the loop.
            for (Alarm alarm : mAlarms.values()) {

                CornerPredictionMap p =
                        MainActivity.getPredictionsAtCorner(
                                AlarmService.this, alarm.corner, alarm.ignoredTrips);
                // Missing predictions end the whole pass, not just this alarm. Nothing is
                // published and the notification is left as it was.
                if (p == null || p.size() == 0) {
                    // Querying stop has died?
                    break;
                }

                TreeMap<Long, ArrivingVehicle> arrivingVehicleMap = determineNextTrains(alarm, p);

                if (!arrivingVehicleMap.isEmpty()) {
                    // An empty map means buses were found but none is inside the alarm window yet.
                    // The no-predictions placeholder map is not empty, so it is published.
                    publishProgress(new RingingAlarm(alarm, arrivingVehicleMap));
                }

                // Checked only after each alarm's query and publish, so a cancel takes effect
                // between alarms.
                if (isCancelled()) {
                    break;
                }

            }
            return null;
        }

        /**
         * Returns arrival time in ms mapped to vehicle: up to two trips for each matching
         * direction of each chosen route. If nothing was found, it returns the single entry 0L →
         * null. If a matching direction was found but none has its first arrival inside the
         * window, it returns an empty map. Trips with the same arrival time overwrite each other.
         * It also refreshes the notification and may restore the short polling interval.
         */
        TreeMap<Long, ArrivingVehicle> determineNextTrains (Alarm alarm, CornerPredictionMap p) {

            TreeMap<Long, ArrivingVehicle> stops_to_catch = new TreeMap<>();

            // Buses arriving sooner than this (the alarm lead time plus a
            // margin) make the alarm go off.
            final long margin = 63000;
            // Example: when = 5 gives 300000 + 63000 = 363000 ms, so a bus predicted 6 minutes
            // (360000 ms) away still counts.
            final long alarm_time = 60000 * alarm.when + margin;
            // Stays true unless some direction's nearest arrival falls inside the window.
            boolean allBusesAreTooEarly = true;
            // Loop through the lines at this corner, and find the
            // trains (at most 2 per direction) that will arrive next.
            for (String route : alarm.routes) {
                // Routes with no predictions at this corner are skipped.
                RouteDirectionMap route_directions = p.get(route);

                if (route_directions == null) {
                    continue;
                }

                // If we get here, it means we *are* approaching
                // on the line we selected, but it may not be in
                // the direction we care about.  So let's rule
                // out other directions.
                for (String direction_name : route_directions.keySet()) {
                    // If it doesn't go in the direction we care
                    // about, let's skip it.
                    if (alarm.corner.agency.getDirectionColumn(direction_name, route) != alarm.direction) {
                        // Directions whose column differs from the alarm's direction are skipped.
                        continue;
                    }

                    LinkedHashMap<String, Db.LongPrediction> trip_to_prediction =
                            route_directions.get(direction_name);
                    if (trip_to_prediction == null || trip_to_prediction.size() == 0) {
                        continue;
                    }

                    // Sort into a TreeMap:
                    TreeMap<Db.LongPrediction, String> stop_times = new TreeMap<> ();

                    // Ordering follows LongPrediction's natural order. Two predictions that
                    // compare equal keep only the last trip id.
                    for (Map.Entry<String, Db.LongPrediction> en : trip_to_prediction.entrySet()) {
                        stop_times.put(en.getValue(), en.getKey());
                    }
                    // Progress from nearest arrivals to farther ones.
                    Iterator<Map.Entry<Db.LongPrediction, String>> en = stop_times.entrySet().iterator();

                    // Get the first entry:
                    Map.Entry<Db.LongPrediction, String> e = en.next();
                    // Only this nearest arrival is tested against the window.
                    Db.LongPrediction arrival_time = e.getKey();
                    String trip_id = e.getValue();
                    // Example: with when = 5, a bus 240000 ms away is under 363000, so the alarm
                    // will ring.
                    if (arrival_time.time - System.currentTimeMillis() < alarm_time) {
                        // This bus arrives within the alarm window.
                        allBusesAreTooEarly = false;
                    }
                    // FIXME: better route names, before I save them.
                    stops_to_catch.put(arrival_time.time, new ArrivingVehicle(
                            alarm.corner.agency,
                            route,
                            route_directions.route_name,
                            trip_id, direction_name));

                    // Now let's find the second train.
                    if (en.hasNext()) {
                        // The second train is kept whatever its time, giving the alarm screen a
                        // following arrival.
                        e = en.next();
                        Db.LongPrediction next_arrival_time = e.getKey();
                        String next_trip_id = e.getValue();
                        stops_to_catch.put(next_arrival_time.time, new ArrivingVehicle(
                                alarm.corner.agency,
                                route, route_directions.route_name,
                                next_trip_id, direction_name));
                    }
                }
            }

            if (stops_to_catch.size() == 0) {
                // The 0L → null entry tells onProgressUpdate that no predictions came back. A null
                // route gives the waiting title, and minutes of 0 do not clear notifications.
                stops_to_catch.put(0L, null);
                updateNotification(alarm, 0, null);
            } else {
                // firstEntryInBus is the Map.Entry<> which is the
                // first entry in the dictionary mapping
                // bus arrival times to objects describing the
                // directions and routes of the buses.  So it's
                // really a bus.
                Map.Entry<Long, ArrivingVehicle> firstEntryInBus = stops_to_catch.entrySet().iterator().next();
                long arrival_time = firstEntryInBus.getKey();
                // Truncated to whole minutes: 150000 ms ahead gives 2.
                int mins_to_arrival = (int) ((arrival_time - System.currentTimeMillis()) / 60000);

                String route_name = firstEntryInBus.getValue().route_name;
                // The notification shows the earliest bus even when the window test below fails.
                updateNotification(alarm, mins_to_arrival, route_name);

                // If no first bus arrives within the alarm window yet,
                // don't ring.
                if (allBusesAreTooEarly) {
                    // Emptied so that doInBackground publishes nothing and the alarm does not
                    // ring.
                    stops_to_catch.clear();
                }

                // Replaces the pending long-delay run with one 10 s from now, and later runs keep
                // the short interval.
                if (mRequeryInterval == LONG_QUERY_INTERVAL_SECONDS) {
                    // Our next query will be radically out of sync, so
                    // fire off one sooner. Reset to fast query mode:
                    mRequeryInterval = SHORT_QUERY_INTERVAL_SECONDS;
                    mHandler.removeCallbacks(mCheckForBuses);
                    mHandler.postDelayed(mCheckForBuses, mRequeryInterval * 1000);

                }
            }

            return stops_to_catch;
        }

        protected void onProgressUpdate(RingingAlarm... recs) {
            super.onProgressUpdate(recs);
            // Each publishProgress call in doInBackground passes exactly one record.
            RingingAlarm result = recs[0];

            if (result == null || result.nextTrains == null || result.alarm == null) {
                return;
            }

            // The longer interval applies from the next time the runnable re-posts itself. A run
            // that is already pending keeps its old delay.
            if (result.nextTrains.containsKey(0L)) {
                // We have no predictions; drop back to the slow query:
                mRequeryInterval = LONG_QUERY_INTERVAL_SECONDS;
            } else {

                Alarm alarm = result.alarm;

                // Rings first. The cancel that follows keeps notifications, so the ringing
                // notification stays. With a single alarm, the map empties and the service stops.
                ringTheAlarm(result);

                cancelAlarmButKeepNotifications(alarm.corner);
            }
        }
    }

    static public void writeAlarmToFile(
            Context context, String filename, Alarm toBeAlarm) {

        filename = FileNameCleaner.cleanFileName(filename);

        ObjectOutputStream os = null;
        try {
            // MODE_PRIVATE replaces any existing file with this name.
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(toBeAlarm);
            fos.getFD().sync();
        } catch (IOException e) {
            // Failures are only printed, and the caller is not told.
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {os.close();} catch (IOException e) {}
            }
        }
    }

    static public Alarm readAlarmFromFile(
            Context context, String filenameToLoad) {

        Alarm toBeAlarm = null;

        ObjectInputStream is = null;
        FileInputStream fis = null;
        try {
            // A missing file throws FileNotFoundException, and the method returns null.
            fis = context.getApplicationContext().openFileInput(filenameToLoad);
            is = new ObjectInputStream(fis);
            Object loaded = is.readObject();

            // If we loaded the active alarm file, that's a singleton, so flush it.
            if (filenameToLoad.equals(sActiveAlarmsFile)) {
                // Deleted only after readObject succeeds, so a file that fails to read is left in
                // place.
                context.getApplicationContext().deleteFile(sActiveAlarmsFile);
            }

            toBeAlarm = (Alarm) loaded;

            // The Agency object is transient; look it up again by name.
            toBeAlarm.corner.agency = MainActivity.sAgencyByName.get(toBeAlarm.corner.agencyName);
        } catch (FileNotFoundException e) {
            // if ActiveAlarm isn't there, it just means we didn't want to restart it.
            ;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {is.close();} catch (IOException e) {}
            } else if (fis != null) {
                // The object stream never opened, as on an empty or corrupt file.
                try {fis.close();} catch (IOException e) {}
            }
        }
        // Null when the file is missing or could not be read as an Alarm.
        return toBeAlarm;
    }

}
