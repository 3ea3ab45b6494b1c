/*
 * Maps a USB key container number to the two-byte identifiers of its signing and encryption key
 * pairs.
 */
package com.ralvalor.cryptoappkit.device.usbkey;

public enum ContainerEnum {
    /**
     * USBKEY 容器编号,数字类型
     */
    ZERO(0, new byte[]{0, 45}, new byte[]{0, 46}, new byte[]{0, 42}, new byte[]{0, 43}),
    /**
     * Only containers 0 and 6 are defined.
     */
    SIX(6, new byte[]{0, 87}, new byte[]{0, 88}, new byte[]{0, 84}, new byte[]{0, 85});

    int containerNum;

    byte[] signPublicKeyId;

    byte[] signPrivateKeyId;

    byte[] encryptPublicKeyId;

    byte[] encryptPrivateKeyId;


    ContainerEnum(int containerNum, byte[] signPublicKeyId, byte[] signPrivateKeyId, byte[] encryptPublicKeyId, byte[] encryptPrivateKeyId) {
        this.containerNum = containerNum;
        this.signPublicKeyId = signPublicKeyId;
        this.signPrivateKeyId = signPrivateKeyId;
        this.encryptPublicKeyId = encryptPublicKeyId;
        this.encryptPrivateKeyId = encryptPrivateKeyId;
    }

    public int getContainerNum() {
        return containerNum;
    }

    /**
     * The getters return the stored arrays themselves, so a change made by a caller is seen by
     * every later user of the constant.
     */
    public byte[] getSignPublicKeyId() {
        return signPublicKeyId;
    }

    public byte[] getSignPrivateKeyId() {
        return signPrivateKeyId;
    }

    public byte[] getEncryptPublicKeyId() {
        return encryptPublicKeyId;
    }

    public byte[] getEncryptPrivateKeyId() {
        return encryptPrivateKeyId;
    }

    /**
     * Linear scan over the constants. A number with no constant, such as 3, yields null.
     */
    public static ContainerEnum getByContainerNum(int containerNum) {
        ContainerEnum[] containerEnums = ContainerEnum.values();
        for (ContainerEnum containerEnum : containerEnums) {
            if (containerEnum.containerNum == containerNum) {
                return containerEnum;
            }
        }
        return null;
    }
}
