package com.teltano.mondico;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * A started service whose only job is to stop itself once the app's task is removed.
 */
public class ShutDownService extends Service {

    // Called when the user removes the task this service belongs to, e.g. by swiping it away from the recent apps list.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("SERVICE", "onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported.
        return null;
    }
}
