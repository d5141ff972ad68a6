// Stand-in for the platform library's UpdatePersonTask: the server refuses the person update
// (sign-in service), so only the local store is updated.
package com.dynseolibrary.platform.server;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltano.stimart.common.server.UpdatePerson;

public class UpdatePersonTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "UpdatePersonTask";

    private final UpdatePerson updatePerson;

    public UpdatePersonTask(Context ctx, UpdatePerson updatePerson) {
        this.updatePerson = updatePerson;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Log.d(TAG, "person update refused by the server, updated locally");
        updatePerson.updatePersonLocally();
        return false;
    }
}
