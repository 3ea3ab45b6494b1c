package com.ralvalor.cryptoappkit.domain.operator.keymanage;

import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;

import java.util.List;

/**
 * @description: 密钥管理接口
 **/
public interface KeyManageOperator {


    /**
     * 获取密钥信息
     *
     * @return 密钥信息
     */
    List<KeyInfo> initKey();

    /**
     * 读取密钥文件
     *
     * @param length 读取长度
     * @return 密钥密文数据
     */
    byte[] readFile(int length);

    /**
     * 用户类密钥恢复
     *
     * @param cipherText  密文
     * @return  pfxBytes
     */
    byte[] sm2Decrypt(byte[] cipherText);

    byte[] getSM4KeyAndHMacKey(byte[] pfxBytes);
}
