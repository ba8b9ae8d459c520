// Stand-in for the Play Store's billing service. It answers unpaid: no buy intent, and nothing to consume.
// Tests may set sPaid to get a buy intent and a successful consume.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class StandInBillingService extends Service
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Test hook: true makes purchases go through. Default false (unpaid). */
    public static volatile boolean sPaid = false;

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub()
    {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload)
        {
            Bundle bundle = new Bundle();
            if (sPaid)
            {
                Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, buy,
                        PendingIntent.FLAG_IMMUTABLE));
            }
            else
            {
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
            }
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            return sPaid ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
}
