// Stand-in for the common library's synchronization screen: runs one synchronization made by the
// app's SynchronizationFactory, shows its progress, and finishes with RESULT_OK when it succeeded.
package com.teltano.stimart.common.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dynseolibrary.platform.SynchroFinishInterface;
import com.dynseolibrary.platform.SynchroInterface;
import com.dynseolibrary.platform.server.SynchronizationTask;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.models.SynchronizationFactory;
import com.teltano.stimart.utils.Tools;

public class SynchronizationActivity extends Activity implements SynchroFinishInterface {

    private static final String TAG = "SynchronizationActivity";

    private SharedPreferences prefs;
    private boolean resources;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra(SynchronizationLauncher.EXTRA_TYPE);
        int initialStep = getIntent().getIntExtra(SynchronizationLauncher.EXTRA_INITIAL_STEP, 0);
        resources = "resources".equals(type);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = Tools.dp(this, 32);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText(resources ? "Téléchargement des ressources…" : "Synchronisation des données…");
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        SynchronizationFactory factory = SynchronizationLauncher.synchronizationFactory;
        if (factory == null) {
            Log.e(TAG, "no synchronization factory");
            finish();
            return;
        }
        SynchroInterface synchro = resources
                ? factory.createSynchronizationResources(this, prefs, type,
                        AppResourcesManager.getAppResourcesManager(this).getPathCards(), this)
                : factory.createSynchronizationData(this, prefs, type);
        new SynchronizationTask(this, synchro, this, prefs, initialStep)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A resources step done is kept, so that a failed synchronization resumes after it. */
    @Override
    public void onStepFinish(int step) {
        if (resources) {
            prefs.edit().putInt("managerResourcesStep", step).apply();
        }
    }

    @Override
    public void setSynchroProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }

    @Override
    public void onSynchroFinish(int result) {
        Log.d(TAG, (resources ? "resources" : "data") + " synchronization finished: " + result);
        if (resources && result == SynchronizationTask.SYNCHRO_FAILED) {
            int failed = prefs.getInt("nbSynchroResourcesFailed", -1);
            prefs.edit().putInt("nbSynchroResourcesFailed", failed < 1 ? 1 : failed + 1).apply();
        }
        boolean ok = result == SynchronizationTask.SYNCHRO_OK || result == SynchronizationTask.SYNCHRO_NO_RESOURCES;
        setResult(ok ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onError() {
        Log.e(TAG, "synchronization error");
    }
}
