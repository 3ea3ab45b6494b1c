/*
 * Provides the software SM4, HMAC-SM3 and SM3 operations by passing each call unchanged to
 * SoftOperatorUtil, so results and byte formats are whatever that utility produces.
 */
package com.ralvalor.cryptoappkit.device.soft;

import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.operator.crypt.CryptOperator;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SoftCryptOperator implements CryptOperator {

    /**
     * One shared instance with no state; getInstance always returns it.
     */
    private static final SoftCryptOperator softCryptOperator = new SoftCryptOperator();

    public static SoftCryptOperator getInstance() {
        return softCryptOperator;
    }

    @Override
    public byte[] sm4Encrypt(byte[] key, byte[] src, byte[] iv) {
        return SoftOperatorUtil.sm4Encrypt(key, src, iv);
    }

    @Override
    public boolean sm4Encrypt(byte[] key, FileInputStream src, FileOutputStream dest, byte[] iv) {
        return SoftOperatorUtil.sm4Encrypt(key, src, dest, iv);
    }

    @Override
    public byte[] sm4Decrypt(byte[] key, byte[] src, byte[] iv) {
        // Only in-memory decryption turns a utility exception into a CryptOperatorException that
        // keeps just its message; the other methods let exceptions propagate as thrown.
        try {
            return SoftOperatorUtil.sm4Decrypt(key, src, iv);
        } catch (Exception e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }

    @Override
    public boolean sm4Decrypt(byte[] key, FileInputStream src, FileOutputStream dest, byte[] iv) {
        return SoftOperatorUtil.sm4Decrypt(key, src, dest, iv);
    }

    @Override
    public byte[] hmacSM3(byte[] key, byte[] src) {
        return SoftOperatorUtil.hmacWithSm3(key, src);
    }

    @Override
    public byte[] hmacSM3(byte[] key, FileInputStream src) {
        return SoftOperatorUtil.hmacWithSm3(key, src);
    }

    @Override
    public byte[] sm3(byte[] data) {
        return SoftOperatorUtil.sm3(data);
    }

    @Override
    public byte[] sm3(FileInputStream src) {
        return SoftOperatorUtil.sm3(src);
    }

}
