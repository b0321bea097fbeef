/*
 * Entry points for version checks and gray-release requests. checkVersion registers an install
 * callback and a prompter on UpdateManager and starts a check. When a newer version is reported,
 * the result is either stored and handled here (silent download or dialog) or passed to a
 * listener, depending on whether the dialog path is enabled. saveToDatabase turns server info into
 * a stored local record keyed by version, and DownloadInstallManager takes it from there.
 * installUpgradePackage installs a pending package found in storage. The two gray-release methods
 * post JSON built from the current MCCUpdateBuilder configuration to the configured server domain.
 */
package com.aldemex.plugin.update.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.orhanobut.logger.Logger;
import com.aldemex.http.VKHttp;
import com.aldemex.http.callback.Callback;
import com.aldemex.http.request.PostRequest;
import com.aldemex.plugin.update.entry.MCCUpdateBuilder;
import com.aldemex.plugin.update.entry.UpdateInitiator;
import com.aldemex.plugin.update.impl.IUpdatePrompter;
import com.aldemex.plugin.update.impl.MCCInstallCallback;
import com.aldemex.plugin.update.impl.MccCheckUpgradeListener;
import com.aldemex.plugin.update.module.UpdateLocalInfo;
import com.aldemex.plugin.update.module.UpdateServerInfo;
import com.aldemex.plugin.update.ui.CheckVersionDialog;
import com.aldemex.plugin.update.util.SharedPreferencesHelper;
import com.aldemex.plugin.update.util.UpdateFileCache;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MCCUpdateManager {

    /**
     * 检查安装包是否已安装，是否有未安装的
     *
     * @param context
     */
    public static UpdateLocalInfo installUpgradePackage(Context context) {
        // Returns null when storage holds no installable package. Otherwise the package is
        // installed with no callback and the database is reset.
        UpdateLocalInfo info = UpdateTools.getLastVersionInstallable(context);
        Logger.i("检查安装包是否已安装，是否有未安装的：" + info);
        if (info == null) {
            return null;
        } else {
            UpdateTools.install(context, info, null);
            UpdateTools.resetUpdateDatabase(context);
            // 插件包解压失败时未安装，不返回
            if (info.isPatch() && !info.isInstall()) {
                return null;
            }
        }
        return info;
    }

    /**
     * 包含通知栏埋点回调（下载），安装回调
     * 业务埋点回调
     *
     * @param context
     * @param updateInitiator
     * @param widgetInstallCallback
     */
    public static void checkVersion(Context context,
                                    UpdateInitiator updateInitiator,
                                    MCCInstallCallback widgetInstallCallback) {
        // Dialog path enabled and no listener.
        checkVersion(context, true, updateInitiator, widgetInstallCallback, null);
    }

    /**
     * 手动检查最新版本
     */
    public static void onlyCheckVersion(Context context,
                                        UpdateInitiator updateInitiator,
                                        MccCheckUpgradeListener listener) {
        // No dialog and no widget callback. The result reaches only the listener, through
        // onCheckUpgrade.
        checkVersion(context, false, updateInitiator, null, listener);
    }


    /**
     * 检查最新版公用方法
     *
     * @param context               上下文
     * @param showUpdateDialog      是否显示弹窗参数
     * @param updateInitiator       检查升级参数
     * @param widgetInstallCallback UI回调
     * @param listener              手动检查回调
     */
    public static void checkVersion(final Context context,
                                    boolean showUpdateDialog,
                                    final UpdateInitiator updateInitiator,
                                    MCCInstallCallback widgetInstallCallback,
                                    final MccCheckUpgradeListener listener) {
        // An invalid configuration only logs and returns, so neither the prompter nor the listener
        // is ever called.
        if (!updateInitiator.configIsValid()) {
            Logger.e("\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u68c0\u67e5\u65b0\u7248\u672c\u914d\u7f6e\u9519\u8bef\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u8bf7\u68c0\u67e5appId\uff0cappVersion,updateServerType\uff0cpackageEnvType");
            return;
        }
        //appId有变化时缓存新的appId
        String appId = updateInitiator.getAppId();
        String lastId = SharedPreferencesHelper.getInstance(context).getString("CACHE_APP_ID");//上一次缓存的appId
        // Writes only when the appId differs from the cached value, which avoids a write on every
        // check. A null appId is never cached.
        if (appId != null && !appId.equals(lastId)) {
            SharedPreferencesHelper.getInstance(context).putStringApply("CACHE_APP_ID", appId);
        }

        Logger.i("检查新版本:" + updateInitiator.toJsonString() + "\nURL:" + updateInitiator.getServerUrl());

        UpdateManager.getInstance()
                .setInstallWidgetCallback(widgetInstallCallback)
                .setPrompter(new IUpdatePrompter() {
                    @Override
                    public void update(UpdateServerInfo info) {

                        // With the dialog path on, the server info is stored and then downloaded
                        // silently or shown in a dialog. The listener, if any, is called as well.
                        if (showUpdateDialog) {
                            updateCallback(context, info, updateInitiator);
                        }

                        if (listener != null) {
                            listener.onCheckUpgrade(info);
                        }
                    }

                    @Override
                    public void ignore() {
                        // No new version: the listener receives null, and the dialog path does
                        // nothing.
                        if (listener != null) {
                            listener.onCheckUpgrade(null);
                        }
                    }
                })
                .check(updateInitiator);
    }

    /**
     * 获取版本灰度列表接口
     *
     * @param body
     * @param callback
     */
    public static void getVersionInfoList(String body, Callback callback) {

        try {
            // The body must be JSON object text. On a parse or put failure the stack trace is
            // printed and the callback is never invoked.
            JSONObject object = new JSONObject(body);

            // These keys replace any of the same name already in the body.
            object.put("appId", MCCUpdateBuilder.getBuilder().build().getAppId());
            object.put("platform", "android");
            object.put("envType", MCCUpdateBuilder.envTypeString);
            String requestUrl = MCCUpdateBuilder.serverDomain + "appVersion/getVersionInfoList";
            RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"),
                    object.toString());

            PostRequest request = VKHttp.getInstance().post(requestUrl)
                    .upRequestBody(requestBody);
            request.execute(callback);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }


    }

    /**
     * 上报实时灰度标签
     *
     * @param UDID
     * @param alias
     * @param tags
     * @param callback
     */
    public static void reportGrayTagsInfo(String UDID, String alias, String tags, Callback callback) {
        try {
            JSONObject object = new JSONObject();

            object.put("appId", MCCUpdateBuilder.getBuilder().build().getAppId());
            // Uses upper-case "ANDROID", unlike the "android" sent by getVersionInfoList. The
            // builder is built once for each field read.
            object.put("platform", "ANDROID");
            object.put("appVersion", MCCUpdateBuilder.getBuilder().build().getAppVersion());
            object.put("envType", MCCUpdateBuilder.getBuilder().build().getEnvType());
            object.put("UDID", UDID);
            object.put("alias", alias);
            object.put("tags", tags);

            String requestUrl = MCCUpdateBuilder.serverDomain + "appservice/appVersion/reportGrayTagsInfo";
            Logger.e("reportGrayTagsInfo 上报参数：" + object.toString());
            RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"),
                    object.toString());
            PostRequest request = VKHttp.getInstance().post(requestUrl)
                    .upRequestBody(requestBody);
            request.execute(callback);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 检查升级回调
     */
    private static void updateCallback(Context context, UpdateServerInfo updateInfo, UpdateInitiator updateInitiator) {
        // Null means no request info, or a server response that is neither a patch nor an update.
        UpdateLocalInfo info = saveToDatabase(context, updateInfo, updateInitiator);
        if (info != null) {
            if (info.isSilenceUpdate()) {
                DownloadInstallManager.downloadAndInstall(context, info);
            } else {
                showUpdateDialog(context, info);
            }
        }
    }

    public static void manualStartDownload(Context context, UpdateServerInfo updateInfo, UpdateInitiator updateInitiator) {
        UpdateLocalInfo info = saveToDatabase(context, updateInfo, updateInitiator);
        if (info != null) {
            // The size is copied from the server info even when saveToDatabase returned an older
            // stored record, so the download checks against the current announced size.
            info.setFileSize(updateInfo.getPkgFileSize());
            DownloadInstallManager.downloadAndInstall(context, info);
        }
    }

    /**
     * 保存至数据库
     *
     * @param context
     * @param updateInfo       服务器上的升级包信息
     * @param updateInitiator   检查升级参数
     */
    private static UpdateLocalInfo saveToDatabase(Context context, UpdateServerInfo updateInfo, UpdateInitiator updateInitiator) {

        // Without request info nothing is stored and callers do nothing.
        if (updateInitiator == null) {
            return null;
        }

        String version = updateInfo.getVersion();

        // A record already stored for this version is returned unchanged, so download status and
        // local path from an earlier attempt are reused.
        UpdateLocalInfo localInfo = UpdateTools.getUpdateLocalInfo(context, version);
        if (localInfo == null) {
            // The MD5 becomes the file name when present, so the same package maps to the same
            // file. Otherwise a millisecond timestamp is used.
            String fileName = TextUtils.isEmpty(updateInfo.getPkgMD5()) ? String.valueOf(System.currentTimeMillis()) : localFileName(updateInfo.getPkgMD5());
            StringBuilder sb = new StringBuilder();
            // 按地址的路径判断，带参数的地址也能识别
            if (Uri.parse(updateInfo.getAppUrl()).getPath().endsWith(".zip")) {
                sb.append(UpdateFileCache.getAppPackageDownloadDir(context))
                        .append(File.separator)
                        .append(fileName)
                        .append(".zip");
            } else if (Uri.parse(updateInfo.getAppUrl()).getPath().endsWith(".apk")) {
                sb.append(UpdateFileCache.getObbDir(context))
                        .append(File.separator)
                        .append(fileName)
                        .append(".apk");
            }
            // If the path ends in neither .zip nor .apk, no directory or extension is added to the
            // builder.
            Logger.i("升级包本地路径：" + sb.toString());
            localInfo = new UpdateLocalInfo();
            localInfo.setRemotePath(updateInfo.getAppUrl());
            localInfo.setLocalPath(sb.toString());
            localInfo.setDownloadStatus(0);
            localInfo.setUpdateContent(updateInfo.getUpdateHints());
            localInfo.setNewVersion(version);
            localInfo.setPreVersion(updateInitiator.getAppVersion());
            localInfo.setWidgetInstallPath(updateInitiator.getUnzipLocalPath());
            localInfo.setIsInstall(false);
            localInfo.setMd5(updateInfo.getPkgMD5());
            localInfo.setFileSize(updateInfo.getPkgFileSize());

            localInfo.setUpdateType(updateInfo.getMethod());//更新策略：静默更新 或 手动更新
            localInfo.setInstallType(updateInfo.getCompleteTrigger());//1 手动触发安装，2 再次启动时安装
            localInfo.setDownloadNetType(updateInfo.getNetworkRequire());//1 任意网络，2 WIFI
            // Patch is checked first, so a response that is both a patch and an update gets type
            // 2. A response that is neither returns null before anything is saved.
            if (updateInfo.isPatch()) {
                localInfo.setPkgType(2);
            } else if (updateInfo.isUpdated()) {
                localInfo.setPkgType(1);
            } else {
                return null;
            }

            UpdateTools.saveUpdateLocalInfo(context, localInfo);
        }
        return localInfo;
    }

    /**
     * 升级包本地文件名，只取单独的文件名部分，含目录时改用时间戳
     */
    private static String localFileName(String name) {
        // A name with no directory part is kept as it is, for example "abc". A name like "x/abc"
        // has getName "abc", which differs from it, so a timestamp is used instead.
        return new File(name).getName().equals(name) ? name : String.valueOf(System.currentTimeMillis());
    }

    /**
     * 弹出提示对话框
     *
     * @param context 上下文
     * @param info
     */
    private static void showUpdateDialog(final Context context, final UpdateLocalInfo info) {
        Intent intent = new Intent(context, CheckVersionDialog.class);
        // The context may not be an Activity, and starting an activity from such a context
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // The record is passed as a Parcelable inside a nested bundle. CheckVersionDialog must
        // read it with these exact key strings.
        bundle.putParcelable("KEY_UPGRADE_PACKAGE_INF0", info);
        intent.putExtra("KEY_PARAMS_BUNDLE", bundle);
        context.startActivity(intent);
    }
}
