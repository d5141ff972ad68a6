// Stand-in for the common library's Synchronization: base of the app's synchronization jobs.
// Exchanges of persons with the platform server are refused, as that server's stand-in refuses all.
package com.teltano.stimart.common.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dynseolibrary.platform.SynchroInterface;

public abstract class Synchronization implements SynchroInterface {

    protected static final String TAG = "Synchronization";

    protected Context context;
    protected SharedPreferences sharedPrefs;
    private final String token;

    public Synchronization(Context ctx, SharedPreferences sp, String token) {
        this.context = ctx;
        this.sharedPrefs = sp;
        this.token = token;
    }

    /** savePath is where a download goes; the app's job keeps its own copy. */
    public Synchronization(Context ctx, SharedPreferences sp, String token, String savePath) {
        this(ctx, sp, token);
    }

    public abstract void doAddResult();

    /** The step after the persons exchange; none by default. */
    public void nextStepSynchro() throws Exception {
    }

    public void sendNewPersons(Context ctx) throws Exception {
        throw new Exception("sendNewPersons refused by the platform server stand-in");
    }

    public void getPersons() throws Exception {
        throw new Exception("getPersons refused by the platform server stand-in");
    }

    @Override
    public boolean authorizeSynchro() {
        return true;
    }

    @Override
    public void onSynchroSuccess(int step) {
        Log.d(TAG, token + " synchronization done from step " + step);
    }

    @Override
    public void onError(int failure) {
        Log.e(TAG, token + " synchronization failed: " + failure);
    }
}
