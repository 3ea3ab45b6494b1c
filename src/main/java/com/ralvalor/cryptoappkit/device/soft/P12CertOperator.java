/*
 * Loads the signing and encryption key pairs from two PKCS#12 files named in the soft-device
 * settings and stores them in the shared key cache. initCert must run before anything reads the
 * signing or encryption P12Info from KeyCache. Each file is opened with the Bouncy Castle
 * provider, and only its first entry is read.
 */
package com.ralvalor.cryptoappkit.device.soft;

import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyCache;
import com.ralvalor.cryptoappkit.domain.bean.P12Info;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class P12CertOperator {
    /**
     * 创建秘钥库的类型（JKS、P12、JCEKS）
     */
    private static final String KEY_STORE_TYPE = "PKCS12";

    /**
     * OCSP 证书验证方式
     */
    private static final int CERT_VALIDITY_TYPE_OCSP = 2;

    /**
     * Both fields are fetched once, when the single instance is built during class initialization.
     */
    KeyCache keyCache = KeyCache.getInstance();
    CryptoAppKitProperties.Soft soft = CryptoAppKitProperties.getInstance().getSoft();


    private static final P12CertOperator p12CertOperator = new P12CertOperator();

    public static P12CertOperator getInstance() {
        return p12CertOperator;
    }


    /**
     * Both files are read before either result is cached, so a failure on the encryption file
     * leaves the cache unchanged.
     */
    public void initCert() throws UnrecoverableKeyException, CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        //获取签名证书
        P12Info signCertInfo = getCertInfo(soft.getSignKeyStoreFile(), soft.getSignKeyPasswd());

        //获取加密证书
        P12Info encCertInfo = getCertInfo(soft.getEncKeyStoreFile(), soft.getEncKeyPasswd());

        keyCache.setSignP12Info(signCertInfo);
        keyCache.setEncP12Info(encCertInfo);
    }


    /**
     * 从PKCS12文件中读取证书、公钥和私钥
     */
    private P12Info getCertInfo(String path, String psd) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException {

        // A new BouncyCastleProvider instance is passed directly, so the provider does not have to
        // be registered.
        KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE, new BouncyCastleProvider());
        try (FileInputStream fin = new FileInputStream(path)) {
            // The same password opens the store and recovers the private key; try-with-resources
            // closes the stream even when loading fails.
            ks.load(fin, psd.toCharArray());
        }

        //获取私钥
        PrivateKey priKey = (PrivateKey) ks.getKey(ks.aliases().nextElement(), psd.toCharArray());

        //获取证书
        Certificate cert = ks.getCertificate(ks.aliases().nextElement());

        //获取公钥
        PublicKey pubKey = cert.getPublicKey();

        // The key and the certificate both come from the first alias, because each aliases() call
        // starts a new enumeration; an empty store makes nextElement throw NoSuchElementException.
        P12Info p12Info = new P12Info();
        p12Info.setCert(cert);
        p12Info.setPubKey(pubKey);
        p12Info.setPriKey(priKey);

        return p12Info;
    }
}
