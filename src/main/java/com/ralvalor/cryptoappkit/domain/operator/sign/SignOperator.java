package com.ralvalor.cryptoappkit.domain.operator.sign;

import java.io.FileInputStream;

/**
 * @description: Consists of operations that represent functions in a project.
 * 签名操作接口
 **/
public interface SignOperator {

    /**
     * sm2 证书签名
     *
     * @param data 原始数据
     * @return 签名数据
     */
    byte[] sm2Sign(byte[] data);

    /**
     * sm2签名
     *
     * @param  fileInputStream 待签名文件输入流
     * @return 签名数据
     */
    byte[] sm2Sign(FileInputStream fileInputStream);

    /**
     * sm2签名验证
     *
     * @param fileInputStream   原始数据文件输入流
     * @param sign              签名数据
     * @return 验证结果
     */
    boolean sm2SignVerity(FileInputStream fileInputStream, byte[] sign);

    /**
     * sm2验证签名
     *
     * @param data  原始数据
     * @param sign  签名数据
     * @return 验证结果
     */
    boolean sm2SignVerity(byte[] data, byte[] sign);

    /**
     * 验证签名
     *
     * @param cert                   证书Base64格式
     * @param data                   原始数据
     * @param sign                   签名数据
     * @param signedByCardManager    签名是否由卡管系统生成
     * @return 验证结果
     */
    boolean sm2SignVerity(String cert, byte[] data, byte[] sign, boolean signedByCardManager);
}
