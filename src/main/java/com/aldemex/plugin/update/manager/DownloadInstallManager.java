/*
 * Downloads an upgrade package, checks it and hands it to installation, keeping the user and other
 * parts of the app informed along the way. downloadAndInstall marks the stored record as
 * downloading and queues the file with MccDownloadExecutor, passing a callback that turns executor
 * events into notifications, local broadcasts and calls on the install callback held by
 * UpdateManager. A verified download goes through downloadComplete to installUpgradePackage; a
 * failed one marks the record failed and removes the notification. The static notification fields
 * are shared by all downloads, and closeNotification only acts after createDownloadNotification
 * has set the manager.
 */
package com.aldemex.plugin.update.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.orhanobut.logger.Logger;
import com.aldemex.plugin.update.R;
import com.aldemex.plugin.update.download.MccDownloadExecutor;
import com.aldemex.plugin.update.impl.MCCInstallCallback;
import com.aldemex.plugin.update.module.UpdateLocalInfo;
import com.aldemex.plugin.update.net.FileCallback;
import com.aldemex.plugin.update.util.MCCUpdateUtils;
import com.aldemex.plugin.update.util.UpdateLogUtils;

import java.io.File;

import okhttp3.Response;

public class DownloadInstallManager {
    /**
     * One fixed ID is used for every download notification, so each new notify replaces the
     * previous one and a single cancel removes it.
     */
    private static final int NOTIFICATION_ID = 8888;
    private static final String NOTIFICATION_CHANNEL_ID = "aldemex_update_notification_channel_id";
    private static final String NOTIFICATION_CHANNEL_NAME = "aldemex_update_notification_channel_name";
    private static Notification notification;
    private static NotificationManager notificationManager;

    /**
     * 下载，安装插件
     * 该过程中：
     * 告知UI层和埋点回调出去
     *
     * @param context
     * @param updateLocalInfo
     */
    public static void downloadAndInstall(Context context, UpdateLocalInfo updateLocalInfo) {
        Logger.i("downloadFile 下载升级的安装包"
                + " 升级版本:" + updateLocalInfo.getNewVersion()
                + " 当前版本：" + updateLocalInfo.getPreVersion()
                + " 下载状态:" + updateLocalInfo.getDownloadStatus());
        // Status 1 is written to storage before the download is queued. Later steps write 2 after
        // success and -1 after a failure.
        updateLocalInfo.setDownloadStatus(1);
        UpdateTools.saveUpdateLocalInfo(context, updateLocalInfo);
        MccDownloadExecutor.getInstance()
                .addDownloadFile(
                        false,
                        updateLocalInfo.getRemotePath(),
                        updateLocalInfo.getFileSize(),
                        updateLocalInfo.getLocalPath(),
                        new FileCallback() {
                            // Last whole percentage that was reported. It is reset to 0 in
                            // beforeDownload so progress events only fire when the percentage
                            // changes.
                            int preDownloadApkProgress = 0;

                            @Override
                            public void beforeDownload() {
                                preDownloadApkProgress = 0;

                                // Shows the notification at 0% and broadcasts 0 so listeners see
                                // the start before any progress event arrives.
                                createDownloadNotification(context, updateLocalInfo, preDownloadApkProgress);

                                Intent intent = new Intent("ACTION_DOWNLOAD_PROGRESS");
                                intent.putExtra("KEY_PROGRESS", preDownloadApkProgress);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(Response response) {
                                // The file is hashed after the executor reports success, because
                                // success there does not prove the bytes are complete.
                                String localMd5 = MCCUpdateUtils.getFileMD5(new File(updateLocalInfo.getLocalPath()));
                                String temp = "downloadFile 下载完成，服务器上说的MD5:" + updateLocalInfo.getMd5() + " 本地MD5：" + localMd5
                                        + "\n服务器上说的大小：" + updateLocalInfo.getFileSize()
                                        + "  实际下载文件大小：" + new File(updateLocalInfo.getLocalPath()).length();
                                Logger.e(temp);
                                UpdateLogUtils.addLogToLocal(context, temp);

                                // When the server gave an MD5 it must match exactly. Without one,
                                // the only check is size: a file shorter than the announced size
                                // fails, for example 900 bytes on disk against 1000 announced,
                                // while an equal or larger file passes.
                                if (!TextUtils.isEmpty(updateLocalInfo.getMd5())) {
                                    if (!updateLocalInfo.getMd5().equals(localMd5)) {
                                        // A failed check goes through the same onError path as a
                                        // network failure, so status -1, the fail broadcasts and
                                        // the UI callback all happen. The return stops
                                        // downloadComplete from running.
                                        onError(-1, 0, new Exception("下载的安装包不完整"));
                                        return;
                                    }
                                } else {
                                    if (updateLocalInfo.getFileSize() > new File(updateLocalInfo.getLocalPath()).length()) {
                                        onError(-1, 0, new Exception("下载的安装包不完整"));
                                        return;
                                    }
                                }

                                downloadComplete(context, updateLocalInfo);
                                // The notification is closed only after downloadComplete returns,
                                // so it stays visible while the install in that call runs.
                                closeNotification();
                            }

                            @Override
                            public boolean onError(int tag, int retryCount, Exception e) {
                                Logger.i("downloadFile 下载失败:" + e.getMessage());
                                UpdateLogUtils.addLogToLocal(context, "downloadFile 下载失败:" + e.getMessage());
                                ThrowableExtension.printStackTrace(e);

                                //发送广播
                                Intent intentMcc = new Intent("MCC_DOWNLOAD_TEST_FAIL");
                                intentMcc.putExtra("msg", e.getMessage() == null ? "e.getMessage() is null" : e.getMessage());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intentMcc);

                                // The failed status is saved before the UI callback runs, so a
                                // callback that reads the stored record sees -1.
                                updateLocalInfo.setDownloadStatus(-1);
                                UpdateTools.saveUpdateLocalInfo(context, updateLocalInfo);
                                Intent intent = new Intent("ACTION_DOWNLOAD_FAIL");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                //UI回调
                                MCCInstallCallback callback = UpdateManager.getInstance().getInstallWidgetCallback();

                                Logger.i("更新回调，callback:" + callback);
                                if (callback != null) {
                                    callback.downloadFail(updateLocalInfo);
                                }

                                closeNotification();

                                return false;
                            }

                            @Override
                            public void downloadProgress(long currentSize, long totalSize) {
                                Logger.i("downloadProgress currentSize：" + currentSize + " " + totalSize);
                                // A total of zero would divide by zero below, so such events are
                                // dropped without any callback or notification.
                                if (totalSize == 0) {
                                    return;
                                }
                                // The multiplication is done in long before dividing, so large
                                // files do not overflow. For example, 512 of 2048 bytes gives
                                // 512*100/2048 = 25.
                                int currentProgress = (int) (currentSize * 100 / totalSize);
                                // Events that leave the whole percentage unchanged are skipped,
                                // which limits notification updates and broadcasts to at most
                                // about one per percent.
                                if (preDownloadApkProgress == currentProgress) {
                                    return;
                                }
                                MCCInstallCallback callback = UpdateManager.getInstance().getInstallWidgetCallback();
                                if (callback != null) {
                                    callback.downloadProgress(currentSize, totalSize);
                                }
                                preDownloadApkProgress = currentProgress;
                                //通知栏显示：包含默认和不显示
                                if (callback == null || callback.showDefaultNotification(currentSize, totalSize)) {
                                    createDownloadNotification(context, updateLocalInfo, currentProgress);
                                }

                                Intent intent = new Intent("ACTION_DOWNLOAD_PROGRESS");
                                intent.putExtra("KEY_PROGRESS", currentProgress);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        });
    }


    /**
     * 下载完成，处理业务逻辑
     *
     * @param context
     * @param updateLocalInfo
     */
    public static void downloadComplete(final Context context, final UpdateLocalInfo updateLocalInfo) {
        // Status 2 with isInstall false marks the file as downloaded but not yet installed.
        updateLocalInfo.setDownloadStatus(2);
        updateLocalInfo.setIsInstall(false);
        // The database reset runs before the save, so the record saved next is written after the
        // reset. The result of getLastVersionInstallable is not used here.
        UpdateTools.resetUpdateDatabase(context);
        UpdateTools.saveUpdateLocalInfo(context, updateLocalInfo);
        UpdateTools.getLastVersionInstallable(context);
        // Installs right away, using the callback currently held by UpdateManager.
        installUpgradePackage(context, updateLocalInfo);
    }

    /**
     * 关闭通知栏升级状态
     */
    private static void closeNotification() {
        // The manager is null if no notification was ever shown, and then there is nothing to
        // cancel.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the channel is deleted as well.
                // createDownloadNotification creates it again on every call, so the next download
                // still has a channel.
                notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
            }
        }
    }

    /**
     * 通知栏显示下载情况
     *
     * @param context
     * @param updateLocalInfo
     * @param progress        下载进度
     */
    private static void createDownloadNotification(Context context, UpdateLocalInfo updateLocalInfo, int progress) {
        // Rebuilds the whole notification on every progress step. The manager is stored statically
        // so closeNotification can reach it later.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a channel before notify. Creating a channel with an
            // existing ID does not add a second channel.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("准备下载...")
                    .setContentText("准备下载...")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setAutoCancel(true)
                    .build();
            notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
        } else {
            notification = new Notification();
            notification.icon = context.getApplicationInfo().icon;
            notification.tickerText = "准备下载...";
            notification.when = System.currentTimeMillis();
            notification.flags = Notification.FLAG_NO_CLEAR;
        }
        // The custom layout shows the progress. Its bar has a maximum of 100, matching the whole
        // percentages computed in downloadProgress.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.update_notification_download);
        remoteViews.setImageViewResource(R.id.icon_iv, context.getApplicationInfo().icon);
        remoteViews.setTextViewText(R.id.title_tv, "正在下载中");
        remoteViews.setProgressBar(R.id.progress_pb, 100, progress, false);
        remoteViews.setTextViewText(R.id.content_tv, progress + "%");
        notification.contentView = remoteViews;

        notificationManager.notify(NOTIFICATION_ID, notification);

    }


    private static void createDownloadNotification(UpdateLocalInfo updateLocalInfo, int progress) {
    }

    /**
     * 安装升级包
     *
     * @param context
     */
    public static void installUpgradePackage(Context context, UpdateLocalInfo updateLocalInfo) {
        // Picks up whatever callback UpdateManager currently holds, which may be null.
        MCCInstallCallback callback = UpdateManager.getInstance().getInstallWidgetCallback();
        installUpgradePackage(context, updateLocalInfo, callback);
    }

    /**
     * 安装升级包
     *
     * @param context
     */
    public static void installUpgradePackage(Context context, UpdateLocalInfo updateLocalInfo, MCCInstallCallback callback) {
        try {
            // A patch set to install on the next start is not installed now. The callback is told
            // through stopInstall, and the finally block still runs.
            if (updateLocalInfo.isPatch() && updateLocalInfo.isInstallNextStart()) {//冷启动不安装
                if (callback != null) {
                    callback.stopInstall(updateLocalInfo);
                }
                return;
            }
            UpdateTools.install(context, updateLocalInfo, callback);
            // The database is reset only when install returns normally. If install throws, the
            // reset is skipped but the close-dialog broadcast is still sent.
            UpdateTools.resetUpdateDatabase(context);
        } finally {
            Logger.i("发送关闭更新框广播");
            // Sent on every path, including the early return and exceptions, so any open update
            // dialog is told to close.
            Intent intent = new Intent("ACTION_CLOSE_DIALOG");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

}
