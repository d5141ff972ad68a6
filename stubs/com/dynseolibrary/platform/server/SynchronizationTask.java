// Stand-in for the platform library's SynchronizationTask: runs one synchronization job in the
// background and tells the job and the screen how it ended.
package com.dynseolibrary.platform.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dynseolibrary.platform.SynchroFinishInterface;
import com.dynseolibrary.platform.SynchroInterface;

public class SynchronizationTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "SynchronizationTask";
    public static final int SYNCHRO_OK = 0, SYNCHRO_FAILED = 1, SYNCHRO_NO_RESOURCES = 2, SYNCHRO_NOT_AUTHORIZED = 3;

    private final SynchroInterface synchro;
    private final SynchroFinishInterface requester;
    private final int initialStep;

    public SynchronizationTask(Context ctx, SynchroInterface synchro, SynchroFinishInterface requester, SharedPreferences prefs) {
        this(ctx, synchro, requester, prefs, 0);
    }

    public SynchronizationTask(Context ctx, SynchroInterface synchro, SynchroFinishInterface requester, SharedPreferences prefs, int initialStep) {
        this.synchro = synchro;
        this.requester = requester;
        this.initialStep = initialStep;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        if (!synchro.authorizeSynchro()) {
            return SYNCHRO_NOT_AUTHORIZED;
        }
        try {
            synchro.doSynchro(initialStep);
            return SYNCHRO_OK;
        } catch (SynchroInterface.NoResourcesToGetException e) {
            Log.d(TAG, "no resources to get");
            return SYNCHRO_NO_RESOURCES;
        } catch (Exception e) {
            Log.e(TAG, "synchronization failed", e);
            return SYNCHRO_FAILED;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.d(TAG, "synchronization result " + result);
        if (result == SYNCHRO_OK) {
            synchro.onSynchroSuccess(initialStep);
        } else if (result == SYNCHRO_FAILED) {
            synchro.onError(result);
        }
        if (requester != null) {
            requester.onSynchroFinish(result);
        }
    }
}
