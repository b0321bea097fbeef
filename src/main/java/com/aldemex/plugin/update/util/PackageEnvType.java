package com.aldemex.plugin.update.util;

public enum PackageEnvType {

    @Deprecated ENV_DEV,                // 开发环境
    @Deprecated ENV_TEST,               // 测试环境
    @Deprecated ENV_RELEASE,            // 正式环境

    // new ----------------------------------
    PACKAGE_DEV,    // 开发环境
    PACKAGE_TEST,   // 测试环境
    PACKAGE_UAT,
    PACKAGE_RELEASE // 正式包
}
