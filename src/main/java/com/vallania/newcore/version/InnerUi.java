/*
 * Builds the default update dialogs on the activity held by VersionAPI. One is a horizontal
 * progress dialog for the download. The other is a version prompt whose cancel behaviour and
 * negative button depend on the forced-update flag. Its upgrade button hands over to
 * VersionAPI.installNewVersion.
 */
package com.vallania.newcore.version;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.vallania.newcore.R;
import com.vallania.newcore.bean.NewVersionBean;
import com.vallania.newcore.callback.IVersionDialogCallBack;

class InnerUi implements IVersionDialogCallBack {
    @Override
    public ProgressDialog createProgressDialog() {
        final ProgressDialog updateProgressDialog = new ProgressDialog(VersionAPI.share().getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        updateProgressDialog.setTitle("正在下载新版本，请耐心等待");
        updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Neither back nor an outside touch closes it, so it stays until code dismisses it.
        updateProgressDialog.setCancelable(false);
        updateProgressDialog.setCanceledOnTouchOutside(false);
        return updateProgressDialog;
    }

    @Override
    public Dialog createVersionDialog(final NewVersionBean versionBean) {
        AlertDialog versionDialog = new AlertDialog.Builder(VersionAPI.share().getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog)
                .setTitle(R.string.version_title)
                .setCancelable(versionBean == null || versionBean.forceupdate != 1)
                .setMessage(versionBean == null ? "" : versionBean.description)
                .setNegativeButton(versionBean != null && versionBean.forceupdate == 1 ? R.string.version_exit : R.string.version_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (versionBean != null && versionBean.forceupdate == 1) {
                                // Ends the whole process instead of closing the dialog, so a
                                // forced update cannot be skipped.
                                System.exit(0);
                        } else
                            dialog.dismiss();
                    }
                }).setPositiveButton(R.string.version_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VersionAPI.share().installNewVersion(VersionAPI.share().getActivity());
                    }
                }).create();
        return versionDialog;
    }
}
