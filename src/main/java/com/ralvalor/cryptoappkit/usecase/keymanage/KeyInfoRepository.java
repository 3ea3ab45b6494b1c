/*
 * Declares the single hook through which key information produced by key initialization is handed
 * off for backup storage.
 */
package com.ralvalor.cryptoappkit.usecase.keymanage;

import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;

import java.util.List;

public interface KeyInfoRepository {

    /**
     * 备份密钥信息存储接口
     *
     * @param keyInfoList 密钥信息
     */
    void backupKey(List<KeyInfo> keyInfoList);
}
