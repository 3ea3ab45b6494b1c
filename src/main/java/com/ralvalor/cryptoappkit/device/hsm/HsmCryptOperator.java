/*
 * Sends each CryptOperator call for SM4, HMAC-SM3 and SM3 unchanged to the static HsmUtil methods,
 * so this class adds no logic of its own. One shared instance is returned, and each `getInstance`
 * call first pushes the configured SDK config path into HsmUtil.
 */
package com.ralvalor.cryptoappkit.device.hsm;

import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.operator.crypt.CryptOperator;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Singleton that passes every call to HsmUtil; getInstance hands HsmUtil the SDK config path.
 */
public class HsmCryptOperator implements CryptOperator {

    /**
     * Read once when the class loads, from the shared properties singleton.
     */
    static CryptoAppKitProperties.Hsm hsm = CryptoAppKitProperties.getInstance().getHsm();

    private static final HsmCryptOperator hsmCryptOperator = new HsmCryptOperator();

    public static HsmCryptOperator getInstance() {
        // The path is pushed on every call, not just once, so a path changed in the properties
        // reaches HsmUtil the next time an instance is fetched.
        HsmUtil.setSdkConfPath(hsm.getYunHsmSdkConfPath());
        return hsmCryptOperator;
    }

    @Override
    public byte[] sm4Encrypt(byte[] key, byte[] src, byte[] iv) {
        return HsmUtil.sm4Encrypt(key, src, iv);
    }

    @Override
    public boolean sm4Encrypt(byte[] key, FileInputStream src, FileOutputStream dest, byte[] iv) {
        // The stream overloads report success as a boolean and write the result to `dest`, while
        // the array overloads return the bytes.
        return HsmUtil.sm4Encrypt(key, src, dest, iv);
    }

    @Override
    public byte[] sm4Decrypt(byte[] key, byte[] src, byte[] iv) {
        return HsmUtil.sm4Decrypt(key, src, iv);
    }

    @Override
    public boolean sm4Decrypt(byte[] key, FileInputStream src, FileOutputStream dest, byte[] iv) {
        return HsmUtil.sm4Decrypt(key, src, dest, iv);
    }

    @Override
    public byte[] hmacSM3(byte[] key, byte[] src) {
        return HsmUtil.hmacSm3(key, src);
    }

    @Override
    public byte[] hmacSM3(byte[] key, FileInputStream src) {
        return HsmUtil.hmacSm3(key, src);
    }

    @Override
    public byte[] sm3(byte[] data) {
        return HsmUtil.sm3(data);
    }

    @Override
    public byte[] sm3(FileInputStream src) {
        return HsmUtil.sm3(src);
    }

}
