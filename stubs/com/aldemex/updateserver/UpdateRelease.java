/*
 * Stand-in for the update server (the maker's update service is not reachable here): one entry of
 * the release list of UpdateServer. Own code, for tests and the start run.
 */
package com.aldemex.updateserver;

/**
 * One release the stand-in update server offers. The codes mean what
 * com.aldemex.plugin.update.module.UpdateServerInfo writes down: pkgType "0" APK / "1" Weex zip;
 * method 1 silent / 2 prompt / 3 forced; completeTrigger 1 install now / 2 at the next start;
 * networkRequire 1 any network / 2 WIFI only.
 */
public class UpdateRelease {
    public String appId;
    public String envType;
    public String version;
    public String pkgType = "1";
    /** Name of the package file in the server's package folder. */
    public String file;
    public int method = 2;
    public int completeTrigger = 1;
    public int networkRequire = 1;
    public int strategyTrigger = 1;
    public String info = "";
    public String updateHints = "";
}
