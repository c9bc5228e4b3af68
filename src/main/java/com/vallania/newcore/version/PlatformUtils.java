/*
 * Static helpers for the update flow: they keep one string in private shared preferences, resolve
 * an "hm-update" cache directory, download the update package into it, hash it and empty it.
 * download and md5 both take the file name from the platform's version info and pass it through
 * localFile, which turns away any name whose canonical path lands outside that directory. put, get
 * and getLocalPath read VersionAPI.getContext(), so Vallania's context has to be set before they
 * run.
 */
package com.vallania.newcore.version;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.vallania.newcore.bean.NewVersionBean;
import com.vallania.newcore.sign.HmSign;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PlatformUtils {

    public static void put(String value) {
        VersionAPI.getContext()
                .getSharedPreferences(VersionConstants.SP_HM_VERSION, Context.MODE_PRIVATE)
                .edit()
                .putString(VersionConstants.KEY_VERSION, value)
                .apply();
    }

    /**
     * Returns an empty string when put has never stored a value.
     */
    public static String get() {
        return VersionAPI.getContext()
                .getSharedPreferences(VersionConstants.SP_HM_VERSION, Context.MODE_PRIVATE)
                .getString(VersionConstants.KEY_VERSION, "");
    }

    public static String getLocalPath() {
        File rootCache;
        // The external cache is used only when storage is mounted and getExternalCacheDir() is
        // non-null; otherwise the internal cache directory is used.
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            rootCache = VersionAPI.getContext()
                    .getExternalCacheDir() != null ? VersionAPI.getContext()
                    .getExternalCacheDir() : VersionAPI.getContext()
                    .getCacheDir();
        } else {
            rootCache = VersionAPI.getContext()
                    .getCacheDir();
        }
        File file = new File(rootCache, "hm-update");
        // The result of mkdir is ignored, so the path is returned even if the directory could not
        // be created.
        if (!file.exists()) {
            file.mkdir();
        }
        return file.getPath();
    }

    public static void download(Platform platform, IDownloadListener listener) {
        NewVersionBean versionBean = platform.getVersionInfo();
        // With no version info the method returns without calling the listener.
        if (versionBean == null) {
            return;
        }
        File file = localFile(versionBean.fileName);
        // A rejected file name is reported through onDownloadError, so the caller sees it as a
        // failed download.
        if (file == null) {
            if (listener != null) {
                listener.onDownloadError();
            }
            return;
        }
        HttpRequest.download(versionBean.fileUrl, file, listener);
    }

    private static File localFile(String fileName) {
        File base = new File(getLocalPath());
        File file = new File(base, fileName);
        try {
            // The separator is appended so that a sibling such as "hm-update2" does not pass the
            // prefix test; a name like "../x.apk" resolves to the parent directory and yields
            // null.
            String basePath = base.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when there is no version info or no downloaded file, an empty string when
     * hashing throws, and otherwise the hex MD5 of the file read in 1024-byte chunks.
     */
    public static String md5(Platform platform) {
        NewVersionBean versionBean = platform.getVersionInfo();
        if (versionBean == null) {
            return null;
        }

        File file = localFile(versionBean.fileName);
        if (file == null || !file.exists()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream stream = null;
        try {
            //获取文件的md5
            digest = MessageDigest.getInstance("MD5");
            //读取文件的流
            stream = new FileInputStream(file);
            byte[] bytes = new byte[1024];
            int len;
            while ((len = stream.read(bytes)) != -1) {
                //将读取到的字节数摘要到MesDigest中
                digest.update(bytes, 0, len);
            }
            //获取到完整文件的MD5
            return HmSign.bytes2Hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on the success return as well, so the stream is closed on every path once it
            // has been opened.
            closeStream(stream);
        }
        return "";
    }

    /**
     * Deletes only the direct children of the cache directory, ignores each delete result, and
     * returns false only when the directory is absent.
     */
    public static boolean delete() {
        File file = new File(getLocalPath());
        if (!file.exists()) {
            return false;
        }
        File[] files = file.listFiles();
        for (File f : files) {
            f.delete();
        }
        return true;
    }

    public static void print(String output) {
        Log.i("HmVersion", output);
    }
}
