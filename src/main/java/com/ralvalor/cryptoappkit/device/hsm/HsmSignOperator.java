/*
 * Signs with the HSM's key at signKeyIndex, unlocked by the access password, and verifies against
 * either that key or a public key taken from a PEM certificate. derEncode and derDecode convert
 * between the DER bytes callers see and the HSM's EccSignature, whose r and s sit in the last 32
 * bytes of 64-byte arrays. Every DER decoding failure becomes a CryptOperatorException.
 */
package com.ralvalor.cryptoappkit.device.hsm;

import com.ralvalor.cryptoappkit.device.soft.SoftOperatorUtil;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.operator.sign.SignOperator;
import com.ralvalor.hsm.api.bean.EccPublicKey;
import com.ralvalor.hsm.api.bean.EccSignature;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.jce.interfaces.ECPublicKey;

/**
 * Signs and verifies with the HSM's signing key at signKeyIndex. Signatures go out DER-encoded, as
 * the other back ends return them; the HSM holds r and s right-aligned in 64-byte arrays.
 */
public class HsmSignOperator implements SignOperator {

    /**
     * Holds the Hsm settings object taken from the properties singleton when the class loads.
     */
    static CryptoAppKitProperties.Hsm hsm = CryptoAppKitProperties.getInstance().getHsm();

    private static final HsmSignOperator hsmSignOperator = new HsmSignOperator();

    public static HsmSignOperator getInstance() {
        HsmUtil.setSdkConfPath(hsm.getYunHsmSdkConfPath());
        return hsmSignOperator;
    }

    @Override
    public byte[] sm2Sign(byte[] data) {
        // Whole-array signing; both sign overloads pass the access password and DER-encode the
        // result.
        return derEncode(HsmUtil.sm2Sign(hsm.getSignKeyIndex(), data, hsm.getPrivateFileAccessPwd()));
    }

    @Override
    public byte[] sm2Sign(FileInputStream fileInputStream) {
        return derEncode(HsmUtil.sm2Sign(hsm.getSignKeyIndex(), fileInputStream, hsm.getPrivateFileAccessPwd()));
    }

    @Override
    public boolean sm2SignVerity(FileInputStream fileInputStream, byte[] sign) {
        // Verification uses the HSM's own key at the same index as signing, so only signatures
        // made by that key pass.
        return HsmUtil.sm2SignVerity(hsm.getSignKeyIndex(), derDecode(sign), fileInputStream);
    }

    @Override
    public boolean sm2SignVerity(byte[] data, byte[] sign) {
        return HsmUtil.sm2SignVerity(hsm.getSignKeyIndex(), derDecode(sign), data);
    }

    @Override
    public boolean sm2SignVerity(String cert, byte[] data, byte[] sign, boolean isUseAsn1Encode) {
        EccSignature eccSignature;
        // With the flag set, `sign` is parsed as DER; otherwise it is read as raw r followed by s.
        if (isUseAsn1Encode) {
            eccSignature = derDecode(sign);
        } else {
            // r为前32字节，s为后32字节
            eccSignature = new EccSignature();
            // r comes from bytes 0 to 31 and s from the last 32 bytes; for a 64-byte input the s
            // offset is 64 - 32 = 32.
            System.arraycopy(sign, 0, eccSignature.getR(), 32, 32);
            System.arraycopy(sign, sign.length - 32, eccSignature.getS(), 32, 32);
        }
        ECPublicKey publicKey = (ECPublicKey) SoftOperatorUtil.getPublicKeyByCert(cert);
        EccPublicKey eccPublicKey = new EccPublicKey();
        // The bit length is fixed at 256, matching the 32-byte coordinates copied below.
        eccPublicKey.setBits(256);
        // Each affine coordinate is encoded at the field size, which is 32 bytes for a 256-bit
        // curve, and copied into the second half of the 64-byte arrays, the same alignment as r
        // and s.
        System.arraycopy(publicKey.getQ().getAffineXCoord().getEncoded(), 0, eccPublicKey.getX(), 32, 32);
        System.arraycopy(publicKey.getQ().getAffineYCoord().getEncoded(), 0, eccPublicKey.getY(), 32, 32);
        return HsmUtil.sm2SignVerityByExternalPk(eccPublicKey, data, eccSignature);
    }

    /**
     * Only the low 32 bytes of each 64-byte array, offsets 32 to 63, go into the DER encoding.
     */
    private byte[] derEncode(EccSignature eccSignature) {
        try {
            return SoftOperatorUtil.derSignatureEncode(Arrays.copyOfRange(eccSignature.getR(), 32, 64),
                    Arrays.copyOfRange(eccSignature.getS(), 32, 64));
        } catch (IOException e) {
            throw new CryptOperatorException("签名ASN1编码失败");
        }
    }

    /**
     * Any exception from the parser and a null result both raise the same CryptOperatorException,
     * so callers cannot tell the two cases apart.
     */
    private EccSignature derDecode(byte[] sign) {
        byte[][] rs;
        try {
            rs = SoftOperatorUtil.sm2SignDerDecode(sign);
        } catch (Exception e) {
            throw new CryptOperatorException("签名ASN1解码失败");
        }
        if (null == rs) {
            throw new CryptOperatorException("签名ASN1解码失败");
        }
        EccSignature eccSignature = new EccSignature();
        // Exactly 32 bytes of each decoded value are copied, so r and s must each be at least 32
        // bytes long.
        System.arraycopy(rs[0], 0, eccSignature.getR(), 32, 32);
        System.arraycopy(rs[1], 0, eccSignature.getS(), 32, 32);
        return eccSignature;
    }
}
