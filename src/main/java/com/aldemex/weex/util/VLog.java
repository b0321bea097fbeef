package com.aldemex.weex.util;

import android.util.Log;

/**
 * Weex core log, written only while debug is on.
 */
public class VLog {

    private static final String TAG = "WeexCore";

    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        VLog.debug = debug;
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
