/*
 * Sets up the process-wide application object: on creation it stores itself in static fields and
 * gives the Vallania core its context, client id and version-check URL.
 */
package com.example.crm;

import com.baidu.mapapi.base.BmfMapApplication;
import com.vallania.newcore.app.Vallania;

public class MyApplication extends BmfMapApplication {
    public static MyApplication applicationContext;
    private static MyApplication mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        applicationContext = this;

        Vallania.mContext = this;
        Vallania.sClient = "40";
        Vallania.sVersionApi = "https://upgrade.example/upgrade/client/validate/upgrade";
    }

    /**
     * getApplication and getInstance return the same instance, which is null until onCreate has
     * run.
     */
    public static MyApplication getApplication() {
        return mContext;
    }

    public static MyApplication getInstance() {
        return mContext;
    }
}
