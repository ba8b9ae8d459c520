/*
 * Drives the running app through saving a favourite and restoring a backup. It checks that tapping
 * a stop card's star marks the app's backup data as changed. It then checks that a restore sets
 * the "resetNeeded" preference, and that the next resume uses it to start SwitchRegionActivity for
 * "SF", finish the main activity and clear the flag. The helper card searches the view tree
 * depth-first for the stop card with a given title.
 */
package com.brarenor.quickmuni;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataInputBuilder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 25: a new favourite tells Android's backup service that there is data to back up, and after a
 * restore the app reloads its region on the next resume.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

  @Test
  public void savingAFavouriteAsksForABackupAndARestoreReloadsTheRegion() throws Exception {
    MainActivity main = (MainActivity) StartApp.launch();
    final BackupManager backup = new BackupManager(main);
    // Checking the flag right after launch shows that the later change comes from the star tap and
    // not from starting the app.
    assertFalse(shadowOf(backup).isDataChanged());
    card(main.getWindow().getDecorView(), "Carl St & Cole St").findViewById(R.id.faveIcon).performClick();
    // The request may be raised off the test thread, so the test polls for up to 5 s instead of
    // asserting at once.
    StandIn.waitFor("a backup request", 5000, () -> shadowOf(backup).isDataChanged());

    QuickyBackupAgent agent = Robolectric.setupBackupAgent(QuickyBackupAgent.class);
    File state = new File(main.getFilesDir(), "restore-state");
    // An empty backup stream is enough here, because only the preference flag that onRestore
    // leaves behind is checked; MODE_CREATE makes the new-state file if it is absent.
    agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 322,
        ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
    SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
    assertTrue(prefs.getBoolean("resetNeeded", false));

    // The user leaves the app and comes back.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    // A pause followed by a resume is what makes the app act on the flag.
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(SwitchRegionActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("SF", next.getStringExtra("region"));
    assertTrue(main.isFinishing());
    // The default of true means this passes only if the key is stored as false, so a later resume
    // does not switch regions again.
    assertFalse(prefs.getBoolean("resetNeeded", true));
  }

  /** The stop card with the given title. */
  static StopCard card(View v, String title) {
    // A card with a different title is still searched below, because a StopCard is also checked as
    // a ViewGroup.
    if (v instanceof StopCard && ((TextView) v.findViewById(R.id.textViewStopName)).getText().toString().equals(title)) {
      return (StopCard) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        StopCard c = card(((ViewGroup) v).getChildAt(i), title);
        if (c != null) {
          return c;
        }
      }
    }
    // Returns null when nothing in this subtree matches, so the caller's findViewById then fails
    // with a NullPointerException.
    return null;
  }
}
