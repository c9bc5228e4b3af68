/*
 * Robolectric tests of the app's method channel as the Dart side sees it. Each test gets a newly
 * launched MainActivity, sends one named call through DartReply and runs the main looper. It then
 * checks the reply together with what Robolectric recorded: started intents, toasts, the
 * clipboard, files in the cache folders and location listeners. Helpers grant permissions,
 * register installed packages and build the navigation arguments, so each test sets up the phone
 * before it makes the call.
 */
package com.example.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    /**
     * checkMainPermission answers true only when all four of these are granted.
     */
    private static final String[] MAIN_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO};
    /**
     * takePhoto gets both of these; denying the storage write alone is enough to make it answer
     * false.
     */
    private static final String[] PHOTO_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity activity;

    @Before
    public void launch() throws ReflectiveOperationException {
        activity = DartReply.launch();
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering a PackageInfo with the shadow package manager is enough for the app to find
        // that package installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private Intent nextStarted() {
        // Takes the oldest intent the activity started that no earlier call has taken, or null
        // when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Every value stays a string, as the Dart side sends it. The map value is matched regardless
     * of case, as the upper-case and lower-case calls below show.
     */
    private static Map<String, Object> navi(String lat, String lng, String address, String map) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("lat", lat);
        arguments.put("lng", lng);
        arguments.put("address", address);
        arguments.put("map", map);
        return arguments;
    }

    @Test
    public void linkTelephoneOpensTheDialer() {
        DartReply reply = DartReply.call(activity, "linkTelephone", "13800138000");

        assertEquals(true, reply.value);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());
    }

    @Test
    public void updatingLocationAnswersTrue() {
        assertEquals(true, DartReply.call(activity, "wk_UpdatingLocation", null).value);
    }

    @Test
    public void unknownMethodAnswersNotImplemented() {
        // A method the channel does not know is answered with notImplemented rather than with an
        // error.
        assertTrue(DartReply.call(activity, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void setClipboardPutsTheTextOnTheClipboard() {
        DartReply reply = DartReply.call(activity, "setClipboard", "客户电话 13800138000");

        assertEquals(true, reply.value);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("客户电话 13800138000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void checkMainPermissionIsTrueOnlyWithAllFourGranted() {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(false, DartReply.call(activity, "checkMainPermission", null).value);
        // With only three of the four permissions granted, the call answers false and shows a
        // toast that names the camera, location and recording permissions.
        assertEquals("您已禁止提示获取相机,定位,录音权限, 请打开手机系统设置手动开启相关权限", ShadowToast.getTextOfLatestToast());

        grant(MAIN_PERMISSIONS);
        assertEquals(true, DartReply.call(activity, "checkMainPermission", null).value);
    }

    @Test
    public void takePhotoAnswersThePathOfTheCameraPicture() throws Exception {
        grant(PHOTO_PERMISSIONS);
        DartReply reply = DartReply.call(activity, "takePhoto", null);

        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's output must be a content Uri from this FileProvider authority.
        assertEquals("com.example.crm.FileProvider", output.getAuthority());
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // Writing through the content resolver plays the camera app. The bytes must land in the
        // first file listed under pictureCache in the external cache folder.
        try (OutputStream camera = activity.getContentResolver().openOutputStream(output)) {
            camera.write(picture);
        }
        File cache = new File(activity.getExternalCacheDir(), "pictureCache");
        assertArrayEquals(picture, Files.readAllBytes(cache.listFiles()[0].toPath()));

        // receiveResult answers the capture intent's request with RESULT_OK, and the reply's value
        // is then a path whose file holds the same bytes.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(picture, Files.readAllBytes(new File((String) reply.value).toPath()));

        // a later result for another request leaves the answered call alone
        activity.onActivityResult(0x07, Activity.RESULT_CANCELED, null);
        // DartReply throws on a second answer, so a second answer here would fail the test before
        // this line; a null errorCode also shows that no error was recorded.
        assertNull(reply.errorCode);
    }

    @Test
    public void takePhotoAnswersThePickedFile() throws Exception {
        grant(PHOTO_PERMISSIONS);
        DartReply reply = DartReply.call(activity, "takePhoto", null);
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), new byte[]{7, 8, 9});

        // Delivering the chooser's request code straight to onActivityResult plays a picked file
        // rather than a camera shot.
        activity.onActivityResult(MainActivity.FILE_CHOOSER_RESULT_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));

        // The answered path keeps the picked file's .png extension and holds its bytes 7, 8, 9.
        assertTrue(((String) reply.value).endsWith(".png"));
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(new File((String) reply.value).toPath()));
    }

    @Test
    public void takePhotoCancelledOrRefused() {
        grant(PHOTO_PERMISSIONS);
        DartReply cancelled = DartReply.call(activity, "takePhoto", null);
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals("001", cancelled.errorCode);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DartReply refused = DartReply.call(activity, "takePhoto", null);
        assertEquals(false, refused.value);
        // Some intent must still have been started, because getAction is called on it, but it must
        // not be a camera capture.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().getAction());
    }

    @Test
    public void openNaviWithAmapRoutesToTheConvertedPoint() {
        install("com.autonavi.minimap");
        DartReply reply = DartReply.call(activity, "openNavi", navi("39.915", "116.404", "天安门", "amap"));

        assertEquals(true, reply.value);
        Intent route = nextStarted();
        assertEquals("com.autonavi.minimap", route.getPackage());
        Uri uri = route.getData();
        assertEquals("amapuri", uri.getScheme());
        // The destination is not passed through unchanged: 39.915, 116.404 must arrive as about
        // 39.9087, 116.3976, within 0.001, so the handler converts the point for this app.
        assertEquals(39.9087, Double.parseDouble(uri.getQueryParameter("dlat")), 0.001);
        assertEquals(116.3976, Double.parseDouble(uri.getQueryParameter("dlon")), 0.001);
        assertEquals("天安门", uri.getQueryParameter("dname"));
    }

    @Test
    public void openNaviWithBaiduRidesFromTheDeviceLocation() {
        install("com.baidu.BaiduMap");
        // The last known GPS fix becomes the route's origin, and the destination goes into the URI
        // as sent.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setTime(1);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        DartReply reply = DartReply.call(activity, "openNavi", navi("39.915", "116.404", "天安门", "BAIDU"));

        assertEquals(true, reply.value);
        assertEquals("baidumap://map/bikenavi?origin=31.2304,121.4737&destination=39.915,116.404",
                nextStarted().getDataString());
        // No location listener may remain registered once the origin has been found.
        assertTrue("positioning stops after the fix", shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void openNaviRefusesEmptyFieldsAndMissingApps() {
        // An empty lng is answered with error "-1" and a toast saying that the coordinates and the
        // place may not be empty.
        DartReply empty = DartReply.call(activity, "openNavi", navi("39.915", "", "天安门", "amap"));
        assertEquals("-1", empty.errorCode);
        assertEquals("经纬度和地点不能为空", ShadowToast.getTextOfLatestToast());

        DartReply noAmap = DartReply.call(activity, "openNavi", navi("39.915", "116.404", "天安门", "amap"));
        // A map app that is not installed still gets the answer true, only with a toast; the final
        // assertion checks that nothing was started.
        assertEquals(true, noAmap.value);
        assertEquals("您还没有安装高德地图！请自行下载安装！", ShadowToast.getTextOfLatestToast());

        DartReply noBaidu = DartReply.call(activity, "openNavi", navi("39.915", "116.404", "天安门", "baidu"));
        assertEquals(true, noBaidu.value);
        assertEquals("您还没有安装百度地图！请自行下载安装！", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }
}
