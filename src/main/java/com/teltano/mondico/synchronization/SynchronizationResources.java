/*
 * Downloads the app's card resources as resources.zip, unzips it in the cards folder and imports
 * the cards listed in cards.json into the database. doSynchro takes the step to resume from. Step
 * 1 or 2 skips the download and calls onDownloadSuccess directly; any other value starts a
 * download with this object as the DownloadFileInterface listener. onDownloadSuccess reads the
 * initialStep and savePath fields that doSynchro sets, so doSynchro must run first. requesterUI
 * receives step numbers, download percentages and errors, and onSynchroSuccess records the version
 * and resets the step counters in shared preferences.
 */
package com.teltano.mondico.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltano.mondico.dao.ExtractorCard;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.server.DownloadFile;
import com.teltano.stimart.common.server.DownloadFileInterface;
import com.teltano.stimart.common.server.Synchronization;
import com.teltano.stimart.utils.Tools;
import com.dynseolibrary.platform.AppManager;
import com.dynseolibrary.platform.SynchroFinishInterface;
import com.dynseolibrary.platform.SynchroInterface;
import com.dynseolibrary.platform.server.ConnectionConstants;
import com.dynseolibrary.tools.zip.UnZipper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynchronizationResources extends Synchronization
        implements DownloadFileInterface, com.teltano.stimart.common.models.SynchronizationResources {
    
    public static final String KEY_CURRENT_VERSION_NAME = "current_version_name";
    public static final String KEY_UPDATE_PURPOS_NO_RESOURCES = "no_resources_found";
    public static final int STEP_SYNCHRO_DOWNLOAD_DONE = 1;
    public static final int STEP_SYNCHRO_UNZIP_DONE = 2;
    public static final String FILE_NAME = "resources.zip";
    protected static final int DOWNLOAD_FINISH = 1;
    protected static final int DOWNLOAD_FAIL = 2;

    private static final int TIME_OUT_CONNECTION = 5000;
    private static final int TIME_OUT_SOCKET = 120000;
    protected static final int DOWNLOAD_FAIL_SERVER_ERROR = 3;
    SynchroFinishInterface requesterUI;
    File file;

    String savePath;
    private int initialStep = 0;
    ExtractorCard extractorCard;

    public SynchronizationResources(Context ctx, SharedPreferences sp, String token, String savePath, SynchroFinishInterface requesterUI) {
        super(ctx, sp, token, savePath);

        extractorCard = new ExtractorCard(ctx);
        this.requesterUI = requesterUI;
    }

    @Override
    public void doAddResult() {
        return;
    }

    @Override
    public void doSynchro(int initialStep) throws Exception {
        this.initialStep = initialStep;

        // Replaces the path given to the constructor with the cards folder, so download, unzip and
        // the json lookup all use it.
        savePath = AppResourcesManager.getAppResourcesManager().getPathCards();
        if (initialStep == STEP_SYNCHRO_DOWNLOAD_DONE || initialStep == STEP_SYNCHRO_UNZIP_DONE) {
            Log.d("SynchroResources", "Download already done");

            onDownloadSuccess();
            Log.d("synchro", "onDownloadSuccess 2");
        } else {

            // Cleared before each new download so a flag left by an earlier run with no resources
            // does not carry over.
            sharedPrefs.edit().putBoolean("noResourcesToGet", false).apply();
            final String url = ConnectionConstants.urlGetResourcesForApp(false, null, this.sharedPrefs);

            Log.d("urlGetResourcesForApp", "url " + url );

            try {
                final DownloadFile downloadFile = new DownloadFile(this, savePath);
                downloadFile.downloadFileByUrl(url, FILE_NAME);
                Log.d("synchro", "onDownloadSuccess 1");
            } catch (Exception e) {
                // Only the message "noResourcesAvailable" becomes NoResourcesToGetException, with
                // the flag set to true. Any other failure is rethrown unchanged.
                if("noResourcesAvailable".equals(e.getMessage())) {
                    Log.d(TAG, "doSynchro: No resources to get");
                    sharedPrefs.edit().putBoolean("noResourcesToGet", true).apply();
                    throw new SynchroInterface.NoResourcesToGetException();
                }
                throw e;
            }
        }
    }


    @Override
    public void onDownloadSuccess() throws Exception {
        Log.d(TAG, "onDownloadSuccess()");
        // Step 1 is reported even when the download was skipped on resume.
        requesterUI.onStepFinish(STEP_SYNCHRO_DOWNLOAD_DONE);

        // Only a run resumed at step 2 skips unzipping; a fresh run (0) and a step-1 resume both
        // unzip resources.zip into savePath.
        if(initialStep < STEP_SYNCHRO_UNZIP_DONE){
            UnZipper.unZip(savePath, savePath, FILE_NAME);
        }
        requesterUI.onStepFinish(STEP_SYNCHRO_UNZIP_DONE);

        String pathJson = savePath + "/cards.json";

        if(Tools.fileExists(pathJson)) {
            String jsonString = Tools.loadFileContent(pathJson);
            if(jsonString != null) {
                saveCardsFromFile(jsonString);
            }
            // The json is deleted after import, even when its content came back null, so a later
            // run does not import it again.
            Tools.deleteFile(pathJson);
        }

    }

    @Override
    public void onDownloadFailure(Exception e) {
        Log.e(TAG, "onDownloadFailure - " + e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onDownloadProgress(long current, int size) {
        Log.d(TAG, "onDownloadProgress : " + current + " / " + size);
        // current*100 is a long divided by size with integer division, e.g. 512 of 1024 bytes
        // gives 50. size must be non-zero.
        requesterUI.setSynchroProgress(Math.round((current * 100) / size));
    }

    @Override
    public void onSynchroSuccess(int step) {
        Log.d(TAG, "onSynchroSuccess");
        sharedPrefs.edit().putString(KEY_CURRENT_VERSION_NAME, AppManager.getAppManager().getVersionName()).apply();
        // Both the step and the failure counter are set to -1 once the whole synchronization
        // succeeds.
        sharedPrefs.edit().putInt("managerResourcesStep",  -1).apply();
        sharedPrefs.edit().putInt("nbSynchroResourcesFailed",  -1).apply();
    }

    private void saveCardsFromFile(String jsonString) throws Exception {

        ExtractorCard extractor = new ExtractorCard(context);
        extractor.open();
        try {
            JSONObject json = new JSONObject(jsonString);

            // optJSONArray gives null when there is no CARDS array, and that null is passed to the
            // extractor as is.
            JSONArray listCards = json.optJSONArray("CARDS");

            extractor.insertCardListFromJSONArray(listCards);
        } finally {
            // Closing in finally closes the extractor even when parsing or insertion throws.
            extractor.close();
        }

    }

    @Override
    public void onError(int failure) {
        super.onError(failure);
        // The base class handles the failure first, then the UI is told.
        requesterUI.onError();
    }

    public boolean authorizeSynchro() {
        return true;
    }

}
