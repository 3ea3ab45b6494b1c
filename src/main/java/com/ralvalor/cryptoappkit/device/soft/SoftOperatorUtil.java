/*
 * Provides static SM2, SM3 and SM4 helpers and X.509 certificate handling on top of the
 * BouncyCastle provider, which a static initializer registers so every lookup by the name BC
 * resolves. Signing, verification, hashing, HMAC and SM4-CBC each come in a byte-array form and a
 * file-stream form that reads in chunks. Certificate strings go through getCertFromStr, which
 * cleans the text and tries Base64, raw and hex parsing in turn; its result feeds public-key
 * extraction, chain checking and the CertDetailInfo summary. Revocation helpers fetch CRL bytes
 * over LDAP, save and reload them under a fixed file name, and build and post OCSP requests over
 * HTTP.
 */
package com.ralvalor.cryptoappkit.device.soft;

import com.ralvalor.cryptoappkit.domain.bean.CertDetailInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Hex;

public class SoftOperatorUtil {

    /**
     * 首部
     */
    public static final String CERT_HEAD = "-----BEGIN CERTIFICATE-----";

    /**
     * 尾部
     */
    public static final String CERT_TAIL = "-----END CERTIFICATE-----";

    /**
     * Signature algorithm used by both sm2Sign and both verifySign overloads; it hashes with SM3
     * and signs with SM2 through the BC provider.
     */
    private static final String ALGORITHM = "SM3WithSM2";
    /**
     * Default IV value: the file variant of sm4Encrypt compares the given IV against its UTF-8
     * bytes and, on a match, does not write the IV in front of the ciphertext.
     */
    private static final String INIT_IV = "1234567812345678";
    /**
     * Provider name used by the SM2 cipher and signature lookups; it resolves only because the
     * static block below registers BouncyCastle under this name.
     */
    private static final String PROVIDER_STR = "BC";
    /**
     * SM2
     */
    private static final String SM2 = "sm2p256v1";
    /**
     * SM4
     */
    public static final String ALGORITHM_SM4 = "SM4";
    /**
     * SM4常量API密钥算法加/解密(CBC模式)
     */
    public static final String ALGORITHM_NAME_CBC_PKCS7PADDING = "SM4/CBC/PKCS7Padding";

    /**
     * Transformation name passed to Cipher.getInstance for SM2 encryption and decryption.
     */
    public static final String ALGORITHM_NAME_SM2 = "SM2";

    static {
        // Registers BouncyCastle only when no provider named BC is present, so loading the class
        // again never adds a second instance; every lookup by "BC" in this class depends on this.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * 生成指定长度随机数
     *
     * @param len
     * @return
     */
    public static byte[] genRandom(int len) {
        // Fills a new array of len bytes from a fresh SecureRandom; len 0 gives an empty array and
        // a negative len throws NegativeArraySizeException.
        SecureRandom rd = new SecureRandom();
        byte[] arr = new byte[len];
        rd.nextBytes(arr);
        return arr;
    }

    /**
     * sm2加密
     *
     * @param publicKey 传入公钥
     * @param data      加密数据
     * @return
     */
    public static byte[] sm2Encrypt(PublicKey publicKey, byte[] data) {
        try {

            // Encrypts with the BC SM2 cipher under the public key; any failure is rethrown as
            // CryptOperatorException carrying the original message.
            Cipher cipher = Cipher.getInstance(ALGORITHM_NAME_SM2, PROVIDER_STR);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptOperatorException("SM2加密失败：" + e.getMessage());
        }
    }

    /**
     * sm2解密
     *
     * @param privateKey 私钥
     * @param data       解密数据
     * @return
     */
    public static byte[] sm2Decrypt(PrivateKey privateKey, byte[] data) {
        try {
            // Reverses sm2Encrypt with the matching private key; the ciphertext must be in the
            // layout the same BC SM2 cipher produces, and any failure is wrapped in
            // CryptOperatorException.
            Cipher cipher = Cipher.getInstance(ALGORITHM_NAME_SM2, PROVIDER_STR);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptOperatorException("SM2解密失败：" + e.getMessage());
        }
    }

    /**
     * SM4加密
     *
     * @param data 素文
     * @return 密文
     */
    public static byte[] sm4Encrypt(byte[] key, byte[] data, byte[] iv) {

        // Wraps the raw key bytes as an SM4 key; SM4 uses a 16-byte key and a 16-byte IV, and
        // other sizes make init fail. With PKCS7 padding the output is the input rounded up to the
        // next multiple of 16, always adding at least one byte: 20 bytes in gives 32 out, and 16
        // in also gives 32.
        SecretKey secretKey = new SecretKeySpec(key, ALGORITHM_SM4);
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM_NAME_CBC_PKCS7PADDING, BouncyCastleProvider.PROVIDER_NAME);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptOperatorException("SM4加密失败：" + e.getMessage());
        }
    }

    /**
     * SM4加密文件
     *
     * @param fileInputStream  素文
     * @param fileOutputStream 密文
     */
    public static boolean sm4Encrypt(byte[] key, FileInputStream fileInputStream,
            FileOutputStream fileOutputStream, byte[] iv) {

        // Same cipher setup as the byte-array overload, but output goes to a stream: an IV other
        // than INIT_IV is written as the leading bytes of the output before the ciphertext.
        // sm4FileExecute then streams the data and closes both streams.
        SecretKey secretKey = new SecretKeySpec(key, ALGORITHM_SM4);
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM_NAME_CBC_PKCS7PADDING, BouncyCastleProvider.PROVIDER_NAME);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            // 传入默认IV不写入IV
            if (!Arrays.equals(iv, INIT_IV.getBytes(StandardCharsets.UTF_8))) {
                // 将IV写入文件的开头
                fileOutputStream.write(iv);
            }
            // 处理输入流数据
            sm4FileExecute(cipher, fileInputStream, fileOutputStream);
            return true;
        } catch (Exception e) {
            throw new CryptOperatorException("SM4加密失败：" + e.getMessage());
        }
    }

    /**
     * SM4解密文件
     *
     * @param fileInputStream  解密数据
     * @param fileOutputStream 解密后数据
     * @return 是否成功
     */
    public static boolean sm4Decrypt(byte[] key, FileInputStream fileInputStream,
            FileOutputStream fileOutputStream, byte[] iv) {

        // Decrypts with the IV passed in and treats every input byte as ciphertext; it reads no IV
        // from the input, so for a file that sm4Encrypt wrote with a non-default IV the caller
        // must read those leading 16 bytes first and pass them here. sm4FileExecute closes both
        // streams.
        SecretKey secretKey = new SecretKeySpec(key, ALGORITHM_SM4);
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM_NAME_CBC_PKCS7PADDING, BouncyCastleProvider.PROVIDER_NAME);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // 处理输入流数据
            sm4FileExecute(cipher, fileInputStream, fileOutputStream);
            return true;
        } catch (Exception e) {
            throw new CryptOperatorException("SM4解密失败：" + e.getMessage());
        }
    }

    /**
     * SM4解密
     *
     * @param data 密文
     * @return 素文
     */
    public static byte[] sm4Decrypt(byte[] key, byte[] data, byte[] iv) {

        // Byte-array SM4-CBC decryption; a wrong key, a wrong IV or bad padding makes init or
        // doFinal throw, which is wrapped in CryptOperatorException.
        SecretKey secretKey = new SecretKeySpec(key, ALGORITHM_SM4);
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM_NAME_CBC_PKCS7PADDING, BouncyCastleProvider.PROVIDER_NAME);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptOperatorException("SM4解密失败：" + e.getMessage());
        }
    }

    /**
     * HmacSM3计算公式
     *
     * @param key
     * @param data
     * @return
     */
    public static byte[] hmacWithSm3(byte[] key, byte[] data) {
        // Keyed HMAC over the whole array using SM3, so the result is 32 bytes, the SM3 digest
        // size; a null data argument throws NullPointerException at data.length.
        KeyParameter keyParameter = new KeyParameter(key);
        SM3Digest digest = new SM3Digest();
        HMac mac = new HMac(digest);
        mac.init(keyParameter);
        mac.update(data, 0, data.length);

        byte[] result = new byte[mac.getMacSize()];

        mac.doFinal(result, 0);

        return result;
    }

    /**
     * 计算文件的HMAC-SM3摘要
     *
     * @param key             密钥
     * @param fileInputStream 输入流
     * @return 摘要字节数组
     */
    public static byte[] hmacWithSm3(byte[] key, FileInputStream fileInputStream) {
        // Streams the file through HMAC-SM3 in 4096-byte chunks and closes it through
        // try-with-resources; the SM3 digest size equals the MAC size, so the output buffer fits
        // doFinal. Read errors surface only as a generic CryptOperatorException without the cause.
        KeyParameter keyParameter = new KeyParameter(key);
        SM3Digest digest = new SM3Digest();
        HMac mac = new HMac(digest);
        mac.init(keyParameter);
        try (FileInputStream fis = fileInputStream) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                // 更新HMAC
                mac.update(buffer, 0, bytesRead);
            }
            // 完成HMAC计算并获取摘要
            byte[] hash = new byte[digest.getDigestSize()];
            mac.doFinal(hash, 0);
            return hash;
        } catch (Exception e) {
            throw new CryptOperatorException("HMAC-SM3文件处理失败");
        }
    }

    /**
     * SM3算法
     *
     * @param data
     * @return
     */
    public static byte[] sm3(byte[] data) {
        // One-shot SM3 hash returning a 32-byte digest; an empty array still gets the digest of
        // the empty message.
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }

    /**
     * 文件计算Sm3摘要
     *
     * @param fileInputStream 输入流
     * @return 摘要返回
     */
    public static byte[] sm3(FileInputStream fileInputStream) {
        // Chunked SM3 over a file stream, giving the same digest as sm3(byte[]) on the full
        // contents; the stream is closed on exit, whether hashing succeeds or fails.
        SM3Digest digest = new SM3Digest();
        try (FileInputStream fis = fileInputStream) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                // 更新SM3摘要
                digest.update(buffer, 0, bytesRead);
            }
            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash, 0);
            return hash;
        } catch (Exception e) {
            throw new CryptOperatorException("SM3文件处理失败");
        }
    }

    /**
     * 验签
     *
     * @param publicKey 公钥
     * @param dataBytes 待验签数据
     * @param sign      签名值
     * @return
     */
    public static boolean verifySign(PublicKey publicKey, byte[] dataBytes, byte[] sign) {
        Signature signature;
        try {
            // Verifies an SM3WithSM2 signature over the bytes; a mismatch returns false, and
            // exceptions from setup or verification are rethrown keeping only their message.
            signature = Signature.getInstance(ALGORITHM, PROVIDER_STR);
            signature.initVerify(publicKey);
            signature.update(dataBytes);
            return signature.verify(sign);
        } catch (Exception e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }

    /**
     * 输入流验签
     *
     * @param publicKey   公钥
     * @param inputStream 输入流
     * @param sign        签名值
     * @return 结果
     */
    public static boolean verifySign(PublicKey publicKey,
            FileInputStream inputStream, byte[] sign) {
        // Stream variant of verifySign: feeds the file in 4096-byte chunks and closes it
        // afterwards, giving the same verdict as verifySign on the full contents.
        try (FileInputStream fileInputStream = inputStream) {
            Signature signature = Signature.getInstance(ALGORITHM, PROVIDER_STR);
            signature.initVerify(publicKey);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                signature.update(buffer, 0, bytesRead);
            }
            // 验证签名
            return signature.verify(sign);
        } catch (Exception e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }

    /**
     * 签名
     *
     * @param privateKey 私钥
     * @param dataBytes  待签名
     * @return 签名值
     */
    public static byte[] sm2Sign(PrivateKey privateKey, byte[] dataBytes) {
        Signature signature;
        try {
            // Produces an SM3WithSM2 signature in DER form, a SEQUENCE of r and s, which
            // derSignatureDecode and sm2SignDerDecode parse.
            signature = Signature.getInstance(ALGORITHM, PROVIDER_STR);
            signature.initSign(privateKey);
            signature.update(dataBytes);
            return signature.sign();
        } catch (Exception e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }

    /**
     * SM2 签名
     *
     * @param privateKey  私钥
     * @param inputStream 输入流
     * @return
     */
    public static byte[] sm2Sign(PrivateKey privateKey, FileInputStream inputStream) {
        // Signs a file by streaming it in 4096-byte chunks; the stream is closed whether signing
        // succeeds or not.
        try (FileInputStream fileInputStream = inputStream) {
            Signature signature = Signature.getInstance(ALGORITHM, PROVIDER_STR);
            signature.initSign(privateKey);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                signature.update(buffer, 0, bytesRead);
            }
            // 进行签名
            return signature.sign();
        } catch (Exception e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }

    /**
     * 从证书字符串中获取公钥
     */
    public static PublicKey getPublicKeyByCert(String cert) {
        // Parses through getCertFromStr, so PEM, bare Base64 or hex input is accepted; any parse
        // failure turns into one fixed error message.
        try {
            X509Certificate x509Certificate = getCertFromStr(cert);
            return x509Certificate.getPublicKey();
        } catch (Exception e) {
            throw new CryptOperatorException("从证书中获取公钥失败");
        }
    }

    /**
     * Base64-only certificate parser: strips PEM markers and both real and escaped (backslash-r,
     * backslash-n) line breaks, then decodes. It has no raw or hex fallback, and only certificate
     * and provider exceptions are caught, so invalid Base64 raises the decoder's
     * IllegalArgumentException directly.
     */
    public static X509Certificate getX509CertificateByCert(String cert) {
        try {
            cert = cert.replace(CERT_HEAD, "").replace(CERT_TAIL, "");
            //去除实际换行符及转义后的换行符
            cert = cert.replace("\r", "").replace("\n", "");
            cert = cert.replace("\\r", "").replace("\\n", "");
            CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509", "BC");
            byte[] pkByte = Base64.getDecoder().decode(cert);
            return (X509Certificate) certificatefactory.generateCertificate(new ByteArrayInputStream(pkByte));
        } catch (CertificateException | NoSuchProviderException e) {
            throw new CryptOperatorException("解析证书失败");
        }
    }

    /**
     * 长度不足用0填充头部，传入数组保持不变
     *
     * @param bb
     * @param len
     * @return
     */
    public static byte[] changeByteArrayLength(byte[] bb, int len) {
        // Brings a big-endian byte array to exactly len bytes: shorter input is left-padded with
        // zeros and longer input keeps its last len bytes. For example, [0x01,0x02] with len 4
        // becomes [0x00,0x00,0x01,0x02], and a 33-byte value with len 32 loses its first byte.
        // Equal length returns the same array instance.
        if (bb.length == len) {
            return bb;
        }
        return bb.length < len ? fillByteArrayWithZeroInHead(bb, len) : filterByteArrayZeroInHead(bb, len);
    }

    /**
     * Returns a new len-byte array with ss right-aligned; ss must not be longer than len, because
     * arraycopy would then get a negative offset and throw, and changeByteArrayLength sends only
     * shorter arrays here.
     */
    public static byte[] fillByteArrayWithZeroInHead(byte[] ss, int len) {
        if (ss.length == len) {
            return ss;
        }
        byte[] bs = new byte[len];
        Arrays.fill(bs, (byte) 0);
        System.arraycopy(ss, 0, bs, len - ss.length, ss.length);
        return bs;
    }

    /**
     * 过滤ss 的前面的头部
     *
     * @param ss
     * @param len
     * @return
     */
    public static byte[] filterByteArrayZeroInHead(byte[] ss, int len) {
        // Keeps the last len bytes of ss and drops the leading bytes whether they are zero or not;
        // for example, a 33-byte BigInteger form with a leading 0x00 sign byte becomes 32 bytes.
        // Input shorter than len is returned unchanged.
        if (ss.length < len) {
            return ss;
        }
        byte[] bs = new byte[len];
        System.arraycopy(ss, (ss.length - len), bs, 0, len);
        return bs;
    }

    /**
     * @param path
     * @return
     * @throws Exception
     */
    public static X509Certificate readCertificateFromCer(String path) throws Exception {
        // Opens the path through readInputStreamFromPath, which tries the classpath first and then
        // the file system, and closes the stream after parsing one certificate.
        try (InputStream systemResourceAsStream = readInputStreamFromPath(path)) {
            return readCertificateFromCerInputStream(systemResourceAsStream);
        }
    }

    /**
     * @param inputStream
     * @return
     * @throws CertificateException
     * @throws NoSuchProviderException
     */
    public static X509Certificate readCertificateFromCerInputStream(InputStream inputStream)
            throws CertificateException, NoSuchProviderException {
        // Parses one certificate, DER or PEM as the X.509 factory accepts, from the stream without
        // closing it; the caller keeps ownership of the stream.
        CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
        return (X509Certificate) factory.generateCertificate(inputStream);
    }

    /**
     * @param filename 文件路径
     * @return
     * @throws FileNotFoundException
     */
    public static InputStream readInputStreamFromPath(String filename) throws FileNotFoundException {
        // Looks the name up as a system classpath resource first and opens it as a file path only
        // if no resource matches; a missing file throws FileNotFoundException.
        InputStream inputStream = ClassLoader.getSystemResourceAsStream(filename);
        if (inputStream == null) {
            inputStream = new FileInputStream(filename);
        }
        return inputStream;
    }

    /**
     * @param ctx         ldap上下文
     * @param crlDn       crlDn
     * @param crlAttrName crl属性名
     * @return
     */
    public static byte[] lookupCrl(DirContext ctx, String crlDn, String crlAttrName) throws Exception {
        // Looks up the LDAP entry at crlDn and returns the first value of the named attribute cast
        // to bytes; the entry's context is closed in finally, while the ctx passed in stays open.
        DirContext dirContext = (DirContext) ctx.lookup(crlDn);
        try {
            Attributes attributes = dirContext.getAttributes("");
            return (byte[]) attributes.get(crlAttrName).get();
        } finally {
            dirContext.close();
        }
    }

    /*
     * 保存crl文件
     */
    public static void saveCrlFile(byte[] crlByte, String filePath) {
        // The file name is built by appending crl.crl to filePath with no separator, so filePath
        // must end with a path separator or be meant as a name prefix; getCrlList reads back the
        // same name. Try-with-resources flushes and closes both streams.
        try (OutputStream output = new FileOutputStream(filePath + "crl.crl");
                BufferedOutputStream bufferedOutput = new BufferedOutputStream(output)) {
            bufferedOutput.write(crlByte);
            bufferedOutput.flush();
            output.flush();
        } catch (Exception e) {
            throw new CryptOperatorException("crl文件写入失败");
        }
    }

    /*
     * 获取crl列表
     */
    public static List<X509CRL> getCrlList(String crlFilePath) {
        // Reads the CRL that saveCrlFile stored under the same prefix and returns it as a
        // one-element list, or null when its next-update time is at or before now. Any failure
        // returns null too, including a missing file, a parse error, or a CRL with no next-update
        // time, whose null comparison throws and is caught.
        try (InputStream fileInputStream = new FileInputStream(crlFilePath + "crl.crl")) {
            List<X509CRL> list = new ArrayList<>();
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            X509CRL crl = (X509CRL) cf.generateCRL(fileInputStream);
            if (crl.getNextUpdate().compareTo(new Date()) <= 0) {
                return null;
            }
            list.add(crl);
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 生成OCSP请求
     */
    public static OCSPReq generateOCSPRequest(X509Certificate issuerCert,
            BigInteger serialNumber) throws OCSPException,
            OperatorException, CertificateEncodingException {
        // Generating the Certificate Identifier
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().
                get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuerCert), serialNumber);

        // basic request generation with nonce
        //生成基本OCSP请求
        OCSPReqBuilder gen = new OCSPReqBuilder();

        // 生产加入nonce 配置信息
        BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());

        // The request names one certificate: the CertificateID hashes the issuer's name and public
        // key with SHA-1 and pairs them with serialNumber, so issuerCert must be the issuer of the
        // certificate being checked. A nonce taken from the current time in milliseconds is added
        // as a non-critical request extension.
        Vector<ASN1ObjectIdentifier> objectIdentifiers = new Vector<>();
        Vector<X509Extension> values = new Vector<>();
        objectIdentifiers.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // The nonce extension value is a DER octet string wrapping the two's-complement bytes of
        // the timestamp.
        values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));
        gen.setRequestExtensions(Extensions.getInstance(new X509Extensions(objectIdentifiers, values)));
        gen.addRequest(id);

        return gen.build();
    }

    /*
     * 获取ocsp响应
     */
    public static OCSPResp getOcspResponse(X509Certificate checkCert, X509Certificate rootCert, String url)
            throws GeneralSecurityException, OCSPException, IOException, OperatorException {
        // Returns null without any network call when either certificate or the URL is null; an
        // empty URL string passes this check and then fails when the URL is constructed.
        if (checkCert == null || rootCert == null) {
            return null;
        }
        //ocsp url为空时返回null
        if (url == null) {
            return null;
        }
        // rootCert is passed as the issuer, so the request identifies checkCert correctly only
        // when rootCert directly issued it.
        OCSPReq request = generateOCSPRequest(rootCert, checkCert.getSerialNumber());
        byte[] array = request.getEncoded();
        URL req = new URL(url);
        HttpURLConnection con = (HttpURLConnection) req.openConnection();
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.setRequestProperty("Accept", "application/ocsp-response");
        con.setDoOutput(true);
        // Connect and read timeouts of 3 and 5 seconds bound how long a slow responder can block
        // the call; hitting either one throws an IOException to the caller.
        con.setConnectTimeout(3000);
        con.setReadTimeout(5000);
        OutputStream out = con.getOutputStream();
        DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));

        dataOut.write(array);

        dataOut.flush();
        // Closing the data stream finishes sending the request body; the response code is read
        // only after this.
        dataOut.close();

        // Get Response
        if (con.getResponseCode() != 200) {
            // Any HTTP status other than 200 is reported with its code; the OCSP status inside a
            // 200 response is not examined here and is left to the caller through the returned
            // OCSPResp.
            throw new CryptOperatorException("ocsp响应异常,code：" + con.getResponseCode());
        }
        // The response stream from getContent is closed once OCSPResp has parsed it.
        try (InputStream in = (InputStream) con.getContent()) {
            return new OCSPResp(in);
        }
    }

    /**
     * 转为作为BigInteger数组
     * deriveSignature转化而来
     *
     * @param encoding 编码过的签名
     * @return 序列化为BigInteger数组
     */
    public static BigInteger[] derSignatureDecode(byte[] encoding) throws IOException {
        // Parses a DER SEQUENCE of two INTEGERs into r and s, returning null if the sequence holds
        // any other number of elements.
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(encoding));
        if (seq.size() != 2) {
            return null;
        }
        BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
        /*
         * 最后做了一次验证,验证生成的签名(bytes[])是否和encoding[]一样
         */
        byte[] expectedEncoding = derSignatureEncode(r, s);

        // Re-encodes r and s and compares the bytes in constant time, so only the canonical DER
        // form is accepted: any input whose bytes differ from that re-encoding, even though it
        // parsed to the same r and s, yields null.
        if (!org.bouncycastle.util.Arrays.constantTimeAreEqual(expectedEncoding, encoding)) {
            return null;
        }
        return new BigInteger[] { r, s };
    }

    /**
     * 把BigInteger: R S 做成deriveSignature(byte[])
     * derSignatureDecode逆过程使用
     *
     * @param r
     * @param s
     * @return
     * @throws IOException
     */
    public static byte[] derSignatureEncode(BigInteger r, BigInteger s) throws IOException {
        // Builds SEQUENCE { INTEGER r, INTEGER s } in DER; ASN1Integer uses two's complement, so a
        // positive value whose top bit is set gains a leading zero byte, e.g. r = 0x80 encodes as
        // 02 02 00 80.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        return new DERSequence(v).getEncoded("DER");
    }

    /**
     * 把签名转化为R,S值,sm32长度
     *
     * @param sign
     * @return
     * @throws IOException
     */
    public static byte[][] sm2SignDerDecode(byte[] sign) throws IOException {
        // SM2 r and s are fixed at 32 bytes each, the byte length of the 256-bit curve order.
        return signDerDecode(sign, 32, 32);
    }

    /**
     * Decodes a DER signature into fixed-width unsigned r and s arrays, or null if the sequence
     * does not hold exactly two elements. asUnsignedByteArray drops the DER sign byte and
     * changeByteArrayLength then pads or trims, so an r with 31 significant bytes comes out as 32
     * bytes with one leading zero. Unlike derSignatureDecode, there is no canonical-encoding
     * check.
     */
    public static byte[][] signDerDecode(byte[] sign, int rLength, int sLength) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(sign));
        if (seq.size() != 2) {
            return null;
        }
        BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
        return new byte[][] { changeByteArrayLength(BigIntegers.asUnsignedByteArray(r), rLength),
                changeByteArrayLength(BigIntegers.asUnsignedByteArray(s), sLength) };
    }

    /**
     * 把r ,s转为der签名
     *
     * @param r
     * @param s
     * @return
     * @throws IOException
     */

    public static byte[] derSignatureEncode(byte[] r, byte[] s) throws IOException {
        // Inverse of signDerDecode: r and s are read as unsigned big-endian numbers, so leading
        // zero padding is ignored and a first byte of 0x80 or more is not taken as negative.
        return derSignatureEncode(BigIntegers.fromUnsignedByteArray(r), BigIntegers.fromUnsignedByteArray(s));
    }

    /**
     * 从证书链中获取证书链证书
     *
     * @param certChainPath
     * @return
     */
    static List<X509Certificate> getCertsByCertChain(String certChainPath) {
        // Reads a Base64 PKCS#7 file, removes the first BEGIN and END PKCS7 markers and all real
        // and escaped line breaks, and decodes the rest as CMS signed data. getMatches(null)
        // returns every certificate in the structure, and each is converted to an X509Certificate
        // through BC. The list keeps the store's order, which checkCertChain takes as the
        // root-side certificate first.
        try {
            //将获得的base64证书链读取为字符串
            String content = new String(Files.readAllBytes(Paths.get(certChainPath)));

            //去除证书链中的不必要的标识
            content = content.replaceFirst("-----BEGIN PKCS7-----", "");
            content = content.replaceFirst("-----END PKCS7-----", "");
            content = content.replace("\r", "").replace("\n", "");
            content = content.replace("\\r", "").replace("\\n", "");

            ArrayList<X509Certificate> certificateList = new ArrayList<>();
            CMSSignedData cmsd = new CMSSignedData(Base64.getDecoder().decode(content));
            Store<X509CertificateHolder> store = cmsd.getCertificates();
            Collection<X509CertificateHolder> collection = store.getMatches(null);
            X509CertificateHolder x509CertificateHolder;
            Iterator<X509CertificateHolder> iterator = collection.iterator();
            while (iterator.hasNext()) {
                x509CertificateHolder = iterator.next();
                X509Certificate x509Certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(x509CertificateHolder);
                certificateList.add(x509Certificate);
            }
            return certificateList;

        } catch (Exception e) {
            throw new CryptOperatorException("验证证书链失败" + e.getMessage());
        }
    }

    /**
     * 验证证书文件
     *
     * @param certToBeVerify 待校验证书
     * @param rootCertPath   根证书路径
     * @param certChainPath  证书链路径
     */
    public static void checkCertChain(String certToBeVerify, String rootCertPath, String certChainPath) {
        //把待校验证书字符串转化为X509Certificate
        X509Certificate certificateToBeVerify = getCertFromStr(certToBeVerify);

        //是否过期
        try {
            // checkValidity throws for both expired and not-yet-valid certificates, and both cases
            // are reported with the same expired message.
            certificateToBeVerify.checkValidity(new Date());
        } catch (Exception e) {
            throw new CryptOperatorException("待校验证书已过期");
        }
        // With either path blank the method returns here, having checked only the validity period.
        if (StringUtils.isBlank(rootCertPath) || StringUtils.isBlank(certChainPath)) {
            return;
        }
        // 4.是否由证书链中的证书签署的
        // 4.1 用根证书的公钥校验证书链中第一级证书
        // 4.2 用证书链中第N-1级证书的公钥校验第N级证书

        //获取被校验证书的颁发者信息
        Principal issuerDNOfTBV = certificateToBeVerify.getIssuerDN();

        try {
            boolean isInCertChain = false;

            // The chain is expected in order from the certificate signed by the root downward:
            // index 0 is checked against the root key, and each later entry against the entry
            // before it.
            List<X509Certificate> certList = getCertsByCertChain(certChainPath);

            //对根证书进行验证
            X509Certificate rootCert = null;
            PublicKey rootPubKey = null;
            try {
                rootCert = readCertificateFromCer(rootCertPath);
                rootPubKey = rootCert.getPublicKey();
                // An empty chain also ends up in this catch, because get(0) throws, and is
                // reported as not issued by the root.
                certList.get(0).verify(rootPubKey);
            } catch (Exception e) {
                throw new CryptOperatorException("当前证书不是由根证书签发");
            }

            //遍历证书链
            Principal prevSubjectDN = null;

            Date date = new Date();
            //第一级证书同样须在有效期内
            try {
                // Entry 0 is checked here because the loop below checks validity only for the
                // entries after it.
                certList.get(0).checkValidity(date);
            } catch (Exception e) {
                throw new CryptOperatorException("证书链验证失败，存在非法的证书");
            }
            //遍历证书链
            for (int i = 0; i < certList.size(); i++) {

                X509Certificate cert = certList.get(i);

                //证书的颁发者信息
                Principal issuerDN = cert.getIssuerDN();
                //证书的使用者信息
                Principal subjectDN = cert.getSubjectDN();

                // For every entry after the first, the issuer name must equal the previous entry's
                // subject name, the signature must verify with the previous entry's public key,
                // and the entry must be valid now; any failure stops the walk with an exception.
                if (null != prevSubjectDN) {
                    if (issuerDN.equals(prevSubjectDN)) {

                        //该步操作结果表示获取的证书链（中间证书）是可靠的。
                        // try catch 中的代码执行没有抛异常，则说明验证成功。但是 verify 是一个方法，无法获取它是否验证成功。
                        try {
                            PublicKey publickey = certList.get(i - 1).getPublicKey();
                            certList.get(i).verify(publickey);
                            certList.get(i).checkValidity(date);
                        } catch (Exception e) {
                            throw new CryptOperatorException("证书链验证失败，存在非法的证书");
                        }

                    } else {
                        throw new CryptOperatorException("证书链验证失败，存在非法的证书");
                    }
                }
                prevSubjectDN = subjectDN;

                // The walk ends at the first chain entry whose subject equals the issuer of the
                // certificate under test, and that entry's key must verify its signature; entries
                // after it are not examined. Example: with the chain [A, B] and a certificate
                // issued by B, the code checks B against A, then the certificate against B, and
                // passes.
                if (issuerDNOfTBV.equals(subjectDN)) {
                    //证书链中找到颁发者，验证签名

                    //该操作验证被校验证书是由证书链正确签发的。
                    try {
                        certificateToBeVerify.verify(cert.getPublicKey());
                        isInCertChain = true;
                    } catch (Exception e) {
                        throw new CryptOperatorException("证书链校验失败");
                    }
                    break;
                }
            }
            // Reached when the walk finished without a matching subject, so no chain entry names
            // the certificate's issuer.
            if (!isInCertChain) {
                throw new CryptOperatorException("证书链不包含被校验证书的颁发者");
            }

        } catch (Exception e) {
            // Every failure inside the block, including the specific CryptOperatorExceptions
            // thrown above, is rewrapped keeping only its message.
            throw new CryptOperatorException(e.getMessage());
        }

    }

    /*
     * 字符串转证书
     */
    public static X509Certificate getCertFromStr(String str) {
        // Cleans the input by removing PEM markers and real or escaped line breaks, then tries
        // three parsers in order (Base64, the string's own bytes, hex) and keeps the first
        // non-null result. Each parser returns null on failure, and an exception is thrown only
        // when all three fail.
        str = str.replace(CERT_HEAD, "").replace(CERT_TAIL, "");
        //去除实际换行符及转义后的换行符
        str = str.replace("\r", "").replace("\n", "");
        str = str.replace("\\r", "").replace("\\n", "");
        X509Certificate x509Cert = getCertFromB64(str);
        if (x509Cert == null) {
            x509Cert = getCertFromFullStr(str);
        }
        if (x509Cert == null) {
            x509Cert = getCertFromStr16(str);
        }
        if (null == x509Cert) {
            throw new CryptOperatorException("证书解析失败");
        }
        return x509Cert;

    }

    /**
     * Passes the string's bytes, in the platform default charset, straight to the X.509 factory;
     * any failure returns null so getCertFromStr can try the next format.
     */
    public static X509Certificate getCertFromFullStr(String str) {
        try {
            // 字符串转证书
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            InputStream inStream = new ByteArrayInputStream(str.getBytes());
            return (X509Certificate) cf.generateCertificate(inStream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes Base64 and parses the bytes; invalid Base64 or a bad certificate returns null. The
     * method is static synchronized, so concurrent calls run one at a time on the class lock.
     */
    public static synchronized X509Certificate getCertFromB64(String b64) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            byte[] bsCert = Base64.getDecoder().decode(b64);
            InputStream inStream = new ByteArrayInputStream(bsCert);
            return (X509Certificate) cf.generateCertificate(inStream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hex fallback: hex2byte returns an empty array for malformed hex, the factory then fails to
     * parse it, and the method returns null.
     */
    public static X509Certificate getCertFromStr16(String str) {
        byte[] bs = hex2byte(str);
        try {
            // 十六进制字符串转证书
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            InputStream inStream = new ByteArrayInputStream(bs);
            return (X509Certificate) cf.generateCertificate(inStream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a hex string two characters at a time, so "0aff" gives [0x0a, (byte) 0xff]:
     * Integer.decode reads 0xff as 255 and the cast wraps it to -1. Null, empty, blank, odd-length
     * or non-hex input all return an empty array instead of throwing.
     */
    public static byte[] hex2byte(String str) { // 字符串转二进制
        if (null == str || "".equals(str)) {
            return new byte[0];
        }
        str = str.trim();
        StringBuilder sb = new StringBuilder(str);
        int len = sb.length();
        int binarySize = 2;
        if (len == 0 || len % binarySize == 1) {
            return new byte[0];
        }
        byte[] b = new byte[len / 2];
        try {//注意这里是把十六进制的字符串转为十进制
            for (int i = 0; i < len; i += binarySize) {
                b[i / 2] = (byte) Integer.decode("0x" + sb.substring(i, i + 2)).intValue();
            }
            return b;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 计算公式计算ZA
     */
    public static byte[] preSm3(PublicKey publicKey, byte[] userID) {
        // Computes the SM2 ZA value by hashing with SM3, in order: ENTL (the user ID's length in
        // bits as two big-endian bytes), the ID, curve coefficients a and b, the base point
        // coordinates, and the public key coordinates. A 16-byte ID gives len 128, so the length
        // bytes are 0x00 and 0x80. IDs longer than 8191 bytes overflow 16 bits, and only the low
        // 16 bits are hashed.
        SM3Digest digest = new SM3Digest();
        digest.reset();

        int len = userID.length * 8;
        digest.update((byte) ((len >> 8) & 0xFF));
        digest.update((byte) (len & 0xFF));
        digest.update(userID, 0, userID.length);
        // The cast requires a BouncyCastle EC public key; a key of any other type throws
        // ClassCastException.
        ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
        ECPoint ecPoint = ecPublicKey.getQ();
        ECParameterSpec ecParams = ecPublicKey.getParameters();
        addFieldElement(digest, ecParams.getCurve().getA());
        addFieldElement(digest, ecParams.getCurve().getB());
        addFieldElement(digest, ecParams.getG().getAffineXCoord());
        addFieldElement(digest, ecParams.getG().getAffineYCoord());
        addFieldElement(digest, ecPoint.getAffineXCoord());
        addFieldElement(digest, ecPoint.getAffineYCoord());
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;

    }

    /**
     * Hashes a field element in its fixed-length big-endian encoding, so each coordinate
     * contributes the same number of bytes regardless of leading zeros.
     */
    private static void addFieldElement(Digest digest, ECFieldElement v) {
        byte[] p = v.getEncoded();
        digest.update(p, 0, p.length);
    }

    /**
     * 将公钥x,y转成公钥对象
     *
     * @param xBytes
     * @param yBytes
     * @return 公钥对象
     */
    public static ECPublicKey createECPublicKey(byte[] xBytes, byte[] yBytes) {
        //恢复出 ECPublicKey
        try {
            // Builds a key on sm2p256v1 from unsigned big-endian x and y, which stay positive even
            // when the first byte is 0x80 or above; any failure is reported as one
            // CryptOperatorException.
            X9ECParameters parameters = CustomNamedCurves.getByName(SM2);
            ECParameterSpec ecParameterSpec = new ECParameterSpec(parameters.getCurve(),
                    parameters.getG(), parameters.getN(), parameters.getH());
            ECPoint ecPoint = parameters.getCurve().createPoint(new BigInteger(1, xBytes), new BigInteger(1, yBytes));
            ECPublicKeySpec keySpec = new ECPublicKeySpec(ecPoint, ecParameterSpec);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
            return (ECPublicKey) keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            throw new CryptOperatorException("公钥x,y转公钥对象失败");
        }

    }

    /**
     * 处理文件输入输出
     *
     * @param cipher           Cipher对象
     * @param fileInputStream  输入流
     * @param fileOutputStream 结果流
     */
    private static void sm4FileExecute(Cipher cipher, FileInputStream fileInputStream,
            FileOutputStream fileOutputStream) {
        // Owns and closes both streams. Input is read one cipher block at a time (16 bytes for
        // SM4). update can return zero bytes while the cipher holds data back, so only positive
        // lengths are written. doFinal then writes the remaining bytes, adding padding when
        // encrypting and stripping it when decrypting.
        try (FileInputStream inputFileStream = fileInputStream;
                FileOutputStream outputFileStream = fileOutputStream) {
            // 创建输入和输出缓冲区
            byte[] inputBuffer = new byte[cipher.getBlockSize()];
            // One output buffer, sized by getOutputSize for a single input block, is reused for
            // every update and for doFinal.
            byte[] outputBuffer = new byte[cipher.getOutputSize(inputBuffer.length)];
            int bytesRead;
            // 处理输入流数据
            while ((bytesRead = inputFileStream.read(inputBuffer)) != -1) {
                int outputLength = cipher.update(inputBuffer, 0, bytesRead, outputBuffer, 0);
                if (outputLength > 0) {
                    outputFileStream.write(outputBuffer, 0, outputLength);
                }
            }
            // 完成加密或解密操作
            int finalOutputLength = cipher.doFinal(outputBuffer, 0);
            if (finalOutputLength > 0) {
                outputFileStream.write(outputBuffer, 0, finalOutputLength);
            }
        } catch (Exception e) {
            throw new CryptOperatorException(e.getMessage());
        }

    }

    /**
     * Parses the string with getCertFromStr and copies its fields into a CertDetailInfo: the
     * version as V plus the number (V3 for a version-3 certificate), the serial in lowercase hex,
     * issuer and subject in X500Principal's default format, the validity bounds as epoch
     * milliseconds, and key, parameter and extension data as Base64 or hex strings.
     */
    public static CertDetailInfo getCertDetailInfo(String str) {
        X509Certificate cert = getCertFromStr(str);
        CertDetailInfo certDetailInfo = new CertDetailInfo();
        certDetailInfo.setVersion("V" + cert.getVersion());
        certDetailInfo.setSn(cert.getSerialNumber().toString(16));
        certDetailInfo.setIssuerName(cert.getIssuerX500Principal() == null ? null
                : cert.getIssuerX500Principal().getName());

        String subjectName = cert.getSubjectX500Principal() == null ? null
                : cert.getSubjectX500Principal().getName();

        certDetailInfo.setSubjectName(subjectName);

        // Finds the CN by splitting the subject name on commas and then on '=', and takes the
        // first part whose key is exactly CN; for example, CN=server1,O=test gives server1. With
        // no CN the field stays an empty string.
        String subjectCn = "";
        if (StringUtils.isNotEmpty(subjectName)) {
            String[] arr = subjectName.split(",");
            for (String item : arr) {
                String[] arr2 = item.split("=");
                if ("CN".equals(arr2[0])) {
                    subjectCn = arr2[1];
                    break;
                }
            }
        }

        certDetailInfo.setSubjectCn(subjectCn);
        certDetailInfo.setStartTime(cert.getNotBefore().getTime());
        certDetailInfo.setEndTime(cert.getNotAfter().getTime());
        certDetailInfo.setSigAlgName(cert.getSigAlgName());
        certDetailInfo.setSubjectDn(cert.getSubjectDN().getName());
        certDetailInfo.setPublicKey(getPubKey(cert));
        certDetailInfo.setSigAlgParams(derToString(cert.getSigAlgParams()));
        certDetailInfo.setKeyIdentify(derToString(cert.getExtensionValue("2.5.29.14")));
        certDetailInfo.setKeyUsage(getBasicKeyUsages(cert));

        certDetailInfo.setThumbprint(getCertificateThumbprint(cert));
        return certDetailInfo;
    }

    /**
     * 获取证书的基本密钥用法数组
     *
     * @param certificate
     * @return
     */
    public static String[] getBasicKeyUsages(X509Certificate certificate) {
        // Maps key-usage bits 0 through 8 to their names in bit order. null means the certificate
        // has no key-usage extension, and an extension with no bits set gives an empty array.
        boolean[] keyUsage = certificate.getKeyUsage();
        if (keyUsage == null) {
            return null;
        }
        List<String> usageList = new ArrayList<String>();
        if (keyUsage[0]) {
            usageList.add("Digital Signature");
        }
        if (keyUsage[1]) {
            usageList.add("Non-Repudiation");
        }
        if (keyUsage[2]) {
            usageList.add("Key Encipherment");
        }
        if (keyUsage[3]) {
            usageList.add("Data Encipherment");
        }
        if (keyUsage[4]) {
            usageList.add("Key Agreement");
        }
        if (keyUsage[5]) {
            usageList.add("Key Cert Sign");
        }
        if (keyUsage[6]) {
            usageList.add("CRL Sign");
        }
        if (keyUsage[7]) {
            usageList.add("Encipher Only");
        }
        if (keyUsage[8]) {
            usageList.add("Decipher Only");
        }
        return usageList.toArray(new String[usageList.size()]);
    }

    /**
     * 生成证书的SHA-256指纹
     *
     * @param certificate 证书
     * @return 返回的证书SHA-256指纹
     */
    public static String getCertificateThumbprint(X509Certificate certificate) {
        try {
            // SHA-256 over the certificate's DER encoding, written as 64 lowercase hex characters;
            // on an encoding or algorithm error it prints to stderr and returns null.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] thumbprint = digest.digest(certificate.getEncoded());
            StringBuilder thumbprintHex = new StringBuilder();
            for (byte b : thumbprint) {
                thumbprintHex.append(String.format("%02x", b));
            }
            return thumbprintHex.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            System.err.println("getCertificateThumbprint error:"+e.toString());
        }
        return null;
    }

    /**
     * Lowercase hex of the bytes; null and empty input both give an empty string rather than null.
     */
    public static String derToString(byte[] bytes) {

        if (bytes == null){
            return "";
        }

        if (bytes.length <= 0){
            return "";
        }

        return Hex.toHexString(bytes);
    }

    /**
     * Base64 of the public key's encoded form, which for a certificate key is the DER
     * SubjectPublicKeyInfo structure.
     */
    public static String getPubKey(X509Certificate x509Cert) {
        // 从证书中读取出公钥
        PublicKey publicKeyObj = x509Cert.getPublicKey();
        return org.bouncycastle.util.encoders.Base64.toBase64String(publicKeyObj.getEncoded());
    }

    /**
     * Reads up to 16 bytes into iv and up to 16 more into cc from a fixed local file and prints
     * each count; read returns -1 at end of file and can return fewer than 16.
     */
    public static void main(String[] args) {
        try {
            FileInputStream fileInputStream =
                    new FileInputStream(new File("D:\\tree.txt"));

            // 前16字节为IV
            byte[] iv = new byte[16];

            byte[] cc = new byte[16];

            int aa = fileInputStream.read(iv);

            System.out.println(aa);

            int bb = fileInputStream.read(cc);

            System.out.println(bb);


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
