/*
 * Signs and verifies SM2 signatures on a USB key device, taking a device handle from UsbKeyUtil
 * and the configured container's key IDs on each call. Byte-array input goes to the device as raw
 * data (hash type 1). File input is first digested here with SM3 over the public-key preprocessing
 * value and the stream, then sent as a digest (type 0). Signatures are returned as a DER SEQUENCE
 * of r and s, and are turned back into 64-byte r||s before the device verifies them.
 */
package com.ralvalor.cryptoappkit.device.usbkey;

import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.cryptoappkit.device.soft.SoftOperatorUtil;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.operator.sign.SignOperator;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.util.BigIntegers;

/**
 * @Description : USBKEY签名实现的类
 */
public class UsbKeySignOperator implements SignOperator {

    /**
     * Read once when the eager singleton below is built; every call takes the PIN and container
     * number from it.
     */
    CryptoAppKitProperties.UsbKey usbKey = CryptoAppKitProperties.getInstance().getUsbKey();

    /**
     * Built at class initialization, so CryptoAppKitProperties must already be loaded by then.
     */
    private static final UsbKeySignOperator USB_KEY_SIGN_OPERATOR = new UsbKeySignOperator();

    public static UsbKeySignOperator getInstance(){
        return USB_KEY_SIGN_OPERATOR;
    }

    @Override
    public byte[] sm2Sign(byte[] data) {
        // Hash type 1 passes the bytes as raw data, leaving the SM3 preprocessing to the device.
        return sign(data, 1);
    }

    @Override
    public byte[] sm2Sign(FileInputStream fileInputStream) {
        // The stream is read to the end and closed; the 32-byte digest is then signed with type 0.
        byte[] data = sm2SignPreSm3(fileInputStream);
        return sign(data, 0);
    }

    @Override
    public boolean sm2SignVerity(FileInputStream fileInputStream, byte[] signData) {
        byte[] data = sm2SignPreSm3(fileInputStream);
        // Verification must hash the stream the same way as signing, so the same digest is checked
        // with type 0.
        return sm2SignVerity(data, signData,0);
    }

    @Override
    public boolean sm2SignVerity(byte[] orgData, byte[] signData) {
        return sm2SignVerity(orgData, signData,1);
    }

    @Override
    public boolean sm2SignVerity(String signCert, byte[] orgData, byte[] signData, boolean isUseAsn1Encode) {
        try {
            byte[] sign = getRealSign(signData, isUseAsn1Encode);
            Long handle = UsbKeyUtil.getHandle();
            if (null == handle) {
                throw new CryptOperatorException("获取设备句柄失败");
            }
            // Unlike the other paths, the key comes from the given certificate rather than from
            // the container's key ID on the device.
            BCECPublicKey bcecPublicKey = (BCECPublicKey) SoftOperatorUtil.getPublicKeyByCert(signCert);
            XDJA_SM2_PUBKEY xdja_sm2_pubkey = new XDJA_SM2_PUBKEY();
            // Coordinates are set to the 32-byte length the device key struct uses.
            byte[] x = SoftOperatorUtil.changeByteArrayLength(bcecPublicKey.getQ().getXCoord().getEncoded(), 32);
            byte[] y = SoftOperatorUtil.changeByteArrayLength(bcecPublicKey.getQ().getYCoord().getEncoded(), 32);
            xdja_sm2_pubkey.x = x;
            xdja_sm2_pubkey.y = y;
            return UsbKeyUtil.sm2VerifyByExternalPublicKey(handle, usbKey.getUsbPin(), xdja_sm2_pubkey, orgData, sign);
        } catch (Exception e) {
            // Any failure is reported with this single message and the cause is dropped, including
            // a missing handle, a bad certificate or a device rejection.
            throw new CryptOperatorException("SM2外部公钥签名验证失败");
        }
    }

    private byte[] getRealSign(byte[] signData, boolean isUseAsn1Encode) {
        // Layout is r in bytes 0 to 31 followed by s in bytes 32 to 63.
        byte[] sign = new byte[64];
        if (isUseAsn1Encode) {
            BigInteger[] integers;
            try {
                integers = SoftOperatorUtil.derSignatureDecode(signData);
            } catch (IOException e) {
                throw new CryptOperatorException("签名ASN1解密失败");
            }
            assert integers != null;
            // BigInteger drops any DER sign byte, and the 32-byte conversion left-pads, so an r
            // with 31 significant bytes becomes one zero byte plus those 31.
            BigInteger r = integers[0];
            BigInteger s = integers[1];
            //r、s各按32字节定长写入
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, sign, 0, 32);
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, sign, 32, 32);
        } else {
            // Without ASN.1 the input is expected to be r||s already and is used as is.
            sign = signData;
        }
        return sign;
    }

    private byte[] sign(byte[] data, int signHashType) {
        try {
            Long handle = UsbKeyUtil.getHandle();
            if (null == handle) {
                throw new CryptOperatorException("获取设备句柄失败");
            }
            ContainerEnum containerEnum = ContainerEnum.getByContainerNum(usbKey.getContainerNum());
            if (null == containerEnum) {
                throw new CryptOperatorException("容器不存在");
            }
            byte[] sign = UsbKeyUtil.sm2sign(handle, usbKey.getUsbPin(), containerEnum.getSignPublicKeyId(), containerEnum.getSignPrivateKeyId(), data, signHashType);
            byte[] r = new byte[32];
            byte[] s = new byte[32];
            assert sign != null;
            // r is taken from the first 32 bytes and s from the last 32; for a 64-byte device
            // result these are its two halves.
            System.arraycopy(sign, 0, r, 0, 32);
            System.arraycopy(sign, sign.length - 32, s, 0, 32);
            ASN1EncodableVector v = new ASN1EncodableVector();
            // Unsigned conversion keeps r and s non-negative, so a first byte of 0x80 or above
            // gets a leading zero in DER instead of turning negative.
            v.add(new ASN1Integer(BigIntegers.fromUnsignedByteArray(r)));
            v.add(new ASN1Integer(BigIntegers.fromUnsignedByteArray(s)));
            DERSequence der = new DERSequence(v);
            return der.getEncoded("DER");
        } catch (Exception e) {
            throw new CryptOperatorException("验签失败："+e.getMessage());
        }
    }

    private byte[] sm2SignPreSm3(FileInputStream fileInputStream) {
        Long handle = UsbKeyUtil.getHandle();
        if (null == handle) {
            throw new CryptOperatorException("获取设备句柄失败");
        }
        ContainerEnum containerEnum = ContainerEnum.getByContainerNum(usbKey.getContainerNum());
        if (null == containerEnum) {
            throw new CryptOperatorException("容器不存在");
        }
        XDJA_SM2_PUBKEY xdja_sm2_pubkey = UsbKeyUtil.getUsbKeyPublicKey(handle, containerEnum.getSignPublicKeyId());
        //数据杂凑
        try (FileInputStream fis = fileInputStream) {
            byte[] buffer = new byte[1024];
            byte[] hash = new byte[32];
            SM3Digest digest = new SM3Digest();
            ECPublicKey ecPublicKey = SoftOperatorUtil.createECPublicKey(xdja_sm2_pubkey.x, xdja_sm2_pubkey.y);
            // The preprocessing value uses the device's public key and this fixed user ID; a
            // verifier must use the same ID or the digest will differ.
            byte[] preSm3 = SoftOperatorUtil.preSm3(ecPublicKey, "1234567812345678".getBytes(StandardCharsets.UTF_8));
            digest.update(preSm3, 0, preSm3.length);
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            // SM3 always produces 32 bytes, which fills the hash buffer exactly.
            digest.doFinal(hash, 0);
            return hash;
        } catch (Exception e) {
            throw new CryptOperatorException("文件预处理失败");
        }
    }

    private boolean sm2SignVerity(byte[] orgData, byte[] signData, int signHashType) {
        try {
            // Always decodes as DER, so signData must have the format that sign returns.
            byte[] sign = getRealSign(signData, true);
            Long handle = UsbKeyUtil.getHandle();
            if (null == handle) {
                throw new CryptOperatorException("获取设备句柄失败");
            }
            ContainerEnum containerEnum = ContainerEnum.getByContainerNum(usbKey.getContainerNum());
            if (null == containerEnum) {
                throw new CryptOperatorException("容器不存在");
            }
            // UsbKeyUtil throws on a non-zero device return instead of returning false, so a
            // failed check surfaces as the exception below.
            return UsbKeyUtil.sm2SignVerity(handle, usbKey.getUsbPin(), containerEnum.getSignPublicKeyId(), orgData, sign, signHashType);
        } catch (Exception e) {
            throw new CryptOperatorException("SM2签名验证失败");
        }
    }

}
