/*
 * Shows a one-time snackbar about the asterisk and counts how often it is dismissed.
 * showAsteriskWarning stores the activity and posts the runner, which shows an indefinite snackbar
 * two seconds later. Pressing its OK action calls dismissAsterisk, which increments the
 * show-asterisk counter in the activity's preferences manager and applies it.
 */
package com.brarenor.quickmuni;

import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;

public final class AsteriskEvent {

  /**
   * Static, so every instance shares it: after the first showAsteriskWarning call in the process,
   * later calls schedule nothing but still return true.
   */
  static boolean sJustOncePerRun = true;
  final StopCard.CardType card;
  public static final int MAX_TIMES = 2;
  MainActivity mQuickMuni;
  private final Handler mHandler = new Handler();
  Runnable runner = new Runnable() {
    @Override
    public void run() {
      try {
        Snackbar snackBar = Snackbar
            .make(mQuickMuni.findViewById(android.R.id.content),
                mQuickMuni.getString(R.string.short_asterisk), Snackbar.LENGTH_INDEFINITE);
        snackBar.setAction("OK", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dismissAsterisk(mQuickMuni);
          }
        });
        snackBar.show();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  public AsteriskEvent(StopCard.CardType c) {
    card = c;
  }

  boolean showAsteriskWarning(MainActivity quickMuni) {
    if (sJustOncePerRun) {
      mQuickMuni = quickMuni;
      mHandler.postDelayed(runner, 2000);
      sJustOncePerRun = false;
    }
    return true;
  }

  void dismissAsterisk(MainActivity quickMuni) {
    try {
      LLog.i("Asterisk", "incr asterisk counter " + quickMuni.mPrefsManager.getShowAsterisk());
      quickMuni.mPrefsManager.incShowAsterisk();
      quickMuni.mPrefsManager.apply();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
