/*
 * Picks the key-storage operator and the symmetric operator from hsmType. During construction it
 * reads the stored key file, unwraps the SM4 and HMAC-SM3 keys, checks them against a stored SM3
 * digest and puts them into the shared KeyCache for CryptService. If nothing is stored yet, the
 * constructor returns quietly and leaves the cache empty; a digest mismatch throws. initKey hands
 * key creation to the operator, and checkKeyInit tells the stored and not-stored cases apart.
 */
package com.ralvalor.cryptoappkit.domain.model;

import com.ralvalor.cryptoappkit.device.hsm.HsmCryptOperator;
import com.ralvalor.cryptoappkit.device.hsm.HsmKeyManageOperator;
import com.ralvalor.cryptoappkit.device.soft.P12CertOperator;
import com.ralvalor.cryptoappkit.device.soft.SoftCryptOperator;
import com.ralvalor.cryptoappkit.device.soft.SoftKeyManageOperator;
import com.ralvalor.cryptoappkit.device.usbkey.UsbKeyManageOperator;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyCache;
import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.operator.crypt.CryptOperator;
import com.ralvalor.cryptoappkit.domain.operator.keymanage.KeyManageOperator;

import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class KeyManageService {

    KeyManageOperator keyManageOperator;
    CryptOperator cryptOperator;
    KeyCache keyCache = KeyCache.getInstance();
    CryptoAppKitProperties cryptoAppKitProperties = CryptoAppKitProperties.getInstance();

    /**
     * File layout: 145 wrapped-key bytes followed by a 32-byte SM3 digest, so the constructor
     * reads 177 bytes. The unwrapped buffer holds the 16-byte SM4 key followed by the 32-byte HMAC
     * key.
     */
    public static final int SM2_KEY_LENGTH = 145;
    public static final int SM3_KEY_LENGTH = 32;
    public static final int SM4_KEY_LENGTH = 16;

    public KeyManageService() {

        int hsmType = cryptoAppKitProperties.getHsmType();
        //判断密钥存储位置，ukey,hsm,软存
        if(KeyInfo.HSM_TYPE_UKEY == hsmType){
            //ukey
            keyManageOperator = UsbKeyManageOperator.getInstance();
            cryptOperator = SoftCryptOperator.getInstance();

        }else if(KeyInfo.HSM_TYPE_HSM == hsmType){
            //hsm
            keyManageOperator = HsmKeyManageOperator.getInstance();
            cryptOperator = HsmCryptOperator.getInstance();
        }else{
            //软件存储
            keyManageOperator = SoftKeyManageOperator.getInstance();
            cryptOperator = SoftCryptOperator.getInstance();
            //判断p12证书路径是否为空
            if(StringUtils.isNotEmpty(cryptoAppKitProperties.getSoft().getSignKeyStoreFile())
                    && StringUtils.isNotEmpty(cryptoAppKitProperties.getSoft().getEncKeyStoreFile())){
                try {
                    //初始化p12证书
                    P12CertOperator.getInstance().initCert();
                }catch (Exception e){
                    throw new CryptOperatorException(e.getMessage());
                }
            }else {
                throw new CryptOperatorException("p12签名和加密证书未配置");
            }
        }

        //读取文件根据存储位置进行解密文件内容
        byte[] fileContext = keyManageOperator.readFile(SM2_KEY_LENGTH + SM3_KEY_LENGTH);
        // Null or empty means no keys have been stored yet. Any content shorter than 177 bytes
        // makes the copies below throw IndexOutOfBoundsException.
        if(null == fileContext){
            return;
        }

        if(fileContext.length <= 0){
            return;
        }

        //提取密文内容
        byte[] sm2Key = new byte[SM2_KEY_LENGTH];
        System.arraycopy(fileContext, 0, sm2Key, 0, SM2_KEY_LENGTH);

        //加密解密密钥校验与验证
        byte[] sm4KeyAndHmacKey = keyManageOperator.getSM4KeyAndHMacKey(sm2Key);

        //提取sm4密钥和hmacsm3的HASH，进行校验
        byte[] keysHash = new byte[SM3_KEY_LENGTH];
        System.arraycopy(fileContext, SM2_KEY_LENGTH, keysHash, 0, SM3_KEY_LENGTH);

        //计算sm4和hmacsm3密钥的HASH
        byte[] realKeysHash = cryptOperator.sm3(sm4KeyAndHmacKey);

        //比较记录的HASH和真实的密钥的HASH
        if(Base64.getEncoder().encodeToString(keysHash).equals(Base64.getEncoder().encodeToString(realKeysHash))){
            //将sm4和hmacSm3的密钥抽离并保存到密钥缓存中
            byte[] sm4Key = new byte[SM4_KEY_LENGTH];
            // Example: a 48-byte buffer gives bytes 0-15 as the SM4 key and bytes 16-47 as the
            // HMAC key; any bytes beyond 48 are ignored.
            System.arraycopy(sm4KeyAndHmacKey, 0, sm4Key, 0, sm4Key.length);

            byte[] hmacSm3Key = new byte[SM3_KEY_LENGTH];
            System.arraycopy(sm4KeyAndHmacKey, SM4_KEY_LENGTH, hmacSm3Key, 0, hmacSm3Key.length);

            keyCache.setKey4SM4(sm4Key);
            keyCache.setKey4HmacSM3(hmacSm3Key);
        }else{
            throw new CryptOperatorException("密钥已经变更");
        }
    }

    /**
     * 初始化密钥
     */
    public List<KeyInfo> initKey(){
        return keyManageOperator.initKey();
    }

    /**
     * 检测密钥是否已经生成存储
     */
    public boolean checkKeyInit(){
        // Reads a single byte only to test whether keys are stored, using the same null-or-empty
        // test as the constructor.
        byte[] fileContent = keyManageOperator.readFile(1);
        return (null != fileContent && fileContent.length > 0);
    }
}
