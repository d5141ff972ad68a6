// Stand-in for the common library's AppResourcesManager: where the downloaded resources go.
package com.teltano.stimart.common.models;

import android.content.Context;

import java.io.File;

public class AppResourcesManager {

    private static AppResourcesManager appResourcesManager;

    private final String pathCards;

    private AppResourcesManager(Context context) {
        File cards = new File(context.getFilesDir(), "cards");
        cards.mkdirs();
        pathCards = cards.getPath();
    }

    /** Builds the manager for this context's files folder; getAppResourcesManager() returns it. */
    public static AppResourcesManager getAppResourcesManager(Context context) {
        appResourcesManager = new AppResourcesManager(context);
        return appResourcesManager;
    }

    /** The manager last built by getAppResourcesManager(Context), or null before any. */
    public static AppResourcesManager getAppResourcesManager() {
        return appResourcesManager;
    }

    /** The "cards" folder of the app's files, where the resource pack is downloaded and unzipped. */
    public String getPathCards() {
        return pathCards;
    }

    /** The images folder that an unzipped resource pack leaves in the cards folder. */
    public String getPathImages() {
        return pathCards + "/images";
    }
}
