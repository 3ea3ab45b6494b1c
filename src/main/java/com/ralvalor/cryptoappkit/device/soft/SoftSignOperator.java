/*
 * Signs and verifies SM2 data in software through SoftOperatorUtil. Signing and the
 * certificate-free verifications use the private or public key from KeyCache's sign P12 info,
 * looked up on each call. The certificate-based verification takes the public key from the
 * supplied certificate and first turns a raw signature into DER. getInstance hands out one shared
 * instance.
 */
package com.ralvalor.cryptoappkit.device.soft;

import com.ralvalor.cryptoappkit.domain.bean.KeyCache;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.operator.sign.SignOperator;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.PublicKey;

public class SoftSignOperator implements SignOperator {

    private static final SoftSignOperator softSignOperator = new  SoftSignOperator();

    public static SoftSignOperator getInstance(){
        return softSignOperator;
    }

    /**
     * Fetched once, when the shared instance is built during class initialization.
     */
    KeyCache keyCache = KeyCache.getInstance();

    @Override
    public byte[] sm2Sign(byte[] data) {
        // 软密机计算签名
        return SoftOperatorUtil.sm2Sign(keyCache.getSignP12Info().getPriKey(), data);
    }

    @Override
    public byte[] sm2Sign(FileInputStream data) {
        // 软密机计算签名
        return SoftOperatorUtil.sm2Sign(keyCache.getSignP12Info().getPriKey(), data);
    }

    @Override
    public boolean sm2SignVerity(FileInputStream input, byte[] signData) {
        // 软密机验签
        return SoftOperatorUtil.verifySign(keyCache.getSignP12Info().getPubKey(), input, signData);
    }

    @Override
    public boolean sm2SignVerity(byte[] orgData, byte[] signData) {
        // 软密机验签
        return SoftOperatorUtil.verifySign(keyCache.getSignP12Info().getPubKey(), orgData, signData);
    }

    @Override
    public boolean sm2SignVerity(String signCert, byte[] orgData, byte[] signData, boolean isUseAsn1Encode) {
        // Any failure, from a short signature array to an unparsable certificate or a verifier
        // exception, is reported as CryptOperatorException instead of false.
        try {
            byte[] sign = getRealSign(signData, isUseAsn1Encode);
            PublicKey publicKey = SoftOperatorUtil.getPublicKeyByCert(signCert);
            return SoftOperatorUtil.verifySign(publicKey, orgData, sign);
        } catch (Exception e) {
            throw new CryptOperatorException("SM2外部公钥签名验证失败");
        }
    }

    /**
     * Returns ASN.1 input unchanged. Otherwise it reads r from the first 32 bytes and s from the
     * last 32, so a 64-byte r-then-s array splits at byte 32, and DER-encodes the pair; input
     * shorter than 32 bytes makes arraycopy throw.
     */
    private byte[] getRealSign(byte[] signData, boolean isUseAsn1Encode) throws IOException {
        byte[] sign;
        if (isUseAsn1Encode) {
            sign = signData;
        } else {
            byte[] r = new byte[32];
            System.arraycopy(signData, 0, r, 0, 32);
            byte[] s = new byte[32];
            System.arraycopy(signData, signData.length - 32, s, 0, 32);
            sign = SoftOperatorUtil.derSignatureEncode(r, s);
        }
        return sign;
    }
}
