package com.brarenor.quickmuni;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 and 4: with no street corners stored, the stop-database download fails (the index answers
 * 404), so the region switch stores no version and the app restarts without street corners; the null corner cursor resets the
 * versions and the next resume asks to update the routes. OK reloads the region, and this time the
 * download puts the corners in place; the daily check then finds nothing newer and waits a day.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingRoutesTest {

  @Test
  public void failedDownloadAsksForRoutesAndOkFetchesThem() throws Exception {
    StandIn.start();
    shadowOf((Application) StandIn.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    final SharedPreferences prefs = StandIn.context().getSharedPreferences(
        StandIn.context().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    prefs.edit().putBoolean("needwelcome", false).putInt("sf-muni", 1)
        .putString("json_url", "http://transit-data.example/missing.json").commit();
    // The corner table is empty, as in a database from before the corners were made.
    StandIn.context().getContentResolver().delete(MuniAgency.INSTANCE.getUri(Constants.STREETCORNERS_URI), null, null);

    Activity a = StartApp.start(SwitchRegionActivity.class,
        new Intent(StandIn.context(), SwitchRegionActivity.class).putExtra("region", "SF"));
    final MainActivity main = StartApp.follow(a, MainActivity.class);
    assertEquals("SF", prefs.getString("region", null));
    StandIn.waitFor("the versions reset by the missing corners", 30000, () -> prefs.getInt("sf-muni", -1) == 0);

    // The reset may come before or after this first resume; the next one asks in any case.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    StandIn.waitFor("the need-to-update snackbar", 5000, () -> StartApp.texts(main.getWindow().getDecorView(),
        new ArrayList<String>()).contains(main.getString(R.string.need_to_update_routes)));

    prefs.edit().remove("json_url").commit();
    main.findViewById(R.id.snackbar_action).performClick();
    a = StartApp.follow(main, SwitchRegionActivity.class);
    MainActivity restarted = StartApp.follow(a, MainActivity.class);
    assertTrue(prefs.getInt("sf-muni", 0) > 0);
    assertFalse(ProvidersTest.column(ProvidersTest.query(MuniAgency.INSTANCE, Constants.STREETCORNERS_URI, null), 1).isEmpty());

    final long aDay = System.currentTimeMillis() + 23 * 3600 * 1000L;
    StandIn.waitFor("the next update check a day later", 30000, () -> prefs.getLong("next_db_update", 0) > aDay);
    // Not due for a day: no check, even with an outdated version.
    prefs.edit().putInt("sf-muni", 0).commit();
    FragmentModel model = (FragmentModel) restarted.getSupportFragmentManager().findFragmentByTag("modelFragment");
    assertFalse(model.new CheckForUpdatesTask().checkForUpdates());
  }
}
