/*
 * Offers SM2 signing and verification, SM4 encryption, SM3 hashing, HMAC-SM3 and certificate
 * checks by forwarding each call to one of three operators chosen once in the constructor from
 * CryptoAppKitProperties. The String overloads convert text with the platform default charset and
 * return Base64 for binary results, while the byte and stream overloads pass data through
 * unchanged. The symmetric calls take their keys from the shared KeyCache at call time, so
 * KeyManageService must have loaded the keys before any encryption or HMAC; otherwise a null key
 * is passed on.
 */
package com.ralvalor.cryptoappkit.domain.model;

import com.ralvalor.cryptoappkit.device.hsm.HsmCryptOperator;
import com.ralvalor.cryptoappkit.device.hsm.HsmSignOperator;
import com.ralvalor.cryptoappkit.device.soft.P12CertOperator;
import com.ralvalor.cryptoappkit.device.soft.SoftCertOperator;
import com.ralvalor.cryptoappkit.device.soft.SoftCryptOperator;
import com.ralvalor.cryptoappkit.device.soft.SoftSignOperator;
import com.ralvalor.cryptoappkit.device.svs.SvsCertOperator;
import com.ralvalor.cryptoappkit.device.svs.SvsSignOperator;
import com.ralvalor.cryptoappkit.device.usbkey.UsbKeySignOperator;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyCache;
import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.operator.cert.CertOperator;
import com.ralvalor.cryptoappkit.domain.operator.crypt.CryptOperator;
import com.ralvalor.cryptoappkit.domain.operator.sign.SignOperator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

public class CryptService{

    /**
     * The constructor sets all three operators in every branch that returns normally.
     */
    CryptOperator cryptOperator;
    SignOperator signOperator;
    CertOperator certOperator;

    KeyCache keyCache = KeyCache.getInstance();
    CryptoAppKitProperties cryptoAppKitProperties = CryptoAppKitProperties.getInstance();

    /**
     * Backend table: hsmType 1 uses the USB key for local signing, 2 uses the hardware module for
     * signing and symmetric crypto, and any other value uses software keystores. In all three
     * cases useSvs swaps the signing and certificate operators for the server ones, while the
     * symmetric operator depends only on hsmType.
     */
    public CryptService(){
        if(KeyInfo.HSM_TYPE_UKEY == cryptoAppKitProperties.getHsmType()){
            //ukey
            if(cryptoAppKitProperties.isUseSvs()){
                //使用ukey+服务端
                certOperator = SvsCertOperator.getInstance();
                signOperator = SvsSignOperator.getInstance();
            }else{
                //使用ukey+本地
                certOperator = SoftCertOperator.getInstance();
                signOperator = UsbKeySignOperator.getInstance();
            }
            // The USB key backend still does its symmetric work in software.
            cryptOperator = SoftCryptOperator.getInstance();
        }else if(KeyInfo.HSM_TYPE_HSM == cryptoAppKitProperties.getHsmType()){
            //hsm
            if(cryptoAppKitProperties.isUseSvs()){
                //使用hsm+服务端
                certOperator = SvsCertOperator.getInstance();
                signOperator = SvsSignOperator.getInstance();
            }else{
                //使用hsm+本地
                certOperator = SoftCertOperator.getInstance();
                signOperator = HsmSignOperator.getInstance();
            }
            cryptOperator = HsmCryptOperator.getInstance();
        }else{
            //软件存储
            if(cryptoAppKitProperties.isUseSvs()){
                //使用软件存储+服务端
                certOperator = SvsCertOperator.getInstance();
                signOperator = SvsSignOperator.getInstance();
            }else{
                //使用软件存储+本地
                certOperator = SoftCertOperator.getInstance();
                signOperator = SoftSignOperator.getInstance();
            }
            cryptOperator = SoftCryptOperator.getInstance();

            // Both keystore paths are required even on the server path, so a software setup with
            // useSvs true and no keystore files still fails here.
            if(StringUtils.isNotEmpty(cryptoAppKitProperties.getSoft().getSignKeyStoreFile())
                    && StringUtils.isNotEmpty(cryptoAppKitProperties.getSoft().getEncKeyStoreFile())){
                try {
                    //初始化p12证书
                    P12CertOperator.getInstance().initCert();
                }catch (Exception e){
                    // Only the message is kept; the original cause and its stack trace are
                    // dropped.
                    throw new CryptOperatorException(e.getMessage());
                }
            }else {
                throw new CryptOperatorException("p12签名和加密证书未配置");
            }
        }
    }

    public String sm2Sign(String data){
        // getBytes with no argument uses the platform default charset, the same one the String
        // verify overload uses, and the signature comes back Base64-encoded.
        byte[] sign = signOperator.sm2Sign(data.getBytes());
        return Base64.getEncoder().encodeToString(sign);
    }

    public byte[] sm2Sign(byte[] data){
        return signOperator.sm2Sign(data);
    }

    public byte[] sm2Sign(FileInputStream fileInputStream){
        return signOperator.sm2Sign(fileInputStream);
    }

    public boolean sm2SignVerity(String orgData, String sign){
        // Expects the Base64 text that sm2Sign(String) produced; malformed Base64 makes the
        // decoder throw IllegalArgumentException before the operator is called.
        return signOperator.sm2SignVerity(orgData.getBytes(), Base64.getDecoder().decode(sign));
    }

    public boolean sm2SignVerity(byte[] orgData, byte[] sign){
        return signOperator.sm2SignVerity(orgData, sign);
    }

    public boolean sm2SignVerity(FileInputStream fileInputStream, byte[] signData){
        return signOperator.sm2SignVerity(fileInputStream, signData);
    }

    public boolean sm2SignVerity(String signCert, String orgData, String sign, boolean signedByXdjaCardManage){
        // The flag is negated before it reaches the operator, so passing true sends false; the
        // certificate string is handed over as given.
        return signOperator.sm2SignVerity(signCert, orgData.getBytes(), Base64.getDecoder().decode(sign),!signedByXdjaCardManage);
    }

    public String sm4Encrypt(String data, byte[] iv){
        // The IV is passed through untouched; sm4Decrypt(String) needs the same cached key and the
        // same IV to recover the text.
        byte[] cipherText = cryptOperator.sm4Encrypt(keyCache.getKey4SM4(), data.getBytes(), iv);
        return Base64.getEncoder().encodeToString(cipherText);
    }

    public byte[] sm4Encrypt(byte[] data, byte[] iv){
        return cryptOperator.sm4Encrypt(keyCache.getKey4SM4(), data, iv);
    }

    public boolean sm4Encrypt(FileInputStream fileInputStream, FileOutputStream fileOutputStream, byte[] iv){
        // Returns the operator's success flag; the streams are handed over open, and this method
        // does not close them.
        return cryptOperator.sm4Encrypt(keyCache.getKey4SM4(), fileInputStream, fileOutputStream,iv);
    }

    public String sm4Decrypt(String cipherText, byte[] iv){
        byte[] data = cryptOperator.sm4Decrypt(keyCache.getKey4SM4(), Base64.getDecoder().decode(cipherText), iv);
        // new String with no charset uses the platform default, mirroring the encoding in
        // sm4Encrypt(String).
        return new String(data);
    }

    public byte[] sm4Decrypt(byte[] cipherText, byte[] iv){
        return cryptOperator.sm4Decrypt(keyCache.getKey4SM4(), cipherText, iv);
    }

    public boolean sm4Decrypt(FileInputStream fileInputStream, FileOutputStream fileOutputStream, byte[] iv){
        return cryptOperator.sm4Decrypt(keyCache.getKey4SM4(), fileInputStream, fileOutputStream,iv);
    }

    public String hmacSM3(String data){
        // Uses the separate HMAC key from KeyCache, not the SM4 key.
        byte[] hash = cryptOperator.hmacSM3(keyCache.getKey4HmacSM3(), data.getBytes());
        return Base64.getEncoder().encodeToString(hash);
    }

    public byte[] hmacSM3(byte[] data){
        return cryptOperator.hmacSM3(keyCache.getKey4HmacSM3(), data);
    }

    public byte[] hmacSM3(FileInputStream fileInputStream){
        return cryptOperator.hmacSM3(keyCache.getKey4HmacSM3(), fileInputStream);
    }

    public String sm3(String data){
        // Unlike hmacSM3, this reads no key from KeyCache.
        byte[] hash = cryptOperator.sm3(data.getBytes());
        return Base64.getEncoder().encodeToString(hash);
    }

    public byte[] sm3(byte[] data){
        return cryptOperator.sm3(data);
    }

    public byte[] sm3(FileInputStream fileInputStream){
        return cryptOperator.sm3(fileInputStream);
    }

    public boolean certVerity(String cert){
        // Delegates to the certificate operator picked in the constructor: the server one when
        // useSvs is true, the local one otherwise.
        return certOperator.certVerify(cert);
    }
}
