/*
 * Wraps one SharedPreferences file in a cached instance tied to the application context. It also
 * stores the last Weex resource version under a fixed key. getInstance rebuilds the cached wrapper
 * only when a different application context arrives. saveLastVersion goes through that wrapper and
 * writes synchronously.
 */
package com.aldemex.plugin.update.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地键值存储，壳工程和升级插件共用一个文件，
 * 升级插件保存的版本号就是启动页读取的版本号
 */
public class SharedPreferencesHelper {
    private static final String FILE_NAME = "mcc_shared_preferences";
    private static final String KEY_MAIN_APP_LAST_VERSION = "KEY_MAIN_APP_LAST_VERSION";
    private static SharedPreferencesHelper instance;

    private final Context context;
    private final SharedPreferences preferences;

    private SharedPreferencesHelper(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 按应用的 Context 取实例
     */
    public static SharedPreferencesHelper getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        SharedPreferencesHelper helper = instance;
        // Rebuilt when no wrapper exists yet, or when the application context object differs from
        // the cached one.
        if (helper == null || helper.context != appContext) {
            helper = new SharedPreferencesHelper(appContext);
            instance = helper;
        }
        return helper;
    }

    /**
     * 保存当前 Weex 资源的版本号
     */
    public static void saveLastVersion(Context context, String version) {
        // Uses putString, which calls commit, so the version is already written to storage when
        // this returns.
        getInstance(context).putString(KEY_MAIN_APP_LAST_VERSION, version);
    }

    /**
     * @return 没有时返回 ""
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * 同步写入
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * 异步写入
     */
    public void putStringApply(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
