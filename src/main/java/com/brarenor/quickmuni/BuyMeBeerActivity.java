/*
 * Lets the user pick a tip amount and pay it as an in-app purchase through the Play billing
 * service. onCreate sets up the toolbar and views, then binds the billing service. The connection
 * callback fills mBillyBillingService, which buyMeBeer needs before it can request a buy intent.
 * The purchase screen reports back through onActivityResult with TIP_JAR. handleTipJar then reads
 * the purchase token, consumes the purchase on a background thread so the same tip can be bought
 * again, and starts YouAreAwesomeActivity.
 */
package com.brarenor.quickmuni;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyMeBeerActivity extends AppCompatActivity {

  private static final String TAG = "QuickBeer";
  IInAppBillingService mBillyBillingService;
  private Spinner mSpinner;
  private Button mBuyButton;
  ServiceConnection mServiceConn = new ServiceConnection() {
    public void onServiceDisconnected(ComponentName name) {
      mBillyBillingService = null;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
      mBillyBillingService = IInAppBillingService.Stub.asInterface(service);
    }
  };
  /**
   * handleTipJar sets this before mConsumePurchase starts, because the consume thread reads it and
   * needs the token already in place.
   */
  String mPurchaseToken = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.buy_me_beer);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar ab = getSupportActionBar();
    ab.setDisplayShowHomeEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowTitleEnabled(true);
    ab.setTitle(R.string.buy_me_a_beer);

    setupView();

    // If binding throws, the user gets a toast and the activity closes.
    try {
      setupBilling();
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(this, "Can't accept donations from this device right now.", Toast.LENGTH_LONG)
          .show();
      finish();
    }
  }

  void setupBilling() {
    // The intent names the Play Store package explicitly, since newer Android versions reject
    // implicit service intents for binding.
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
  }

  void setupView() {
    mSpinner = (Spinner) findViewById(R.id.spinnerTipAmount);

    // set tip amount spinner to default value
    mSpinner.setSelection(1);
    final Button btnNothx = (Button) findViewById(R.id.btnNoBeer);
    btnNothx.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });
    mBuyButton = (Button) findViewById(R.id.btnBuyBeer);
    mBuyButton.setEnabled(true);
    mBuyButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        buyMeBeer();
      }
    });

    // The hero image comes from the active region; any failure here is ignored and the layout's
    // own image stays.
    try {
      ImageView instructions = (ImageView) findViewById(R.id.heroImage);
      instructions.setImageResource(MainActivity.sActiveRegion.heroImage);
    } catch (Exception e) {
    }
  }

  void buyMeBeer() {
    final String[] SKULIST = {"com.brarenor.quicklibs.beer.2", "com.brarenor.quicklibs.beer.4",
                              "com.brarenor.quicklibs.beer.7", "com.brarenor.quicklibs.beer.10"};
    // The spinner position indexes SKULIST directly, so the spinner's entries must line up with
    // these four SKUs. For example, position 1, the default set in setupView, buys the second SKU.
    String SKU = SKULIST[mSpinner.getSelectedItemPosition()];
    try {
      // Buy
      Bundle buyIntentBundle =
          mBillyBillingService.getBuyIntent(3, getPackageName(), SKU, "inapp", "fluffy");
      // A null BUY_INTENT means the billing service will not start a purchase for this SKU, so the
      // user is told and the screen closes.
      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
      if (pendingIntent == null) {
        Toast.makeText(this, "Sorry, the tip jar seems to be broken at the moment. Thanks anyway though!",
                       Toast.LENGTH_LONG).show();
        Log.e("QuickMuni", "WTF!!!");
        finish();
      } else {
        // The purchase flow's outcome comes back to onActivityResult tagged with TIP_JAR.
        startIntentSenderForResult(pendingIntent.getIntentSender(), TIP_JAR, new Intent(), 0, 0, 0);
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (IntentSender.SendIntentException e) {
      e.printStackTrace();
    }
  }

  public static final int TIP_JAR = 6001;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only results for the tip-jar request are handled here; any other request code gets just the
    // superclass handling.
    if (requestCode == TIP_JAR) {
      handleTipJar(resultCode, data);
    }
  }

  void handleTipJar(int resultCode, Intent data) {
    // No result Intent comes back when the purchase did not happen.
    if (data == null) return;
    int response = data.getIntExtra("RESPONSE_CODE", 0);
    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

    // Any result other than RESULT_OK, such as the user backing out, leaves this screen open so
    // another amount can be chosen.
    if (resultCode == RESULT_OK) {
      try {
        JSONObject jo = new JSONObject(purchaseData);
        mPurchaseToken = jo.getString("purchaseToken");
        // Consuming is a remote call, so it runs off the main thread; the next screen opens
        // without waiting for it.
        new Thread(mConsumePurchase).start();
      } catch (JSONException e) {
        e.printStackTrace();
      }

      Intent i = new Intent(this, YouAreAwesomeActivity.class);
      startActivity(i);

      finish();
    }
  }

  private final Runnable mConsumePurchase = new Runnable() {
    @Override
    public void run() {
      try {
        mBillyBillingService.consumePurchase(3, getPackageName(), mPurchaseToken);
        LLog.i("QuickMuni", "~~ CONSUMED!");
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  };

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  protected void onResume() {
    super.onResume();

    NotificationManager mNotificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Clears any notification posted under id 6662 whenever this screen comes to the front.
    mNotificationManager.cancel(6662);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The field is set only once the connection callback has delivered the service, so unbinding
    // happens only in that case.
    if (mBillyBillingService != null) {
      unbindService(mServiceConn);
    }
  }

}
