package com.brarenor.quickmuni;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21: the settings screen from the drawer (version, alarm sound, vibrate, database reset) and after
 * a refused location permission (region lock). Job 24: the what's-new greeting after an upgrade, and the
 * drawer that opens until it has been opened once.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  @Test
  public void settingsPickSoundVibrateAndResetTheDatabase() throws Exception {
    MainActivity main = openSettings((MainActivity) StartApp.launch());
    SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
    List<String> texts = StartApp.texts(main.findViewById(R.id.main_pane), new ArrayList<String>());
    assertTrue(texts.toString(), texts.contains("Version 3.2.2"));
    assertTrue(texts.toString(), texts.contains("Default (bike bell)"));
    assertTrue(texts.toString(), texts.contains("Automatic (by location)"));

    // The ringtone picker answers Silent.
    main.findViewById(R.id.layoutAlarmSound).performClick();
    Intent picker = shadowOf(main).getNextStartedActivity();
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
        new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Parcelable) null));
    assertEquals("", prefs.getString("alarm_sound", null));
    assertTrue(StartApp.texts(main.findViewById(R.id.main_pane), new ArrayList<String>()).contains("None (silent)"));

    main.findViewById(R.id.layoutAlarmVibrate).performClick();
    assertFalse(((CheckBox) main.findViewById(R.id.btnVibrate)).isChecked());
    assertFalse(prefs.getBoolean("alarm_vibrate", true));

    // Reset: every agency's database version goes to 0 and the region is loaded again.
    main.findViewById(R.id.btnResetDatabase).performClick();
    ok(dialog());
    // The reset runs on a background thread, which starts the region reload and then finishes.
    StandIn.waitFor("the region reload", 5000, () -> main.isFinishing());
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(SwitchRegionActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("SF", next.getStringExtra("region"));
    assertEquals(0, prefs.getInt("sf-muni", -1));
    assertEquals(0, prefs.getInt("actransit", -1));
  }

  @Test
  public void withoutLocationPermissionTheUserPicksARegionInSettings() throws Exception {
    StandIn.start();
    Activity a = StartApp.start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    a = StartApp.follow(a, WelcomeActivity.class);
    a.findViewById(R.id.btnSkip).performClick();
    MainActivity main = StartApp.follow(a, MainActivity.class);
    // The system's permission dialog is answered: denied.
    String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
    shadowOf(main).clearNextStartedActivities();
    main.onRequestPermissionsResult(MainActivity.S_PERMISSION_LOCATION, asked,
        new int[] {PackageManager.PERMISSION_DENIED});
    Intent select = shadowOf(main).getNextStartedActivity();
    assertTrue(select.getBooleanExtra("selectcity", false));
    main.onNewIntent(select); // MainActivity is singleTop
    assertEquals("(Automatic - Disabled)", dialog().getListView().getAdapter().getItem(0));

    // OK without a pick changes nothing, also after a pick that was cancelled; Seattle locks the
    // region and switches to it.
    ok(dialog());
    main.findViewById(R.id.layoutRegion).performClick();
    ListView regions = dialog().getListView();
    int seattle = Region.SEATTLE.ordinal() + 1;
    assertEquals("Seattle", regions.getAdapter().getItem(seattle));
    regions.performItemClick(regions.getChildAt(seattle), seattle, seattle);
    dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
    main.findViewById(R.id.layoutRegion).performClick();
    ok(dialog());
    assertNull(shadowOf(main).getNextStartedActivity());
    main.findViewById(R.id.layoutRegion).performClick();
    regions = dialog().getListView();
    regions.performItemClick(regions.getChildAt(seattle), seattle, seattle);
    ok(dialog());
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(SwitchRegionActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("SEATTLE", next.getStringExtra("region"));
    SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
    assertTrue(prefs.getBoolean("isRegionLocked", false));
    assertEquals("SEATTLE", prefs.getString("region", null));
    assertTrue(main.isFinishing());
  }

  /**
   * A region picked in Settings stays; a switch screen for another region, opened while that
   * switch runs, switches to its own region; Automatic switches back at once to the device's region.
   */
  @Test
  public void automaticRegionSwitchesToTheDevicesRegionAtOnce() throws Exception {
    MainActivity main = openSettings((MainActivity) StartApp.launch());
    main.findViewById(R.id.layoutRegion).performClick();
    ListView regions = dialog().getListView();
    int la = Region.LA.ordinal() + 1;
    regions.performItemClick(regions.getChildAt(la), la, la);
    ok(dialog());
    SwitchRegionActivity toLa = StartApp.follow(main, SwitchRegionActivity.class);
    Activity toSeattle = StartApp.start(SwitchRegionActivity.class,
        new Intent(toLa, SwitchRegionActivity.class).putExtra("region", "SEATTLE"));
    main = openSettings(StartApp.follow(toSeattle, MainActivity.class));
    assertEquals(Region.SEATTLE, MainActivity.sActiveRegion);
    // The user comes back later than the 4 s in which a new region switch waits after the first one.
    Locationator.sLastRegionChange = 0;

    main.findViewById(R.id.layoutRegion).performClick();
    regions = dialog().getListView();
    regions.performItemClick(regions.getChildAt(0), 0, 0);
    ok(dialog());
    assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isRegionLocked", true));
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(SwitchRegionActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("SF", next.getStringExtra("region"));
  }

  @Test
  public void greetsAnUpgradeOnceAndOpensTheDrawerUntilItHasBeenOpened() throws Exception {
    MainActivity main = (MainActivity) StartApp.launch();
    SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
    DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
    assertTrue(drawer.isDrawerOpen(Gravity.START));
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());

    // The user closes the drawer and swipes it open again.
    drawer.closeDrawer(Gravity.START, false);
    drawer.openDrawer(Gravity.START, false);
    assertTrue(prefs.getBoolean("smart_user", false));

    // After an upgrade from an older version the greeting shows once; the drawer stays shut after it.
    prefs.edit().putInt("show_whats_new", 14).commit();
    main = (MainActivity) StandIn.restart(main);
    AlertDialog greeting = dialog();
    assertTrue(greeting.isShowing());
    ok(greeting);
    assertEquals(MainActivity.GREET_LEVEL, prefs.getInt("show_whats_new", 0));
    main = (MainActivity) StandIn.restart(main);
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
  }

  static MainActivity openSettings(final MainActivity main) throws Exception {
    ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
    StandIn.waitFor("the settings", 5000, () -> main.findViewById(R.id.txtVersionString) != null);
    return main;
  }

  static void ok(AlertDialog dialog) {
    dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog dialog() throws Exception {
    StandIn.waitFor("a dialog", 5000, () -> ShadowDialog.getLatestDialog() != null);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }
}
