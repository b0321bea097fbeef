/*
 * Checks at runtime whether the app holds every permission in a set, with ready-made sets for
 * storage and the camera; one lazily created instance is shared through getInstance.
 */
package org.solmera.plugin.QR;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * 运行时权限检查
 */
public class PermissionManager {

    /** 存储权限 */
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** 相机权限 */
    public static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    private static PermissionManager instance;

    private PermissionManager() {
    }

    /**
     * Synchronized so that two threads making the first call at once still get a single instance.
     */
    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * 检查权限是否全部已授予；M 以下安装时即已授予，不做运行时检查
     *
     * @param context
     * @param permissions
     * @return true 全部已授予
     */
    public boolean checkPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Reached only from M up, so a null context or array fails the check there while below M
        // it still passes.
        if (context == null || permissions == null) {
            return false;
        }
        // Stops at the first permission not granted; an empty array skips the loop and counts as
        // fully granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
