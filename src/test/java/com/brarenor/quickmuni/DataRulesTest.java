/*
 * Checks the data rules that the screens rely on. It covers the human ordering of route names,
 * agency comparison and stop-title cleaning, and how saved street corners are replaced. It also
 * covers favourites kept per agency, the upgrade of an old favourites database and a street corner
 * round-tripped through a Parcel. Finally it checks what the parsers report on a missing reply or
 * an error reply. Tests that touch providers or databases call StandIn.start first. Queries go
 * through the ProvidersTest helpers, and column 1 of their result holds titles.
 */
package com.brarenor.quickmuni;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Rules that the jobs rest on: route names in human order (lookup, route lists, arrivals), street
 * corners saved per agency and replaced whole (jobs 4, 5, 11), favourites kept per agency (jobs 7,
 * 8), a corner handed to another screen keeps its agency (job 16), and the parsers' failures that
 * make a request count as failed (jobs 6, 10, 27), agencies ordered by name and stop titles cleaned
 * to their own corner.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

  @Test
  public void routeNamesSortInHumanOrder() {
    // The input mixes bare numbers, numbers with suffixes and letter-only names. Plain string
    // order would put "10" before "2", so the expected list fails unless numbers compare by value.
    List<String> names = new ArrayList<>(Arrays.asList("10R", "N", "10", "2", "KT", "1X"));
    Collections.sort(names, NaturalOrderComparator.HUMAN_ORDER);
    // Expected order: "1X" comes first because its number 1 is below 2, "10" comes before "10R",
    // and letter-only names follow every number.
    assertEquals(Arrays.asList("1X", "2", "10", "10R", "KT", "N"), names);
  }

  @Test
  public void agenciesCompareByNameAndCleanTitlesToTheSameCorner() {
    Agency[] all = { KCMetroAgency.INSTANCE, LAMetro.INSTANCE, LAMetroRail.INSTANCE };
    for (Agency a : all) {
      for (Agency b : all) {
        // Signs are compared because compareTo promises only a sign. Every pair is checked,
        // including an agency with itself, which must give 0.
        assertEquals(a + " vs " + b, Integer.signum(a.getName().compareTo(b.getName())), Integer.signum(a.compareTo(b)));
      }
    }
    // Worked example: the "E" after "Broadway" is dropped, leaving the corner's plain "Broadway &
    // E Terrace St".
    assertEquals("Broadway & E Terrace St", KCMetroAgency.INSTANCE.cleanStopTitle("Broadway E & E Terrace St"));
  }

  @Test
  public void streetCornersAreReplacedWholeExceptDuringARegionSwitch() throws Exception {
    StandIn.start();
    Agency muni = MuniAgency.INSTANCE;
    ContentValues[] two = {corner(0, "Carl St & Cole St"), corner(1, "Duboce Ave & Noe St")};
    // bulkInsert returns the number of rows stored, here both corners.
    assertEquals(2, StandIn.context().getContentResolver().bulkInsert(muni.getUri(Constants.STREETCORNERS_URI), two));
    ContentValues[] one = {corner(0, "Church St & Duboce Ave")};
    StandIn.context().getContentResolver().bulkInsert(muni.getUri(Constants.STREETCORNERS_URI), one);
    // After the second insert only its single row is left, so an insert replaces the agency's
    // corners whole rather than adding to them.
    assertEquals(Arrays.asList("Church St & Duboce Ave"), ProvidersTest.column(ProvidersTest.query(muni, Constants.STREETCORNERS_URI, null), 1));

    // While this static flag is set, an insert stores nothing and returns 0, and the corners
    // already saved stay as they were.
    Db.sStopSavingCorners = true;
    assertEquals(0, StandIn.context().getContentResolver().bulkInsert(muni.getUri(Constants.STREETCORNERS_URI), two));
    assertEquals(Arrays.asList("Church St & Duboce Ave"), ProvidersTest.column(ProvidersTest.query(muni, Constants.STREETCORNERS_URI, null), 1));
  }

  @Test
  public void favouritesAreKeptPerAgency() throws Exception {
    StandIn.start();
    ContentValues muni = new ContentValues();
    muni.put("title", "Carl St & Cole St");
    muni.put("user_closed", 0);
    ContentValues ac = new ContentValues();
    ac.put("title", "Market St & Van Ness Ave");
    ac.put("user_closed", 0);
    StandIn.context().getContentResolver().bulkInsert(MuniAgency.INSTANCE.getUri(Constants.FAVORITES_URI), new ContentValues[] {muni});
    // Both agencies get the same columns through their own URIs. Each query below must return only
    // its own agency's title.
    StandIn.context().getContentResolver().bulkInsert(ACTransit.INSTANCE.getUri(Constants.FAVORITES_URI), new ContentValues[] {ac});
    assertEquals(Arrays.asList("Carl St & Cole St"),
        ProvidersTest.column(ProvidersTest.query(MuniAgency.INSTANCE, Constants.FAVORITES_URI, null), 1));
    assertEquals(Arrays.asList("Market St & Van Ness Ave"),
        ProvidersTest.column(ProvidersTest.query(ACTransit.INSTANCE, Constants.FAVORITES_URI, null), 1));
  }

  @Test
  public void favouritesOfAnOldInstallWithoutRouteTablesAreUpgradedOnce() throws Exception {
    StandIn.start();
    // The file is built before the provider first opens it, so the provider finds an existing
    // database at version 17.
    File file = StandIn.context().getDatabasePath(QueryHelper.favoritesFileName("sf-muni"));
    file.getParentFile().mkdirs();
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
    // This table has only _id and title, so the upgrade must keep the existing row while bringing
    // the schema up to date.
    old.execSQL("CREATE TABLE Favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
    old.execSQL("INSERT INTO Favorites (title) VALUES ('Carl St & Cole St')");
    old.setVersion(17);
    old.close();
    // Querying through the provider is what opens the file and runs the upgrade.
    assertEquals(Arrays.asList("Carl St & Cole St"),
        ProvidersTest.column(ProvidersTest.query(MuniAgency.INSTANCE, Constants.FAVORITES_URI, null), 1));
    SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    // The stored version now equals DbFaves.VERSION, showing that the upgrade ran and was written
    // to the file.
    assertEquals(DbFaves.VERSION, upgraded.getVersion());
    upgraded.close();
  }

  @Test
  public void parcelledStreetCornerKeepsItsAgency() throws Exception {
    StandIn.start();
    StandIn.useRegion(Region.SF);
    StreetCorner sc = new StreetCorner(ACTransit.INSTANCE, "Market St & Van Ness Ave", 37.7752, -122.4193, "55001", "F|5001");
    Parcel p = Parcel.obtain();
    sc.writeToParcel(p, 0);
    // Rewinding is needed because writing leaves the position at the end, and createFromParcel
    // would otherwise read nothing.
    p.setDataPosition(0);
    StreetCorner back = StreetCorner.CREATOR.createFromParcel(p);
    p.recycle();
    assertEquals(sc, back);
    assertEquals("F|5001", back.multistop);
    // assertSame requires the agency to come back as the same singleton, not an equal copy.
    assertSame(ACTransit.INSTANCE, back.agency);
  }

  @Test
  public void parsersFailOnNoReplyAndOnAnErrorToRetry() throws Exception {
    // A null body stands for no reply, and each of these parsers must report failure for it.
    assertFalse(new OBARouteListParser().parseBody(null));
    assertFalse(new OBARouteDetailsParser().parseBody(null));
    assertFalse(new OBAVehicleParser().parseBody(null));
    assertFalse(new PGHRouteListParser().parseBody(null));
    assertFalse(new PGHDirectionsParser().parseBody(null));
    assertFalse(new PGHStopsParser().parseBody(null));
    assertFalse(new PGHPathParser().parseBody(null));
    assertFalse(new PGHPredictionParser().parseBody(null));
    assertFalse(new PGHVehicleParser().parseBody(null));
    // NextBus's Error element: one to retry is "request failed"; a stop the agency lacks is "no arrivals".
    for (String retry : new String[] { "true", "false" }) {
      PredictionsParser p = new PredictionsParser();
      p.parse(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body copyright=\"x\">\n"
          + "<Error shouldRetry=\"" + retry + "\">stopId=99999 is not valid for agency=sf-muni</Error>\n</body>\n").getBytes(UTF_8)));
      // Worked cases: with shouldRetry "true" the expected value is false, so the result state
      // must not be SUCCESS and the request counts as failed. With "false" it must be SUCCESS,
      // shown as no arrivals.
      assertEquals(retry, retry.equals("false"), p.result_state == Parser.ResultState.SUCCESS);
      assertTrue(p.getPredictions().isEmpty());
    }
  }

  /**
   * Every corner built here shares its coordinates, stops and multistop; only the id and title
   * vary.
   */
  private static ContentValues corner(int id, String title) {
    ContentValues v = new ContentValues();
    v.put("_id", id);
    v.put("title", title);
    v.put("latitude", 37.7658);
    v.put("longitude", -122.4497);
    v.put("stops", "14003");
    v.put("multistop", "N|4003");
    return v;
  }
}
