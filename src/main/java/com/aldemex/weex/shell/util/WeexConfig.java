/*
 * Process-wide holder for where the Weex start page is served from. The start screen picks assets
 * or cache through initAssetsCache and later marks setup done with initComplete, possibly from a
 * background thread. getStartPage then builds the URL for the chosen source through
 * WeexCoreManager.
 */
package com.aldemex.weex.shell.util;

import android.content.Context;

import com.aldemex.weex.WeexCoreManager;
import com.aldemex.weex.shell.MccProjectConfig;

/**
 * Weex配置类
 */

public class WeexConfig {
    private static WeexConfig config;

    private static final Object lock = new Object();

    private final String WEEX_START_PAGE_NAME = "index.js";

    /**
     * Assets until initAssetsCache says otherwise.
     */
    private int sourceType = SOURCE_TYPE_ASSETS;

    private boolean init = false;

    public static WeexConfig getInstance() {
        // The lock guards lazy creation, so concurrent first calls share one instance.
        synchronized (lock) {
            if (config == null) {
                config = new WeexConfig();
            }
        }
        return config;
    }


    private WeexConfig() {

    }

    private static final int SOURCE_TYPE_ASSETS = 0;//使用assets 模式
    private static final int SOURCE_TYPE_CACHE = 1;//使用缓存模式

    public void initAssetsCache(boolean useAssets) {//初始化使用assets资源还是 缓存资源
        sourceType = useAssets ? SOURCE_TYPE_ASSETS : SOURCE_TYPE_CACHE;
    }

    public void initComplete() {//标记初始化操作已完成
        init = true;
    }

    public boolean isInitComplete() {
        return init;
    }

    public String getStartPage(Context context) {
        return getStartPage(context, sourceType);
    }


    public String getCacheStartPage(Context context) {
        // Always the cache URL, whatever sourceType is, so callers can check whether a cached
        // index.js exists before choosing.
        return getStartPage(context, SOURCE_TYPE_CACHE);
    }

    private String getStartPage(Context context, int type) {
        switch (type) {
            case SOURCE_TYPE_ASSETS:
                return WeexCoreManager.getAssessURL(WEEX_START_PAGE_NAME);
            case SOURCE_TYPE_CACHE:
                return WeexCoreManager.getCacheUrl(context, WEEX_START_PAGE_NAME, MccProjectConfig.getAppId());
            // An unknown type falls back to assets.
            default:
                return WeexCoreManager.getAssessURL(WEEX_START_PAGE_NAME);
        }
    }

    public final String getSDCardStartPage() {
        return WeexCoreManager.getSdCardURL(WEEX_START_PAGE_NAME);
    }

    public final String getRemoteStartPage() {
        return MccProjectConfig.getRemoteDebugUrl();
    }
}
