package com.ralvalor.cryptoappkit.domain.operator.crypt;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * @description: Represents a collections of cryptographic operations.
 * 加密操作接口
 **/
public interface CryptOperator {

    /**
     * sm4 cbc 加密
     *
     * @param sm4Key  sm4密钥
     * @param orgData 原始数据
     * @param sm4IV   sm4CBC初始向量
     * @return 返回加密结果
     */
    byte[] sm4Encrypt(byte[] sm4Key, byte[] orgData, byte[] sm4IV);

    /**
     * sm4 cbc 加密
     *
     * @param sm4Key            sm4 密钥
     * @param fileInputStream   文件输入流
     * @param fileOutputStream  文件输出流
     * @param sm4IV             sm4 cbc 初始向量
     * @return 加密是否成功
     */
    boolean sm4Encrypt(byte[] sm4Key, FileInputStream fileInputStream, FileOutputStream fileOutputStream, byte[] sm4IV);

    /**
     * sm4 cbc 解密
     *
     * @param sm4Key      sm4 密钥
     * @param cipherText  密文
     * @param sm4IV       sm4 cbc 初始向量
     * @return 解密结果
     */
    byte[] sm4Decrypt(byte[] sm4Key, byte[] cipherText, byte[] sm4IV);

    /**
     * sm4 cbc 解密
     *
     * @param sm4Key            sm4 密钥
     * @param fileInputStream   文件输入流
     * @param fileOutputStream  文件输出流
     * @param sm4IV             sm4 cbc 初始向量
     * @return 解密是否成功
     */
    boolean sm4Decrypt(byte[] sm4Key, FileInputStream fileInputStream, FileOutputStream fileOutputStream, byte[] sm4IV);

    /**
     * hmac sm3 加密
     *
     * @param hmacSm3Key  hamc密钥
     * @param data        待加密数据
     * @return 加密数据结果
     */
    byte[] hmacSM3(byte[] hmacSm3Key, byte[] data);

    /**
     * hmac sm3 加密
     *
     * @param hmacSm3Key        hmac 密钥
     * @param fileInputStream   文件输入流
     * @return 加密结果
     */
    byte[] hmacSM3(byte[] hmacSm3Key, FileInputStream fileInputStream);

    /**
     * sm3 摘要
     *
     * @param data 待摘要数据
     * @return 摘要结果
     */
    byte[] sm3(byte[] data);

    /**
     * sm3 摘要
     *
     * @param fileInputStream  文件输入流
     * @return 摘要结果
     */
    byte[] sm3(FileInputStream fileInputStream);
}
