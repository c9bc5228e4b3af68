/*
 * Runs APK downloads inside an Android service that is both started and bound, and mirrors their
 * progress in one status-bar notification. A caller uses bindService, then calls
 * DownloadBinder.start on the binder it receives. start wraps the caller's listener in a
 * DownLoadCallback and hands the download to PlatformUtils.download. Each progress, success or
 * error event passes through DownLoadCallback, which updates or cancels the notification before
 * forwarding the event to the caller. Success and error then stop the service, and the static
 * mIsRunning flag tracks all of this for isRunning.
 */
package com.vallania.newcore.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.vallania.newcore.R;
import com.vallania.newcore.app.Vallania;
import com.vallania.newcore.version.IDownloadListener;
import com.vallania.newcore.version.Platform;
import com.vallania.newcore.version.PlatformUtils;
import com.vallania.newcore.version.Utils;

public class DownloadService extends Service {
    /**
     * One id is shared by the start, progress and completion notifications, so each notify
     * replaces the previous one and cancel removes whichever is showing.
     */
    private static final int DOWNLOAD_NOTIFY_ID = 1000;
    /**
     * Static, so it can be read before any instance exists. bindService and onBind set it, and
     * onUnbind and close clear it.
     */
    private static boolean mIsRunning = false;
    private static final String CHANNEL_ID = "update_channel_id";
    private static final CharSequence CHANNEL_NAME = "update_channel_name";
    private NotificationManager mNotificationManager;
    /**
     * Builder for the current download's notification. It is null when notifications are off for
     * the platform or a new download has just begun, and progress updates are skipped while it is
     * null.
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * Starting before binding keeps the service alive after the caller unbinds, until close calls
     * stopSelf. The flag is set at once, without waiting for the connection to arrive.
     */
    public static void bindService(Context context, ServiceConnection serviceConnection) {
        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        mIsRunning = true;
    }

    private void close() {
        mIsRunning = false;
        stopSelf();
    }

    private void setUpNotification(boolean isShowNotification) {
        if (isShowNotification)
            initNotification();
    }

    private void initNotification() {
        // Notification channels exist only from Android O; every notification here posts to the
        // same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.enableLights(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        mBuilder = getNotificationBuilder();
        Notification notification = mBuilder.build();
        mNotificationManager.notify(DOWNLOAD_NOTIFY_ID, notification);
    }

    /**
     * Fresh builder showing the connecting text; setOngoing stops the user from swiping it away
     * while the download runs.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.version_start_download))
                .setContentText(getString(R.string.version_connecting_service))
                .setSmallIcon(R.drawable.hm_framework_version_downloading)
                .setLargeIcon(Utils.drawable2Bitmap(Utils.getAppIcon(this)))
                .setOngoing(true)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
    }

    public static boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startDownload and every callback use the manager without a null check, so it must be set
        // here first; onDestroy clears it again.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        mIsRunning = true;
        return new DownloadBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mIsRunning = false;
        PlatformUtils.print("onUnbind：");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        mNotificationManager = null;
        mBuilder = null;
        super.onDestroy();
        PlatformUtils.print("onDestroy：");
    }

    /**
     * Cancels any notification left from an earlier download and drops its builder before building
     * a new one, so this download's progress never reuses old text. The result then comes back
     * through the callback.
     */
    private void startDownload(Platform platform, DownLoadCallback iDownloadListener) {
        mNotificationManager.cancel(DOWNLOAD_NOTIFY_ID);
        mBuilder = null;
        setUpNotification(platform.isShowNotification());
        PlatformUtils.download(platform, iDownloadListener);
    }

    /**
     * Reached only when a download succeeds while the app is not in the foreground. Tapping the
     * notification launches the install intent from Platform.getIntent.
     */
    private void showDownloadCompleteNotification(Platform platform) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.enableLights(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later completion reuses this pending
        // intent, carrying the newest intent extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, platform.getIntent(Vallania.mContext), PendingIntent.FLAG_UPDATE_CURRENT);
        // The builder is null when notifications were off for this platform, so a fresh one is
        // made and the completion notice still appears.
        if (mBuilder == null)
            mBuilder = getNotificationBuilder();
        mBuilder.setContentIntent(pi)
                .setContentTitle(Utils.getAppName(this))
                .setContentText(getString(R.string.version_download_complete))
                .setSmallIcon(R.drawable.hm_framework_version_download_success)
                .setProgress(0, 0, false)
                .setDefaults(Notification.DEFAULT_ALL);
        Notification notification = mBuilder.build();
        // Assigning replaces every flag the builder set, including ongoing, so this notice can be
        // swiped away and is removed when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(DOWNLOAD_NOTIFY_ID, notification);
    }

    /**
     * Handed to bound clients; start is the only way to begin a download.
     */
    public class DownloadBinder extends Binder {

        public void start(Platform platform, IDownloadListener iDownloadListener) {
            startDownload(platform, new DownLoadCallback(iDownloadListener, platform));
        }
    }

    /**
     * Updates the service's notification first, then forwards each event to the caller's listener.
     * It is an inner class so it can reach the service's builder and manager.
     */
    public class DownLoadCallback implements IDownloadListener {
        private IDownloadListener iDownloadListener;
        private Platform platform;

        public DownLoadCallback(IDownloadListener iDownloadListener, Platform platform) {
            this.iDownloadListener = iDownloadListener;
            this.platform = platform;
        }

        @Override
        public void onDownload(int progress) {
            // Progress still reaches the caller when notifications are off or the builder is gone.
            if (platform.isShowNotification() && mBuilder != null) {
                mBuilder.setContentTitle(String.format(getString(R.string.version_downloading), Utils.getAppName(DownloadService.this)))
                        .setContentText(progress + "%")
                        .setProgress(100, progress, false)
                        .setWhen(System.currentTimeMillis());
                Notification notification = mBuilder.build();
                // Assigned flags drop the ongoing flag from the builder; only-alert-once keeps
                // repeated progress updates from sounding again.
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
                mNotificationManager.notify(DOWNLOAD_NOTIFY_ID, notification);
            }
            if (iDownloadListener != null) {
                iDownloadListener.onDownload(progress);
            }
        }

        @Override
        public void onDownloadSuccess() {
            // In the foreground the notification is simply removed; otherwise it becomes a
            // tappable completion notice. Both branches use the app's static context.
            if (Utils.isAppOnForeground(Vallania.mContext))
                mNotificationManager.cancel(DOWNLOAD_NOTIFY_ID);
            else
                showDownloadCompleteNotification(platform);
            if (iDownloadListener != null)
                iDownloadListener.onDownloadSuccess();
            // close runs after the listener, so during that call close has not yet cleared the
            // running flag.
            close();
        }

        @Override
        public void onDownloadError() {
            mNotificationManager.cancel(DOWNLOAD_NOTIFY_ID);
            if (iDownloadListener != null)
                iDownloadListener.onDownloadError();
            close();
        }
    }
}
