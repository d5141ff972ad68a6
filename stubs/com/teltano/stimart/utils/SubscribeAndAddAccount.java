// Stand-in for the common library's SubscribeAndAddAccount: the subscribe dialog (its store flow
// buys nothing) and the sign-in dialog, which says that accounts are not available here.
package com.teltano.stimart.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.dynseolibrary.billing.BillingManager;
import com.dynseolibrary.billing.BillingUpdateListener;

import java.util.List;

public class SubscribeAndAddAccount {

    private static final String TAG = "SubscribeAndAddAccount";

    private static SubscribeAndAddAccount instance;

    private final Activity activity;
    private DialogFragment dialogConnectOrSignUp;

    private SubscribeAndAddAccount(Activity activity) {
        this.activity = activity;
    }

    /** The instance of this activity (a new one when the activity changes). */
    public static SubscribeAndAddAccount getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new SubscribeAndAddAccount(activity);
        }
        return instance;
    }

    /** Always the same dialog for this instance, so that isAdded() tells whether it is shown. */
    public DialogFragment getDialogConnectOrSignUp(boolean connectFirst) {
        if (dialogConnectOrSignUp == null) {
            dialogConnectOrSignUp = new ConnectOrSignUpDialog();
        }
        return dialogConnectOrSignUp;
    }

    /** positive opens the store's subscription flow; negative closes the dialog. */
    public void showDialogSubscribe(String title, String text, String positive, String negative, boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(cancelable)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Its own listener: the store's answers (nothing bought) end here.
                        BillingManager.getBillingManager(activity, new StoreListener()).launchSubscriptionFlow();
                    }
                })
                .setNegativeButton(negative, null)
                .show();
    }

    private static class StoreListener implements BillingUpdateListener {
        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onQueryPurchasesSuccess() {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Log.d(TAG, "subscription flow ended, " + purchases.size() + " purchase(s)");
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

        @Override
        public void onError(String message) {
            Log.e(TAG, "store error: " + message);
        }
    }

    /** The sign-in and account creation dialog: not available in this version. */
    public static class ConnectOrSignUpDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Connexion")
                    .setMessage("La connexion à un compte et la création de compte ne sont pas disponibles dans cette version.")
                    .setPositiveButton("OK", null)
                    .create();
        }
    }
}
