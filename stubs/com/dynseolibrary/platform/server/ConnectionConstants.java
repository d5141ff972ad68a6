// Stand-in for the platform library's ConnectionConstants: the platform server's addresses and
// the storing of its subscription replies. The base address comes from the manifest meta-data
// "platform_base_url" (a loopback address) unless setBaseUrl gave others.
package com.dynseolibrary.platform.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dynseolibrary.account.Account;
import com.dynseolibrary.platform.AppManager;
import com.teltano.stimart.common.models.AppResourcesManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionConstants {

    private static final String TAG = "ConnectionConstants";
    private static final String META_BASE_URL = "platform_base_url";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765/";

    private static String urlPilotService;
    private static String urlBase;
    private static String urlShopService;
    private static boolean urlsSet = false;

    static {
        useBaseUrl(DEFAULT_BASE_URL);
    }

    /**
     * The two application addresses are not used by this stand-in.
     */
    public static void setBaseUrl(String app, String appSession, String pilotService, String base, String shopService) {
        urlPilotService = pilotService;
        urlBase = base;
        urlShopService = shopService;
        urlsSet = true;
    }

    /**
     * Reads the base address from the manifest meta-data, unless setBaseUrl was called.
     */
    public static void loadBaseUrl(Context context) {
        if (urlsSet) {
            return;
        }
        String base = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                base = info.metaData.getString(META_BASE_URL);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info", e);
        }
        useBaseUrl(base == null || base.isEmpty() ? DEFAULT_BASE_URL : base);
        Log.d(TAG, "platform base url " + urlBase);
    }

    private static void useBaseUrl(String base) {
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        urlBase = base;
        urlPilotService = base + "pilot?service=";
        urlShopService = base + "shop?service=";
    }

    public static String urlCheckAndSetDevice(SharedPreferences prefs) throws UnsupportedEncodingException {
        AppManager appManager = AppManager.getAppManager();
        String url = urlPilotService + "checkOrSetDevice"
                + "&userId=" + Account.loadAccount(prefs).getUserId();
        if (appManager != null) {
            url += "&serialNumber=" + encode(appManager.getSerialNumberOrAndroidId())
                    + "&version=" + encode(appManager.getVersionName())
                    + "&lang=" + encode(appManager.getLang());
        }
        return url;
    }

    public static String urlInAppPaymentConfirmation(List<String> skus, String purchaseToken) {
        return urlShopService + "inAppPaymentConfirmation"
                + "&skus=" + Uri.encode(skus == null ? "" : TextUtils.join(",", skus))
                + "&purchaseToken=" + Uri.encode(purchaseToken);
    }

    /**
     * The resource download: the server writes each picture's uri under cardsPath.
     */
    public static String urlGetResourcesForApp(boolean forceUpdate, String lastUpdate, SharedPreferences prefs) {
        String url = urlBase + "resources?cardsPath="
                + Uri.encode(AppResourcesManager.getAppResourcesManager().getPathCards());
        if (forceUpdate) {
            url += "&force=true";
        }
        if (lastUpdate != null) {
            url += "&lastUpdate=" + Uri.encode(lastUpdate);
        }
        return url;
    }

    /**
     * Stores what a platform reply holds: subscription state ("KO" when absent), dates (removed
     * when absent), mode, user and institution. Any stored reply marks the migration done.
     */
    public static void setSubscriptionDates(JSONObject json, SharedPreferences prefs) throws JSONException {
        Log.d(TAG, "setSubscriptionDates " + json);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Account.KEY_SUBSCRIPTION_STATE, json.optString("subscriptionState", "KO"));
        putOrRemove(editor, json, Account.KEY_BEGIN_SUBSCRIPTION);
        putOrRemove(editor, json, Account.KEY_END_SUBSCRIPTION);
        if (json.has("mode")) {
            editor.putString(Account.KEY_MODE, json.getString("mode"));
        }
        if (json.has("userId")) {
            editor.putInt(Account.KEY_USER_ID, json.getInt("userId"));
        }
        String[] keys = {Account.KEY_INSTITUTION, Account.KEY_INSTITUTION_TYPE, Account.KEY_PSEUDO, Account.KEY_EMAIL};
        for (String key : keys) {
            if (json.has(key)) {
                editor.putString(key, json.getString(key));
            }
        }
        editor.putBoolean(AppManager.KEY_MIGRATION_DONE, true);
        editor.apply();
    }

    private static void putOrRemove(SharedPreferences.Editor editor, JSONObject json, String key) throws JSONException {
        if (json.has(key) && !json.isNull(key)) {
            editor.putString(key, json.getString(key));
        } else {
            editor.remove(key);
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
