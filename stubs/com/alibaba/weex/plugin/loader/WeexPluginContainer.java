/*
 * Stand-in for the Weex plug-in loader (not served by any registry): only the members this app calls.
 */
package com.alibaba.weex.plugin.loader;

import android.content.Context;

/**
 * Loads no plug-ins: the app registers its modules with WXSDKEngine itself.
 */
public class WeexPluginContainer {
    public static void loadAll(Context context) {
    }
}
