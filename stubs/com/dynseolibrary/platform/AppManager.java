// Stand-in for the platform library's AppManager: the app's mode and subscription state as the
// last device check stored them in the default shared preferences, and facts about the app and
// the device. getAppManager(Context) creates it (and reads the platform address from the
// manifest) or points it at the given context's application.
package com.dynseolibrary.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.dynseolibrary.account.Account;
import com.dynseolibrary.platform.server.ConnectionConstants;

import java.util.Locale;

public class AppManager {

    private static final String TAG = "AppManager";
    public static final String KEY_MIGRATION_DONE = "migrationDone";
    private static final String KEY_SERIAL_NUMBER_GENERATED = "serialNumberGenerated";

    private static AppManager appManager;

    private Context context;
    private SharedPreferences prefs;

    private AppManager(Context context) {
        setContext(context);
    }

    public static AppManager getAppManager(Context context) {
        if (appManager == null) {
            appManager = new AppManager(context);
            ConnectionConstants.loadBaseUrl(appManager.context);
        } else {
            appManager.setContext(context);
        }
        return appManager;
    }

    public static AppManager getAppManager() {
        return appManager;
    }

    private void setContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * The mode the last device check stored, "" before any.
     */
    public String getMode() {
        return prefs.getString(Account.KEY_MODE, "");
    }

    public boolean isVisit() {
        return "visit".equals(getMode());
    }

    /**
     * True only for a stored "OK" state whose dates include now.
     */
    public boolean isSubscriptionValid() {
        return "OK".equals(prefs.getString(Account.KEY_SUBSCRIPTION_STATE, null))
                && Account.loadAccount(prefs).isDateValid();
    }

    public void setIsSubscriptionValid(String state) {
        Account.loadAccount(prefs).setSubscriptionState(state);
    }

    /**
     * No freemium offer.
     */
    public String getFreemiumName() {
        return null;
    }

    public boolean isRestrictedFreemium() {
        return false;
    }

    /**
     * True once a device check reply has been stored.
     */
    public boolean isMigrationDone() {
        return prefs.getBoolean(KEY_MIGRATION_DONE, false);
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public String getVersionNameAndCode() {
        PackageInfo info = getPackageInfo();
        if (info == null) {
            return "";
        }
        return getVersionName() + " (" + info.versionCode + ")";
    }

    public String getSerialNumberOrAndroidId() {
        String serialNumber = getSerialNumber();
        if (serialNumber == null || serialNumber.isEmpty()) {
            return getAndroidID();
        }
        return serialNumber;
    }

    /**
     * The serial number the server generated for this device, null when none was given.
     */
    public String getSerialNumber() {
        return prefs.getString(KEY_SERIAL_NUMBER_GENERATED, null);
    }

    public String getAndroidID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setSerialNumberGenerated(String serialNumber) {
        prefs.edit().putString(KEY_SERIAL_NUMBER_GENERATED, serialNumber).apply();
    }

    public String getLang() {
        return Locale.getDefault().getLanguage();
    }

    public String getDateFormat() {
        return "dd/MM/yyyy";
    }

    public String getAppFullDisplayName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
            return null;
        }
    }
}
