/*
 * Stand-in for the Weex SDK (not served by any registry): only the members this app calls.
 */
package com.taobao.weex;

import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.adapter.IWXAccessibilityRoleAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.adapter.IWXJSExceptionAdapter;
import com.taobao.weex.adapter.IWXUserTrackAdapter;

/**
 * Holds the adapters of the last initialize and runs work on the main thread.
 */
public class WXSDKManager {
    private static final WXSDKManager instance = new WXSDKManager();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private InitConfig config = new InitConfig.Builder().build();
    private IWXAccessibilityRoleAdapter accessibilityRoleAdapter;

    public static WXSDKManager getInstance() {
        return instance;
    }

    void setInitConfig(InitConfig config) {
        this.config = config;
    }

    public void postOnUiThread(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }

    public IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return config.getImgAdapter();
    }

    public IWXJSExceptionAdapter getIWXJSExceptionAdapter() {
        return config.getJSExceptionAdapter();
    }

    public IWXUserTrackAdapter getIWXUserTrackAdapter() {
        return config.getUtAdapter();
    }

    public void setAccessibilityRoleAdapter(IWXAccessibilityRoleAdapter adapter) {
        this.accessibilityRoleAdapter = adapter;
    }
}
