// Stand-in for the common library's DownloadFile: an HTTP GET saved into a folder.
package com.teltano.stimart.common.server;

import android.util.Log;

import com.teltano.stimart.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile {

    private static final String TAG = "DownloadFile";
    /** The whole reply of a server that has no resources for this app. */
    private static final String NO_RESOURCES = "noResourcesAvailable";

    private final DownloadFileInterface requester;
    private final String savePath;

    public DownloadFile(DownloadFileInterface requester, String savePath) {
        this.requester = requester;
        this.savePath = savePath;
    }

    /**
     * Saves the reply to url as savePath/fileName, then calls onDownloadSuccess. A network or
     * HTTP error goes to onDownloadFailure and is thrown; a "noResourcesAvailable" reply throws
     * Exception("noResourcesAvailable").
     */
    public void downloadFileByUrl(String url, String fileName) throws Exception {
        File file = new File(savePath, fileName);
        long current = 0;
        HttpURLConnection connection = null;
        try {
            Log.d(TAG, "GET " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(120000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            int size = connection.getContentLength();
            new File(savePath).mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    if (size > 0) {
                        requester.onDownloadProgress(current, size);
                    }
                }
            }
        } catch (IOException e) {
            requester.onDownloadFailure(e);
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (current == NO_RESOURCES.length() && NO_RESOURCES.equals(Tools.loadFileContent(file.getPath()))) {
            file.delete();
            throw new Exception(NO_RESOURCES);
        }
        requester.onDownloadSuccess();
    }
}
