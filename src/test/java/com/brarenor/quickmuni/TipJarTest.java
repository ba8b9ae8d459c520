package com.brarenor.quickmuni;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22: the tip jar from the drawer's Donate item, with the Play Store's billing service played by
 * the stand-in: unpaid, paid, and a device where binding to billing fails.
 */
@RunWith(RobolectricTestRunner.class)
public class TipJarTest {

  /**
   * The app's bind intent must match this action and package for Robolectric to hand back the
   * registered binder.
   */
  static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND")
      .setPackage("com.android.vending");

  @Test
  public void buyingABeerIsRefusedUnpaidThanksWhenPaidAndClosesWithoutBilling() throws Exception {
    MainActivity main = (MainActivity) StartApp.launch();
    Application app = (Application) StandIn.context();
    // The binder comes from the service's onBind in this process, so Stub.asInterface finds the
    // local interface.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND,
        new ComponentName("com.android.vending", StandInBillingService.class.getName()),
        Robolectric.setupService(StandInBillingService.class).onBind(BIND));

    BuyMeBeerActivity beer = openTipJar(main);
    beer.findViewById(R.id.btnBuyBeer).performClick();
    // Unpaid, getBuyIntent answers with the user-canceled code and no buy intent.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, the tip jar seems to be broken"));
    assertTrue(beer.isFinishing());
    assertNull(shadowOf(beer).getLastIntentSenderRequest());

    StandInBillingService.sPaid = true;
    try {
      beer = openTipJar(main);
      beer.findViewById(R.id.btnBuyBeer).performClick();
      assertEquals(BuyMeBeerActivity.TIP_JAR, shadowOf(beer).getLastIntentSenderRequest().requestCode);
      // The Play Store's purchase screen opens and answers.
      shadowOf(beer).clearNextStartedActivities();
      beer.onActivityResult(BuyMeBeerActivity.TIP_JAR, Activity.RESULT_OK, new Intent()
          .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"purchaseToken\":\"beer\"}"));
      StartApp.follow(beer, YouAreAwesomeActivity.class);
      assertTrue(beer.isFinishing());
    } finally {
      StandInBillingService.sPaid = false;
    }

    // A device where the app may not bind to billing.
    shadowOf(app).setThrowInBindService(new SecurityException("no billing"));
    beer = openTipJar(main);
    assertEquals("Can't accept donations from this device right now.", ShadowToast.getTextOfLatestToast());
    assertTrue(beer.isFinishing());
  }

  static BuyMeBeerActivity openTipJar(MainActivity main) throws Exception {
    ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_donate, 0);
    BuyMeBeerActivity beer = StartApp.follow(main, BuyMeBeerActivity.class);
    // Returns only once binding has either failed, finishing the activity, or connected and set
    // the service field.
    StandIn.waitFor("the billing service", 5000, () -> beer.isFinishing() || beer.mBillyBillingService != null);
    return beer;
  }
}
