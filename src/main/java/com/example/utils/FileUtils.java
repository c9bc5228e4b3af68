/*
 * Copies the content behind a Uri into a new temp file in the app cache directory and returns that
 * file's path, or null when the copy did not complete. The file suffix comes from the Uri's last
 * path segment and defaults to .jpg.
 */
package com.example.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static String getPathFromUri(final Context context, final Uri uri) {

        String fileName = null;
        File file = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean copySuccess = false;
        try {
            // Example: a last segment of "IMG.1.png" gives ".png"; "12345" or a name ending in a
            // dot gives ".jpg".
            fileName = getImageExtension(uri);

            inputStream = context.getContentResolver().openInputStream(uri);

            // createTempFile inserts a generated string between prefix and suffix, so repeated
            // calls get distinct files.
            file = File.createTempFile("image_picker", fileName,
                    context.getCacheDir());
            file.deleteOnExit();
            outputStream = new FileOutputStream(file);
            // A null stream from the resolver leaves copySuccess false, so the temp file exists
            // but empty and null is returned.
            if (inputStream != null) {
                copy(inputStream, outputStream);
                copySuccess = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // an unfinished file is not handed out
                    copySuccess = false;
                }
            }
        }

        return copySuccess ? file.getPath() : null;
    }

    private static String getImageExtension(Uri uri) {
        String extension = null;
        try {
            String path = uri.getLastPathSegment();
            if (path != null && path.lastIndexOf(".") != -1) {
                extension = path.substring(path.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
        }

        extension = extension == null || extension.isEmpty() ? "jpg" : extension;
        return ("." + extension);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Streams in 4096-byte chunks until read returns -1 and flushes; neither stream is closed
        // here, that stays with the caller.
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        out.flush();
    }
}
