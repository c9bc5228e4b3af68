/*
 * Singleton that runs an app update check. require configures the shared Platform and registers
 * this object as the result listener. When version info is present, onCheck shows an
 * HptVersionDialog. A positive click binds DownloadService, whose binder runs the download and
 * reports back through the IDownloadListener methods; a successful download installs the package
 * while the app is in the foreground. The instance must come from share(), which runs init() to
 * check the application context and refresh the server address and app key. UI work is posted to
 * the activity last passed to require, and iVersionCallBack hears of empty results, failures and
 * dialog dismissal.
 */
package com.vallania.newcore.version;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.vallania.newcore.app.Vallania;
import com.vallania.newcore.callback.IProgressCheckCallBack;
import com.vallania.newcore.callback.IVersionDialogCallBack;
import com.vallania.newcore.dialog.HmBaseDialog;
import com.vallania.newcore.dialog.HptVersionDialog;
import com.vallania.newcore.service.DownloadService;

public class VersionAPI implements Platform.OnCheckRemoteResultListener,
        HmBaseDialog.CustomClickListener, IDownloadListener, DialogInterface.OnDismissListener {

    /**
     * Replaced on every require call; every UI callback returns early when it is null and skips
     * its work when it is finishing.
     */
    private Activity activity;

    private static VersionAPI mInstance;
    /**
     * Holds the one update dialog; it is nulled by dismissDialog and negativeClick but not by
     * onDismiss, so the isShowing checks guard its reuse.
     */
    private HptVersionDialog versionDialog;
    private Platform platform;
    //更新弹窗回调接口
    private IVersionDialogCallBack iVersionDialogCallBack;
    //进度条检查跟新回调接口
    private IProgressCheckCallBack iProgressCheckCallBack;
    //供外部调用方式更新回调接口
    private IVersionCallBack iVersionCallBack;

    /**
     * The instance is static, so the context must be the application context; a null or Activity
     * context throws. The server address and app key are reassigned on every call, so changes to
     * Vallania.sVersionApi or the app key apply from the next share().
     */
    private static void init() {
        if (Vallania.mContext == null) {
            throw new RuntimeException("Context is not be null");
        }
        if (Vallania.mContext != Vallania.mContext.getApplicationContext()) {
            throw new IllegalArgumentException("Context must be ApplicationContext");
        }
        if (mInstance == null) {
            mInstance = new VersionAPI();
            mInstance.platform = new HmPlatform();
        }
        VersionConstants.HM_UPDATE_SERVER = Vallania.sVersionApi;
        mInstance.platform.setAppKey(Utils.getAppKey());
    }

    /**
     * InnerUi is set only when no dialog callback exists, so a callback installed through
     * setIVersionDialogCallBack survives later share() calls.
     */
    public static VersionAPI share() {
        init();
        if (mInstance.iVersionDialogCallBack == null) {
            mInstance.iVersionDialogCallBack = new InnerUi();
        }
        return mInstance;
    }

    public static Context getContext() {
        return Vallania.mContext;
    }

    /**
     * Passes a null result callback, which replaces any callback stored by an earlier require
     * call.
     */
    public void require(Activity activity, boolean isShowNotification) {
        require(activity, isShowNotification, false, null);
    }

    /**
     * 外部调用检查跟新
     *
     * @param activity             activity
     * @param isShowNotification   是否显示通知栏
     * @param isGray               是否是灰度环境
     * @param iVersionCallBack 检查结果返回或弹窗关闭时的回调接口
     */
    public void require(Activity activity, boolean isShowNotification, boolean isGray,
            IVersionCallBack iVersionCallBack) {
        this.activity = activity;
        this.iVersionCallBack = iVersionCallBack;
        platform.setGray(isGray);
        platform.setShowNotification(isShowNotification);
        // The listener is registered again on each call, so the result of platform.require()
        // always reaches onCheck or onFail on this instance.
        platform.setOnCheckRemoteResultListener(this);
        platform.require();
    }

    //关闭弹窗
    public void dismissDialog() {
        if (versionDialog != null
                && versionDialog.isShowing()) {
            versionDialog.dismiss();
            versionDialog = null;
        }
    }

    public boolean versionDialogIsShowing() {
        return versionDialog != null && versionDialog.isShowing();
    }

    /**
     * 设置回调
     *
     * @param iVersionDialogCallBack 弹窗回调接口
     */
    public void setIVersionDialogCallBack(IVersionDialogCallBack iVersionDialogCallBack) {
        this.iVersionDialogCallBack = iVersionDialogCallBack;
    }

    public void setIProgressCheckCallBack(IProgressCheckCallBack iProgressCheckCallBack) {
        this.iProgressCheckCallBack = iProgressCheckCallBack;
    }

    /**
     * 安装新版本
     *
     * @param context context
     */
    void installNewVersion(Context context) {
        platform.installApk(context);
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onCheck() {
        // No version info means there is nothing to update, so leftover downloads are cleared and
        // the caller is told the check is over.
        if (platform.getVersionInfo() == null) {
            PlatformUtils.delete();
            if (iVersionCallBack != null) {
                iVersionCallBack.checkResultOrDialogDismiss();
            }
            return;
        }
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted task because the activity may finish between the check
                // result and the task running.
                if (getActivity().isFinishing()) {
                    return;
                }
                // Stops a repeated check from stacking a second dialog over one that is still
                // showing.
                if (versionDialog != null && versionDialog.isShowing()) {
                    return;
                }
                versionDialog = new HptVersionDialog(getActivity());
                versionDialog.setPlatform(platform);
                versionDialog.setOnClickListener(VersionAPI.this);
                // Any dismissal, including the one from negativeClick or dismissDialog, reaches
                // onDismiss and so iVersionCallBack.
                versionDialog.setOnDismissListener(VersionAPI.this);
                versionDialog.show();
            }
        });
    }

    @Override
    public void onFail() {
        if (iVersionCallBack != null) {
            iVersionCallBack.checkResultOrDialogDismiss();
        }
    }

    @Override
    public void positiveClick() {
        // A new connection is created on each click; once bound, the binder starts the download
        // with this object as listener, so progress, success and error come back to the methods
        // below.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mIsBound = true;
                DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
                binder.start(platform, VersionAPI.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mIsBound = false;
            }
        };
        DownloadService.bindService(Vallania.mContext, mServiceConnection);

    }

    @Override
    public void negativeClick() {
        if (versionDialog != null
                && versionDialog.isShowing()) {
            versionDialog.dismiss();
            versionDialog = null;
        }

    }

    @Override
    public void onDownload(final int progress) {
        // Progress is applied only while the dialog is showing; otherwise it is dropped without
        // logging.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity().isFinishing()) {
                    return;
                }
                if (versionDialog != null && versionDialog.isShowing()) {
                    versionDialog.setProgress(progress);
                    print("progress：" + progress);
                }
            }
        });
    }

    @Override
    public void onDownloadSuccess() {
        if (getActivity() == null) {
            return;
        }
        // Unbinding happens before the UI task, so the service is released even if the activity is
        // finishing.
        unbindService();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity().isFinishing()) {
                    return;
                }
                // The install runs only while the dialog is still showing and the app is in the
                // foreground; otherwise installNewVersion can start it later.
                if (versionDialog != null && versionDialog.isShowing()) {
                    versionDialog.setSuccess();
                    boolean isAppForeground = Utils.isAppOnForeground(Vallania.mContext);
                    if (isAppForeground) {
                        platform.installApk(Vallania.mContext);
                    }
                }
            }
        });
    }

    @Override
    public void onDownloadError() {
        if (getActivity() == null) {
            return;
        }
        unbindService();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity().isFinishing()) {
                    return;
                }
                if (versionDialog != null && versionDialog.isShowing()) {
                    versionDialog.setFail();
                }
                // The toast is shown even when the dialog is already gone, as long as the activity
                // is not finishing.
                Toast.makeText(getActivity(), "安装包下载失败,请检查网络状态", Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Returns null when the package lookup fails; getVersionCode returns 0 in the same case.
     */
    public String getVersionName() {
        String packageName = getContext().getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = getContext().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getVersionCode() {
        String packageName = getContext().getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = getContext().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setUserInfo(String userId, String userName, String userMobile, String userExt) {
        platform.setUserInfo(userId, userName, userMobile, userExt);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (iVersionCallBack != null) {
            iVersionCallBack.checkResultOrDialogDismiss();
        }
    }

    /**
     * Relies on version info kept by the platform from an earlier check; with none it shows a
     * toast and makes no request, and otherwise it runs a non-gray check with no result callback.
     */
    public void progressCheck(Activity activity, boolean isShowNotification) {
        if (platform.getVersionInfo() == null) {
            Toast.makeText(activity, "暂无新版本", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        require(activity, isShowNotification);
    }

    private static void print(String message) {
        Log.i("HmVersion", message);
    }

    //是否已绑定下载服务
    private boolean mIsBound;
    private ServiceConnection mServiceConnection;

    //解绑下载服务
    private void unbindService() {
        // Both conditions are needed because the flag and the connection change at different
        // times; before any positive click the connection is null.
        if (mIsBound && mServiceConnection != null) {
            Vallania.mContext.unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

}
