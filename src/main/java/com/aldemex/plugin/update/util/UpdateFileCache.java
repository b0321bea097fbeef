/*
 * Builds paths inside the app-private "weex" directory returned by Context.getDir, and removes
 * leftover downloads from it. Widget files for an appId live at <weex dir>/widget/<appId>/dist.
 * getObbDir points to the app's OBB directory instead.
 */
package com.aldemex.plugin.update.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class UpdateFileCache {
    private static final String INSTALL_ROOT = "weex";
    private static final String INSTALL_DIR = "widget";
    public static final String WEEX_DIST_DIR = "dist";

    /**
     * Context.getDir creates the directory when it does not exist yet, so the returned path can be
     * used at once.
     */
    public static String getAppPackageDownloadDir(Context context) {
        return context.getDir(INSTALL_ROOT, Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String getObbDir(Context context) {
        return context.getObbDir().getAbsolutePath();
    }

    private static String getDefaultWeexInstallDir(Context context) {
        return getAppPackageDownloadDir(context) + File.separator + INSTALL_DIR;
    }

    /**
     * Throws for a null or empty appId instead of building a path with an empty segment.
     */
    public static String getDefaultAppWidgetLocalPath(Context context, String appId) throws Exception {
        if (TextUtils.isEmpty(appId)) {
            throw new Exception("获取Weex文件本地存储时，appId为空");
        }
        return getDefaultWeexInstallDir(context) + File.separator + appId + File.separator + UpdateFileCache.WEEX_DIST_DIR;
    }

    /**
     * Checks only top-level entries of the weex directory. Zip files, and apk files older than one
     * hour, are deleted. appId is not used, and errors are only printed.
     */
    public static void cleanCache(Context context, String appId) {
        try {
            String targetDirPath = context.getDir(INSTALL_ROOT, Context.MODE_PRIVATE).getAbsolutePath();
            File targetDir = new File(targetDirPath);
            if (targetDir.exists() && targetDir.isDirectory()) {
                for (File file : targetDir.listFiles()) {
                    // endsWith matches the letters alone, so a name such as "backupzip" with no
                    // dot is also deleted.
                    if (file.getName().endsWith("zip")) {
                        file.delete();
                    } else {
                        if (file.getName().endsWith("apk")) {
                            // One hour in milliseconds is 3,600,000, so an apk last modified
                            // 3,600,001 ms ago or earlier is deleted.
                            int oneHour = 3600 * 1000;
                            if (System.currentTimeMillis() - file.lastModified() > oneHour) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
