/*
 * Receives the progress, success and failure events of one file download.
 */
package com.vallania.newcore.version;

public interface IDownloadListener {

    /**
     * 执行进度
     *
     * @param progress
     */
    void onDownload(int progress);

    /**
     * 下载完成
     */
    void onDownloadSuccess();

    /**
     * 下载失败
     */
    void onDownloadError();
}
