package com.aldemex.plugin.update.util;

/**
 * 更新服务器环境
 */
public enum UpdateServerType {

    MCC_TEST,       // 测试环境
    MCC_PREP,       // 预发布环境
    MCC_RELEASE,    // 正式环境

    SERVER_TEST,    // 测试环境
    SERVER_PREP,    // 预发布环境
    SERVER_RELEASE  // 正式环境
}
