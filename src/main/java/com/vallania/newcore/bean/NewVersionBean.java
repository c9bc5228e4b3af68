/*
 * Holds one update offer as public fields read directly; HptVersionDialog treats forceupdate == 1
 * as mandatory and openWeb as opening fileUrl in a browser.
 */
package com.vallania.newcore.bean;

public class NewVersionBean {
    /**
     * 1 为强制更新
     */
    public int forceupdate;
    /**
     * app文件下载地址
     */
    public String fileUrl;
    /**
     * app新版本号
     */
    public String version;
    /**
     * app新版描述
     */
    public String description;
    /**
     * 版本要保存的本地文件名
     */
    public String fileName;
    /**
     * app的md5码
     */
    public String md5;
    /**
     * 系统版本号
     */
    public String webVersion;

    public boolean openWeb;
}
