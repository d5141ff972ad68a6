/*
 * Synchronizes person data with the server: doSynchro sends locally created persons, then fetches
 * persons, then calls nextStepSynchro, which does nothing here. The step argument is ignored, and
 * doAddResult is also a no-op.
 */
package com.teltano.mondico.synchronization;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltano.stimart.common.server.Synchronization;

/**
 * Synchronize the persons data
 */
public class SynchronizationData extends Synchronization implements com.teltano.stimart.common.models.SynchronizationData {

    public SynchronizationData(Context ctx, SharedPreferences sp, String token) {
        super(ctx, sp, token);
    }

    @Override
    public void doAddResult() {
        return;
    }

    @Override
    public void doSynchro(int param) throws Exception {
        sendNewPersons(context);
        getPersons();
        nextStepSynchro();
    }

    @Override
    public void nextStepSynchro() throws Exception {
        return;
    }
}
