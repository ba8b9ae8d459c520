package com.brarenor.quickmuni;

import android.app.Notification;
import android.support.v4.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20: when the app starts near stops of saved alarms, the geofences it registers for them fire
 * and each nearby alarm gets a quiet notice whose "Set alarm" action arms it; with more than one,
 * a summary groups them. The host runs the services that the app's PendingIntents start.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

  static final String STANYAN = "Carl St & Stanyan St", CHURCH = "Church St & Duboce Ave";

  @Test
  public void savedAlarmsNearbyGetNoticesThatSetThem() throws Exception {
    StandIn.start();
    StandIn.useRegion(Region.SF);
    AlarmService service = AlarmsTest.alarmService();
    // Two stops within 400 m of the device's location, one 2 km away.
    AlarmsTest.save(service, AlarmsTest.alarm(MuniAgency.INSTANCE, AlarmsTest.CARL, 37.7657, -122.4498, "14003",
        Column.RIGHT, 5, "N"));
    AlarmsTest.save(service, AlarmsTest.alarm(MuniAgency.INSTANCE, STANYAN, 37.7658, -122.4531, "14014",
        Column.LEFT, 3, "N"));
    AlarmsTest.save(service, AlarmsTest.alarm(MuniAgency.INSTANCE, CHURCH, 37.7694, -122.4290, "14001",
        Column.RIGHT, 5, "N"));

    StartApp.launch();
    Robolectric.buildIntentService(ReceiveGeofenceTransitionIntentService.class,
        AlarmsTest.started(ReceiveGeofenceTransitionIntentService.class)).create().handleIntent();

    Notification summary = AlarmsTest.notification(0);
    assertEquals("2 saved alarms near you", String.valueOf(summary.extras.getCharSequence(Notification.EXTRA_TEXT)));
    assertNull(AlarmsTest.notification(CHURCH.hashCode()));
    for (String stop : new String[] { AlarmsTest.CARL, STANYAN }) {
      Notification notice = AlarmsTest.notification(stop.hashCode());
      assertEquals(Notification.PRIORITY_MIN, notice.priority);
      assertEquals("nearby", NotificationCompat.getGroup(notice));
      assertEquals("Set " + (stop.equals(STANYAN) ? 3 : 5) + " min alarm", String.valueOf(notice.actions[0].title));
      assertFalse(stop, shadowOf(notice.actions[0].actionIntent).isCanceled());
    }
    // "Set alarm" arms the notice's alarm.
    AlarmsTest.notification(STANYAN.hashCode()).actions[0].actionIntent.send();
    service.onStartCommand(AlarmsTest.started(AlarmService.class), 0, 3);
    assertEquals(STANYAN + ": alert 3 min before arrival", String.valueOf(
        AlarmsTest.notification(STANYAN.hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT)));
  }
}
