/*
 * Creates the key file inside the HSM, reads it back and decrypts it, using the file name from
 * Hsm.keyPath and the exchange key at exchangeKeyIndex. initKey makes a 16-byte SM4 key and a
 * 32-byte HMAC key, writes their SM2 ciphertext followed by their SM3 digest, caches both keys in
 * KeyCache, and returns one KeyInfo for backup. readFile, sm2Decrypt and getSM4KeyAndHMacKey are
 * the reverse path that the key-loading code calls. Each of them uses the same key-path bytes and
 * exchange key index.
 */
package com.ralvalor.cryptoappkit.device.hsm;

import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyCache;
import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;
import com.ralvalor.cryptoappkit.domain.operator.keymanage.KeyManageOperator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Keeps the key file in the HSM file named by Hsm.keyPath, SM2-encrypted under the exchange key.
 */
public class HsmKeyManageOperator implements KeyManageOperator {

    /**
     * Holds the Hsm settings object taken from the properties singleton when the class loads.
     */
    static CryptoAppKitProperties.Hsm hsm = CryptoAppKitProperties.getInstance().getHsm();
    KeyCache keyCache = KeyCache.getInstance();

    private static final HsmKeyManageOperator hsmKeyManageOperator = new HsmKeyManageOperator();

    /**
     * Before returning the shared instance, this hands the current SDK config path to HsmUtil, as
     * the other HSM operators do.
     */
    public static HsmKeyManageOperator getInstance() {
        HsmUtil.setSdkConfPath(hsm.getYunHsmSdkConfPath());
        return hsmKeyManageOperator;
    }

    /**
     * Key file layout as in the software store: the SM2 ciphertext of the 48 key bytes (145
     * bytes), then their 32-byte SM3 digest.
     */
    @Override
    public List<KeyInfo> initKey() {
        //生成sm4密钥
        byte[] sm4Key = HsmUtil.genRandom(16);
        //生成hmac_sm3密钥
        byte[] hmacSm3Key = HsmUtil.genRandom(32);
        //密钥汇聚
        byte[] sm4KeyAndHmacSm3Key = ArrayUtils.addAll(sm4Key, hmacSm3Key);
        //sm2加密
        byte[] sm2Key = HsmUtil.sm2Encrypt(hsm.getExchangeKeyIndex(), sm4KeyAndHmacSm3Key);
        //密钥文件内容 = sm2加密后的密钥和sm3摘要的合并值
        byte[] fileContext = ArrayUtils.addAll(sm2Key, HsmUtil.sm3(sm4KeyAndHmacSm3Key));

        //在密码机中创建文件并写入
        byte[] fileName = hsm.getKeyPath().getBytes(StandardCharsets.UTF_8);
        // The file is created with exactly the content length, 145 + 32 = 177 bytes, and only then
        // written, so readFile(177) later returns the whole file.
        HsmUtil.createFile(fileName, fileContext.length);
        HsmUtil.writeFile(fileName, fileContext);

        //返回KeyInfo List
        KeyInfo keyInfo = new KeyInfo();
        // Each call makes a new random device id, so calling initKey twice gives two different
        // backup records.
        keyInfo.setDeviceId(UUID.randomUUID().toString());
        keyInfo.setHsmType(KeyInfo.HSM_TYPE_HSM);
        keyInfo.setEncryptedKeys(Base64.getEncoder().encodeToString(fileContext));
        // This digest covers the whole 177-byte file content, unlike the digest stored inside the
        // file, which covers only the 48 plaintext key bytes.
        keyInfo.setKeysHashBySM3(Base64.getEncoder().encodeToString(HsmUtil.sm3(fileContext)));
        List<KeyInfo> keyInfoList = new ArrayList<>();
        keyInfoList.add(keyInfo);

        //缓存生成的两个密钥
        keyCache.setKey4SM4(sm4Key);
        // Caching the keys here lets operations run right after initKey without reading and
        // decrypting the file back.
        keyCache.setKey4HmacSM3(hmacSm3Key);

        return keyInfoList;
    }

    /**
     * 从密码机读取密钥文件，文件不存在时返回null
     */
    @Override
    public byte[] readFile(int length) {
        // The caller chooses how many bytes to read; the name is the key path in UTF-8, matching
        // the name that initKey created.
        return HsmUtil.readFile(hsm.getKeyPath().getBytes(StandardCharsets.UTF_8), length);
    }

    @Override
    public byte[] sm2Decrypt(byte[] cipherText) {
        // Decryption needs the private-key access password; the exchange key index must be the one
        // initKey encrypted with.
        return HsmUtil.sm2Decrypt(hsm.getExchangeKeyIndex(), cipherText, hsm.getPrivateFileAccessPwd());
    }

    @Override
    public byte[] getSM4KeyAndHMacKey(byte[] cipherText) {
        // Given the 145-byte ciphertext, this returns the 48 bytes in initKey's order: the SM4 key
        // first, then the HMAC key.
        return sm2Decrypt(cipherText);
    }
}
