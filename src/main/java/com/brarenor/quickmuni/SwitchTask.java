/*
 * Holds the current SwitchRegionActivity with its region and progress bar, all three replaced by
 * newActivity whenever a screen attaches. Progress from PrebuiltDatabaseMgr comes back through
 * update and lands on the attached bar. Completion or cancellation lifts the static pause flags
 * and clears sSwitcher.
 */
package com.brarenor.quickmuni;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

/*
 * Switches the active region in the background: reloads the region's agencies,
 * stores the region in the preferences and upgrades the agency databases,
 * then asks the attached SwitchRegionActivity to restart the app.
 */
class SwitchTask extends MultiAsyncTask<Void, Integer, Boolean> {

  ProgressBar mProgressBar = null;
  Region mRegion = null;
  SwitchRegionActivity mActivity = null;

  /**
   * A null activity detaches the task and also drops its region.
   */
  void newActivity(SwitchRegionActivity activity) {
    if (activity == null) {
      mActivity = null;
      mProgressBar = null;
      mRegion = null;
    } else {
      mActivity = activity;
      mProgressBar = activity.mProgressBar;
      mRegion = activity.mRegion;
    }
  }

  void verifyRegion(Region regionIamLookingAt) {
    if (mRegion != regionIamLookingAt)
      cancel(true);
  }



  @Override
  @SuppressLint("CommitPrefEdits")
  protected Boolean doInBackground(Void... dontKare) {
    LLog.w("Quicky", "SwitchTask doInBackground()!");
    // A cancel from verifyRegion during this 600 ms pause interrupts the sleep, and the check
    // below then ends the task before any shared state changes.
    try {
      Thread.sleep(600);
    } catch (InterruptedException e) {}
    if (isCancelled())
      return null;
    if (mRegion == null)
      return null;
    MainActivity.sActiveRegion = mRegion;
    MainActivity.sAgency.clear();
    MainActivity.sAgencyByName.clear();
    if (mRegion != null) {
      for (Agency a : mRegion.agencies) {
        MainActivity.addAgency(a);
        LLog.w("QuickMuni", "### ADDED AGENCY: " + a);
      }
    } else
      return null;
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
    // Saved synchronously with commit on this background thread, and the MAPLIST_AGENCY setting
    // goes back to 0.
    p.edit().putString("region", mRegion.toString()).putInt(FragmentMapList.MAPLIST_AGENCY, 0).commit();
    PrebuiltDatabaseMgr dbMgr = new PrebuiltDatabaseMgr(mActivity);
    PrebuiltDatabaseMgr.sAgenciesNeedingUpdates = null;
    // Passes this task so the database manager can report progress through update.
    return dbMgr.upgradeAgencies(this);
  }

  /**
   * Narrows the progress to int before publishing; onProgressUpdate applies it on the UI thread.
   */
  void update(long currentProgress) {
    this.publishProgress((int) currentProgress);
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    if (mProgressBar != null)
      mProgressBar.setProgress(progress[0]);
  }

  /**
   * Ignores the result: whether or not the upgrade succeeded, the pause flags lift, sSwitcher
   * clears so the next onResume may start a task, and the attached screen restarts the app.
   */
  @Override
  protected void onPostExecute(Boolean result) {
    Locationator.sDontSwitchLocationsRightNow = false;
    Db.sStopSavingCorners = false;
    SwitchRegionActivity.sSwitcher = null;
    if (mActivity != null) {
      mActivity.handleRestartEvent(null);
    } else {
      LLog.e("QuickMuni", "### NOW WHAT?");
    }
  }

  @Override
  protected void onCancelled() {
    // A task that replaced this one keeps the pause flags and sSwitcher.
    if (SwitchRegionActivity.sSwitcher != this)
      return;
    Locationator.sDontSwitchLocationsRightNow = false;
    Db.sStopSavingCorners = false;
    SwitchRegionActivity.sSwitcher = null;
  }

}
