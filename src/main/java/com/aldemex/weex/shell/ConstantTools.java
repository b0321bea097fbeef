/*
 * Reads configuration strings by reflection from the BuildConfig class of a package named at
 * runtime and keeps them in one shared instance. init must run before any field is read. Until
 * then, or if BuildConfig cannot be loaded or instantiated, every field stays null. A field
 * missing from BuildConfig becomes an empty string instead.
 */
package com.aldemex.weex.shell;

import java.lang.reflect.Field;

/**
 * 获取父 App 的 BuildConfig 信息的工具
 * 需要在父 App 的 BuildConfig.java 里面配置下面字段
 */
class ConstantTools {
    private static ConstantTools instance;
    private static final Object lock = new Object();
    String mccId;

    String appName;
    String applicationId;
    String appVersionCode;
    String appVersionName;

    String debugRemotePath;
    String devDebug;
    String isOpenIconAndSplash;

    String isOpenPush;
    String packageEnv;
    String updateServerEnv;
    String versionLock;

    private ConstantTools() { }

    public static ConstantTools getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConstantTools();
                }
            }
        }
        return instance;
    }

    void init(String rootPackageName) {
        try {
            // The class name is the given package plus .BuildConfig, so com.example loads
            // com.example.BuildConfig. Any failure here is printed and leaves the remaining fields
            // unset.
            Class cls = Class.forName(rootPackageName + ".BuildConfig");
            Object obj = cls.newInstance();

            mccId = getStringValue(cls, obj, "mccId");

            debugRemotePath = getStringValue(cls, obj, "debugRemotePath");
            devDebug = getStringValue(cls, obj, "devDebug");
            isOpenIconAndSplash = getStringValue(cls, obj, "isOpenIconAndSplash");

            isOpenPush = getStringValue(cls, obj, "isOpenPush");
            packageEnv = getStringValue(cls, obj, "packageEnv");
            updateServerEnv = getStringValue(cls, obj, "updateServerEnv");
            versionLock = getStringValue(cls, obj, "versionLock");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getStringValue(Class cls, Object obj, String key) {
        try {
            Field field = cls.getField(key);
            // String.valueOf turns a null field value into the text null, and for a static field
            // the obj argument is ignored.
            return String.valueOf(field.get(obj));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

}
