package com.brarenor.quickmuni;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
    // Two stops within 400 m of the device's location, one with an alarm each way, and one 2 km away.
    AlarmsTest.save(service, AlarmsTest.alarm(MuniAgency.INSTANCE, AlarmsTest.CARL, 37.7657, -122.4498, "14003",
        Column.RIGHT, 5, "N"));
    AlarmsTest.save(service, AlarmsTest.alarm(MuniAgency.INSTANCE, STANYAN, 37.7658, -122.4531, "14014",
        Column.LEFT, 3, "N"));
    AlarmsTest.save(service, AlarmsTest.alarm(MuniAgency.INSTANCE, STANYAN, 37.7658, -122.4531, "14014",
        Column.RIGHT, 5, "N"));
    AlarmsTest.save(service, AlarmsTest.alarm(MuniAgency.INSTANCE, CHURCH, 37.7694, -122.4290, "14001",
        Column.RIGHT, 5, "N"));

    Activity main = StartApp.launch();
    enterFences();
    assertEquals("3 saved alarms near you", text(AlarmsTest.notification(0)));

    // Permission granted at the prompt of a later start: the location client connects after the setup
    // task has read the alarms, and their fences are set up then.
    NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancelAll();
    Application app = (Application) StandIn.context();
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    final MainActivity again = (MainActivity) StandIn.restart(main);
    StandIn.waitFor("the setup task", 30000, () -> !((FragmentModel) again.getSupportFragmentManager()
        .findFragmentByTag("modelFragment")).mNeedSetup);
    assertNull(AlarmsTest.notification(0));
    shadowOf(app).clearStartedServices();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    again.onRequestPermissionsResult(MainActivity.S_PERMISSION_LOCATION,
        new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
    enterFences();
    assertEquals("3 saved alarms near you", text(AlarmsTest.notification(0)));
    // A notice for each nearby alarm, the two at one corner too, each with its own "Set alarm".
    List<String> notices = new ArrayList<String>();
    Notification stanyan3 = null;
    for (Notification notice : shadowOf(nm).getAllNotifications()) {
      if (notice.actions == null) {
        continue;
      }
      String set = String.valueOf(notice.actions[0].title);
      notices.add(AlarmsTest.title(notice) + ": " + set);
      assertEquals(Notification.PRIORITY_MIN, notice.priority);
      assertEquals("nearby", NotificationCompat.getGroup(notice));
      assertFalse(notices.toString(), shadowOf(notice.actions[0].actionIntent).isCanceled());
      stanyan3 = set.equals("Set 3 min alarm") ? notice : stanyan3;
    }
    Collections.sort(notices);
    assertEquals(Arrays.asList(AlarmsTest.CARL + ": Set 5 min alarm", STANYAN + ": Set 3 min alarm",
        STANYAN + ": Set 5 min alarm"), notices);
    // "Set alarm" arms the notice's alarm.
    stanyan3.actions[0].actionIntent.send();
    service.onStartCommand(AlarmsTest.started(AlarmService.class), 0, 3);
    assertEquals(STANYAN + ": alert 3 min before arrival", text(AlarmsTest.notification(STANYAN.hashCode())));
  }

  /** Runs the service that the fences' PendingIntent started, as the host does. */
  static void enterFences() throws Exception {
    Robolectric.buildIntentService(ReceiveGeofenceTransitionIntentService.class,
        AlarmsTest.started(ReceiveGeofenceTransitionIntentService.class)).create().handleIntent();
  }

  static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }
}
