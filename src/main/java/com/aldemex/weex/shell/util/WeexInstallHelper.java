/*
 * Tracks which app version the Weex cache was built from and rebuilds the cache from bundled
 * assets. The stored last version is compared with the installed app's versionName to judge
 * whether the cache is current. Copying walks the assets dist tree recursively into the app's Weex
 * cache path.
 */
package com.aldemex.weex.shell.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.aldemex.plugin.update.util.MCCUpdateUtils;
import com.aldemex.plugin.update.util.SharedPreferencesHelper;
import com.aldemex.weex.util.FileCache;

import java.io.File;
import java.io.IOException;

/**
 * Weex 资源安装类
 */

public class WeexInstallHelper {

    public static void saveLastVersion(Context context, String version) {
        SharedPreferencesHelper.getInstance(context).putString("KEY_MAIN_APP_LAST_VERSION", version);
    }

    public static String getLastVersion(Context context) {
        // Null when no version has been saved yet, as on a first start.
        return SharedPreferencesHelper.getInstance(context).getString("KEY_MAIN_APP_LAST_VERSION", null);
    }

    public static void deleteCacheFile(Context context, String appId) {
        String cacheFile = FileCache.getWeexFilePath(context, appId);
        File file = new File(cacheFile);
        FileIOUtils.deleteFileSafely(file);
    }

    /**
     * Returns false when the copy fails, e.g. on a full disk.
     */
    public static boolean copyAssetsToCache(Context context, String appId) {
        try {
            String sourceDir = "dist";
            String cacheFileDir = FileCache.getWeexFilePath(context, appId);
            copyFilesFromAssets(context, sourceDir, cacheFileDir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean cacheFileIsNew(Context context) {
        String assetsVersion = getAppVersionName(context);
        String cacheVersion = getLastVersion(context);
        // compare >= 0 means the saved version is equal to or newer than the app's, so equal
        // versions keep the cache.
        int compare = MCCUpdateUtils.compareVersion(cacheVersion, assetsVersion);
        Logger.i("比较两个版本号  assets：" + assetsVersion + " cache:" + cacheVersion + " cache > assets ?----> compare:" + compare);
        return compare >= 0;
    }

    private static void copyFilesFromAssets(Context context, String assetsPath, String newPath) throws IOException {
        // An asset that lists children is a directory: it is recreated and each child is copied,
        // while an entry with no children is copied as a file. Example: dist/pages/a.js ends up at
        // cacheDir/pages/a.js.
        String[] fileNames = context.getAssets().list(assetsPath);
        if (fileNames.length > 0) {
            File file = new File(newPath);
            file.mkdirs();
            for (String fileName : fileNames) {
                copyFilesFromAssets(context, assetsPath + "/" + fileName, newPath + "/" + fileName);
            }
        } else {
            // writeInputStream closes the asset stream itself.
            FileIOUtils.writeInputStream(context.getAssets().open(assetsPath), newPath);
        }

    }

    public static String getAppVersionName(Context context) {
        // Null if the package name is empty or not found, or if the package has no versionName.
        String versionName = null;
        String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    versionName = packageInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }
}
