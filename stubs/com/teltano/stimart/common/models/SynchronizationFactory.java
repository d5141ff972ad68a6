// Stand-in for the common library's SynchronizationFactory: builds the app's synchronization jobs.
package com.teltano.stimart.common.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.dynseolibrary.platform.SynchroFinishInterface;

public interface SynchronizationFactory {

    SynchronizationData createSynchronizationData(Context ctx, SharedPreferences sp, String token);

    SynchronizationResources createSynchronizationResources(Context ctx, SharedPreferences sp,
            String token, String savePath, SynchroFinishInterface requesterUI);
}
