package com.brarenor.quickmuni;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, with Robolectric as the host: a fresh install, the stand-in
 * server running and the device in San Francisco. The app's own classes take it through the welcome
 * screens, the region switch and the database download to the Arrivals screen, whose texts are
 * printed and whose screenshot goes to target/arrivals.png. This class does the host's part alone:
 * the location, the taps, and starting each activity that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  static final double LAT = 37.7660, LON = -122.4500;

  @Test
  public void startsFromTheLauncherToNearbyArrivals() throws Exception {
    Activity main = launch();
    ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
    StandIn.waitFor("the drawer to close", 5000, () -> true);
    View root = main.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream("target/arrivals.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    List<String> texts = texts(main.findViewById(R.id.main_pane), new ArrayList<String>());
    for (String t : texts) {
      System.out.println("SCREEN: " + t);
    }
    assertEquals("SF", StandIn.context().getSharedPreferences(
        StandIn.context().getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("region", null));
    assertTrue(texts.toString(), texts.contains("Carl St & Cole St"));
  }

  /** From the launcher on a fresh install to the Arrivals screen showing minutes. */
  static Activity launch() throws Exception {
    StandIn.start();
    Application app = (Application) StandIn.context();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    setLocation(LAT, LON);

    Activity a = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    a = follow(a, WelcomeActivity.class);
    a.findViewById(R.id.btnSkip).performClick();
    a = follow(a, MainActivity.class);
    a = follow(a, SwitchRegionActivity.class);
    a = follow(a, MainActivity.class);
    final Activity main = a;
    StandIn.waitFor("arrival minutes on the nearby cards", 30000, () -> minutesShown(main.getWindow().getDecorView()));
    return main;
  }

  /** Sets the device's location, as its GPS would. */
  static void setLocation(double lat, double lon) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(10);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
    LocationManager lm = (LocationManager) StandIn.context().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(lm).simulateLocation(l);
  }

  /** Waits for the activity that the app starts next, and starts it. */
  static <T extends Activity> T follow(Activity from, Class<T> next) throws Exception {
    final Application app = (Application) StandIn.context();
    final Intent[] started = new Intent[1];
    StandIn.waitFor(next.getSimpleName(), 30000, () -> {
      Intent i = shadowOf(app).getNextStartedActivity();
      if (i != null && i.getComponent() != null && next.getName().equals(i.getComponent().getClassName())) {
        started[0] = i;
      }
      return started[0] != null;
    });
    return start(next, started[0]);
  }

  /** Creates the activity and, as Android does unless it finished in onCreate, starts and resumes it. */
  static <T extends Activity> T start(Class<T> cls, Intent intent) {
    ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
    if (!c.get().isFinishing()) {
      c.start().postCreate(null).resume().visible();
    }
    return c.get();
  }

  static boolean minutesShown(View v) {
    if (v instanceof OnePredictionView && v.isShown() && ((TextView) v).getText().toString().matches(".*\\d.*")) {
      return true;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        if (minutesShown(((ViewGroup) v).getChildAt(i))) {
          return true;
        }
      }
    }
    return false;
  }

  /** The texts that a person sees, in view-tree order. */
  static List<String> texts(View v, List<String> out) {
    if (!v.isShown()) {
      return out;
    }
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      out.add(((TextView) v).getText().toString());
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        texts(((ViewGroup) v).getChildAt(i), out);
      }
    }
    return out;
  }
}
