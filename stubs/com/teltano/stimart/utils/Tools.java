// Stand-in for the common library's Tools: mails to the support, small file helpers, dp sizes.
package com.teltano.stimart.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Tools {

    private static final String TAG = "Tools";

    public static void sendEMailToSupport(Context context, String subject, String body) {
        sendEMail(context, subject, body);
    }

    public static void sendEMailToRemoveData(Context context, String subject, String body) {
        sendEMail(context, subject, body);
    }

    /** Opens a mail app on a mail to the address of the string "support_email" (none if absent). */
    private static void sendEMail(Context context, String subject, String body) {
        int id = context.getResources().getIdentifier("support_email", "string", context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (id == 0 ? "" : context.getString(id))));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Aucune application de messagerie", Toast.LENGTH_LONG).show();
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /** The file's text read as UTF-8, or null when it cannot be read. */
    public static String loadFileContent(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + path, e);
            return null;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** value dp in pixels (used by the other stand-ins' views). */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
