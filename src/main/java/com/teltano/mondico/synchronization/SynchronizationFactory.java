/*
 * Creates the app's two synchronizers from a shared context, preferences and token. The
 * person-data one needs nothing more. The resources one also gets a save path and the UI callback
 * that receives its step and progress reports.
 */
package com.teltano.mondico.synchronization;

import android.content.Context;
import android.content.SharedPreferences;

import com.dynseolibrary.platform.SynchroFinishInterface;

public class SynchronizationFactory implements com.teltano.stimart.common.models.SynchronizationFactory {

    public SynchronizationFactory() {
        super();
    }

    @Override
    public SynchronizationData createSynchronizationData(
            final Context ctx, final SharedPreferences sp, final String token) {

        return new SynchronizationData(ctx, sp, token);
    }

    @Override
    public SynchronizationResources createSynchronizationResources(
        final Context ctx, final SharedPreferences sp,
        final String token, final String savePath,
        final SynchroFinishInterface requesterUI) {


        return new SynchronizationResources(ctx, sp, token, savePath, requesterUI);
    }
}
