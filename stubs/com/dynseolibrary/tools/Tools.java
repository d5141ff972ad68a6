// Stand-in for the platform library's Tools: toasts, date formatting, resource and permission
// checks. Dates are stored as "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") and shown as dd/MM/yyyy.
package com.dynseolibrary.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import eightbitlab.com.blurview.BlurView;

public class Tools {

    private static final String TAG = "Tools";
    private static final String[] STORED_DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    public static void showToastBackgroundWhite(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A stored date, or null when there is none or it cannot be read.
     */
    public static Date parseDate(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        for (String format : STORED_DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            try {
                return parser.parse(date);
            } catch (ParseException e) {
                // try the next format
            }
        }
        Log.d(TAG, "unreadable date " + date);
        return null;
    }

    /**
     * A stored date as dd/MM/yyyy; null stays null and an unreadable date is returned as is.
     */
    public static String formattedAsDate(String date) {
        return format(date, "dd/MM/yyyy");
    }

    /**
     * A stored date and time as dd/MM/yyyy HH:mm; null or "" give null (nothing to show).
     */
    public static String formattedAsDateTime(String date) {
        return format(date, "dd/MM/yyyy HH:mm");
    }

    private static String format(String date, String format) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        Date parsed = parseDate(date);
        if (parsed == null) {
            return date;
        }
        return new SimpleDateFormat(format, Locale.FRANCE).format(parsed);
    }

    /**
     * Off unless a bool resource or a meta-data "development_mode" says true.
     */
    public static boolean isDevelopmentMode(Context context) {
        int id = context.getResources().getIdentifier("development_mode", "bool", context.getPackageName());
        if (id != 0) {
            return context.getResources().getBoolean(id);
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean("development_mode", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A bool resource, or a string resource reading "true".
     */
    public static boolean isResourceTrue(Context context, int resId) {
        Resources resources = context.getResources();
        try {
            return resources.getBoolean(resId);
        } catch (Resources.NotFoundException e) {
            return "true".equalsIgnoreCase(resources.getString(resId).trim());
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * No blur in this stand-in: the view is left as it is.
     */
    public static void blur(Context context, BlurView blurView) {
        Log.d(TAG, "blur: left as is");
    }
}
