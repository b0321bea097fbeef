/*
 * Stand-in for the Weex SDK (not served by any registry): only the members this app calls.
 */
package com.taobao.weex;

import android.app.Application;
import android.text.TextUtils;

import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Engine start and the table of module names that page scripts may call.
 */
public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();
    private static IActivityNavBarSetter activityNavBarSetter;

    public static void initialize(Application application, InitConfig config) {
        WXEnvironment.sApplication = application;
        WXSDKManager.getInstance().setInitConfig(config);
    }

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        if (TextUtils.isEmpty(moduleName) || moduleClass == null) {
            throw new WXException("Invalid module: " + moduleName + " " + moduleClass);
        }
        synchronized (modules) {
            modules.put(moduleName, moduleClass);
        }
        return true;
    }

    static Class<? extends WXModule> getModuleClass(String moduleName) {
        synchronized (modules) {
            return modules.get(moduleName);
        }
    }

    public static IActivityNavBarSetter getActivityNavBarSetter() {
        return activityNavBarSetter;
    }
}
