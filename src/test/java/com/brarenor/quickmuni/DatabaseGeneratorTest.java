package com.brarenor.quickmuni;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertTrue;

/**
 * Job 26: the app's DatabaseGenerator builds every agency's stop database from the stand-in network
 * and exports it. Maven runs this first: the exported files are what the stand-in server offers for
 * download in the other tests, and they are copied to target/prebuilt under the names that the app's
 * assets give them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseGeneratorTest {

  static final File PREBUILT = new File("target/prebuilt");

  @Test
  public void generatesAndExportsTheStreetCornersOfEveryAgency() throws Exception {
    StandIn.start();
    PREBUILT.mkdirs();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
    for (Region region : Region.values()) {
      StandIn.useRegion(region);
      new DatabaseGenerator(activity).generateDatabasesNOW();
      StandIn.waitFor("export of " + region, 20000, () -> {
        for (Agency a : region.agencies) {
          if (!exported(a).exists()) {
            return false;
          }
        }
        return !Db.sGeneratingMode;
      });
      for (Agency a : region.agencies) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(exported(a).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT COUNT(*), SUM(multistop LIKE '%:%') FROM StreetCorners", null);
        c.moveToFirst();
        assertTrue(a.getName() + " has street corners", c.getInt(0) > 0);
        if (a != ACTransit.INSTANCE && a != LAMetroRail.INSTANCE) {
          assertTrue(a.getName() + " has a corner served by two routes", c.getInt(1) > 0);
        }
        c.close();
        db.close();
        Files.copy(exported(a).toPath(), new File(StandIn.DB_DIR, a.getName() + ".db").toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
        Files.copy(exported(a).toPath(), new File(PREBUILT, a.getPrebuiltDbResource()).toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private static File exported(Agency a) {
    return new File(StandIn.context().getExternalFilesDir(null), a.getPrebuiltDbResource());
  }
}
