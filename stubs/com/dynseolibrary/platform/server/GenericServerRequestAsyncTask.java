// Stand-in for the platform library's GenericServerRequestAsyncTask: a named request to the
// licence service (here the payment confirmation). It always refuses, locally: the listener gets
// onFailure.
package com.dynseolibrary.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericServerRequestAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private static final String TAG = "GenericServerRequest";
    private static final int FAILURE_REFUSED = 1;

    private final GenericServerRequestAsyncTaskInterface listener;
    private final String name;
    private final String url;

    public GenericServerRequestAsyncTask(GenericServerRequestAsyncTaskInterface listener, String name, String url) {
        this.listener = listener;
        this.name = name;
        this.url = url;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        Log.d(TAG, name + " refused: " + url);
        JSONObject reply = new JSONObject();
        try {
            reply.put("status", "failure");
        } catch (JSONException e) {
            Log.e(TAG, "reply", e);
        }
        return reply;
    }

    @Override
    protected void onPostExecute(JSONObject reply) {
        listener.onFailure(reply, FAILURE_REFUSED);
    }
}
