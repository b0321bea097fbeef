/*
 * Runs the app update flow after the server check and when a downloaded package is to be
 * installed. parseUpdate turns the server reply into one prompter decision. The DAO wrappers read
 * and write local update records, and each builds a fresh UpdateLocalDao from the given Context,
 * so no database handle is kept between calls. install either unzips a patch package into its
 * widget install path and saves the outcome, or hands a full package to the system installer. It
 * then clears the app's update cache. Versions are ordered by MCCUpdateUtils.compareVersion.
 */
package com.aldemex.plugin.update.manager;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.aldemex.plugin.update.db.UpdateLocalDao;
import com.aldemex.plugin.update.entry.MCCUpdateBuilder;
import com.aldemex.plugin.update.impl.IUpdatePrompter;
import com.aldemex.plugin.update.impl.MCCInstallCallback;
import com.aldemex.plugin.update.module.UpdateLocalInfo;
import com.aldemex.plugin.update.module.UpdateServerInfo;
import com.aldemex.plugin.update.util.FileIOUtils;
import com.aldemex.plugin.update.util.MCCUpdateUtils;
import com.aldemex.plugin.update.util.NativeInstaller;
import com.aldemex.plugin.update.util.UpdateFileCache;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields.
 */
public class UpdateTools {

    /**
     * 处理服务器回调数据
     *
     * @param isSuccess 是否请求成功
     * @param result    服务器返回数据
     */
    static void parseUpdate(boolean isSuccess, String result, IUpdatePrompter prompter) {
        // A failed request, a reply that cannot be parsed and a reply without an update all lead
        // to prompter.ignore().
        if (!isSuccess) {
            if (prompter != null) {
                prompter.ignore();
            }
        } else {
            // 解析数据
            UpdateServerInfo updateInfo = null;
            try {
                // Only a JSONException from parsing the reply is caught here; it leaves updateInfo
                // null, which the check below then treats as no update.
                updateInfo = UpdateServerInfo.parseFromJson(new JSONObject(result).optJSONObject("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 更新APP提示
            if (prompter != null) {
                // A parsed reply still needs isUpdated() to be true before update() is called.
                if (updateInfo != null && updateInfo.isUpdated()) {
                    prompter.update(updateInfo);
                } else {
                    prompter.ignore();
                }
            }
        }
    }

    public static UpdateLocalInfo getUpdateLocalInfo(Context context, String newVersion) {
        UpdateLocalDao updateDao = new UpdateLocalDao(context);
        return updateDao.getUpdateModuleByNewVersion(newVersion);
    }

    public static void saveUpdateLocalInfo(Context context, UpdateLocalInfo updateLocalInfo) {
        UpdateLocalDao updateDao = new UpdateLocalDao(context);
        updateDao.insertOrUpdate(updateLocalInfo);
    }

    /**
     * Returns the record with the highest newVersion from queryInstallableInfo(), or null when
     * that query gives null or an empty list. The queryAll() result is used only for the log.
     */
    public static UpdateLocalInfo getLastVersionInstallable(Context context) {
        UpdateLocalDao updateDao = new UpdateLocalDao(context);
        List<UpdateLocalInfo> tmpModel = updateDao.queryAll();
        output("升级检查-全部", tmpModel);

        List<UpdateLocalInfo> uninstallInfo = updateDao.queryInstallableInfo();

        output("升级检查-未安装", uninstallInfo);

        UpdateLocalInfo lastModel = null;
        if (uninstallInfo != null) {
            for (UpdateLocalInfo model : uninstallInfo) {
                if (lastModel == null) {
                    lastModel = model;
                    continue;
                }
                // A record replaces the current pick only when it compares strictly greater, so on
                // equal versions the earlier record in the list is kept. For example, 3.1.8-1
                // replaces a held 3.1.7-2 because the main parts compare 3.1.8 > 3.1.7.
                if (MCCUpdateUtils.compareVersion(model.getNewVersion(), lastModel.getNewVersion()) > 0) {
                    lastModel = model;
                }
            }
        }
        return lastModel;
    }

    public static void resetUpdateDatabase(Context context) {
        UpdateLocalDao updateDao = new UpdateLocalDao(context);
        updateDao.deleteAll();
    }

    /**
     * A record already marked installed only reports installComplete. Otherwise only
     * downloadStatus 2 leads to installation, and every other status goes straight to the cache
     * cleanup at the end.
     */
    public static void install(Context context, UpdateLocalInfo updateLocalInfo, MCCInstallCallback callback) {
        if (updateLocalInfo.isInstall()) {
            if (callback != null) {
                callback.installComplete(updateLocalInfo);
            }
        } else {
            if (updateLocalInfo.getDownloadStatus() == 2) {
                if (updateLocalInfo.isPatch()) {
                    // On unzip failure the record is marked not installed with downloadStatus -1.
                    // It is saved before any callback runs, so the stored state matches what the
                    // callback reports.
                    if (installWidget(updateLocalInfo)) {
                        // 插件方式安装成功
                        updateLocalInfo.setIsInstall(true);
                    } else {
                        updateLocalInfo.setIsInstall(false);
                        updateLocalInfo.setDownloadStatus(-1);
                    }
                    saveUpdateLocalInfo(context, updateLocalInfo);

                    // 解压失败时按失败回调，不报安装完成
                    if (callback != null && updateLocalInfo.isInstall()) {
                        callback.installComplete(updateLocalInfo);
                    } else if (callback != null) {
                        callback.downloadFail(updateLocalInfo);
                    }
                } else {
                    // 原生方式安装
                    NativeInstaller.installApp(context, updateLocalInfo.getLocalPath());
                    // The native path only launches the system installer and reports
                    // installNative; isInstall is neither changed nor saved here.
                    if (callback != null) {
                        callback.installNative(updateLocalInfo);
                    }
                }
            }

            // Runs for every record that was not already installed, whatever its status or the
            // install result, using the appId of a freshly built MCCUpdateBuilder.
            UpdateFileCache.cleanCache(context, MCCUpdateBuilder.getBuilder().build().getAppId());
        }
    }

    /**
     * Returns true only when the package file exists and unzipping throws nothing; a missing file
     * returns false without logging. Size and elapsed time are logged whether or not the unzip
     * succeeded.
     */
    private static boolean installWidget(UpdateLocalInfo updateLocalInfo) {
        boolean result = false;
        File file = new File(updateLocalInfo.getLocalPath());
        if (file.exists()) {
            long startTime = System.currentTimeMillis();
            try {
                unzipInstallPackage(updateLocalInfo.getLocalPath(), updateLocalInfo.getWidgetInstallPath());
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            long endTime = System.currentTimeMillis();
            Logger.i("解压安装包 size:" + file.length() + " 耗时：" + (endTime - startTime));
        }
        return result;
    }

    /**
     * 解压缩一个文件
     *
     * @param zipPath 压缩文件的路径
     * @param descDir 解压缩到的目录
     */
    private static void unzipInstallPackage(String zipPath, String descDir) throws Exception {
        // The target directory must exist or be creatable before any entry is read.
        File desc = new File(descDir);
        if (!desc.exists() && !desc.mkdirs()) {
            throw new Exception("解压缩准备中，创建目标文件夹失败");
        }
        // The trailing separator makes the prefix test exact. For target /a/b, an entry resolving
        // to /a/bc does not start with /a/b/ and is skipped, and an entry named ../x resolves
        // above /a/b and is skipped as well.
        String descCanonicalPath = desc.getCanonicalPath() + File.separator;
        ZipInputStream inZip = null;
        try {
            inZip = new ZipInputStream(new FileInputStream(zipPath));

            for (; ; ) {
                ZipEntry zipEntry = inZip.getNextEntry();
                if (zipEntry == null) {
                    break;
                }

                String szName = zipEntry.getName();
                Logger.i("unzip", "name:" + szName);
                // 跳过指向目标目录之外的条目
                if (!new File(descDir + File.separator + szName).getCanonicalPath().startsWith(descCanonicalPath)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {//获取部件的文件夹名
                    // 获取部件文件夹路径
                    File dir = new File(descDir + File.separator + szName);
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new Exception("解压缩进行中，创建目标文件夹失败 dir:" + dir.getAbsolutePath() + " exist:" + dir.exists());
                    }
                    System.out.println("+：" + szName);
                } else {
                    // closeInputStream is false, so the shared ZipInputStream stays open for the
                    // next getNextEntry(). Each write ends when the current entry is exhausted.
                    // Existing files are replaced because skip is false.
                    FileIOUtils.writeInputStream(false, inZip, desc + File.separator + szName);
                }
            }
        } finally {
            // The zip stream is closed here, once, after all entries or on the first exception.
            if (inZip != null) {
                inZip.close();
            }
        }
    }

    /**
     * 部件插件安装完成后回调事件
     *
     * @param updateLocalInfo 更新信息
     * @param callback        安装完成回调接口
     */
    private static void notifyWidgetInstallOver(final UpdateLocalInfo updateLocalInfo, final MCCInstallCallback callback) {
        if (callback != null) {
            callback.installComplete(updateLocalInfo);
        }
    }


    /**
     * Logs a header with the list size (-1 for null), one line per record, and a footer.
     */
    private static void output(String tag, List<UpdateLocalInfo> list) {
        Logger.i("++++++++++++++++++++++++++++  " + tag + "  ++++++++++++++++++++++++++++++" + "  size:" + (list == null ? -1 : list.size()));
        if (list != null) {
            for (UpdateLocalInfo model : list) {
                Logger.i(model.getNewVersion() + " 是否已安装：" + model.isInstall() + " status:" + model.getDownloadStatus());
            }
        }
        Logger.i("----------------------------  " + tag + "  ------------------------------");
    }
}
