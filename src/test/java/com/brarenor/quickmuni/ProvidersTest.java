package com.brarenor.quickmuni;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 27: the agency content providers as a caller uses them, through the ContentResolver on the
 * agencies' URIs, against the stand-in server. One test per helper family (NextBus, OneBusAway,
 * BusTime): routes, directions, stops, arrivals and vehicles, with the error paths (unknown route
 * or stop -> null or empty cursor, a stop with no arrivals -> 0 rows).
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

  @Test
  public void nextBusMuniAndACTransit() throws Exception {
    StandIn.start();
    Agency muni = MuniAgency.INSTANCE;
    assertEquals(Arrays.asList("N", "7"), column(query(muni, Constants.ROUTES_URI, null), 1));
    assertEquals(Arrays.asList("N____O_F00", "N____I_F00"), column(query(muni, Constants.DIRECTIONS_URI, "N"), 2));
    assertEquals(Arrays.asList("Church St & Duboce Ave", "Duboce Ave & Noe St", "Carl St & Cole St", "Carl St & Stanyan St"),
        column(query(muni, Constants.STOPS_URI, "N/N____O_F00"), 4));
    assertArrivals(query(muni, Constants.PREDICTIONS_URI, "14003"), "N", "7");
    // A corner served by two routes: one stops=route|stop parameter per route.
    assertArrivals(query(muni, Constants.MULTI_PREDICTIONS_URI, "N|4003:7|4003"), "N", "7");
    // The route map draws a vehicle only if column 7 is "true".
    assertEquals(new HashSet<>(Arrays.asList("true")), new HashSet<>(column(query(muni, Constants.VEHICLES_URI, "N/0"), 7)));

    assertNull(query(muni, Constants.DIRECTIONS_URI, "XX"));
    // A stop the agency lacks: no arrivals.
    assertEquals(0, column(query(muni, Constants.PREDICTIONS_URI, "99999"), 0).size());
    assertEquals(0, column(query(muni, Constants.VEHICLES_URI, "XX/0"), 0).size());
    // Route 800 has no service.
    assertEquals(0, column(query(ACTransit.INSTANCE, Constants.PREDICTIONS_URI, "55101"), 0).size());
  }

  @Test
  public void oneBusAwayKingCountyMetro() throws Exception {
    StandIn.start();
    Agency kc = KCMetroAgency.INSTANCE;
    assertEquals(Arrays.asList("10", "12"), column(query(kc, Constants.ROUTES_URI, null), 3));
    assertEquals(Arrays.asList("1_100_0", "1_100_1"), column(query(kc, Constants.DIRECTIONS_URI, "1_100"), 2));
    assertEquals(Arrays.asList("3rd Ave & Pike St", "Pine St & 9th Ave", "E Pine St & Broadway"),
        column(query(kc, Constants.STOPS_URI, "1_100/1_100_0"), 4));
    assertArrivals(query(kc, Constants.PREDICTIONS_URI, "1_431"), "1_100");
    assertArrivals(query(kc, Constants.MULTI_PREDICTIONS_URI, "1_100|1_431:1_120|1_431"), "1_100");
    assertFalse(column(query(kc, Constants.VEHICLES_URI, "1_100/0"), 0).isEmpty());

    assertNull(query(kc, Constants.DIRECTIONS_URI, "1_999"));
    assertNull(query(kc, Constants.PREDICTIONS_URI, "1_999"));
    // Route 1_120 has no service.
    assertEquals(0, column(query(kc, Constants.PREDICTIONS_URI, "1_1200"), 0).size());
  }

  @Test
  public void busTimePortAuthority() throws Exception {
    StandIn.start();
    Agency ppa = PPAAgency.INSTANCE;
    assertEquals(Arrays.asList("51", "54"), column(query(ppa, Constants.ROUTES_URI, null), 1));
    assertEquals(new HashSet<>(Arrays.asList("51_OUTBOUND", "51_INBOUND")),
        new HashSet<>(column(query(ppa, Constants.DIRECTIONS_URI, "51"), 2)));
    assertEquals(Arrays.asList("E Carson St & S 18th St", "Arlington Ave & Brownsville Rd", "Brownsville Rd & Hornaday Rd"),
        column(query(ppa, Constants.STOPS_URI, "51/51_OUTBOUND"), 4));
    assertArrivals(query(ppa, Constants.PREDICTIONS_URI, "3103"), "51");
    assertArrivals(query(ppa, Constants.MULTI_PREDICTIONS_URI, "51|3103:54|3103"), "51");
    assertFalse(column(query(ppa, Constants.VEHICLES_URI, "51/0"), 0).isEmpty());

    assertNull(query(ppa, Constants.DIRECTIONS_URI, "99"));
    assertNull(query(ppa, Constants.PREDICTIONS_URI, "9999"));
    // Route 54 has no service: "No arrival times", and no vehicles.
    assertEquals(0, column(query(ppa, Constants.PREDICTIONS_URI, "3201"), 0).size());
    assertEquals(0, column(query(ppa, Constants.VEHICLES_URI, "54/0"), 0).size());
  }

  /** An interrupted wait for the database lock fails the request and gives back no lock it never took. */
  @Test
  public void interruptedWaitForTheDatabaseLock() throws Exception {
    StandIn.start();
    Agency ppa = PPAAgency.INSTANCE;
    query(ppa, Constants.ROUTES_URI, null).close();
    Thread.currentThread().interrupt();
    query(ppa, Constants.DIRECTIONS_URI, "51").close();
    assertEquals(1, QueryHelper.semaphore.availablePermits());

    StandIn.context().getContentResolver().delete(ppa.getUri(Constants.ROUTES_URI), null, null);
    QueryHelper.semaphore.acquire();
    final Cursor[] routes = new Cursor[1];
    Thread t = new Thread(() -> routes[0] = query(ppa, Constants.ROUTES_URI, null));
    t.start();
    while (!QueryHelper.semaphore.hasQueuedThreads()) Thread.sleep(10);
    t.interrupt();
    t.join();
    QueryHelper.semaphore.release();
    assertEquals(1, QueryHelper.semaphore.availablePermits());
    assertNull(routes[0]);
  }

  /** Queries the agency's URI with the given code, as the app's screens do. */
  static Cursor query(Agency a, int code, String tail) {
    Uri uri = tail == null ? a.getUri(code) : Uri.withAppendedPath(a.getUri(code), tail);
    return StandIn.context().getContentResolver().query(uri, null, null, null, null);
  }

  /** The values of one column in row order; closes the cursor. */
  static List<String> column(Cursor c, int col) {
    List<String> out = new ArrayList<>();
    while (c.moveToNext()) {
      out.add(c.getString(col));
    }
    c.close();
    return out;
  }

  /** Checks that the arrivals are in time order and come from exactly these routes. */
  static void assertArrivals(Cursor c, String... routes) {
    Set<String> seen = new TreeSet<>();
    long last = 0;
    while (c.moveToNext()) {
      seen.add(c.getString(c.getColumnIndexOrThrow("route_tag")));
      long t = c.getLong(c.getColumnIndexOrThrow("predicted_time"));
      assertTrue("arrivals in time order", t >= last);
      last = t;
    }
    c.close();
    assertEquals(new TreeSet<>(Arrays.asList(routes)), seen);
  }
}
