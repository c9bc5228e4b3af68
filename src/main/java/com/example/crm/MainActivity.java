/*
 * Bridges a Flutter method channel to Android features: dialing, map navigation, clipboard,
 * permission checks, update checks and taking a photo. configureFlutterEngine registers the
 * activity as the channel handler, and onMethodCall routes each call by its method name. Most
 * calls answer at once, but takePhoto keeps its reply in currentResult and starts the camera.
 * onActivityResult then answers it with a file path or an error. getPhotoName sets mPhotoUri and
 * filePath, and onActivityResult reads them, so they must be set before the camera is launched.
 */
package com.example.crm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.example.crm.flutter.Constant;
import com.example.utils.ClipboardUtil;
import com.example.utils.FileUtils;
import com.example.utils.MapUtils;
import com.vallania.newcore.version.VersionAPI;
import com.tbruyelle.rxpermissions3.RxPermissions;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Native side of the "crm.vallania.flutter.io" channel. Each handled method answers its result once;
 * unknown method names answer "not implemented".
 */
public class MainActivity extends FlutterFragmentActivity implements MethodChannel.MethodCallHandler {
    private static final String TAG = "MainActivity";
    /**
     * RxPermissions is built from this activity when the field is initialised, so permission
     * requests are tied to this activity instance.
     */
    private final RxPermissions rxPermissions = new RxPermissions(this);
    public static final int FILE_CHOOSER_RESULT_CODE = 10000;
    private static final int CAMERA_PHOTO = 0x01;
    private static final int CAMERA_VIDEO = 0x02;
    private static final int FILE_CHOOSE = 0x03;

    /**
     * Reply held open while the camera or file picker runs; onActivityResult answers it only when
     * it is non-null, and clears it so that it is answered once.
     */
    private MethodChannel.Result currentResult;
    private String filePath;
    private Uri mPhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // The channel name comes from Constant.FLUTTER_CHANNEL and must match the name used on the
        // Dart side, or no call reaches onMethodCall.
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), Constant.FLUTTER_CHANNEL);
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "linkTelephone":
                linkTelephone(call, result);
                break;
            case "wk_UpdatingLocation":
                result.success(true);
                break;
            case "checkMainPermission":
                checkPermission(call, result);
                break;
            case "takePhoto":
                // A reply left pending by an earlier call is dropped here, so onActivityResult can
                // only answer the reply stored by this takePhoto call.
                currentResult = null;
                takePhoto(call, result);
                break;
            case "update":
                currentResult = null;
                String progress = call.argument("progress");
                String memberId = call.argument("memberId");
                String storeId = call.argument("storeId");
                String branchId = call.argument("branchId");

                Map<String, Object> arguments = call.arguments();

                Log.i("kk", arguments.toString());
                // The second user-info argument is always passed as an empty string.
                VersionAPI.share().setUserInfo(memberId, "", storeId, branchId);

                // Only the exact string "1" selects progressCheck; any other value, including a
                // missing argument (null), selects require. The reply is true as soon as the call
                // is made, without waiting for the check.
                if ("1".equals(progress)) {
                    VersionAPI.share().progressCheck(this, false);
                } else {
                    VersionAPI.share().require(this, false);
                }
                result.success(true);
                break;
            case "setClipboard":
                // The whole argument is taken as the text to copy, not as a map. The current
                // clipboard content is printed before it is overwritten.
                String clipboard = call.arguments();
                Application application = MyApplication.getApplication();

                System.out.println("复制前文本:" + ClipboardUtil.getClipContent(application));
                ClipboardUtil.copy(clipboard, application);
                result.success(true);
                break;

            case "openNavi":
                String lat = call.argument("lat");
                String lng = call.argument("lng");
                String address = call.argument("address");
                String app = call.argument("map");

                // All three of lat, lng and address must be non-empty. Otherwise the user sees a
                // toast and the reply is error "-1", and return skips the success reply below.
                if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng) || TextUtils.isEmpty(address)) {
                    Toast.makeText(this, "经纬度和地点不能为空", Toast.LENGTH_SHORT).show();
                    result.error("-1", "经纬度和地点不能为空", null);
                    return;
                }

                // The app is matched case-insensitively, so "AMAP" also works. Any other value,
                // including null, opens nothing but still replies true.
                if ("amap".equalsIgnoreCase(app)) {
                    linkGaoMap(lat, lng, address);
                } else if ("baidu".equalsIgnoreCase(app)) {
                    linkBaiduMap(lat, lng, address);
                }
                result.success(true);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public void linkGaoMap(String lat, String lng, String address) {
        Log.i(TAG, "linkGaoMap(lat:" + lat + ",lng:" + lng + ",address:" + address + ")");
        //高德地图
        boolean isGaoDeInstalled = MapUtils.getAppInfoByPakGaoDe(this);
        if (!isGaoDeInstalled) {
            showToast("您还没有安装高德地图！请自行下载安装！");
        } else {
            // Double.parseDouble throws on text that is not a number, so the exception leaves
            // onMethodCall before result.success is reached.
            MapUtils.nviByGaoMap(this, Double.parseDouble(lat), Double.parseDouble(lng), address);
        }
    }

    public void linkBaiduMap(String lat, String lng, String address) {
        //百度地图
        boolean isBaiduInstalled = MapUtils.getAppInfoByPakBai(this);
        if (!isBaiduInstalled) {
            showToast("您还没有安装百度地图！请自行下载安装！");
        } else {
            // Unlike the other map app, only the coordinates are passed here; the address is not
            // used.
            MapUtils.bickByBaiMap(this, Double.parseDouble(lat), Double.parseDouble(lng));
        }
    }

    // 检查权限
    public void checkPermission(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            // requestEachCombined emits one combined result, which is granted only if every listed
            // permission is granted. The subscriber therefore answers the reply exactly once, with
            // true or false.
            rxPermissions
                    .requestEachCombined(Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.RECORD_AUDIO)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            System.out.println("已获取相机,定位,录音相关权限");
                            result.success(true);
                        } else {
                            showToast("您已禁止提示获取相机,定位,录音权限, 请打开手机系统设置手动开启相关权限");
                            System.out.println("未获取相机,定位,录音权限");
                            result.success(false);
                        }
                    });
        } catch (Exception e) {
            // A failure while making the request also answers false, so the Dart caller still gets
            // one reply.
            e.printStackTrace();
            result.success(false);
            showToast("您已禁止提示获取相机,定位,录音权限, 请打开手机系统设置手动开启相关权限");
        }
    }

    // 拨打电话
    public void linkTelephone(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String telephone = call.arguments();

        // ACTION_DIAL only opens the dialer with the number filled in; the user must still press
        // call. The reply is true once the dialer is started, not when a call is made.
        Intent callView = new Intent(Intent.ACTION_DIAL);
        callView.setData(Uri.parse("tel:" + telephone));
        startActivity(callView);
        result.success(true);
    }

    // 拍照
    public void takePhoto(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            // Camera and storage write access are both needed; if either is refused the reply is
            // false and no camera starts.
            rxPermissions
                    .requestEachCombined(Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            System.out.println("已获取相机,定位,录音相关权限");
                            Intent cameraIntentPhoto = new Intent();
                            cameraIntentPhoto.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                            // mPhotoUri and filePath are set before launch so that
                            // onActivityResult can read them.
                            mPhotoUri = getPhotoName();
                            cameraIntentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                            startActivityForResult(cameraIntentPhoto, CAMERA_PHOTO);
                            // The reply is stored only on the granted path; the refused and
                            // exception paths answer it directly.
                            currentResult = result;

                        } else {
                            showToast("您已禁止提示获取相机,定位,录音权限, 请打开手机系统设置手动开启相关权限");
                            System.out.println("未获取相机,定位,录音权限");
                            result.success(false);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            result.success(false);
            showToast("您已禁止提示获取相机,定位,录音权限, 请打开手机系统设置手动开启相关权限");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reply is copied and the field cleared first, so each stored reply is answered at
        // most once by whichever branch below runs.
        MethodChannel.Result currentResult = this.currentResult;
        this.currentResult = null;
        if ((requestCode == CAMERA_PHOTO || requestCode == FILE_CHOOSER_RESULT_CODE) && resultCode == Activity.RESULT_OK) {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                // For the file chooser the picked URI replaces mPhotoUri. For the camera, the URI
                // from getPhotoName is used because EXTRA_OUTPUT was set.
                mPhotoUri = data.getData();
            }

            if (mPhotoUri == null) {
                if (currentResult != null) {
                    currentResult.error("-1", "拍照异常,获取不到图片", null);
                }
            } else {
                // On API 23 or lower, getPhotoName stored a real file path, so the file itself is
                // polled. On newer versions filePath is null and the path is worked out from the
                // URI instead.
                if (Build.VERSION.SDK_INT <= 23) {
                    showToast("正在生成预览图片中, 请耐心等候...");
                    File file = new File(filePath);
                    // The file is checked up to 30 times, 300 ms apart, so it waits about 9
                    // seconds at most before replying with a timeout error. The sleep blocks the
                    // thread that runs onActivityResult.
                    for (int i = 0; i < 30; i++) {
                        System.out.println("第" + i + "次读取图片");
                        if (file.canRead() && file.length() > 0) {
                            System.out.println("读取图片成功");
                            if (currentResult != null) {
                                currentResult.success(this.filePath);
                            }
                            return;
                        }
                        SystemClock.sleep(300);
                    }
                    System.out.println("超时获取不到图片");
                    if (currentResult != null) {
                        currentResult.error("-1", "拍照识别,超时获取不到拍照图片", null);
                    }
                } else {
                    String filePath = FileUtils.getPathFromUri(this, mPhotoUri);
                    if (currentResult != null) {
                        currentResult.success(filePath);
                    }
                }
            }
        } else if (currentResult != null) {
            // user cancel or error
            currentResult.error("001", "已取消拍照", null);
        }
    }

    private Uri getPhotoName() {
        filePath = null;
        // The name has one-second precision, so two photos taken within the same second get the
        // same name; the older file is deleted below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        String filename = dateFormat.format(new Date()) + ".jpg";//文件名为时间
        //Android7.0后使用FileProvider而7.0之前直接使用URI
        File picdir = new File(getExternalCacheDir(), "pictureCache");
        if (!picdir.exists()) picdir.mkdir();//如果不存在则新建一个
        //删除本地路径下相同的文件名
        File photoFile = new File(picdir, filename);
        if (photoFile.exists()) {
            photoFile.delete();
        }
        try {
            // If the file cannot be created the error is only printed and the URI is still
            // returned.
            photoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Uri imageUri;
        //安卓7.0之后使用FileProvider来访问应用间共享文件
        if (Build.VERSION.SDK_INT <= 23) {
            filePath = photoFile.toString();
            imageUri = Uri.fromFile(photoFile);
        } else {
            filePath = null;
            imageUri = FileProvider.getUriForFile(this, getApplication()
                    .getPackageName() + ".FileProvider", photoFile);
        }
        return imageUri;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the activity ends the whole process, so no static state, such as the fields
        // in MyApplication, carries over to the next launch.
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
