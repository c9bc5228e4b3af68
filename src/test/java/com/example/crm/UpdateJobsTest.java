/*
 * End-to-end Robolectric tests of the update flow. Each test starts an UpdateServer on a temporary
 * release folder, points Vallania.sVersionApi at it and publishes builds with release(). A channel
 * call named update makes the app ask the server. The tests then use idleUntil to wait for the
 * dialog, press its buttons by view id and check which rows are visible. They also check what
 * lands in the hm-update cache folder and which intent or notification the download ends in.
 */
package com.example.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.vallania.newcore.R;
import com.vallania.newcore.app.Vallania;
import com.vallania.newcore.service.DownloadService;
import com.vallania.newcore.version.VersionAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Every published package holds these bytes, so downloaded and installed copies can be
     * compared byte for byte.
     */
    private static final byte[] APK = "new build of the app".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private UpdateServer server;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = DartReply.launch();
        // The address is built from getPort rather than from a fixed number.
        server = new UpdateServer(releases.getRoot(), 0);
        Vallania.sVersionApi = "http://127.0.0.1:" + server.getPort() + "/upgrade";
    }

    @After
    public void stop() {
        // The dialog is dismissed before the server stops, so it does not stay showing after the
        // test.
        VersionAPI.share().dismissDialog();
        server.stop();
    }

    private File release(int build, String properties) throws Exception {
        // Each build is published under 40/<build>/ with a release.properties file and
        // crm-<build>.apk. Build 2 gives 40/2/crm-2.apk, the path
        // openWebReleaseOpensABrowserChooser expects.
        File folder = new File(releases.getRoot(), "40/" + build);
        folder.mkdirs();
        Files.write(new File(folder, "release.properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
        File apk = new File(folder, "crm-" + build + ".apk");
        Files.write(apk.toPath(), APK);
        return apk;
    }

    /**
     * progress is sent as a string; noDialogWithoutVersionInfoOrServer shows that "0" and "1" are
     * handled differently.
     */
    private DartReply update(String progress) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("progress", progress);
        arguments.put("memberId", "m1");
        arguments.put("storeId", "s1");
        arguments.put("branchId", "b1");
        return DartReply.call(activity, "update", arguments);
    }

    private Dialog awaitDialog() throws InterruptedException {
        // Waits up to 10 s, and on timeout it returns the latest dialog anyway, which may be null
        // or hidden.
        DartReply.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private File updateFolder() {
        return new File(activity.getExternalCacheDir(), "hm-update");
    }

    /**
     * Binds the download service as Android would, then presses the dialog's ensure button.
     */
    private void ensure(Dialog dialog) {
        // The service's binder is registered so that the app's bindService connects to this
        // instance before the click starts the download.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity.getApplication(), DownloadService.class), service.onBind(null));
        dialog.findViewById(R.id.tv_right).performClick();
    }

    @Test
    public void updateShowsTheNewReleaseAndCloseDismissesIt() throws Exception {
        // Each key=value line becomes a dialog field: content gives the text, and webVersion gives
        // the version shown after a V.
        release(2, "content=修复若干问题\nwebVersion=1.1.0\n");

        assertEquals(true, update("0").value);
        Dialog dialog = awaitDialog();
        assertEquals("修复若干问题", text(dialog, R.id.tv_content));
        assertEquals("版本号：V1.1.0", text(dialog, R.id.tv_version));
        assertTrue(shown(dialog, R.id.ll_bottom));
        assertTrue(shown(dialog, R.id.tv_left));

        dialog.findViewById(R.id.tv_left).performClick();
        assertFalse(dialog.isShowing());

        // With isForce=true in the newer build, the dialog hides its left button.
        release(3, "content=必须更新\nwebVersion=1.2.0\nisForce=true\n");
        update("0");
        Dialog forced = awaitDialog();
        assertEquals("版本号：V1.2.0", text(forced, R.id.tv_version));
        assertFalse(shown(forced, R.id.tv_left));
    }

    @Test
    public void noNewReleaseClearsDownloadedPackages() throws Exception {
        // A leftover package in hm-update stands for an earlier download.
        File old = new File(updateFolder(), "crm-1.apk");
        updateFolder().mkdirs();
        Files.write(old.toPath(), APK);
        release(1, "webVersion=1.0.0\n");

        update("0");
        // With only build 1 published, the app shows no dialog and deletes the leftover package;
        // the wait succeeds once the file is gone.
        assertTrue(DartReply.idleUntil(() -> !old.exists(), 10000));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noDialogWithoutVersionInfoOrServer() throws Exception {
        release(2, "webVersion=1.1.0\n");
        // With progress "1", this release, which has no content line, gets a toast saying there is
        // no new version.
        update("1");
        assertEquals("暂无新版本", ShadowToast.getTextOfLatestToast());

        server.stop();
        update("0");
        // With the server stopped, the whole 1.5 s passes and no dialog may have appeared.
        DartReply.idleUntil(() -> false, 1500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ensureDownloadsAndInstallsTheRelease() throws Exception {
        File published = release(2, "webVersion=1.1.0\n");
        update("0");
        Dialog dialog = awaitDialog();

        ensure(dialog);
        // The progress row shows right after the click, before the looper has run any download
        // work.
        assertTrue(shown(dialog, R.id.ll_progress));
        assertTrue(DartReply.idleUntil(() -> shown(dialog, R.id.ll_bottom_install), 10000));
        // The package is saved under the published file's name, crm-2.apk here.
        File apk = new File(updateFolder(), published.getName());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install Uri comes from the app's FileProvider, and reading it must return the
        // downloaded bytes.
        assertEquals("com.example.crm.fileProvider", install.getData().getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }

        dialog.findViewById(R.id.tv_left_install).performClick();
        assertFalse(dialog.isShowing());

        // Asking again after a finished download opens the dialog straight on the install row, and
        // its right button starts the same install Uri.
        update("0");
        Dialog again = awaitDialog();
        assertTrue(shown(again, R.id.ll_bottom_install));
        again.findViewById(R.id.tv_right_install).performClick();
        assertEquals(install.getData(), shadowOf(activity.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void failedDownloadReturnsToTheAskRow() throws Exception {
        File published = release(2, "webVersion=1.1.0\n");
        update("0");
        Dialog dialog = awaitDialog();
        // Deleting the package once the dialog is up leaves nothing at the download address, so
        // the download fails.
        published.delete();

        ensure(dialog);
        assertTrue(DartReply.idleUntil(() -> shown(dialog, R.id.ll_bottom), 10000));
        assertEquals("安装包下载失败,请检查网络状态", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(dialog, R.id.ll_progress));
    }

    @Test
    public void downloadInTheBackgroundPostsTheInstallNotification() throws Exception {
        release(2, "webVersion=1.1.0\n");
        update("0");
        Dialog dialog = awaitDialog();
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), android.os.Process.myPid(), null);
        // The app's only running process is marked cached rather than foreground, so a check such
        // as Utils.isAppOnForeground finds the app in the background.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));

        ensure(dialog);
        assertTrue(DartReply.idleUntil(() -> shown(dialog, R.id.ll_bottom_install), 10000));

        // In the background no install activity is started; instead, the notification with id 1000
        // carries the install intent.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getNotification(1000);
        assertEquals("下载完成，点击安装", shadowOf(done).getContentText());
        Intent install = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void openWebReleaseOpensABrowserChooser() throws Exception {
        release(2, "webVersion=1.1.0\nopenWeb=true\n");
        update("0");
        Dialog dialog = awaitDialog();
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // An activity that handles http VIEW intents is registered before the button is pressed.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        dialog.findViewById(R.id.tv_right).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With openWeb=true, the right button sends the user to the package's address on the
        // server instead of downloading it.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/40/2/crm-2.apk", target.getDataString());
    }
}
