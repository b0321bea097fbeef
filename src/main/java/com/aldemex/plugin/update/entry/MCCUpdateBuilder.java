/*
 * Collects update settings on one shared builder and turns them into an UpdateInitiator.
 * newBuilder creates the instance only on its first call and keeps that first Context; later calls
 * return the same object. Server and package environment can each be given as an enum or a string;
 * build resolves the server domain, appends the check-update path, picks an environment string and
 * derives the UDID from the context and appId. serverDomain and envTypeString are static and
 * public, so they keep their last values and other classes can read them.
 */
package com.aldemex.plugin.update.entry;

import android.content.Context;
import android.text.TextUtils;

import com.aldemex.plugin.update.util.PackageEnvType;
import com.aldemex.plugin.update.util.UDIDTools;
import com.aldemex.plugin.update.util.UpdateFileCache;
import com.aldemex.plugin.update.util.UpdateServerType;

public class MCCUpdateBuilder {
    private static final String SERVER_TYPE_TEST = "test";
    private static final String SERVER_TYPE_PRE = "prep";
    private static final String SERVER_TYPE_RELEASE = "prod";
    private static final String PACKAGE_ENV_TYPE_DEV = "dev";
    private static final String PACKAGE_ENV_TYPE_TEST = "test";
    private static final String PACKAGE_ENV_TYPE_RELEASE = "prod";
    /**
     * The single shared builder; the private constructor means newBuilder is the only place one is
     * created.
     */
    private static MCCUpdateBuilder builder;
    /**
     * Updated by setUpdateServerType(String) and again by every build call.
     */
    public static String serverDomain;
    public static String envTypeString;
    private String appId;
    private String appVersion;
    private PackageEnvType envType;
    private boolean isDebug;
    private Context context;
    private String unzipLocalPath;
    private String versionLock;
    private UpdateServerType serverType;
    private String serverTypeString;
    private boolean isDefine;

    private MCCUpdateBuilder() {
    }

    /**
     * Not synchronized, and the context argument is ignored once the builder exists.
     */
    public static MCCUpdateBuilder newBuilder(Context context) {
        if (builder == null) {
            builder = new MCCUpdateBuilder();
            builder.context = context;
        }
        return builder;
    }

    public static MCCUpdateBuilder getBuilder() {
        return builder;
    }

    /**
     * 添加应用ID
     */
    public MCCUpdateBuilder setAppId(String appId) {
        this.appId = appId;
        try {
            // builder and this are the same object, since only newBuilder creates one; the default
            // path is set only when none is set yet, and a later setInstallPath still replaces it.
            if (TextUtils.isEmpty(builder.unzipLocalPath)) {
                //如果解压路径为空则使用默认路径
                builder.unzipLocalPath = UpdateFileCache.getDefaultAppWidgetLocalPath(context, builder.appId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public MCCUpdateBuilder setVersion(String version) {
        this.appVersion = version;
        return this;
    }

    public MCCUpdateBuilder setUpdateServerType(UpdateServerType type) {
        this.serverType = type;
        return this;
    }

    public MCCUpdateBuilder setPackageEnvType(PackageEnvType type) {
        this.envType = type;
        return this;
    }

    public MCCUpdateBuilder setUpdateServerType(String serverType) {
        this.serverTypeString = serverType;
        // Resolved right away so serverDomain is readable before build is called.
        serverDomain = chooseServerDomain();
        return this;
    }

    /**
     * 设置包环境类型 开发，测试，生产
     */
    public MCCUpdateBuilder setPackageEnvType(String envType) {
        // Stored in the static field rather than per instance, so it is shared and never cleared.
        envTypeString = envType;
        return this;
    }

    /**
     * 是否是调试模式
     */
    public MCCUpdateBuilder setDebug(boolean debug) {
        isDebug = debug;
        return this;
    }

    public MCCUpdateBuilder setInstallPath(String unzipLocalPath) {
        this.unzipLocalPath = unzipLocalPath;
        return this;
    }

    public MCCUpdateBuilder setVersionLock(String versionLock) {
        this.versionLock = versionLock;
        return this;
    }

    public UpdateInitiator build() {
        UpdateInitiator update = new UpdateInitiator();
        update.setAppId(appId);
        update.setAppVersion(appVersion);
        update.setUnzipLocalPath(unzipLocalPath);
        update.setVersionLock(versionLock);
        update.setUDID(UDIDTools.getCustomDevicesId(context, appId));
        serverDomain = chooseServerDomain();
        // The domain must end with a slash, because the path is appended directly; this also holds
        // for a value taken from the system property.
        update.setServerUrl(serverDomain + "appservice/appVersion/checkUpdate");
        // Dev is checked before test and test before release; if none match, the raw envTypeString
        // is passed through, even when null or unrecognised.
        if (isPackageDev()) {
            update.setEnvType(PACKAGE_ENV_TYPE_DEV);
        } else if (isPackageTest()) {
            update.setEnvType(PACKAGE_ENV_TYPE_TEST);
        } else if (isPackageRelease()) {
            update.setEnvType(PACKAGE_ENV_TYPE_RELEASE);
        } else {
            update.setEnvType(envTypeString);
        }
        return update;
    }

    /**
     * 选择服务域名
     */
    private String chooseServerDomain() {
        // 系统属性 mcc.update.server 设置时，用它代替下面的地址（如本机的更新服务）
        String serverSetting = System.getProperty("mcc.update.server");
        // A non-empty mcc.update.server property overrides every enum and string setting.
        if (!TextUtils.isEmpty(serverSetting)) {
            return serverSetting;
        }
        String mccTestServer = "http://10.240.206.100/";
        String mccPrepServer = "http://172.31.1.151/";
        String mccRelaseServer = "https://release-server.example/";
        // Checks run in the order test, prep, release, and anything unmatched falls back to the
        // test server; with serverType MCC_RELEASE and serverTypeString "test", the test server
        // wins because it is checked first.
        return isTestServer() || SERVER_TYPE_TEST.equals(serverTypeString) ? mccTestServer : isPreServer() || SERVER_TYPE_PRE.equals(serverTypeString) ? mccPrepServer : isReleaseServer() || SERVER_TYPE_RELEASE.equals(serverTypeString) ? mccRelaseServer : mccTestServer;
    }

    /**
     * Only stored and returned here; build does not read it.
     */
    public boolean isDefine() {
        return isDefine;
    }

    public MCCUpdateBuilder setDefine(boolean define) {
        isDefine = define;
        return this;
    }

    private boolean isTestServer() {
        // Two enum constants or the string form select the test server; the prep and release
        // checks below follow the same pattern.
        return serverType == UpdateServerType.MCC_TEST || serverType == UpdateServerType.SERVER_TEST || SERVER_TYPE_TEST.equals(serverTypeString);
    }

    private boolean isPreServer() {
        return serverType == UpdateServerType.MCC_PREP || serverType == UpdateServerType.SERVER_PREP || SERVER_TYPE_PRE.equals(serverTypeString);
    }

    private boolean isReleaseServer() {
        return serverType == UpdateServerType.MCC_RELEASE || serverType == UpdateServerType.SERVER_RELEASE || SERVER_TYPE_RELEASE.equals(serverTypeString);
    }

    private boolean isPackageDev() {
        // Each package check accepts either of two enum constants or the matching string; the test
        // and release checks below follow the same pattern.
        return envType == PackageEnvType.ENV_DEV || envType == PackageEnvType.PACKAGE_DEV || PACKAGE_ENV_TYPE_DEV.equals(envTypeString);
    }

    private boolean isPackageTest() {
        return envType == PackageEnvType.ENV_TEST || envType == PackageEnvType.PACKAGE_TEST || PACKAGE_ENV_TYPE_TEST.equals(envTypeString);
    }

    private boolean isPackageRelease() {
        return envType == PackageEnvType.ENV_RELEASE || envType == PackageEnvType.PACKAGE_RELEASE || PACKAGE_ENV_TYPE_RELEASE.equals(envTypeString);
    }
}
