/*
 * On Android P and later, reaches this process's ActivityThread by reflection and marks its
 * hidden-API warning as already shown; earlier versions are left untouched.
 */
package com.aldemex.weex.shell.util;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 关闭 Android P 调用隐藏 API 时弹出的兼容性警告对话框
 */
public class CloseAndroidPDialogUtils {

    public static void closeAndroidPDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            // currentActivityThread is static, so it is invoked below with a null receiver.
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
