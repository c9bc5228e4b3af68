/*
 * Process-wide mutable statics; appUI starts equal to HPT_UI, so HptVersionDialog fills its
 * version line unless appUI is reassigned.
 */
package com.vallania.newcore.app;

import android.content.Context;

public class Vallania {
    public static String sClient = "";

    public static String appUI = "huipeitong";

    /**
     * 配送app的UI版本
     */
    public final static String APP_DELIVERY_UI = "app_delivery";

    public static final String HPT_UI = "huipeitong";

    public static String sVersionApi = "";

    public static Context mContext;
}
