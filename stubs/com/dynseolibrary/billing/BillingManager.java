// Stand-in for the platform library's BillingManager: no store is reached and nothing is paid.
// The setup and the purchase query answer on the main thread with no purchase.
package com.dynseolibrary.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

public class BillingManager {

    private static final String TAG = "BillingManager";

    private final BillingUpdateListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingManager(BillingUpdateListener listener) {
        this.listener = listener;
    }

    public static BillingManager getBillingManager(Activity activity, BillingUpdateListener listener) {
        final BillingManager billingManager = new BillingManager(listener);
        billingManager.handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "billing set up, no purchase");
                billingManager.listener.onBillingClientSetupFinished();
                billingManager.listener.onQueryPurchasesSuccess();
            }
        });
        return billingManager;
    }

    /**
     * Nothing is paid: no purchase matches any token.
     */
    public Purchase getSubscription(String purchaseToken) {
        Log.d(TAG, "getSubscription: no purchase for " + purchaseToken);
        return null;
    }

    /**
     * The store flow ends with nothing bought.
     */
    public void launchSubscriptionFlow() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "subscription flow: nothing bought");
                listener.onPurchasesUpdated(new ArrayList<Purchase>());
            }
        });
    }
}
