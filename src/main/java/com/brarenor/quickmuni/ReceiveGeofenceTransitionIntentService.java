/*
 * Handles geofence transition intents. On an enter transition it reads the stored alarm named by
 * each triggering fence's request id and posts one low-priority notification per alarm. Tapping a
 * notice opens SetAlarmActivity to edit that alarm, and its action sends the alarm to
 * AlarmService. When more than one notice is posted in one event, a grouped summary that opens
 * MainActivity is added. Events with an error, and any other transition type, post nothing.
 */
package com.brarenor.quickmuni;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class ReceiveGeofenceTransitionIntentService extends IntentService {

    public ReceiveGeofenceTransitionIntentService() {
        super("ReceiveGeofenceTransitionIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // fromIntent decodes the event that location services attached to the intent; if delivery
        // failed, hasError is set and the intent is dropped.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            return;
        }
        
        // Only enter transitions are acted on; exit and dwell transitions match no case and fall
        // through with no effect.
        switch (event.getGeofenceTransition()) {
        case Geofence.GEOFENCE_TRANSITION_ENTER:
            activateFences(event);
            break;
        }
    }

    void activateFences(GeofencingEvent event) {
        LLog.w("QuickMuni", "POST! Entering a Geofenced Area!");
        
        List<Geofence> fences = event.getTriggeringGeofences();
        if (fences == null || fences.size() == 0) return;
        // Grouping is decided from the fence count, not from the alarms found. With two fences and
        // one stored alarm, the single notice still gets the "nearby" group, but no summary
        // follows because posted ends at 1.
        boolean multipleTriggers = fences.size() > 1;
        int posted = 0;
        
        for ( Geofence fence : fences ) {
            
            final Alarm a = AlarmService.readAlarmFromFile(this, fence.getRequestId());
            // A fence whose request id has no stored alarm is skipped, and the summary counts
            // only the notices posted.
            if ( a != null ) {
                createNotifFromTrigger( a, multipleTriggers );
                posted++;
            }
            
        }
        
        // summary notification for the grouped alarms
        if ( posted > 1 ) {
            showRollup( posted );
        }
    }
    
    
    
    
    /**
     * The summary always uses notification id 0, so a later rollup replaces the earlier one. It
     * shares the "nearby" group with the per-alarm notices it sums up.
     */
    void showRollup(int count) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.wearable_background);
        
        Intent showIntent = new Intent(this, MainActivity.class);
        showIntent.putExtra("viewAlarms", 0);
        final PendingIntent showPendIntent = PendingIntent.getActivity(this, 0,
                showIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final String title = getString(R.string.wear_alarms_nearby);
        // The count is formatted into the string resource, so three posted notices give the
        // "available" text with 3 in it.
        final String text = getString(R.string.wear_alarms_available, count);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.tinylogo).setLargeIcon(icon)
        .setWhen(System.currentTimeMillis()).setContentTitle(title)
        .setContentText(text).setContentIntent(showPendIntent).setGroup("nearby")
        .setPriority(Notification.PRIORITY_MIN);
        
        NotificationManagerCompat.from(this).notify(0,  builder.build());
    }
    
    
    
    
    void createNotifFromTrigger(Alarm a, boolean groupMultiple) {
        LLog.w("QuickMuni", "  Alarm: " + a + "/" + a.routes);
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.wearable_background);

        // One code per alarm, from what its file is named by (corner, direction and routes): two
        // alarms at one corner keep their own notices.
        final int alarmCode = (a.corner.title + a.direction + a.routes).hashCode();
        Intent setAlarmIntent = new Intent(this, AlarmService.class);
        // When the notice's action is tapped, AlarmService receives the whole Alarm under the
        // "arm" extra.
        setAlarmIntent.putExtra("arm", a);
        // A request code per alarm: with a shared one, FLAG_CANCEL_CURRENT cancels the intents
        // of the notices already shown.
        final PendingIntent setPendIntent = PendingIntent.getService(this, alarmCode,
                setAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent showIntent = new Intent(this, SetAlarmActivity.class);
        showIntent.putExtra("edit", a);
        final PendingIntent showPendIntent = PendingIntent.getActivity(this, alarmCode,
                showIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final String title = a.corner.title;
        // Looks up the corner's agency by name in MainActivity.sAgencyByName and asks it for the
        // string resource of the alarm's direction column.
        final String direction = this
                .getString(MainActivity.sAgencyByName.get(a.corner.agencyName)
                                .getStringResourceForColumn(a.direction));
        // For routes N and J this gives the "is nearby" text, then ": N,J / ", then the direction
        // label.
        final String text = getString(R.string.wear_is_nearby) + ": "
                + FragmentModel.join(a.routes, ",") + " / " + direction;
        NotificationManagerCompat notificationManager = NotificationManagerCompat
                .from(this);


        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.tinylogo).setLargeIcon(icon)
                .setWhen(System.currentTimeMillis()).setContentTitle(title)
                .setContentText(text).setContentIntent(showPendIntent)
                .addAction(android.R.drawable.ic_lock_idle_alarm,
                        getString(R.string.wear_set_alarm, a.when), setPendIntent)
                .setPriority(Notification.PRIORITY_MIN);
        
        // Notices are grouped only when several fences fired together, so a lone notice shows on
        // its own.
        if ( groupMultiple ) {
            builder.setGroup("nearby");
        }
        
        // Build the notification and issues it with notification manager.
        int notificationId = alarmCode;
        Notification notification = builder.build();
        // A failure to post is caught and printed inside this method, so the loop in
        // activateFences goes on to the remaining fences.
        try {
        notificationManager.notify(notificationId, notification);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
