/*
 * Reports whether an update is needed, together with the parsed version information.
 */
package com.vallania.newcore.version;

import com.vallania.newcore.bean.NewVersionBean;

public interface IVersionCheckCallBack {

    /**
     * 检查版本的结果
     *
     * @param needUpdate
     * @param versionInfo
     */
    void checkResult(boolean needUpdate, NewVersionBean versionInfo);
}
