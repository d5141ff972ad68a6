// Stand-in for the platform library's CheckOrSetDeviceTask: the device check of a licence
// service. It always refuses, locally and without network: the reply puts the app in visit mode
// with no subscription.
package com.dynseolibrary.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import com.dynseolibrary.platform.CheckOrSetDeviceInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckOrSetDeviceTask extends AsyncTask<Void, Void, JSONObject> {

    private static final String TAG = "CheckOrSetDeviceTask";

    private final CheckOrSetDeviceInterface listener;
    private final String url;

    public CheckOrSetDeviceTask(CheckOrSetDeviceInterface listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        Log.d(TAG, "device check refused: " + url);
        JSONObject reply = new JSONObject();
        try {
            reply.put("status", "failure");
            reply.put("mode", "visit");
        } catch (JSONException e) {
            Log.e(TAG, "reply", e);
        }
        return reply;
    }

    @Override
    protected void onPostExecute(JSONObject reply) {
        listener.onDeviceVerificationFailure(reply);
    }
}
