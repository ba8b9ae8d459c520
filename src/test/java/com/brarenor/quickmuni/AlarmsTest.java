package com.brarenor.quickmuni;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 16-19: an arrival alarm set from a stop card, edited and cancelled; AlarmService's status
 * notification and its restart by the system; the ringing screen's snooze and dismiss; the saved
 * alarms list. The host's part: it creates AlarmService, connects the app's binds to it and hands
 * it the intents started for it, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

  static final String CARL = "Carl St & Cole St";

  @Test
  public void setsAnAlarmFromAStopCardAndCancelsItInEditMode() throws Exception {
    Activity main = StartApp.launch();
    AlarmService service = alarmService();
    farthestColumn(main.findViewById(R.id.main_pane), CARL).performClick();
    SetAlarmActivity set = StartApp.follow(main, SetAlarmActivity.class);
    LinearLayout table = set.findViewById(R.id.alarm_route_table);
    StandIn.waitFor("the routes to pick", 30000, () -> table.getChildAt(0) instanceof RouteCheckBox);
    // Back on the screen, the routes are loaded again; meanwhile a loading row stands beside them.
    Instrumentation host = new Instrumentation();
    host.callActivityOnPause(set);
    host.callActivityOnResume(set);
    checkedRoute(table).performClick();
    StandIn.waitFor("the routes loaded again", 30000,
        () -> table.getChildAt(table.getChildCount() - 1) instanceof RouteCheckBox);
    RouteCheckBox clicked = checkedRoute(table);
    Button setButton = set.findViewById(R.id.btn_set_alarm);
    clicked.performClick();
    assertFalse("Set with no route checked", setButton.isEnabled());
    clicked.performClick();
    assertTrue(setButton.isEnabled());

    // 15 minutes ahead: the next vehicle comes sooner, so the app asks before skipping it.
    Spinner minutes = set.findViewById(R.id.alarm_minutes_dropdown);
    minutes.setSelection(7);
    setButton.performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(StartApp.texts(dialog.getWindow().getDecorView(), new ArrayList<String>()).contains("Arriving soon"));
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertFalse(set.isFinishing());

    minutes.setSelection(0);
    setButton.performClick();
    assertTrue(set.isFinishing());
    StandIn.waitFor("the alarm's next arrival in its notification", 30000,
        () -> title(notification(CARL.hashCode())).matches(clicked.route_name + " at stop in \\d+ mins?"));
    assertTrue(files().contains("ActiveAlarms"));
    assertTrue(files().toString(), files().stream().anyMatch(f -> f.matches("ALARM_" + CARL + "(LEFT|RIGHT)\\[\\w+]")));

    // The system restarts the killed service with no intent: it arms the active alarm again.
    service = alarmService();
    service.onStartCommand(null, 0, 1);
    StandIn.waitFor("the restarted alarm's notification", 30000,
        () -> title(notification(CARL.hashCode())).matches(clicked.route_name + " at stop in \\d+ mins?"));

    // The notification's Edit action opens the alarm in edit mode, where Cancel clears it.
    notification(CARL.hashCode()).actions[1].actionIntent.send();
    SetAlarmActivity edit = StartApp.follow(main, SetAlarmActivity.class);
    assertEquals("Edit alarm", edit.getSupportActionBar().getSubtitle());
    Button cancel = edit.findViewById(R.id.btn_cancel);
    assertEquals("Cancel alarm", cancel.getText().toString());
    cancel.performClick();
    StandIn.waitFor("the alarm to be cleared", 5000, () -> notification(CARL.hashCode()) == null);
    assertFalse(files().contains("ActiveAlarms"));
  }

  /** AC Transit's directions go to the column of their group, so an F alarm can follow either way. */
  @Test
  public void acTransitWaysStandInTheirOwnColumnsForAnAlarm() throws Exception {
    final Activity main = StartApp.launch();
    StartApp.setLocation(37.7777, -122.4130);
    final String mission = "Mission St & 8th St";
    StandIn.waitFor("the F at " + mission, 30000, () -> StopCardsTest.rows(StopCardsTest.card(main, R.id.list_nearby,
        mission)).size() == 1 && StartApp.minutesShown(StopCardsTest.card(main, R.id.list_nearby, mission)));
    PredictedRowView f = StopCardsTest.rows(StopCardsTest.card(main, R.id.list_nearby, mission)).get(0);
    assertEquals("F", f.mRoute);
    String left = StartApp.texts(f.getInboundView(), new ArrayList<String>()).toString();
    String right = StartApp.texts(f.getOutboundView(), new ArrayList<String>()).toString();
    assertTrue(left + right, left.contains("To Berkeley") && right.contains("To Transbay Terminal"));

    f.getInboundView().performClick();
    SetAlarmActivity set = StartApp.follow(main, SetAlarmActivity.class);
    StandIn.waitFor("the ways to pick", 30000, () -> set.findViewById(R.id.btn_set_alarm).isEnabled());
    assertTrue(set.findViewById(R.id.btn_inbound).isEnabled());
    assertTrue(set.findViewById(R.id.btn_outbound).isEnabled());
  }

  @Test
  public void ringsThenSnoozesAndDismisses() throws Exception {
    StandIn.start();
    StandIn.useRegion(Region.SF);
    AlarmService service = alarmService();
    // Outbound at Carl St & Cole St the N and the 7 each come every 8 minutes, 2 and 6 minutes
    // apart: a 7-minute alarm on both rings at its first check, and again after a snooze.
    Alarm alarm = alarm(MuniAgency.INSTANCE, CARL, 37.7657, -122.4498, "14003", Column.RIGHT, 7, "N", "7");
    // As the "Set alarm" action of an alarm-stop-nearby notice does.
    service.onStartCommand(new Intent(StandIn.context(), AlarmService.class).putExtra("arm", alarm), 0, 1);
    OneMoreBeerActivity ringing = StartApp.follow(null, OneMoreBeerActivity.class);
    Notification bell = notification(1);
    assertTrue((bell.flags & Notification.FLAG_INSISTENT) != 0);
    assertEquals("android.resource://com.brarenor.quickmuni/" + R.raw.bikebell, String.valueOf(bell.sound));
    assertNull("status notification of the rung alarm", notification(CARL.hashCode()));
    assertFalse(files().contains("ActiveAlarms"));
    List<String> texts = StartApp.texts(ringing.getWindow().getDecorView(), new ArrayList<String>());
    assertTrue(texts.toString(), texts.contains(CARL.toUpperCase()));
    String firstTrip = ringing.mRingingAlarm.nextTrains.firstEntry().getValue().trip;

    // A volume key silences the bell; Snooze skips the vehicle that rang and sets the alarm again.
    ringing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    assertNull(notification(1));
    ringing.findViewById(R.id.btnSnooze).performClick();
    assertTrue(ringing.isFinishing());
    ringing = StartApp.follow(null, OneMoreBeerActivity.class);
    for (ArrivingVehicle v : ringing.mRingingAlarm.nextTrains.values()) {
      assertNotEquals(firstTrip, v.trip);
    }
    assertTrue(ringing.mAlarm.ignoredTrips.contains(firstTrip));

    // Dismiss stops the bell.
    ringing.findViewById(R.id.btnDismiss).performClick();
    StandIn.waitFor("the bell to stop", 5000, () -> notification(1) == null);
    assertEquals("Alarm cleared.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void savedAlarmsListShowsTheRegionsAlarmsToEditOrDelete() throws Exception {
    MainActivity main = (MainActivity) StartApp.launch();
    AlarmService service = alarmService();
    // Alarms set earlier here and in Seattle, and a file that no longer reads as an alarm.
    save(service, alarm(MuniAgency.INSTANCE, CARL, 37.7657, -122.4498, "14003", Column.RIGHT, 5, "N"));
    save(service, alarm(KCMetroAgency.INSTANCE, "3rd Ave & Pike St", 47.6097, -122.3381, "1_431", Column.LEFT, 5, "10"));
    try (FileOutputStream out = main.openFileOutput("ALARM_broken", Context.MODE_PRIVATE)) {
      out.write(1);
    }

    ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_alarms, 0);
    StandIn.waitFor("the saved alarms", 30000, () -> main.findViewById(android.R.id.list) != null
        && ((ListView) main.findViewById(android.R.id.list)).getAdapter() != null);
    ListView list = main.findViewById(android.R.id.list);
    list.layout(0, 0, 480, 800);
    assertEquals(1, list.getAdapter().getCount());
    List<String> texts = StartApp.texts(list, new ArrayList<String>());
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList(CARL.toUpperCase(), "Outbound:")));
    assertFalse(files().contains("ALARM_broken"));
    List<String> saved = new ArrayList<String>(files());

    list.getChildAt(0).findViewById(R.id.btnSetSavedAlarm).performClick();
    SetAlarmActivity edit = StartApp.follow(main, SetAlarmActivity.class);
    assertEquals(CARL, edit.getSupportActionBar().getTitle());
    assertEquals("Edit alarm", edit.getSupportActionBar().getSubtitle());

    // A second tap during the fade-out removes nothing more.
    list.getChildAt(0).findViewById(R.id.btn_alarm_delete).performClick();
    list.getChildAt(0).findViewById(R.id.btn_alarm_delete).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertEquals(0, list.getAdapter().getCount());
    saved.removeAll(files());
    assertEquals(1, saved.size());
    assertTrue(saved.toString(), saved.get(0).startsWith("ALARM_" + CARL));
  }

  /** An alarm at a one-stop corner (the stop id as the agency's API knows it). */
  static Alarm alarm(Agency agency, String stop, double lat, double lon, String stopId, Column dir, int minutes,
      String... routes) {
    return new Alarm(dir, minutes, Arrays.asList(1, 2, 3, 4, 5, 7, 10, 15).indexOf(minutes),
        new StreetCorner(agency, stop, lat, lon, stopId, null), new TreeSet<String>(Arrays.asList(routes)), "",
        "com.brarenor.quickmuni.AlarmService");
  }

  /** Saves an alarm as setting it and cancelling it from its notification does. */
  static void save(AlarmService service, Alarm a) {
    service.onStartCommand(new Intent(StandIn.context(), AlarmService.class).putExtra("arm", a), 0, 1);
    service.onStartCommand(new Intent(StandIn.context(), AlarmService.class).putExtra("cancel", a), 0, 2);
  }

  /** Creates AlarmService as Android does for its first start or bind; the app's binds connect to it. */
  static AlarmService alarmService() {
    AlarmService s = Robolectric.buildService(AlarmService.class).create().get();
    shadowOf((Application) StandIn.context()).setComponentNameAndServiceForBindService(
        new ComponentName(StandIn.context(), AlarmService.class), s.onBind(null));
    return s;
  }

  static RouteCheckBox checkedRoute(View table) {
    for (RouteCheckBox cb : find(table, RouteCheckBox.class, new ArrayList<RouteCheckBox>())) {
      if (cb.isChecked()) {
        return cb;
      }
    }
    return null;
  }

  static List<String> files() {
    return Arrays.asList(StandIn.context().fileList());
  }

  /** The next intent that the app started the service with. */
  static Intent started(Class<?> service) throws Exception {
    Intent[] next = new Intent[1];
    StandIn.waitFor(service.getSimpleName(), 30000, () -> (next[0] = shadowOf((Application) StandIn.context())
        .getNextStartedService()) != null && next[0].getComponent().getClassName().equals(service.getName()));
    return next[0];
  }

  static Notification notification(int id) {
    NotificationManager nm = (NotificationManager) StandIn.context().getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(nm).getNotification(id);
  }

  static String title(Notification n) {
    return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  /** The direction column on the stop's card whose next arrival is farthest off (at least 4 minutes). */
  static View farthestColumn(View root, String stop) {
    View best = null;
    int most = -1;
    for (StopCard card : find(root, StopCard.class, new ArrayList<StopCard>())) {
      if (!card.mCorner.title.equals(stop)) {
        continue;
      }
      for (PredictedRowView row : find(card, PredictedRowView.class, new ArrayList<PredictedRowView>())) {
        for (View column : new View[] { row.getInboundView(), row.getOutboundView() }) {
          Matcher m = Pattern.compile("\\d+").matcher(StartApp.texts(column, new ArrayList<String>()).toString());
          if (m.find() && Integer.parseInt(m.group()) > most) {
            most = Integer.parseInt(m.group());
            best = column;
          }
        }
      }
    }
    return best;
  }

  static <T extends View> List<T> find(View v, Class<T> cls, List<T> out) {
    if (cls.isInstance(v)) {
      out.add(cls.cast(v));
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        find(((ViewGroup) v).getChildAt(i), cls, out);
      }
    }
    return out;
  }
}
