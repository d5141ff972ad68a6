// Stand-in for the common library's SynchronizationLauncher: runs a data or resources
// synchronization in SynchronizationActivity, whose end comes back to the activity's onActivityResult.
package com.teltano.stimart.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dynseolibrary.platform.SynchroFinishInterface;
import com.teltano.stimart.common.models.SynchronizationFactory;

public class SynchronizationLauncher {

    static final int REQUEST_DATA = 7301;
    static final int REQUEST_RESOURCES = 7302;
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_INITIAL_STEP = "initialStep";

    static SynchronizationFactory synchronizationFactory;

    private final Activity activity;
    private final int initialStep;
    private final String type;

    public static void setSynchronizationFactory(SynchronizationFactory factory) {
        synchronizationFactory = factory;
    }

    /**
     * type is "data" or "resources"; initialStep the step a resources synchronization resumes
     * after. auto, the two Strings and requester are not used here: the progress is shown by
     * SynchronizationActivity.
     */
    public SynchronizationLauncher(Activity activity, boolean auto, int initialStep, String type,
            String unused1, String unused2, SynchroFinishInterface requester) {
        this.activity = activity;
        this.initialStep = initialStep;
        this.type = type;
    }

    /** Starts the synchronization, unless this MainActivity already waits for one. */
    public void start() {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.synchroPending) {
                Log.d("SynchronizationLauncher", type + " synchronization skipped: one is running");
                return;
            }
            mainActivity.synchroPending = true;
        }
        Intent intent = new Intent(activity, SynchronizationActivity.class)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_INITIAL_STEP, initialStep);
        activity.startActivityForResult(intent, "resources".equals(type) ? REQUEST_RESOURCES : REQUEST_DATA);
    }
}
