/*
 * Runs SM2 signing, signature verification and certificate validation on a pooled SVS device
 * connection. Each public operation borrows a connection from SvsConnectionProviderImpl, works
 * only on its first session, and returns it in a finally block, so the connection is released on
 * success and on every exception. Non-zero device return codes become CryptOperatorException, so
 * the verify methods either return true or throw. Stream variants export the application's
 * certificate, extract its public key with BouncyCastle, and drive an Init, Update, Final sequence
 * on one session. Raw r and s signatures are DER-encoded before verification.
 */
package com.ralvalor.cryptoappkit.device.svs;

import com.ralvalor.cryptoappkit.device.soft.SoftOperatorUtil;
import com.ralvalor.cryptoappkit.device.svs.pool.SvsConnection;
import com.ralvalor.cryptoappkit.device.svs.pool.SvsConnectionProviderImpl;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.svs.api.bean.AlgId;
import com.ralvalor.svs.api.bean.XvfAttr;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvsUtil {
    private static final Logger logger = LoggerFactory.getLogger(SvsUtil.class);
    /**
     * Provider name that CertificateFactory.getInstance below requires; the static block registers
     * it.
     */
    private static final String PROVIDER_STR = "BC";
    /**
     * Success code of every device call; any other value becomes a CryptOperatorException carrying
     * that code.
     */
    private static final int SDR_OK = 0x0;

    private static String SDK_CONF_PATH;
    /**
     * SM2 user ID mixed into the SM3 digest at Init; signer and verifier must use the same ID, so
     * both stream methods share it.
     */
    private static final String SIGN_USER_ID = "1234567812345678";
    private static final int CERT_NORMAL = 0;

    static {
        // Obtains the pool instance once at class load, ahead of the first borrow.
        SvsConnectionProviderImpl.getInstance();

        // Adds BouncyCastle only when no provider named BC is registered, avoiding a duplicate;
        // without it the certificate parsing below fails and is reported as a parse error.
        if (null == Security.getProvider(PROVIDER_STR)) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * 计算SM2签名
     *
     * @param signKeyIndex 签名密钥下标
     * @param signKeyValue 签名密钥密码
     * @param data         原文
     * @return 签名结果
     */
    public static byte[] sm2Sign(int signKeyIndex, byte[] signKeyValue, byte[] data) {
        // Borrowed before the try so the finally block always has a connection to release.
        SvsConnection connection = SvsConnectionProviderImpl.getInstance().getConnection();
        try {
            logger.info("svs签名 signKeyIndex:{},session:{}", signKeyIndex, connection.getSes()[0]);
            byte[] signature = new byte[128];
            // In-out length: it goes in as 72 and comes back holding the signature's actual size,
            // which is then used to trim the 128-byte buffer below.
            int[] signatureLen = {72};

            int ret = connection.getXvfApi().signData(connection.getSes()[0], AlgId.SGD_SM3_SM2,
                    signKeyIndex, signKeyValue, signKeyValue.length,
                    data, data.length, signature, signatureLen);
            logger.info("signatureLen:{}", signatureLen[0]);
            if (ret != SDR_OK) {
                throw new CryptOperatorException(ret, "SM2签名失败,ret：" + ret);
            }
            // Copies only the reported bytes; for a reported length of 70, the result is
            // signature[0..69].
            byte[] relSign = new byte[signatureLen[0]];
            System.arraycopy(signature, 0, relSign, 0, relSign.length);
            return relSign;
        } finally {
            SvsConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * 计算SM2签名
     *
     * @param appName      签名证书应用名称
     * @param signKeyIndex 签名密钥下标
     * @param signKeyValue 签名密钥密码
     * @param inputStream  原文输入流
     * @return 签名
     */
    public static byte[] sm2Sign(byte[] appName, int signKeyIndex, byte[] signKeyValue, FileInputStream inputStream) {
        SvsConnection connection = SvsConnectionProviderImpl.getInstance().getConnection();
        // The caller's stream is closed here when the method ends, whether it succeeds or throws.
        try (FileInputStream fileInputStream = inputStream) {
            // 初始化数据
            /** 0 签名证书*/
            byte[] x509Cert = new byte[2048];
            // In-out: capacity 2048 goes in and the certificate's real length comes back, which is
            // used to trim before parsing.
            int[] x509CertLen = {2048};
            int certRet = connection.getXvfApi().exportAppCertByUsage(connection.getSes()[0],
                    appName, appName.length, CERT_NORMAL, x509Cert, x509CertLen);
            if (certRet != SDR_OK) {
                throw new CryptOperatorException(certRet, "SM2签名失败,获取证书失败ret：" + certRet);
            }
            byte[] certByte = new byte[x509CertLen[0]];
            System.arraycopy(x509Cert, 0, certByte, 0, certByte.length);

            byte[] x509Pubkey;
            // The X.509-encoded public key taken from the exported certificate is what
            // signDataInit combines with the user ID.
            try (InputStream in = new ByteArrayInputStream(certByte)) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509", PROVIDER_STR);
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
                x509Pubkey = cert.getPublicKey().getEncoded();
            } catch (Exception e) {
                logger.error("证书解析失败:{}", e.getMessage());
                throw new CryptOperatorException("证书解析失败");
            }
            // Shared by Init and by the read loop; Init gets it with length 0, so no message bytes
            // enter there.
            byte[] buffer = new byte[4096];
            int bytesRead;
            // 签名方法: the digest is started once, then fed the stream in 4096-byte chunks.
            int initRet = connection.getXvfApi().signDataInit(connection.getSes()[0],
                    AlgId.SGD_SM3_SM2, x509Pubkey, x509Pubkey.length,
                    SIGN_USER_ID.getBytes(), SIGN_USER_ID.getBytes().length,
                    buffer, 0);
            if (initRet != SDR_OK) {
                throw new CryptOperatorException(initRet, "SM2签名失败,ret：" + initRet);
            }
            // Every call uses the same session so the digest state from Init carries to Final; an
            // empty stream skips the loop, leaving Final to sign the digest of no data.
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                connection.getXvfApi().signDataUpdate(connection.getSes()[0], AlgId.SGD_SM3_SM2, buffer, bytesRead);
            }
            byte[] signature = new byte[128];
            int[] signatureLen = {72};

            // Only Final uses the private key at signKeyIndex, opened with signKeyValue.
            int finalRet = connection.getXvfApi().signDataFinal(connection.getSes()[0], AlgId.SGD_SM3_SM2, signKeyIndex,
                    signKeyValue, signKeyValue.length, signature, signatureLen);
            if (finalRet != SDR_OK) {
                throw new CryptOperatorException(finalRet, "SM2签名失败,ret：" + finalRet);
            }
            byte[] relSign = new byte[signatureLen[0]];
            System.arraycopy(signature, 0, relSign, 0, relSign.length);
            return relSign;
        } catch (IOException e) {
            // Read or close failures surface with code 500 and the I/O message.
            throw new CryptOperatorException(500, "SM2签名失败,ret：" + e.getMessage());
        } finally {
            SvsConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * 签名验证
     *
     * @param appName   签名证书应用名称
     * @param signature 签名
     * @param data      原文
     * @return 签名验证结果
     */
    public static boolean sm2SignVerity(byte[] appName, byte[] signature, byte[] data) {
        SvsConnection connection = SvsConnectionProviderImpl.getInstance().getConnection();
        try {
            /** 0 签名证书*/
            byte[] x509Cert = new byte[2048];
            int[] x509CertLen = {2048};
            // The full 2048-byte buffer is passed with the reported length, so no trimming copy is
            // needed here.
            int certRet = connection.getXvfApi().exportAppCertByUsage(connection.getSes()[0],
                    appName, appName.length, CERT_NORMAL, x509Cert, x509CertLen);
            if (certRet != SDR_OK) {
                throw new CryptOperatorException(certRet, "SM2验签失败,获取证书失败ret：" + certRet);
            }

            // 证书验证设为不验证
            int ret = connection.getXvfApi().verifySignedData(connection.getSes()[0], 1,
                    x509Cert, x509CertLen[0], null, 0, data, data.length,
                    signature, signature.length, XvfAttr.XVF_VERIFY_CERT_OFF);
            // A mismatching signature throws rather than returning false, so callers only ever see
            // true.
            if (ret != SDR_OK) {
                throw new CryptOperatorException(ret, "SM2验签失败,ret：" + ret);
            }

            return true;
        } finally {
            SvsConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * 签名验证
     *
     * @param appName         签名证书应用名称
     * @param signature       签名
     * @param fileInputStream 原文
     * @return 签名验证结果
     */
    public static boolean sm2SignVerity(byte[] appName, byte[] signature, FileInputStream fileInputStream) {
        SvsConnection connection = SvsConnectionProviderImpl.getInstance().getConnection();
        // Unlike the stream sm2Sign, this method does not close fileInputStream; the caller keeps
        // ownership.
        try {
            // 初始化数据
            // 签名证书
            byte[] x509Cert = new byte[2048];
            int[] x509CertLen = {2048};
            int certRet = connection.getXvfApi().exportAppCertByUsage(connection.getSes()[0],
                    appName, appName.length, CERT_NORMAL, x509Cert, x509CertLen);
            if (certRet != SDR_OK) {
                throw new CryptOperatorException(certRet, "SM2验签失败,获取证书失败ret：" + certRet);
            }
            byte[] certByte = new byte[x509CertLen[0]];
            System.arraycopy(x509Cert, 0, certByte, 0, certByte.length);

            byte[] x509Pubkey;
            try (InputStream in = new ByteArrayInputStream(certByte)) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509", PROVIDER_STR);
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
                x509Pubkey = cert.getPublicKey().getEncoded();
            } catch (Exception e) {
                logger.error("证书解析失败：{}", e.getMessage());
                throw new CryptOperatorException("从证书中解析公钥失败");
            }
            // 原文
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Init, Update and Final must run in this order on session 0 of the same connection,
            // which is held for the whole stream.
            int initRet = connection.getXvfApi().verifySignedDataInit(connection.getSes()[0], AlgId.SGD_SM3_SM2,
                    x509Pubkey, x509Pubkey.length, SIGN_USER_ID.getBytes(),
                    SIGN_USER_ID.getBytes().length, buffer, 0);
            if (initRet != SDR_OK) {
                throw new CryptOperatorException(initRet, "SM2验签失败,ret：" + initRet);
            }
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                connection.getXvfApi().verifySignedDataUpdate(connection.getSes()[0], AlgId.SGD_SM3_SM2, buffer, bytesRead);
            }
            // 证书验证设为不验证
            int finalRet = connection.getXvfApi().verifySignedDataFinal(connection.getSes()[0], AlgId.SGD_SM3_SM2,
                    1, x509Cert, x509CertLen[0], null, 0, signature,
                    signature.length, XvfAttr.XVF_VERIFY_CERT_OFF);
            if (finalRet != SDR_OK) {
                throw new CryptOperatorException(finalRet, "SM2验签失败,ret：" + finalRet);
            }

            return true;
        } catch (IOException e) {
            throw new CryptOperatorException(500, "SM2验签失败,ret：" + e.getMessage());
        } finally {
            SvsConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    public static boolean sm2SignVerityByExternalCert(String signCert, byte[] data, byte[] signature, boolean isUseAsn1Encode) {
        SvsConnection connection = SvsConnectionProviderImpl.getInstance().getConnection();
        try {
            // The certificate comes from the caller's string and is re-encoded to DER for the
            // device, instead of being exported by application name.
            X509Certificate x509Certificate = SoftOperatorUtil.getCertFromStr(signCert);
            byte[] x509Cert = x509Certificate.getEncoded();
            // Raw 64-byte r-then-s signatures are DER-encoded first; ASN.1 input passes through.
            byte[] sign = getRealSign(signature, isUseAsn1Encode);
            // Passes 0 as the final flag, where the application-certificate checks pass
            // XVF_VERIFY_CERT_OFF.
            int ret = connection.getXvfApi().verifySignedData(connection.getSes()[0], 1,
                    x509Cert, x509Cert.length, null, 0, data, data.length,
                    sign, sign.length, 0);
            if (ret != SDR_OK) {
                throw new CryptOperatorException(ret, "SM2验签失败,ret：" + ret);
            }
            return true;
        } catch (CertificateEncodingException | IOException e) {
            throw new CryptOperatorException(500, "SM2验签失败,ret：" + e.getMessage());
        } finally {
            SvsConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * Same conversion as SoftSignOperator.getRealSign: r is the first 32 bytes and s the last 32.
     * A 64-byte input splits at byte 32, while input under 32 bytes makes arraycopy throw.
     */
    private static byte[] getRealSign(byte[] signData, boolean isUseAsn1Encode) throws IOException {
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

    /**
     * Set by SvsSignOperator.getInstance on each lookup and read back through getSdkConfPath.
     */
    public static void setSdkConfPath(String path) {
        SvsUtil.SDK_CONF_PATH = path;
    }

    public static String getSdkConfPath() {
        return SvsUtil.SDK_CONF_PATH;
    }

    /**
     * The ocsp argument goes straight to the device as its validation mode; SvsCertOperator sends
     * 0 for the OCSP setting and 1 otherwise.
     */
    public static boolean validateCert(String cert, int ocsp) {
        SvsConnection connection = SvsConnectionProviderImpl.getInstance().getConnection();
        try {
            X509Certificate x509Certificate = SoftOperatorUtil.getCertFromStr(cert);
            byte[] x509Cert = x509Certificate.getEncoded();
            // Starts at 10, a non-zero value, so mode 0 returns false unless the device writes 0
            // here.
            int[] ocspState = {10};
            int ret = connection.getXvfApi().validateCert(connection.getSes()[0], x509Cert, x509Cert.length, ocsp, ocspState);
            if (ret != SDR_OK) {
                throw new CryptOperatorException(ret, "验证证书失败,ret：" + ret);
            }
            // only mode 0 reports the certificate state
            if (ocsp != 0) {
                return true;
            }
            return ocspState[0] == 0;
        } catch (CertificateEncodingException e) {
            throw new CryptOperatorException(500, "验证证书失败,ret：" + e.getMessage());
        } finally {
            SvsConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }
}
