// Stand-in for the platform library's BillingUpdateListener: receives BillingManager's answers.
package com.dynseolibrary.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingUpdateListener {

    void onBillingClientSetupFinished();

    void onQueryPurchasesSuccess();

    void onPurchasesUpdated(List<Purchase> purchases);

    void onConsumeFinished(String token, int result);

    void onError(String message);
}
