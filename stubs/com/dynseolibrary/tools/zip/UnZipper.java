// Stand-in for the platform library's UnZipper: unzips zipFolder/zipName into targetFolder.
// An entry that would land outside targetFolder is refused.
package com.dynseolibrary.tools.zip;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipper {

    private static final String TAG = "UnZipper";

    public static void unZip(String zipFolder, String targetFolder, String zipName) throws IOException {
        File zipFile = new File(zipFolder, zipName);
        File target = new File(targetFolder);
        String targetPath = target.getCanonicalPath() + File.separator;
        Log.d(TAG, "unzip " + zipFile + " into " + target);

        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    mkdirs(out);
                } else {
                    mkdirs(out.getParentFile());
                    copy(zip, out, buffer);
                }
                zip.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, File file, byte[] buffer) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static void mkdirs(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
    }
}
