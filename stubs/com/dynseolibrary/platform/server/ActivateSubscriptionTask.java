// Stand-in for the platform library's ActivateSubscriptionTask: the subscription activation of a
// licence service. It always refuses, locally: the reply holds no subscription state, so the
// caller shows its subscribe dialog. The caller waits with get() on the main thread, so nothing
// here needs the main looper.
package com.dynseolibrary.platform.server;

import android.os.AsyncTask;
import android.util.Log;

public class ActivateSubscriptionTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "ActivateSubscription";

    public ActivateSubscriptionTask() {
        super();
    }

    @Override
    protected String doInBackground(Void... voids) {
        Log.d(TAG, "subscription activation refused");
        return "{\"status\":\"failure\"}";
    }
}
