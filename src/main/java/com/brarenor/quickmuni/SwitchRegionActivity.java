/*
 * Screen shown while the app changes region: it displays the chosen region's name and pictures and
 * drives one static SwitchTask that does the work. The task is kept in sSwitcher so it outlives
 * recreated activity instances, and each onCreate and onResume reattaches it to the current
 * screen. When the task ends it calls handleRestartEvent, which relaunches MainActivity and closes
 * this screen.
 */
package com.brarenor.quickmuni;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.otto.Subscribe;

public class SwitchRegionActivity extends AppCompatActivity {

  Region mRegion;
  public static SwitchTask sSwitcher = null;

  @InjectView(R.id.progressRegion)
  ProgressBar mProgressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LLog.w("Quicky", "** SwitchRegion onCreate");
    // The region arrives as the enum constant's name in the "region" extra; an unknown name makes
    // valueOf throw.
    mRegion = Region.valueOf(getIntent().getExtras().getString("region"));
    setContentView(R.layout.region_switch);
    butterknife.ButterKnife.inject(this);
    setupView();
    // A task still running from an earlier instance is cancelled if it works on another region,
    // then pointed at this activity's views.
    if (sSwitcher != null) {
      sSwitcher.verifyRegion(mRegion);
      sSwitcher.newActivity(this);
    }
  }

  @Override
  protected void onDestroy() {
    ButterKnife.reset(this);
    super.onDestroy();
  }

  void setupView() {
    TextView txtRegion = (TextView) findViewById(R.id.txtRegionName);
    ImageView streets = (ImageView) findViewById(R.id.imageStreets);
    ImageView mainpic = (ImageView) findViewById(R.id.imgRegion);
    txtRegion.setText(mRegion.prettyName());
    if (streets != null)
      streets.setImageResource(mRegion.streetImage);
    mainpic.setImageResource(mRegion.heroImage);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default:
        res = super.onOptionsItemSelected(item);
        break;
    }
    return res;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Bus events reach handleRestartEvent only between this call and the unregister in onPause.
    OttoBus.get().register(this);
    NotificationManager nom = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    nom.cancel(6662);
    if (sSwitcher != null) {
      sSwitcher.newActivity(this);
    }
    // A new task starts when none exists or the last one finished or was cancelled. Location
    // switching and corner saving stay paused until SwitchTask finishes or is cancelled.
    if (sSwitcher == null || sSwitcher.getStatus() == AsyncTask.Status.FINISHED || sSwitcher.isCancelled()) {
      google();
      Locationator.sDontSwitchLocationsRightNow = true;
      Db.sStopSavingCorners = true;
      sSwitcher = new SwitchTask();
      // Attached before threadedExecute so the task has its region and progress bar when the
      // background work starts.
      sSwitcher.newActivity(this);
      sSwitcher.threadedExecute();
    }
  }

  @Override
  protected void onPause() {
    OttoBus.get().unregister(this);
    super.onPause();
  }

  /**
   * Sends an analytics event with category Switch Region and the region's display name as the
   * action.
   */
  void google() {
    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("Switch Region").setAction(mRegion.prettyName());
    ((QuickyTransitApp) getApplication()).getTracker(QuickyTransitApp.TrackerName.APP_TRACKER)
        .send(builder.build());
  }

  /**
   * Also called directly by SwitchTask.onPostExecute with a null event. Any failure while setting
   * the progress bar is ignored so the restart still happens; MainActivity receives RESTART true
   * and the switch plays no animation.
   */
  @Subscribe
  public void handleRestartEvent(RestartEvent event) {
    try {
      mProgressBar.setIndeterminate(false);
      mProgressBar.setProgress(100);
    } catch (Exception e) {}
    LLog.w("QuickMuni", "### DONE SWITCHING. BYE!");
    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("RESTART", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    overridePendingTransition(0, 0);
    finish();

  }
}
