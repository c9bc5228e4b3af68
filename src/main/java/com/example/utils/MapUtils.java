/*
 * Hands navigation off to external map apps: two methods test by package name whether each app is
 * installed, getTrans converts Baidu coordinates to the AMap system through the AMap SDK, and two
 * launch methods build a URI-scheme intent. nviByGaoMap converts its destination through getTrans
 * before launching, while bickByBaiMap first waits for the current location from AppMapServer and
 * passes the destination on unconverted.
 */
package com.example.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.baidu.location.BDLocation;

import java.util.List;

public class MapUtils {

    /**
     * 判断高德地图应用是否已经安装
     *
     * @param context
     * @return true 表示高德地图应用已经安装 false表示高德地图应用没有被安装
     */
    public static boolean getAppInfoByPakGaoDe(Context context) {

        // Linear scan of every installed package for an exact name match; returns false when none
        // matches.
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
        boolean isGaoDe = false;
        for (int i = 0; i < packageInfoList.size(); i++) {
            String appInfoPak = packageInfoList.get(i).packageName;
            if ("com.autonavi.minimap".equals(appInfoPak)) {
                isGaoDe = true;
                break;
            }
        }

        return isGaoDe;
    }

    /**
     * 判断百度地图应用是否已经安装
     *
     * @param context
     * @return true 表示百度地图应用已经安装 false表示百度地图应用没有被安装
     */
    public static boolean getAppInfoByPakBai(Context context) {

        // Same scan as getAppInfoByPakGaoDe with a different package name.
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
        boolean isBaidu = false;
        for (int i = 0; i < packageInfoList.size(); i++) {
            String appInfoPak = packageInfoList.get(i).packageName;
            if ("com.baidu.BaiduMap".equals(appInfoPak)) {
                isBaidu = true;
                break;
            }
        }

        return isBaidu;
    }

    /**
     * 将百度经纬度转换成高德经纬度
     *
     * @param BDLatitude  百度纬度
     * @param BDlongitude 百度经度
     */
    public static double[] getTrans(double BDLatitude, double BDlongitude, Context context) {
        // The result is {latitude, longitude}; if conversion throws, both entries stay 0.0 and the
        // caller gets {0.0, 0.0} instead of an exception.
        double[] trans = new double[]{0.0, 0.0};
        DPoint bdLatLng = new DPoint(BDLatitude, BDlongitude);
        //初始化坐标转换类
        CoordinateConverter converter = new CoordinateConverter(context);
        converter.from(CoordinateConverter.CoordType.BAIDU);
        try {
            converter.coord(bdLatLng);
            DPoint desLatLng = converter.convert();
            trans[0] = desLatLng.getLatitude(); //纬度
            trans[1] = desLatLng.getLongitude(); //经度
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trans;
    }

    /**
     * 调用高德地图APP 查看导航
     *
     * @param context 上下文
     * @param lat     目的地坐标纬度
     * @param lng     目的地坐标经度
     * @param strMsg  要添加页面上显示的消息内容
     */
    public static void nviByGaoMap(Context context, double lat, double lng, String strMsg) {
        //使用高德将百度地图经纬度做转换
        double[] trans = getTrans(lat, lng, context);

        // Start coordinates are left empty and the destination name goes through Uri.encode, so
        // characters such as & or spaces in strMsg cannot break the query string.
        String geoUrl = "amapuri://route/plan/?sid=BGVIS1&slat=&slon=&sname=我的位置&did=BGVIS2"
                + "&dlat=" + trans[0] + "&dlon=" + trans[1] + "&dname=" + Uri.encode(strMsg)
                + "&dev=0&t=0";
        Uri uri = Uri.parse(geoUrl);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage limits the intent to that one app; if it is absent, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        intent.setPackage("com.autonavi.minimap");
        context.startActivity(intent);

    }

    /**
     * 调用百度地图APP 骑行导航
     *
     * @param context 上下文
     * @param lat     目的地坐标纬度
     * @param lng     目的地坐标经度
     */
    public static void bickByBaiMap(final Context context, final double lat, final double lng) {
        try {
            // Asynchronous: the intent is sent only once the location fix arrives, and the
            // surrounding try covers only this setup call, not the later callback.
            AppMapServer.getAddress(context, new AppMapServer.OnAddressListener() {

                @Override
                public void onResult(BDLocation location) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(
                            "baidumap://map/bikenavi?origin=" + location.getLatitude() + "," + location.getLongitude()
                                    + "&destination=" + lat + "," + lng));
                    context.startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
