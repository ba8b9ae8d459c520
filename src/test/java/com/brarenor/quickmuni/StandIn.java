package com.brarenor.quickmuni;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.squareup.otto.Bus;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;

import transit.TransitServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in transit server for the whole run (reached through the JVM's HTTP
 * proxy settings), the statics that a new process would start with, and waiting for background work.
 */
final class StandIn {

  /** Where the databases made by the app's DatabaseGenerator are served from. */
  static final File DB_DIR = new File("target/standin-db");

  private static TransitServer sServer;

  static void start() throws IOException {
    if (sServer == null) {
      DB_DIR.mkdirs();
      sServer = TransitServer.start(0, DB_DIR);
    }
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(sServer.port()));
    MainActivity.sAgency.clear();
    MainActivity.sAgencyByName.clear();
    MainActivity.sAllAgenciesByName.clear();
    MainActivity.sActiveRegion = null;
    Db.sGeneratingMode = false;
    Db.sStopSavingCorners = false;
    Persist.get().pMapListRow = 0;
    Persist.get().pMapZoom = 0;
    Persist.get().pStreetCorner = null;
    // A new process has an empty event bus and no location or region-switch history.
    try {
      for (String map : new String[] { "handlersByType", "producersByType" }) {
        Field f = Bus.class.getDeclaredField(map);
        f.setAccessible(true);
        ((Map<?, ?>) f.get(OttoBus.get())).clear();
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    Locationator.get().mNeedToRegisterOtto = true;
    Locationator.sLatestLocation = null;
    Locationator.sLastRegionChange = 0;
    SwitchRegionActivity.sSwitcher = null;
    // A device creates the app's content providers when the process starts; Robolectric does on first use.
    for (Region region : Region.values()) {
      for (Agency a : region.agencies) {
        context().getContentResolver().acquireContentProviderClient(a.getDBAuthority()).release();
      }
    }
  }

  /** Makes the agencies of a region the app's active ones, as SwitchTask does. */
  static void useRegion(Region region) {
    MainActivity.sAgency.clear();
    MainActivity.sAgencyByName.clear();
    MainActivity.sActiveRegion = region;
    for (Agency a : region.agencies) {
      MainActivity.addAgency(a);
    }
  }

  /** Cuts the app off from the stand-in server, as airplane mode would, or connects it again. */
  static void networkDown(boolean down) {
    PrebuiltDatabaseMgr.sOkHttpClient.setProxy(down ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : null);
  }

  /** The user leaves the app, a new process starts, and the launcher opens the app again. */
  static Activity restart(Activity old) throws Exception {
    Instrumentation host = new Instrumentation();
    host.callActivityOnPause(old);
    host.callActivityOnStop(old);
    host.callActivityOnDestroy(old);
    start();
    return StartApp.start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  interface Condition {
    boolean met() throws Exception;
  }

  /** Runs the main looper, letting background threads work, until the condition holds. */
  static void waitFor(String what, long timeoutMs, Condition c) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!c.met()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
