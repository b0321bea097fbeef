package com.aldemex.weex.util;

/**
 * Weex core log switch: holds the debug flag that WeexCoreManager.setDebug sets.
 */
public class VLog {

    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        VLog.debug = debug;
    }
}
