package com.vallania.newcore.version;

public class VersionConstants {

    /**
     * Overwritten from Vallania.sVersionApi on every VersionAPI.share().
     */
    public static String HM_UPDATE_SERVER;

    /**
     * Preferences file and key read and written by PlatformUtils.get and put.
     */
    public static final String SP_HM_VERSION = "sp_hm_version";
    public static final String KEY_VERSION = "version_json";
}
