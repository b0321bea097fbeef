package com.aldemex.test.debug;

/**
 * A parent app's BuildConfig as MccProjectConfig reads it, in a dev package whose debug mode a
 * test sets.
 */
public final class BuildConfig {
    public static String devDebug = "1";
    public static final String packageEnv = "dev";
    public static final String mccId = "DEBUG_APP";
    public static final String isOpenIconAndSplash = "false";
    public static final String debugRemotePath = "http://127.0.0.1:9/remote/index.js";
}
