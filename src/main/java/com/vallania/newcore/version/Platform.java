/*
 * Base class for an update source: subclasses build the request in require and parse the cached
 * reply in getVersionInfo. The shared require(url, params) sends a GET and caches the response
 * through PlatformUtils before telling the OnCheckRemoteResultListener. As a result getVersionInfo
 * sees fresh data once onCheck fires. The key and user fields are static and shared by every
 * instance, while the notification and gray flags belong to each object.
 */
package com.vallania.newcore.version;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.vallania.newcore.bean.NewVersionBean;

import java.io.File;
import java.util.Map;

public abstract class Platform {
    private boolean isShowNotification;
    private boolean isGray;
    private OnCheckRemoteResultListener onCheckRemoteResultListener;
    /**
     * Static, so setAppKey or setUserInfo on any instance changes these values for all platforms.
     */
    static String appKey;
    static String memberId;
    static String userType;
    static String storeId;
    static String branchId;

    public boolean isShowNotification() {
        return isShowNotification;
    }

    public void setShowNotification(boolean showNotification) {
        isShowNotification = showNotification;
    }

    public boolean isGray() {
        return isGray;
    }

    public void setGray(boolean gray) {
        isGray = gray;
    }

    public void setOnCheckRemoteResultListener(OnCheckRemoteResultListener onCheckRemoteResultListener) {
        this.onCheckRemoteResultListener = onCheckRemoteResultListener;
    }

    public abstract NewVersionBean getVersionInfo();

    void require(String url, Map<String, String> params) {
        // Both callbacks run on HttpRequest's worker thread, not the main thread.
        HttpRequest.request(url, "GET", params, new JsonCallBack() {
            @Override
            public void response(String response) {
                // Caching happens before notifying, so onCheck can call getVersionInfo straight
                // away.
                PlatformUtils.put(response);
                if (onCheckRemoteResultListener != null) {
                    onCheckRemoteResultListener.onCheck();
                }
            }

            @Override
            public void error() {
                if (onCheckRemoteResultListener != null) {
                    onCheckRemoteResultListener.onFail();
                }
            }
        });
    }

    public abstract void require();

    public boolean hasApk() {
        // getVersionInfo parses the cache on each call, so here the parsing runs twice.
        if (getVersionInfo() == null)
            return false;
        String remoteMD5 = getVersionInfo().md5;
        String localMD5 = PlatformUtils.md5(this);
        PlatformUtils.print("remoteMD5:" + remoteMD5 + "  localMD5:" + localMD5);
        // Matching checksums mean this version's file is already on disk; two null checksums also
        // count as equal.
        return TextUtils.equals(remoteMD5, localMD5);
    }

    public void setAppKey(String appKey) {
        Platform.appKey = appKey;
    }

    public void installApk(Context context) {
        Intent intent = getIntent(context);
        // Does nothing when the downloaded file is missing.
        if (intent == null)
            return;
        context.startActivity(intent);
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // Needs cached version info; the file is looked up by its name under
        // PlatformUtils.getLocalPath().
        File apkFile = new File(PlatformUtils.getLocalPath(), getVersionInfo().fileName);
        if (!apkFile.exists())
            return null;
        // From Android N a file URI cannot be shared with another app, so a FileProvider content
        // URI with read permission is used. Its authority is the package name plus .fileProvider,
        // and it must match the declared provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
        } else
            uri = Uri.fromFile(apkFile);
        // The APK MIME type routes the view intent to the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    public void setUserInfo(String memberId, String userType, String storeId, String branchId) {
        Platform.memberId = memberId;
        Platform.userType = userType;
        Platform.storeId = storeId;
        Platform.branchId = branchId;
    }

    public interface OnCheckRemoteResultListener {
        void onCheck();

        void onFail();
    }
}
