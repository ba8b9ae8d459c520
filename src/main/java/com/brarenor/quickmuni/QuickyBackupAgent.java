package com.brarenor.quickmuni;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Backs up the default shared preferences and every agency's favorites database. After a restore,
 * pref "resetNeeded" makes MainActivity reload the region on its next resume.
 */
public class QuickyBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        addHelper("prefs", new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));

        // FileBackupHelper names files relative to getFilesDir(); the databases live beside it.
        ArrayList<String> faves = new ArrayList<String>();
        for (Region region : Region.values()) {
            for (Agency agency : region.agencies) {
                faves.add("../databases/" + QueryHelper.favoritesFileName(agency.getName()));
            }
        }
        addHelper("favorites", new FileBackupHelper(this, faves.toArray(new String[faves.size()])));
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        super.onRestore(data, appVersionCode, newState);
        android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("resetNeeded", true).commit();
    }
}
