/*
 * Notified when a version check has a result or its dialog is dismissed.
 */
package com.vallania.newcore.version;

public interface IVersionCallBack {

    /**
     * 检查版本的结果
     */
    void checkResultOrDialogDismiss();
}
