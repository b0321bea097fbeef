/*
 * A Weex module that lets JavaScript set up, check, download and install app updates. initUpdate
 * configures the shared MCCUpdateBuilder, and the other methods read it back through
 * MCCUpdateBuilder.getBuilder(). Only the isDefine branch of checkVersion stores the server answer
 * in upgradeInfo. performVersionUpgrade turns that stored answer into a saved UpdateLocalInfo,
 * registers a callback that sends progress and results to JS, and then starts the download and
 * install. The version-list and reportAppInfo methods forward requests and relay the server JSON
 * with code 0 added and ret and errorCode removed.
 */
package com.aldemex.plugin.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.aldemex.http.callback.StringCallback;
import com.aldemex.http.model.Response;
import com.aldemex.plugin.update.entry.MCCUpdateBuilder;
import com.aldemex.plugin.update.impl.MCCInstallCallback;
import com.aldemex.plugin.update.impl.MccCheckUpgradeListener;
import com.aldemex.plugin.update.manager.DownloadInstallManager;
import com.aldemex.plugin.update.manager.MCCUpdateManager;
import com.aldemex.plugin.update.manager.UpdateManager;
import com.aldemex.plugin.update.manager.UpdateTools;
import com.aldemex.plugin.update.module.UpdateLocalInfo;
import com.aldemex.plugin.update.module.UpdateServerInfo;
import com.aldemex.plugin.update.util.SharedPreferencesHelper;
import com.aldemex.plugin.update.util.UDIDTools;
import com.aldemex.plugin.update.util.UpdateFileCache;

import java.io.File;

/**
 * module 类
 *
 * 1. initUpdate()  初始化MCC-update 插件
 * 2. checkVersion()  版本更新检查
 * 3. getSpecificVersionInfoList()、getIntervalVersionInfoList()、getAfterVersionInfoList()  获取版本
 * 4. performVersionUpgrade() 执行版本更新
 */
@WeexModule(name = "mcc_updateModule")
public class UpdateModule extends WXModule {


    /**
     * Set only through setContext; getContext prefers it and falls back to the Weex instance's
     * context while it is null.
     */
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        if(null == context){
            return mWXSDKInstance.getContext();
        }
        return context;
    }

    /**
     * The latest answer from the isDefine branch of checkVersion, overwritten on each such check,
     * including with null when no upgrade exists. performVersionUpgrade does nothing useful while
     * it is null.
     */
    private UpdateServerInfo upgradeInfo;

    /**
     * 初始化MCC-update 插件
     *
     * @param param 参数
     *              appId 应用ID
     *              isDefine 是否自定义
     *              serverType 更新服务器环境
     */
    @JSMethod(uiThread = true)
    public void initUpdate(String param, JSCallback callBack) {
        // Any failure, including an unparsable param, is only printed, and callBack is never
        // invoked by this method.
        try {
            JSONObject jsonObject = JSONObject.parseObject(param);
            String appId = jsonObject.getString("appId");
            String appVersion = jsonObject.getString("version");
            String updateServerType = jsonObject.getString("serverType");
            String packageEnvType = jsonObject.getString("envType");
            String versionLock = jsonObject.getString("versionLock");
            // A missing key counts as false.
            boolean isDefine = jsonObject.getBooleanValue("isDefine");
            // When JS sends no version, the installed app's versionName is used; if that lookup
            // fails too, the builder gets "1.0.0".
            if (TextUtils.isEmpty(appVersion)) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = getContext().getApplicationContext().getPackageManager().
                            getPackageInfo(getContext().getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The chain's result is not kept here; checkVersion and performVersionUpgrade fetch
            // the builder through MCCUpdateBuilder.getBuilder(), so this has to run before them.
            MCCUpdateBuilder.newBuilder(getContext())
                    .setAppId(appId)
                    .setVersion(TextUtils.isEmpty(appVersion)?"1.0.0":appVersion)
                    .setDebug(true)
                    .setVersionLock(versionLock)
                    .setUpdateServerType(updateServerType)
                    .setPackageEnvType(packageEnvType)
                    .setDefine(isDefine);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 版本更新检查
     */
    @JSMethod(uiThread = true)
    public void checkVersion(final JSCallback callback) {
        // The JS entry point, which passes no install callback.
        checkVersion(callback, null);
    }

    /**
     * 版本更新检查
     *
     * @param callback         回调函数
     * @param installCallback  安装回调函数
     */
    public void checkVersion(final JSCallback callback, MCCInstallCallback installCallback) {
        // isDefine from initUpdate chooses the path: true only checks and keeps the answer for
        // performVersionUpgrade; false hands checking and install to MCCUpdateManager.checkVersion
        // with installCallback.
        try {
            MCCUpdateBuilder mccUpdateBuilder = MCCUpdateBuilder.getBuilder();
            if (mccUpdateBuilder.isDefine()) {
                MCCUpdateManager.onlyCheckVersion(getContext(), mccUpdateBuilder.build(), new MccCheckUpgradeListener() {
                    @Override
                    public void onCheckUpgrade(UpdateServerInfo updateServerInfo) {
                        // Stored before the callback null check, so a later performVersionUpgrade
                        // can run even when JS passed no callback.
                        upgradeInfo = updateServerInfo;
                        try{
                            if (callback != null) {
                                JSResponseInfo result = new JSResponseInfo();
                                // A null answer means no upgrade, and JS then gets only the
                                // message with no data fields.
                                if (updateServerInfo == null) {
                                    result.msg = "无需升级";
                                } else {
                                    // Each server field is copied into data under a fixed key, and
                                    // the other branch builds the same set of keys.
                                    result.data.put("info", updateServerInfo.getInfo());
                                    result.data.put("updateHints", updateServerInfo.getUpdateHints());
                                    result.data.put("version", updateServerInfo.getVersion());
                                    result.data.put("appUrl", updateServerInfo.getAppUrl());
                                    result.data.put("pkgMD5", updateServerInfo.getPkgMD5());
                                    result.data.put("pkgType", updateServerInfo.getPkgType());
                                    result.data.put("id", updateServerInfo.getId());
                                    result.data.put("updated", updateServerInfo.isUpdated());
                                    result.data.put("pkgFileSize", updateServerInfo.getPkgFileSize());
                                    result.data.put("method", updateServerInfo.getMethod());
                                    result.data.put("strategyTrigger", updateServerInfo.getStrategyTrigger());
                                    result.data.put("completeTrigger", updateServerInfo.getCompleteTrigger());
                                    result.data.put("networkRequire", updateServerInfo.getNetworkRequire());

                                }
                                // invoke replies once; an exception while building the result is
                                // swallowed, and JS then gets no reply.
                                callback.invoke(result);
                            }
                        }catch (Exception e){

                        }

                    }
                });
            } else {
                // upgradeInfo is not updated on this path, so performVersionUpgrade still needs an
                // earlier check in isDefine mode.
                MCCUpdateManager.checkVersion(getContext(), true, mccUpdateBuilder.build(), installCallback, new MccCheckUpgradeListener() {
                    @Override
                    public void onCheckUpgrade(UpdateServerInfo updateServerInfo) {
                        try{
                            if (callback != null) {
                                JSResponseInfo result = new JSResponseInfo();
                                if (updateServerInfo == null) {
                                    result.msg = "无需升级";
                                } else {
                                    result.data.put("info", updateServerInfo.getInfo());
                                    result.data.put("updateHints", updateServerInfo.getUpdateHints());
                                    result.data.put("version", updateServerInfo.getVersion());
                                    result.data.put("appUrl", updateServerInfo.getAppUrl());
                                    result.data.put("pkgMD5", updateServerInfo.getPkgMD5());
                                    result.data.put("pkgType", updateServerInfo.getPkgType());
                                    result.data.put("id", updateServerInfo.getId());
                                    result.data.put("updated", updateServerInfo.isUpdated());
                                    result.data.put("pkgFileSize", updateServerInfo.getPkgFileSize());
                                    result.data.put("method", updateServerInfo.getMethod());
                                    result.data.put("strategyTrigger", updateServerInfo.getStrategyTrigger());
                                    result.data.put("completeTrigger", updateServerInfo.getCompleteTrigger());
                                    result.data.put("networkRequire", updateServerInfo.getNetworkRequire());

                                }
                                callback.invoke(result);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }
        } catch (Exception e) {
            // A failure while setting up the check is only printed, and JS gets no reply.
            e.printStackTrace();
        }
    }


    /**
     * 获取版本（具体版本OBTAIN SPECIFIC VERSION）
     *
     * @param json     入参
     *                 {
     *                 "versions":["1.0.0" ,"1.0,1","1.0.2","2.0.0","2.0.1","2.1.0"]
     *                 }
     * @param callback 回调函数
     */
    @JSMethod(uiThread = true)
    public void getSpecificVersionInfoList(String json, JSCallback callback) {

        // The three list methods differ only in the JSON shape JS sends; the string is forwarded
        // unchanged.
        getVersionInfoList(json, callback);

    }

    /**
     * 获取版本（获取那个区间的版本列表OBTAIN THE RANGE OF VERSION）
     *
     * @param json     入参
     *                 {
     *                 "beginVersion" : "1.1.0",
     *                 "endVersion" : "2.1.1"
     *                 }
     * @param callback 回调函数
     */
    @JSMethod(uiThread = true)
    public void getIntervalVersionInfoList(String json, JSCallback callback) {
        // Same path as getSpecificVersionInfoList.
        getVersionInfoList(json, callback);
    }

    /**
     * 获取版本（获取那个版本以后的版本列表OBTAIN THE VERSION AFTER A VERSION）
     *
     * @param json     入参
     *                 {
     *                 "version" : "1.1.0"
     *                 }
     * @param callback 回调函数
     */
    @JSMethod(uiThread = true)
    public void getAfterVersionInfoList(String json, JSCallback callback) {
        // Same path as getSpecificVersionInfoList.
        getVersionInfoList(json, callback);
    }

    /**
     * 获取版本信息
     *
     * @param params   参数
     * @param callback 回调函数
     */
    public void getVersionInfoList(String params, final JSCallback callback) {
        try {
            // Only a success handler is given, so on a failed request or an unparsable body JS
            // receives nothing.
            MCCUpdateManager.getVersionInfoList(params, new StringCallback() {

                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(response.body());
                        // Every other server field passes through unchanged, e.g.
                        // {"ret":..,"data":..} reaches JS as {"data":..,"code":0}.
                        jsonObject.put("code", 0);
                        jsonObject.remove("ret");
                        jsonObject.remove("errorCode");
                        callback.invoke(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 执行版本更新（触发资源下载并安装）
     *
     * @param callback 回调函数
     */
    @JSMethod(uiThread = true)
    public void performVersionUpgrade(final JSCallback callback) {
        try {

            // With no stored answer there is nothing to download, so only an error is logged and
            // callback is never invoked.
            if (null == upgradeInfo) {
                Log.e("UpdateModule", "请先检查版本，再执行安装");
            } else {
                MCCUpdateBuilder mccUpdateBuilder = MCCUpdateBuilder.getBuilder();
                final String fileName;
                String md5 = upgradeInfo.getPkgMD5();
                // The MD5 becomes the local file name, e.g. abc123.zip for MD5 abc123; without an
                // MD5 the current time in milliseconds is used instead.
                if (TextUtils.isEmpty(md5)) {
                    fileName = String.valueOf(System.currentTimeMillis());
                } else {
                    fileName = md5;
                }

                UpdateLocalInfo updateLocalInfo = new UpdateLocalInfo();
                String remotePath = upgradeInfo.getAppUrl();
                updateLocalInfo.setRemotePath(remotePath);
                StringBuilder localPath = new StringBuilder();

                // The URL's path decides, so a query does not hide the suffix. A path ending in
                // neither .zip nor .apk leaves localPath empty. A null URL throws and lands in the
                // outer catch.
                if (Uri.parse(remotePath).getPath().endsWith(".zip")) {
                    // Zip packages go to the app package download directory and APKs to the OBB
                    // directory, each named fileName plus its suffix.
                    localPath.append(UpdateFileCache.getAppPackageDownloadDir(getContext()))
                            .append(File.separator)
                            .append(fileName).append(".zip");
                } else if (Uri.parse(remotePath).getPath().endsWith(".apk")) {
                    localPath.append(UpdateFileCache.getObbDir(getContext()))
                            .append(File.separator)
                            .append(fileName)
                            .append(".apk");
                }
                updateLocalInfo.setLocalPath(localPath.toString());
                // Status 0 at start; downloadFail later rewrites it to -1 and saves again.
                updateLocalInfo.setDownloadStatus(0);
                updateLocalInfo.setUpdateContent(upgradeInfo.getUpdateHints());
                updateLocalInfo.setNewVersion(upgradeInfo.getVersion());
                // Records the configured app version as the version being replaced, and the next
                // line records the builder's unzip path as the install target.
                updateLocalInfo.setPreVersion(mccUpdateBuilder.build().getAppVersion());
                updateLocalInfo.setWidgetInstallPath(mccUpdateBuilder.build().getUnzipLocalPath());
                updateLocalInfo.setIsInstall(false);
                updateLocalInfo.setMd5(md5);
                updateLocalInfo.setUpdateType(upgradeInfo.getMethod());
                updateLocalInfo.setInstallType(upgradeInfo.getCompleteTrigger());
                updateLocalInfo.setDownloadNetType(upgradeInfo.getNetworkRequire());
                // Maps the server pkgType to local codes, "1" to 2 and "0" to 1; any other value
                // returns before anything is saved or downloaded, and JS is not told.
                String pkgType = upgradeInfo.getPkgType();
                String TYPE_WEEX = "1";
                String TYPE_NATIVE = "0";

                if (TYPE_WEEX.equals(pkgType)) {
                    updateLocalInfo.setPkgType(2);
                } else if (TYPE_NATIVE.equals(pkgType)) {
                    updateLocalInfo.setPkgType(1);
                } else {
                    return;
                }
                // Kept for downloadProgress, which computes percentages from this server size
                // rather than from totalSize.
                final long pkgFileSize = upgradeInfo.getPkgFileSize();
                updateLocalInfo.setFileSize(pkgFileSize);


                // Persisted before the download starts; downloadFail saves the same record again
                // with status -1.
                UpdateTools.saveUpdateLocalInfo(getContext(), updateLocalInfo);
                // Each handler uses invokeAndKeepAlive, so one JS callback can receive many
                // progress and result messages.
                UpdateManager.getInstance().setInstallWidgetCallback(new MCCInstallCallback() {
                    // Last percentage sent, so JS is only called when the whole-number percentage
                    // changes.
                    int preDownloadApkProgress = 0;

                    @Override
                    public void stopInstall(UpdateLocalInfo localInfo) {

                    }

                    @Override
                    public void installComplete(UpdateLocalInfo localInfo) {
                        try {
                            SharedPreferencesHelper.getInstance(getContext());
                            // Stores the new version as the last installed one before replying
                            // with code 0.
                            String newVersion = localInfo.getNewVersion();
                            SharedPreferencesHelper.saveLastVersion(getContext(), newVersion);
                            JSResponseInfo jsResponseInfo = new JSResponseInfo();
                            jsResponseInfo.code = 0;
                            jsResponseInfo.msg = "安装成功";
                            callback.invokeAndKeepAlive(jsResponseInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void installNative(UpdateLocalInfo localInfo) {
                        // Sends the same success reply as installComplete but saves no version.
                        try {
                            JSResponseInfo jsResponseInfo = new JSResponseInfo();
                            jsResponseInfo.code = 0;
                            jsResponseInfo.msg = "安装成功";
                            callback.invokeAndKeepAlive(jsResponseInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void downloadFail(UpdateLocalInfo localInfo) {
                        try {
                            JSResponseInfo jsResponseInfo = new JSResponseInfo();
                            // Code 1 covers both a failed download and an MD5 mismatch.
                            jsResponseInfo.code = 1;
                            jsResponseInfo.msg = "下载或MD5校验失败";
                            callback.invokeAndKeepAlive(jsResponseInfo);
                            localInfo.setDownloadStatus(-1);
                            UpdateTools.saveUpdateLocalInfo(getContext(), localInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void downloadProgress(long completedSize, long totalSize) {
                        try {
                            // A zero server size turns progress reports off instead of dividing by
                            // zero.
                            if (pkgFileSize != 0) {
                                // Whole percent, e.g. 2500 of 10000 bytes gives 25; the multiply
                                // is done in long, so large byte counts do not overflow int.
                                int progress = (int) ((completedSize * 100) / pkgFileSize);

                                if (preDownloadApkProgress != progress) {
                                    preDownloadApkProgress = progress;
                                    JSResponseInfo jsResponseInfo = new JSResponseInfo();
                                    JSONObject progressObj = new JSONObject();
                                    progressObj.put("progress", progress);
                                    progressObj.put("completedUnitCount", completedSize);
                                    progressObj.put("totalUnitCount", totalSize);
                                    jsResponseInfo.data = progressObj;
                                    callback.invokeAndKeepAlive(jsResponseInfo);
                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean showDefaultNotification(long completedSize, long totalSize) {
                        // Returns true for every progress update.
                        return true;
                    }

                });

                // Called last, after the record is saved and the install callback is registered.
                DownloadInstallManager.downloadAndInstall(getContext(), updateLocalInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 上报应用信息
     *
     * @param param    参数
     *                 {
     *                 "alias" : "alias",
     *                 "tags" : [1,2]
     *                 }
     * @param callback 回调函数
     */
    @JSMethod(uiThread = true)
    public void reportAppInfo(String param, final JSCallback callback) {
        // Without a Weex context, JS gets {"code":1} at once and no report is sent.
        if (mWXSDKInstance == null || mWXSDKInstance.getContext() == null) {
            //返回错误信息
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            callback.invoke(jsonObject);
            return;
        }
        try {

            JSONObject jsonObject = JSONObject.parseObject(param);
            String appId = jsonObject.getString("appId");
            // Falls back to the app ID cached under CACHE_APP_ID when JS sends none.
            if(TextUtils.isEmpty(appId)){
                SharedPreferencesHelper sharedPreferencesHelper =  SharedPreferencesHelper.getInstance(getContext());
                appId = sharedPreferencesHelper.getString("CACHE_APP_ID");
            }
            // The device ID is derived from the Weex context and the resolved appId.
            String UDID = UDIDTools.getCustomDevicesId(mWXSDKInstance.getContext(), appId);
            String alias = jsonObject.getString("alias");
            // Tags are joined with commas, e.g. [1,2] becomes "1,2". A missing tags array counts as
            // empty.
            JSONArray tags = jsonObject.getJSONArray("tags");
            StringBuilder builder = new StringBuilder();
            for (Object t : tags == null ? new JSONArray() : tags) {
                builder.append(String.valueOf(t)).append(",");
            }
            if (builder.length() > 0) {
                builder.setLength(builder.length() - 1);
            }

            // Sends the device ID, alias and joined tags; the response reaches JS with the same
            // code 0 normalization as getVersionInfoList.
            MCCUpdateManager.reportGrayTagsInfo(UDID, alias, builder.toString(), new StringCallback() {

                @Override
                public void onSuccess(Response<String> response) {
                    JSONObject jsonObject = JSONObject.parseObject(response.body());
                    jsonObject.put("code", 0);
                    jsonObject.remove("ret");
                    jsonObject.remove("errorCode");
                    callback.invoke(jsonObject);
                }
            });

        } catch (Exception e) {
            // A parse or request-setup failure is only printed, and JS gets no reply.
            e.printStackTrace();
        }
    }


}
