package com.aldemex.plugin.update.impl;

import com.aldemex.plugin.update.module.UpdateLocalInfo;

/**
 * 插件安装情况回调
 */
public interface MCCInstallCallback {

    /**
     * 下载安装包过程中的回调
     *
     * @param currentSize 文件当前大小
     * @param totalSize   文件总大小
     */
    void downloadProgress(long currentSize, long totalSize);

    /**
     * 插件安装完成时调用
     *
     * @param info 升级包的基本信息
     */
    void installComplete(UpdateLocalInfo info);

    /**
     * 在开始之前的状态
     *
     * @param info 升级包的基本信息
     */
    void installNative(UpdateLocalInfo info);

    /**
     * 下载失败、或插件包解压失败时调用
     *
     * @param info 升级包的基本信息
     */
    void downloadFail(UpdateLocalInfo info);


    /**
     * 冷启动时停止插件安装
     *
     * @param info 升级包的基本信息
     */
    void stopInstall(UpdateLocalInfo info);


    /**
     * 是否显示默认通知
     */
    default boolean showDefaultNotification(long currentSize, long totalSize) {
        return true;
    }
}
