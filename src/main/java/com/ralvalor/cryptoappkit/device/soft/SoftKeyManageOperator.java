/*
 * Generates and persists the software device's SM4 and HMAC-SM3 keys, protecting them with the
 * encryption certificate's SM2 key pair held in KeyCache. initKey creates fresh keys, writes the
 * SM2 ciphertext plus an SM3 digest to a fixed file under the configured key path, caches the
 * plain keys and returns one KeyInfo describing them. readFile returns that file's bytes for a
 * later load, and the decrypt methods recover the keys with the cached private key. The encryption
 * P12Info must already be in KeyCache before initKey or either decrypt method runs.
 */
package com.ralvalor.cryptoappkit.device.soft;

import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyCache;
import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.operator.keymanage.KeyManageOperator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

public class SoftKeyManageOperator implements KeyManageOperator {

    private static final SoftKeyManageOperator softKeyManageOperator = new SoftKeyManageOperator();

    public static SoftKeyManageOperator getInstance() {
        return softKeyManageOperator;
    }

    /**
     * 存储文件的名字
     */
    private static final String KEY_FILE_NAME = "softKey.txt";

    /**
     * Both fields are captured when the singleton is created during class initialization.
     */
    CryptoAppKitProperties.Soft soft = CryptoAppKitProperties.getInstance().getSoft();
    KeyCache keyCache = KeyCache.getInstance();

    /**
     * The plain key block is 48 bytes, 16 for SM4 followed by 32 for HMAC-SM3; its 32-byte SM3
     * digest is appended after the SM2 ciphertext, so the last 32 bytes of the file are that
     * digest. Each call overwrites the previous file.
     */
    @Override
    public List<KeyInfo> initKey() {
        //生成sm4密钥
        byte[] sm4Key = SoftOperatorUtil.genRandom(16);
        //生成hmac_sm3密钥
        byte[] hmacSm3Key = SoftOperatorUtil.genRandom(32);
        //密钥汇聚
        byte[] sm4KeyAndHmacSm3Key = ArrayUtils.addAll(sm4Key, hmacSm3Key);
        //sm2加密
        byte[] sm2Key = SoftOperatorUtil.sm2Encrypt(keyCache.getEncP12Info().getPubKey(), sm4KeyAndHmacSm3Key);
        //sm3摘要值
        byte[] sm3 = SoftOperatorUtil.sm3(sm4KeyAndHmacSm3Key);
        //密钥文件内容 = sm2加密后的密钥和sm3摘要的合并值
        byte[] fileContext = ArrayUtils.addAll(sm2Key, sm3);
        try {
            //判断文件路径是否存在，不存在则创建文件路径
            File dir = new File(soft.getKeyPath());
            if (!dir.exists()) {
                // mkdirs also creates missing parent folders; its result is not checked, so a
                // failure shows up when the file is opened below.
                dir.mkdirs();
            }
            // Any error while creating or writing the file becomes one CryptOperatorException,
            // thrown before anything is cached.
            File file = new File(getKeyPath());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(fileContext);
            fos.close();
        } catch (Exception e) {
            throw new CryptOperatorException("存储密钥到本地失败");
        }

        //返回KeyInfo List
        KeyInfo keyInfo = new KeyInfo();
        // A new random UUID is generated on every call.
        keyInfo.setDeviceId(UUID.randomUUID().toString());
        keyInfo.setHsmType(KeyInfo.HSM_TYPE_SOFT);
        keyInfo.setEncryptedKeys(Base64.getEncoder().encodeToString(fileContext));
        // This hash covers the whole file content, ciphertext plus appended digest, not just the
        // plain keys.
        keyInfo.setKeysHashBySM3(Base64.getEncoder().encodeToString(SoftOperatorUtil.sm3(fileContext)));
        List<KeyInfo> keyInfoList = new ArrayList<>();
        keyInfoList.add(keyInfo);

        //缓存生成的两个密钥
        keyCache.setKey4SM4(sm4Key);
        // The keys are cached only after the file was written, so a failed write leaves the
        // cache's previous keys in place.
        keyCache.setKey4HmacSM3(hmacSm3Key);

        return keyInfoList;
    }


    /**
     * 从本地获取密钥文件
     *
     * @param length 未用到
     */
    @Override
    public byte[] readFile(int length) {
        try {
            String keyPath = getKeyPath();
            File file = new File(keyPath);
            // A missing file yields an empty array, so the caller gets zero bytes instead of an
            // exception.
            if (!file.exists()) {
                return new byte[0];
            }
            FileInputStream fileInputStream = new FileInputStream(keyPath);
            // The buffer is sized from the file length and filled with a single read call.
            byte[] fileContext = new byte[(int) file.length()];
            fileInputStream.read(fileContext);
            fileInputStream.close();
            return fileContext;
        } catch (Exception e) {
            throw new CryptOperatorException("从本地获取密钥失败");
        }
    }

    @Override
    public byte[] sm2Decrypt(byte[] ciphertext) {
        return SoftOperatorUtil.sm2Decrypt(keyCache.getEncP12Info().getPriKey(), ciphertext);
    }

    @Override
    public byte[] getSM4KeyAndHMacKey(byte[] ciphertext) {
        // Identical to sm2Decrypt; for ciphertext made by initKey, the result is the 16-byte SM4
        // key followed by the 32-byte HMAC-SM3 key.
        return SoftOperatorUtil.sm2Decrypt(keyCache.getEncP12Info().getPriKey(), ciphertext);
    }

    /**
     * 获取存储密钥的文件路径
     */
    private String getKeyPath() {
        // Adds a separator only when the configured path lacks one; for example, "/keys" and
        // "/keys/" both give "/keys/softKey.txt".
        return (soft.getKeyPath().endsWith("/") || soft.getKeyPath().endsWith("\\"))
                ? ( soft.getKeyPath() + KEY_FILE_NAME)
                :(soft.getKeyPath() + "/" + KEY_FILE_NAME);
    }
}
