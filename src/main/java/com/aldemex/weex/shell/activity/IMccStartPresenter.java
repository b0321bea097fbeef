/*
 * Start-screen steps: install a pending upgrade package, set up the chosen debug or default mode,
 * then supply the Weex start page URL.
 */
package com.aldemex.weex.shell.activity;

public interface IMccStartPresenter {

    /***
     * 检查完全卸载安装包
     */
    void checkUninstallPackage();


    /***
     * 判断和初始化SDCard调试数据
     */
    boolean startDevSDCardModel();

    /***
     * 初始化默认配置
     */
    boolean startDevDefaultModel();

    /***
     * 远程调试模式
     */
    boolean startDevRemoteModel();

    /***
     * 启动Weex 的页面
     */
    String getWeexStartPage();

}
