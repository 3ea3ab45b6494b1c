/*
 * Describes one stored key record: the device that holds it, the backend (one of the HSM_TYPE
 * constants), the encrypted key material and an SM3 digest of the symmetric keys.
 * KeyManageService.initKey returns a list of these records.
 */
package com.ralvalor.cryptoappkit.domain.bean;

public class KeyInfo {

    /**
     * These values match the hsmType codes in CryptoAppKitProperties, and both services compare
     * that setting against the first two. Here hsmType is a boxed Integer, so it can also be null.
     */
    public static final int HSM_TYPE_UKEY = 1;
    public static final int HSM_TYPE_HSM = 2;
    public static final int HSM_TYPE_SOFT = 3;

    /**
     * 设备id
     */
    private String deviceId;

    /**
     * 密钥存储位置
     * 1-ukey
     * 2-hsm
     * 3-软件存储
     */
    private Integer hsmType;

    /**
     * 密钥内容组合的密文
     */
    private String encryptedKeys;

    /**
     * key4SM4+key4HmacSM3的HASH
     */
    private String keysHashBySM3;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getHsmType() {
        return hsmType;
    }

    public void setHsmType(Integer hsmType) {
        this.hsmType = hsmType;
    }

    public String getEncryptedKeys() {
        return encryptedKeys;
    }

    public void setEncryptedKeys(String encryptedKeys) {
        this.encryptedKeys = encryptedKeys;
    }

    public String getKeysHashBySM3() {
        return keysHashBySM3;
    }

    public void setKeysHashBySM3(String keysHashBySM3) {
        this.keysHashBySM3 = keysHashBySM3;
    }
}
