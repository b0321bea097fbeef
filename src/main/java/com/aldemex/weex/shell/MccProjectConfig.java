/*
 * Turns the strings that ConstantTools read into typed values, so its init must have run first.
 * Flags use Boolean.parseBoolean, which yields false for null, empty or any text other than true
 * in any letter case. Both debug modes also require packageEnv to be exactly dev.
 */
package com.aldemex.weex.shell;

public class MccProjectConfig {
    /**
     * 获取应用对应的唯一id
     *
     * @return
     */
    public static String getAppId() {
        return ConstantTools.getInstance().mccId;
    }

    /**
     * 远程debug地址
     *
     * @return
     */
    public static String getRemoteDebugUrl() {
        return ConstantTools.getInstance().debugRemotePath;
    }

    /**
     * 是否开远程debug sdcard存储的模式
     *
     * @return
     */
    public static boolean isDevDebugSDCardModel() {
        // The constant goes first in equals, so a null devDebug simply gives false.
        return isPackageDev() && "2".equals(ConstantTools.getInstance().devDebug);
    }

    /**
     * 是否开远程debug 远程模式
     *
     * @return
     */
    public static boolean isDevDebugRemoteModel() {
        return isPackageDev() && "3".equals(ConstantTools.getInstance().devDebug);
    }

    /**
     * 是否打开icon和splash
     *
     * @return
     */
    public static boolean isDisplaySplash() {
        return Boolean.parseBoolean(ConstantTools.getInstance().isOpenIconAndSplash);
    }

    /**
     * 是否使用jpush功能
     *
     * @return
     */
    public static boolean isUseJPush() {
        return Boolean.parseBoolean(ConstantTools.getInstance().isOpenPush);
    }

    /**
     * 判断是否是开发环境
     *
     * @return
     */
    private static boolean isPackageDev() {
        return "dev".equals(ConstantTools.getInstance().packageEnv);
    }
}
