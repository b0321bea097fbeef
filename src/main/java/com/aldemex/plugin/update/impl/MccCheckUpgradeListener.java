package com.aldemex.plugin.update.impl;

import com.aldemex.plugin.update.module.UpdateServerInfo;

/**
 * 手动检查升级的回调
 */
public interface MccCheckUpgradeListener {

    /**
     * @param info 服务器上的升级包信息，无需升级或检查失败时为 null
     */
    void onCheckUpgrade(UpdateServerInfo info);
}
