/*
 * Runs one Baidu location request per call and passes the first fix to a caller-supplied listener.
 * getAddress creates its own LocationClient, configures and starts it, and the result arrives
 * later through the SDK callback rather than as a return value, so concurrent calls use
 * independent clients.
 */
package com.example.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 封装百度定位信息
 */
public class AppMapServer {

    public static final String TAG = "AppMapServer";

    public interface OnAddressListener {
        void onResult(BDLocation result);
    }

    /**
     * 定位一次，收到结果后取消注册监听并回调
     */
    public static void getAddress(final Context context, final OnAddressListener onAddressListener) {
        final LocationClient client = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");

        option.setOpenGps(true);
        option.setIsNeedAddress(true);

        client.setLocOption(option);
        option.setOpenAutoNotifyMode();

        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Unregistering and stopping on the first fix means each call reports at most once.
                client.unRegisterLocationListener(this);
                client.stop();
                // A null listener is allowed; the client still stops after the first fix.
                if (onAddressListener != null) {
                    onAddressListener.onResult(location);
                }

            }
        });
        client.start();
    }
}
