/*
 * Builds paths for a project's Weex files inside the app's private "weex" directory, one "widget"
 * subfolder per project ID.
 */
package com.aldemex.weex.util;

import android.content.Context;

import java.io.File;

public class FileCache {
    private static final String INSTALL_ROOT = "weex";
    private static final String INSTALL_DIR = "widget";
    public static final String WEEX_DIST_DIR = "dist";

    public static String getWeexInstallDir(Context context, String projectID) {
        File cacheRoot = context.getDir(INSTALL_ROOT, Context.MODE_PRIVATE);
        return cacheRoot.getAbsolutePath() + File.separator + INSTALL_DIR + File.separator + projectID;
    }

    /**
     * Example: project "p1" gives <weex dir>/widget/p1/dist.
     */
    public static String getWeexFilePath(Context context, String projectID) {
        return getWeexInstallDir(context, projectID) + File.separator +  WEEX_DIST_DIR;
    }

}
