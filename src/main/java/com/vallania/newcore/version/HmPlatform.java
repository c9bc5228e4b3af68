/*
 * Sends the update-check request with the stored key and user fields, and parses the cached reply
 * into a NewVersionBean. require passes through Platform.require, which caches the response text
 * and notifies the listener. getVersionInfo parses that cached text again on every call.
 */
package com.vallania.newcore.version;

import android.text.TextUtils;

import com.vallania.newcore.bean.NewVersionBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HmPlatform extends Platform {

    @Override
    public NewVersionBean getVersionInfo() {
        String savedInfo = PlatformUtils.get();
        // No cached response yet means no version info.
        if (TextUtils.isEmpty(savedInfo))
            return null;
        try {
            JSONObject jsonObject = new JSONObject(savedInfo);
            // Only a status of 0 is accepted; a missing status also reads as 0 through optInt.
            if (jsonObject.optInt("status") == 0) {
                JSONObject responseObject = jsonObject.optJSONObject("content");
                if (responseObject == null)
                    return null;
                NewVersionBean info = new NewVersionBean();
                info.description = responseObject.optString("content");
                info.fileUrl = responseObject.optString("fileUrl");
                // The boolean isForce is mapped to the int flag that the dialog compares with 1.
                info.forceupdate = responseObject.optBoolean("isForce") ? 1 : 0;
                info.version = responseObject.optString("version");
                info.webVersion = responseObject.optString("webVersion");
                info.openWeb = responseObject.optBoolean("openWeb");
                if (TextUtils.isEmpty(info.fileUrl)) {
                    return null;
                }
                // The text after the last slash becomes the file name, for example a/b/update.apk
                // gives update.apk. With no slash, fileName keeps whatever value it already had.
                int index = info.fileUrl.lastIndexOf("/");
                if (index + 1 > 0) {
                    info.fileName = info.fileUrl.substring(index + 1);
                }
                if (TextUtils.isEmpty(info.fileName)) {
                    return null;
                }
                // Names not ending in .apk are rejected, so callers get a usable entry with a file
                // name or null.
                if (!info.fileName.endsWith(".apk")) {
                    return null;
                }
                info.md5 = responseObject.optString("fileMd5");
                return info;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void require() {
        Map<String, String> params = new HashMap<>();
        params.put("clientKey", appKey);
        params.put("buildVersion", String.valueOf(VersionAPI.share().getVersionCode()));
        params.put("memberId", memberId);
        params.put("userType", userType);
        params.put("storeId", storeId);
        params.put("branchId", branchId);
        require(VersionConstants.HM_UPDATE_SERVER, params);
    }
}
