// Stand-in for the platform library's Http: tells whether the device has a connected network.
package com.dynseolibrary.platform.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Http {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
