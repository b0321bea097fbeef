/*
 * Stand-in for the Weex SDK (not served by any registry): only the members this app calls.
 */
package com.taobao.weex.utils;

import android.util.Log;

public class WXLogUtils {
    public static void eTag(String tag, Throwable e) {
        Log.e(tag, "", e);
    }
}
