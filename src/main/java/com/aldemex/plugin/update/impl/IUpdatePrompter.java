package com.aldemex.plugin.update.impl;

import com.aldemex.plugin.update.module.UpdateServerInfo;

/**
 * 检查升级结果的提示
 */
public interface IUpdatePrompter {

    /**
     * 服务器上有新版本
     *
     * @param info 服务器上的升级包信息
     */
    void update(UpdateServerInfo info);

    /**
     * 无需升级，或检查失败
     */
    void ignore();
}
