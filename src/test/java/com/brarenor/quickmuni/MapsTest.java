/*
 * Drives the drawer's "Routes & maps" screen of the running app. It covers the route list for each
 * agency, the system map and Help pages in the web view, and a route map's path, vehicle and stop
 * markers and arrivals header. Each test starts from openMapList, which launches the app, opens
 * that screen and waits for the Muni rows. pane reads the fragment in the main pane. rows and
 * tapRow work on list rows by their shown text, and icons sorts markers by icon resource. waitFor
 * moves the main looper on 200 ms per poll so that the map's delayed queries run.
 */
package com.brarenor.quickmuni;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.squareup.okhttp.Interceptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 13, 14 and 15: the "Routes & maps" list of each San Francisco agency, a system map and the
 * Help page in the web view, and a route map with its paths, vehicles, stops and arrivals.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

  @Test
  public void listsTheMapsOfEachAgencyAndOpensSystemMapAndHelp() throws Exception {
    MainActivity main = openMapList();
    Spinner agencies = main.findViewById(R.id.spinnerMapAgency);
    assertTrue(agencies.isShown());
    // The two agencies are Muni at position 0 and AC Transit at position 1.
    assertEquals(2, agencies.getCount());
    List<String> muni = rows(main);
    // Section headers and route rows share one list, so the whole sequence is compared as shown.
    assertEquals("[SYSTEM MAPS, System map, Owl (late night) map, ROUTE MAPS, N-Judah, 7, 7-Haight-Noriega]",
        muni.toString());

    // Two quick picks of the agency: only the last one's rows are listed.
    FragmentMapList list = (FragmentMapList) pane(main);
    // Calling the listener directly starts the AC Transit load and then, straight after, the Muni
    // load, without waiting for either.
    agencies.getOnItemSelectedListener().onItemSelected(agencies, null, 1, 1);
    // Each pick replaces mRoutesTask, so each task is captured right after its pick in order to
    // wait for both.
    final AsyncTask<?, ?, ?> first = list.mRoutesTask;
    agencies.getOnItemSelectedListener().onItemSelected(agencies, null, 0, 0);
    final AsyncTask<?, ?, ?> last = list.mRoutesTask;
    StandIn.waitFor("both route lists", 10000, () -> first.getStatus() == AsyncTask.Status.FINISHED
        && last.getStatus() == AsyncTask.Status.FINISHED);
    // Both tasks have finished, yet the Muni rows remain, so the earlier task's result must not
    // overwrite the later pick's.
    assertEquals(muni, rows(main));

    agencies.setSelection(1);
    // More than one row is needed, because the header alone already gives one.
    StandIn.waitFor("the AC Transit routes", 10000, () -> rows(main).size() > 1);
    assertEquals("[ROUTE MAPS, F, F, 800, 800]", rows(main).toString());
    // The chosen position, 1, is kept in default preferences under MAPLIST_AGENCY.
    assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(main)
        .getInt(FragmentMapList.MAPLIST_AGENCY, 0));

    agencies.setSelection(0);
    // Equality with the first Muni list is awaited instead of a size, because the AC Transit list
    // already had more than one row.
    StandIn.waitFor("the Muni routes", 10000, () -> rows(main).equals(muni));
    tapRow(main, "System map");
    WebView web = (WebView) pane(main).getView();
    assertEquals(MuniAgency.URL_SYSTEM_MAP, shadowOf(web).getLastLoadedUrl());
    assertEquals("System map", main.getSupportActionBar().getTitle());

    // Back must bring the map list back into the main pane before the drawer is used.
    main.onBackPressed();
    StandIn.waitFor("the map list again", 5000, () -> pane(main) instanceof FragmentMapList);
    NavigationView nav = main.findViewById(R.id.left_drawer);
    // The drawer item's action is run through the menu without opening the drawer.
    nav.getMenu().performIdentifierAction(R.id.nav_help, 0);
    StandIn.waitFor("the help page", 5000, () -> pane(main) instanceof FragmentWebView);
    assertEquals("http://quicky.example/help", shadowOf((WebView) pane(main).getView()).getLastLoadedUrl());
    assertEquals("Quicky Help", main.getSupportActionBar().getTitle());
  }

  @Test
  public void showsARouteWithVehiclesStopsAndArrivalsAtATappedStop() throws Exception {
    MainActivity main = openMapList();
    tapRow(main, "N-Judah");
    final FragmentRouteMap map = (FragmentRouteMap) pane(main);
    final GoogleMap g = map.getMap();
    // The path, vehicles and stop dots can appear at different times, so all three are awaited
    // together.
    waitFor("the N's path, vehicles and stop dots", () -> g.getPolylines().size() > 0
        && icons(g, 0).size() > 0 && icons(g, R.drawable.small_stop).size() > 0);
    assertEquals("N-Judah", main.getSupportActionBar().getTitle());
    // These counts, 5 path points and 4 stops, come from the route data the test server returns
    // for the N.
    assertEquals(5, g.getPolylines().get(0).getPoints().size());
    assertEquals(4, icons(g, R.drawable.small_stop).size());
    for (Marker vehicle : icons(g, 0)) {
      LatLng at = vehicle.getPosition();
      // Every vehicle must fall inside this latitude and longitude box. The message shows the
      // position that failed.
      assertTrue(at.latitude + "," + at.longitude, at.latitude > 37.765 && at.latitude < 37.770
          && at.longitude > -122.454 && at.longitude < -122.428);
    }

    Marker carlAndCole = null;
    for (Marker m : icons(g, R.drawable.small_stop)) {
      // mMarkerLookup maps each stop marker to its stop, so the marker is found by the stop's
      // title.
      if (map.mMarkerLookup.get(m).title.equals("Carl St & Cole St")) {
        carlAndCole = m;
      }
    }
    // true means the map handled the tap itself.
    assertTrue(map.onMarkerClick(carlAndCole));
    waitFor("arrivals at Carl St & Cole St", () -> StartApp.minutesShown(main.findViewById(R.id.mapviewheader)));
    List<String> header = StartApp.texts(main.findViewById(R.id.mapviewheader), new ArrayList<String>());
    assertEquals("Carl St & Cole St", header.get(0));
    // Exactly one bullseye marks the tapped stop.
    assertEquals(1, icons(g, R.drawable.bullseye).size());
    main.findViewById(R.id.faveIcon).performClick();
    FragmentModel model = (FragmentModel) main.getSupportFragmentManager().findFragmentByTag("modelFragment");
    // The header's star saves the stop as a favourite, which the model fragment then reports.
    assertTrue(model.isFavorite("Carl St & Cole St"));

    // The 7 also stops here: its icon in the header shows the 7's route instead.
    ViewGroup others = main.findViewById(R.id.otherRoutes);
    View seven = null;
    for (int i = 0; i < others.getChildCount(); i++) {
      // Only RouteTextView children are route icons; the one whose text is "7" is chosen.
      if (others.getChildAt(i) instanceof FragmentRouteMap.RouteTextView
          && ((TextView) others.getChildAt(i)).getText().toString().equals("7")) {
        seven = others.getChildAt(i);
      }
    }
    // If no "7" icon was found, seven is still null here and the click throws.
    seven.performClick();
    waitFor("the 7's route", () -> main.getSupportActionBar().getTitle().equals("7-Haight-Noriega")
        && g.getPolylines().size() > 0);
    // The 7 has 3 stops in the test data, against the N's 4.
    waitFor("the 7's stops and arrivals", () -> icons(g, R.drawable.small_stop).size() == 3
        && StartApp.minutesShown(main.findViewById(R.id.mapviewheader)));
    // Only after the stops have loaded is the exact path count checked; the earlier wait asked
    // only for at least one.
    assertEquals(2, g.getPolylines().size());
    // The header's first two texts are the stop's title and then the route now shown.
    assertEquals("[Carl St & Cole St, 7]", StartApp.texts(main.findViewById(R.id.mapviewheader),
        new ArrayList<String>()).subList(0, 2).toString());

    // Without a network the arrivals request fails.
    StandIn.networkDown(true);
    // The finally block brings the network back, so a failure here does not leave later steps
    // offline.
    try {
      // Any stop marker will do, since every request fails while the network is down.
      assertTrue(map.onMarkerClick(icons(g, R.drawable.small_stop).get(0)));
      waitFor("the failed request", () -> StartApp.texts(main.findViewById(R.id.mapviewheader),
          new ArrayList<String>()).contains(main.getString(R.string.m_prediction_request_failed)));
    } finally {
      StandIn.networkDown(false);
    }
  }

  /** A quick switch of routes draws the last one alone; a pause stops no updates of its vehicles. */
  @Test
  public void drawsOnlyTheLastRouteAndKeepsItsVehiclesAfterAPause() throws Exception {
    final MainActivity main = openMapList();
    tapRow(main, "N-Judah");
    final FragmentRouteMap map = (FragmentRouteMap) pane(main);
    final GoogleMap g = map.getMap();
    waitFor("the N's path", () -> g.getPolylines().size() > 0);
    // The two calls come back to back, and the second replaces mGenerateRouteTask before the first
    // task finishes.
    map.showRoute(MuniAgency.INSTANCE, "N", "N-Judah", false);
    final AsyncTask<?, ?, ?> first = map.mGenerateRouteTask;
    map.showRoute(MuniAgency.INSTANCE, "7", "7", false);
    final AsyncTask<?, ?, ?> last = map.mGenerateRouteTask;
    waitFor("both routes", () -> first.getStatus() == AsyncTask.Status.FINISHED
        && last.getStatus() == AsyncTask.Status.FINISHED);
    // The 7 alone draws 2 polylines, as seen in the test before. A leftover N path would make at
    // least 3.
    assertEquals(2, g.getPolylines().size());

    // A plain Instrumentation is enough to run the pause and resume callbacks on the activity.
    Instrumentation host = new Instrumentation();
    host.callActivityOnPause(main);
    host.callActivityOnResume(main);
    // The counter is added after the resume, so any vehicle request it records was made after the
    // pause.
    final List<String> asked = new ArrayList<String>();
    Interceptor counter = chain -> {
      if (chain.request().urlString().contains("command=vehicleLocations")) {
        asked.add(chain.request().urlString());
      }
      return chain.proceed(chain.request());
    };
    PrebuiltDatabaseMgr.sOkHttpClient.interceptors().add(counter);
    try {
      // One request is enough. The finally block removes the interceptor so the shared client is
      // unchanged for later tests.
      waitFor("the vehicles' update", () -> !asked.isEmpty());
    } finally {
      PrebuiltDatabaseMgr.sOkHttpClient.interceptors().remove(counter);
    }
  }

  /** From the running app, the drawer's "Routes & maps" with its Muni rows loaded. */
  static MainActivity openMapList() throws Exception {
    final MainActivity main = (MainActivity) StartApp.launch();
    NavigationView nav = main.findViewById(R.id.left_drawer);
    // The drawer item is run directly, and the drawer is then closed without animation so the list
    // is shown at once.
    nav.getMenu().performIdentifierAction(R.id.nav_maps, 0);
    ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
    StandIn.waitFor("the Muni routes", 10000, () -> rows(main).contains("N-Judah"));
    return main;
  }

  static Fragment pane(MainActivity main) {
    return main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
  }

  /** The texts of the map list's rows, as shown. */
  static List<String> rows(MainActivity main) {
    List<String> texts = new ArrayList<String>();
    ListView list = main.findViewById(R.id.listMaps);
    // When another fragment fills the pane there is no map list, and an empty list is returned.
    if (list != null) {
      StartApp.texts(list, texts);
    }
    return texts;
  }

  static void tapRow(MainActivity main, String text) throws Exception {
    ListView list = main.findViewById(R.id.listMaps);
    int position = 0;
    // Steps through the list's current children until one of them shows the text, so the row must
    // already be visible.
    while (!StartApp.texts(list.getChildAt(position), new ArrayList<String>()).contains(text)) {
      position++;
    }
    // The position doubles as the row id for the click.
    list.performItemClick(list.getChildAt(position), position, position);
    // The tap counts as done once the pane no longer holds the map list.
    StandIn.waitFor("the map to open", 5000, () -> !(pane(main) instanceof FragmentMapList));
  }

  /** The markers on the map with the given drawable, or made from a bitmap (vehicles) for 0. */
  static List<Marker> icons(GoogleMap g, int drawable) {
    List<Marker> found = new ArrayList<Marker>();
    for (Marker m : g.getMarkers()) {
      // Vehicle markers are built from bitmaps, so their resourceId is 0 and passing 0 selects
      // them.
      if (m.getIcon().resourceId == drawable) {
        found.add(m);
      }
    }
    return found;
  }

  /** Lets the map's delayed queries run as time passes. */
  static void waitFor(String what, StandIn.Condition c) throws Exception {
    StandIn.waitFor(what, 20000, () -> {
      // Each poll moves the main looper's clock on 200 ms so that posted delayed work runs, for up
      // to 20 s in all.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      return c.met();
    });
  }
}
