/*
 * Builds an update-check result from the server's JSON data object and exposes it read-only.
 * parseFromJson is the only place fields get set. Every field is read with org.json's opt methods,
 * so a missing or mistyped key yields a default instead of an exception.
 */
package com.aldemex.plugin.update.module;

import org.json.JSONObject;

/**
 * 服务器上的升级包信息（checkUpdate 返回的 data）
 * <p>
 * 各字段的代码，客户端与服务器同一含义：
 * <ul>
 * <li>pkgType：升级包类型，"0" 原生安装包（apk），"1" Weex 资源包（zip）；
 * 保存到本地时分别记为 {@link UpdateLocalInfo} 的 pkgType 1 和 2</li>
 * <li>method：更新策略，1 静默更新（不提示，直接下载），2 提示更新（弹窗，可以稍后），
 * 3 强制更新（弹窗，不能稍后）</li>
 * <li>completeTrigger：下载完成后的安装时机，1 立即安装，2 下次启动时安装（仅 Weex 资源包）</li>
 * <li>networkRequire：下载所需网络，1 任意网络，2 仅 WIFI</li>
 * <li>strategyTrigger：策略触发方式，服务器原样下发，客户端只转交给页面</li>
 * <li>updated：是否有新版本，false 时其余字段无意义</li>
 * </ul>
 */
public class UpdateServerInfo {
    private String id;
    private String version;
    private String info;
    private String updateHints;
    private String appUrl;
    private String pkgMD5;
    private String pkgType;
    private long pkgFileSize;
    private boolean updated;
    private int method;
    private int strategyTrigger;
    private int completeTrigger;
    private int networkRequire;

    /**
     * @param json checkUpdate 返回的 data，为 null 时返回 null
     */
    public static UpdateServerInfo parseFromJson(JSONObject json) {
        // Null in, null out, so callers can pass an absent data object straight through.
        if (json == null) {
            return null;
        }
        UpdateServerInfo info = new UpdateServerInfo();
        // optString gives "" for a missing key, so the string fields are never null after parsing.
        info.id = json.optString("id");
        info.version = json.optString("version");
        info.info = json.optString("info");
        info.updateHints = json.optString("updateHints");
        info.appUrl = json.optString("appUrl");
        info.pkgMD5 = json.optString("pkgMD5");
        info.pkgType = json.optString("pkgType");
        // Missing or non-numeric values read as 0 for the long and int fields. updated reads as
        // false, which means no new version.
        info.pkgFileSize = json.optLong("pkgFileSize");
        info.updated = json.optBoolean("updated");
        info.method = json.optInt("method");
        info.strategyTrigger = json.optInt("strategyTrigger");
        info.completeTrigger = json.optInt("completeTrigger");
        info.networkRequire = json.optInt("networkRequire");
        return info;
    }

    /**
     * Weex 资源包
     */
    public boolean isPatch() {
        // Compares strings, so a numeric 1 in the JSON still matches, because optString renders it
        // as "1". "0" or any other value counts as a native package.
        return "1".equals(pkgType);
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getInfo() {
        return info;
    }

    public String getUpdateHints() {
        return updateHints;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getPkgMD5() {
        return pkgMD5;
    }

    public String getPkgType() {
        return pkgType;
    }

    public long getPkgFileSize() {
        return pkgFileSize;
    }

    public boolean isUpdated() {
        return updated;
    }

    public int getMethod() {
        return method;
    }

    public int getStrategyTrigger() {
        return strategyTrigger;
    }

    public int getCompleteTrigger() {
        return completeTrigger;
    }

    public int getNetworkRequire() {
        return networkRequire;
    }
}
