/*
 * Key management backed by USB keys. initKey generates a random SM4 key and an HMAC-SM3 key on the
 * first of two devices and writes the same encrypted key file to both. It then caches the keys and
 * returns one backup record per device. The other operations use the handle from
 * UsbKeyUtil.getHandle and the container chosen by the configured container number. That
 * container's encryption key ids drive SM2 encryption and decryption.
 */
package com.ralvalor.cryptoappkit.device.usbkey;

import com.ralvalor.cryptoappkit.device.soft.SoftOperatorUtil;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyCache;
import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.operator.keymanage.KeyManageOperator;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

public class UsbKeyManageOperator implements KeyManageOperator {

    /**
     * Built eagerly when the class loads, and the properties and cache are read into fields at
     * that point.
     */
    private final static UsbKeyManageOperator usbKeyManageOperator = new UsbKeyManageOperator();


    CryptoAppKitProperties.UsbKey usbKey = CryptoAppKitProperties.getInstance().getUsbKey();

    KeyCache keyCache = KeyCache.getInstance();

    /**
     * 秘钥文件id
     */
    private static final byte[] KEY_STORE_FILE_ID = new byte[]{0, 112};

    public static UsbKeyManageOperator getInstance() {
        return usbKeyManageOperator;
    }

    /**
     * 生成秘钥存储文件
     */
    @Override
    public List<KeyInfo> initKey() {
        // 密钥信息
        List<KeyInfo> keyInfoList = new ArrayList<>();
        int ret = UsbKeyUtil.enumDev();
        // Only a result of exactly 2 continues, matching the two devices opened by the loop below.
        if (ret != 2) {
            throw new CryptOperatorException("枚举设备失败");
        }
        // These stay empty until the i == 0 pass fills them, so device 1 receives the same keys as
        // device 0.
        byte[] sm4Key = new byte[]{};
        byte[] hmacSm3Key = new byte[]{};
        // 处理两个设备别名文件
        for (int i = 0; i <= 1; ++i) {
            Long cardHandle = UsbKeyUtil.openDevice(i);
            if (null == cardHandle) {
                throw new CryptOperatorException("获取设备会话失败");
            }
            if (i == 0) {
                // Only device 0's handle is stored for later calls. Device 1's handle is used just
                // within this loop.
                UsbKeyUtil.setDeviceHandle(cardHandle);
                // 生成sm4秘钥
                sm4Key = UsbKeyUtil.genRandom(cardHandle, 16);
                //生成 hmacSm3Key 摘要密钥秘钥
                hmacSm3Key = UsbKeyUtil.genRandom(cardHandle, 32);
            }
            // 初始化两个设备别名文件
            keyInfoList.addAll(initCard(cardHandle, sm4Key, hmacSm3Key));
        }

        // The cache is set only after both devices were written, so a failure on either leaves it
        // untouched.
        keyCache.setKey4SM4(sm4Key);
        keyCache.setKey4HmacSM3(hmacSm3Key);
        return keyInfoList;
    }

    /**
     * 读密钥文件
     *
     * @param fileLength 密钥文件长度
     * @return 文件中存储的内容
     */
    @Override
    public byte[] readFile(int fileLength) {

        // 获取设备 sessionHandle
        Long handle = UsbKeyUtil.getHandle();
        if (null == handle) {
            throw new CryptOperatorException("获取设备会话失败");
        }
        // 读取秘钥文件
        return UsbKeyUtil.readFile(handle, KEY_STORE_FILE_ID, fileLength);
    }

    @Override
    public byte[] sm2Decrypt(byte[] encData) {
        // 获取设备 sessionHandle
        Long handle = UsbKeyUtil.getHandle();
        if (null == handle) {
            throw new CryptOperatorException("获取设备会话失败");
        }

        ContainerEnum byContainerNum = ContainerEnum.getByContainerNum(usbKey.getContainerNum());

        // Container numbers other than 0 and 6 give null. When assertions are disabled, the next
        // statement then throws NullPointerException.
        assert byContainerNum != null;

        // 执行非对称解密
        return UsbKeyUtil.sm2Decrypt(handle, usbKey.getUsbPin(), byContainerNum.getEncryptPrivateKeyId(), encData);
    }

    /**
     * Performs the same SM2 decryption as sm2Decrypt, with the same key id and PIN.
     */
    @Override
    public byte[] getSM4KeyAndHMacKey(byte[] encSM4KeyAndHMacKey) {
        // 获取设备 sessionHandle
        Long handle = UsbKeyUtil.getHandle();
        if (null == handle) {
            throw new CryptOperatorException("获取设备会话失败");
        }

        ContainerEnum byContainerNum = ContainerEnum.getByContainerNum(usbKey.getContainerNum());

        assert byContainerNum != null;
        // 执行非对称解密
        return UsbKeyUtil.sm2Decrypt(handle, usbKey.getUsbPin(), byContainerNum.getEncryptPrivateKeyId(), encSM4KeyAndHMacKey);
    }



    /**
     * 初始化USBKEY密钥库：在设备别名文件中管理密钥
     * 1. 使用已打开的设备句柄
     * 2. 使用sm2公钥加密sm4密钥及摘要密钥
     * 3. 计算sm4密钥及摘要密钥的SM3 摘要值组成 SM4密钥文件 (密态密钥 + 摘要文件)
     * 4. 创建文件
     * 5. 写文件数据
     */
    private List<KeyInfo> initCard(long cardHandle, byte[] sm4Key, byte[] hmacKey) {
        ContainerEnum byContainerNum = ContainerEnum.getByContainerNum(usbKey.getContainerNum());
        // 后备密钥信息
        List<KeyInfo> keyBackupList = new ArrayList<>();

        // 加密-根据sm2秘钥库
        byte[] sm4KeyAndHmacSm3Key = ArrayUtils.addAll(sm4Key, hmacKey);

        // The 48 bytes encrypted here are the 16-byte SM4 key followed by the 32-byte HMAC key
        // produced by initKey.
        assert byContainerNum != null;
        // 使用sm2公钥 对密钥进行进行加密
        byte[] keyBySm2 = UsbKeyUtil.sm2Encrypt(cardHandle, usbKey.getUsbPin(),
                byContainerNum.getEncryptPublicKeyId(),
                sm4KeyAndHmacSm3Key);
        // sm3 的值
        byte[] hash = SoftOperatorUtil.sm3(sm4KeyAndHmacSm3Key);

        // 组成密钥文件 密态密钥 + 摘要
        byte[] fileContext = ArrayUtils.addAll(keyBySm2, hash);

        // 4. 创建文件
        UsbKeyUtil.createFile(cardHandle, usbKey.getUsbPin(), KEY_STORE_FILE_ID, fileContext.length);

        // 5. 将密钥写入文件
        UsbKeyUtil.writeFile(cardHandle, usbKey.getUsbPin(), KEY_STORE_FILE_ID, fileContext);

        // Device id bytes become a String in the platform default charset, and a null id throws
        // NullPointerException.
        String cardId = new String(Objects.requireNonNull(UsbKeyUtil.getDeviceId(cardHandle)));

        // 生成后备秘钥信息
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setDeviceId(cardId);
        keyInfo.setHsmType(KeyInfo.HSM_TYPE_UKEY);
        // encryptedKeys holds the whole file content, which is the ciphertext plus the SM3 digest
        // of the plaintext keys. keysHashBySM3 digests that entire content.
        keyInfo.setEncryptedKeys(Base64.getEncoder().encodeToString(fileContext));
        keyInfo.setKeysHashBySM3(Base64.getEncoder().encodeToString(SoftOperatorUtil.sm3(fileContext)));
        keyBackupList.add(keyInfo);
        // The list always has one entry, so initKey returns two records.
        return keyBackupList;

    }

}
