package com.vallania.newcore.callback;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.vallania.newcore.bean.NewVersionBean;

/**
 * Lets the caller supply both the update dialog and its progress dialog.
 */
public interface IVersionDialogCallBack {

    /**
     *
     * @param newVersionBean 传入待更新的版本信息
     * @return 返回版本更新的dialog
     */
    Dialog createVersionDialog(NewVersionBean newVersionBean);

    /**
     * 更新app 时的进度条
     * @return 返回的进度条dialog
     */
    ProgressDialog createProgressDialog();

}
