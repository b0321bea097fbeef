/*
 * Wraps android.util.Log behind a static debug switch: i and d log only while isDebug is set,
 * which starts true, and e always logs.
 */
package com.aldemex.plugin.update.util;

import android.util.Log;

/**
 * 日志
 */
@Deprecated
public class KLog {
    /**
     * One process-wide flag, so setDebug changes it for every caller.
     */
    @Deprecated
    private static boolean isDebug = true;

    @Deprecated
    public static boolean isDebug() {
        return isDebug;
    }

    @Deprecated
    public static void setDebug(boolean isDebug) {
        KLog.isDebug = isDebug;
    }

    @Deprecated
    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }

    }

    @Deprecated
    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }

    }

    @Deprecated
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
