/*
 * Wraps a pooled hardware security module session API with SM2, SM3, SM4 and on-device file
 * operations, and turns each nonzero device return code it checks into a CryptOperatorException.
 * Each public method borrows a connection from the HsmConnectionProviderImpl singleton, works on
 * the first session of getSes(), and hands the connection back in a finally block. Methods that
 * take a raw symmetric key first import it to get a handle, and destroy that handle before the
 * connection is returned. Signing and verification hash through preSm3, which borrows its own
 * second connection. SM4 runs in CBC mode with padding added and stripped in software, in
 * 4096-byte pieces, and SM2 ciphertexts are flattened by eccCipherEncode and rebuilt by
 * eccCipherDecode.
 */
package com.ralvalor.cryptoappkit.device.hsm;

import com.ralvalor.cryptoappkit.device.hsm.pool.HsmConnection;
import com.ralvalor.cryptoappkit.device.hsm.pool.HsmConnectionProviderImpl;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.hsm.api.alg.AlgId;
import com.ralvalor.hsm.api.bean.EccCipher;
import com.ralvalor.hsm.api.bean.EccPublicKey;
import com.ralvalor.hsm.api.bean.EccSignature;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * 完成hsm加密所需的各种操作。
 *
 */
public class HsmUtil {

    /**
     * 调用接口成功
     */
    private static final int HSM_REP_SUCCESS = 0;

    /**
     * 验签结果不一致
     */
    private static final int SIGN_VERITY_ERROR = 0x100000E;

    /**
     * 文件不存在
     */
    private static final int HSM_FILE_NOT_EXIST = 0x1000012;

    /**
     * 文件存在
     */
    private static final int HSM_FILE_EXIST = 0x100001A;

    /**
     * Mutable static path written by setSdkConfPath and returned by getSdkConfPath; it is shared
     * by every caller in the JVM and the last write wins.
     */
    private static String SDK_CONF_PATH;

    /**
     * 签名的User Id
     */
    private static final String SIGN_USER_ID = "1234567812345678";

    /**
     * SM4-CBC-128的加密和解密的默认IV
     */
    private static final String SM4_CBC_INIT_IV = "1234567812345678";

    /**
     * 标识当前为加密操作
     */
    public static final int SM4_ENCRYPT = 1;

    /**
     * 标识当前为解密操作
     */
    public static final int SM4_DECRYPT = 2;

    static {
        // Calling getInstance here makes the pool singleton exist as soon as HsmUtil is loaded,
        // before any of its static methods runs.
        HsmConnectionProviderImpl.getInstance();
    }


    /**
     * 获取随机数
     *
     * @param length 随机数长度
     * @return 随机数
     */
    public static byte[] genRandom(int length) {
        // Pattern used by every public method: borrow one pooled connection, run device calls on
        // session 0 of getSes(), and return it in finally so it goes back on both success and
        // exception.
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        try {
            byte[] data = new byte[length];
            // The device fills data in place, and length is both the requested count and the
            // buffer size, so a negative length fails at the array allocation before the device is
            // called.
            int ret = connection.getSdfApi().generateRandom(connection.getSes()[0], length, data);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "生成随机数失败,ret：" + ret);
            }

            return data;
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * SM2 公钥加密。
     *
     * @param index SM2证书的索引号
     * @param data  需要加密数据
     * @return 编码后的密文
     */
    public static byte[] sm2Encrypt(int index, byte[] data) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        //_____________________________________________________
        // 导出公钥，再用公钥加密
        //_____________________________________________________

        try {
            // 导出公钥（加密公钥）
            EccPublicKey eccPublicKey = new EccPublicKey();
            // Exports the encryption public key held at index; sm2Decrypt decrypts with the
            // private key at the same index, so both sides must use the same index.
            int ret = connection.getSdfApi().exportEncPublicKeyEcc(connection.getSes()[0], index, eccPublicKey);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "导出加密公钥失败,ret：" + ret);
            }

            // 公钥加密
            EccCipher eccCipher = new EccCipher();
            // Encryption is an external-key operation with the exported key, filling eccCipher
            // with the X, Y, M, L and C fields that eccCipherEncode flattens next.
            ret = connection.getSdfApi().externalEncryptEcc(connection.getSes()[0], AlgId.SGD_SM2, eccPublicKey,
                    data, data.length, eccCipher);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "公钥加密失败,ret：" + ret);
            }

            // 对eccCipher数据编码
            return eccCipherEncode(eccCipher);
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * SM2 私钥解密
     *
     * @param index      SM2证书的索引号
     * @param cipherText 编码后的密文
     * @param password   索引的授权码
     * @return 解密后的明文
     */
    public static byte[] sm2Decrypt(int index, byte[] cipherText, String password) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        //_____________________________________________________
        // 获取私钥使用权限，然后用私钥解密
        //_____________________________________________________

        try {
            // Rebuilds the device structure from the flat layout made by eccCipherEncode; input
            // shorter than 97 bytes plus the value of its length byte makes arraycopy throw before
            // any device call.
            EccCipher eccCipher = eccCipherDecode(cipherText);
            // The encoded ciphertext is longer than the plaintext it carries, so its length is
            // used as an upper bound for the output buffer; lg receives the real plaintext length.
            byte[] data = new byte[cipherText.length];
            int[] lg = new int[1];
            // 获取私钥使用权限
            int auth = connection.getSdfApi().getPrivateKeyAccessRight(connection.getSes()[0], index, password.getBytes(), password.getBytes().length);
            if (auth != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(auth, "没有私钥文件读取权限,ret：" + auth);
            }

            // Decryption runs inside the device with the private key at index, unlocked just above
            // on this same session.
            int ret = connection.getSdfApi().internalDecryptEcc(connection.getSes()[0], index, AlgId.SGD_SM2, eccCipher, data, lg);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM2私钥解密失败,ret：" + ret);
            }

            // Trims the oversized buffer to the length the device reported; e.g. a 145-byte
            // encoding that carries 48 plaintext bytes returns 48 bytes.
            byte[] realData = new byte[lg[0]];
            System.arraycopy(data, 0, realData, 0, realData.length);
            return realData;
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * 创建文件
     *
     * @param fileName 文件名
     * @param fileSize 文件大小
     * @return 创建文件结果
     */
    public static boolean createFile(byte[] fileName, int fileSize) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        try {
            // Creates a named file of fileSize bytes in device storage; the method returns true or
            // throws, never false.
            int ret = connection.getSdfApi().createFile(connection.getSes()[0], fileName, fileName.length, fileSize);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "创建文件失败,ret：" + ret);
            }

            return true;
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * 写文件
     *
     * @param fileName    文件名
     * @param fileContent 文件内容
     * @return 写文件结果
     */
    public static boolean writeFile(byte[] fileName, byte[] fileContent) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        try {
            // The offset is always 0, so content is placed at the start of the named file on every
            // call; returns true or throws.
            int ret = connection.getSdfApi().writeFile(connection.getSes()[0], fileName, fileName.length, 0, fileContent.length, fileContent);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "写文件失败,ret：" + ret);
            }

            return true;
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }


    /**
     * sm2签名
     *
     * @param signIndex 签名索引
     * @param data      待签名数据
     * @param pwd       签名密码
     * @return 签名
     */
    public static EccSignature sm2Sign(int signIndex, byte[] data, String pwd) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        //_____________________________________________________
        // 签名前需要进行sm3预处理
        // 预处理操作：
        // 首先，导出公钥
        // 然后，执行sm3预处理
        // 最后，进行签名操作
        //_____________________________________________________

        try {
            // The access right is requested on this connection's session, the same session
            // internalSignEcc uses below; preSm3 runs on another pooled connection and needs no
            // password.
            int auth = connection.getSdfApi().getPrivateKeyAccessRight(connection.getSes()[0], signIndex, pwd.getBytes(), pwd.getBytes().length);
            if (auth != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(auth, "没有私钥文件读取权限,ret：" + auth);
            }

            // 签名
            EccSignature eccSignature = new EccSignature();
            // Passing null for the key makes preSm3 export the signing public key at signIndex and
            // mix it and SIGN_USER_ID into the SM3 digest; the 32-byte result, not the raw data,
            // is what gets signed.
            byte[] hash = preSm3(signIndex, null, data);

            // 签名中数据为hash预处理的结果
            int ret = connection.getSdfApi().internalSignEcc(connection.getSes()[0], signIndex, hash, hash.length, eccSignature);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM2签名失败,ret：" + ret);
            }

            return eccSignature;
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * sm2签名 --文件
     *
     * @param signIndex   签名索引
     * @param inputStream 待签名数据
     * @param pwd         签名密码
     * @return 签名
     */
    public static EccSignature sm2Sign(int signIndex, FileInputStream inputStream, String pwd) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        try {
            int auth = connection.getSdfApi().getPrivateKeyAccessRight(connection.getSes()[0], signIndex, pwd.getBytes(), pwd.getBytes().length);
            if (auth != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(auth, "没有私钥文件读取权限,ret：" + auth);
            }

            // 签名
            EccSignature eccSignature = new EccSignature();
            // Same flow as the byte-array overload, except preSm3 reads inputStream in 1024-byte
            // pieces and closes it.
            byte[] hash = preSm3(signIndex, inputStream);

            // 签名中数据为hash预处理的结果
            int ret = connection.getSdfApi().internalSignEcc(connection.getSes()[0], signIndex, hash, hash.length, eccSignature);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM2签名失败,ret：" + ret);
            }

            return eccSignature;
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * SM2数字签名验证签名
     *
     * @param signIndex    签名索引
     * @param eccSignature 签名结果
     * @param data         待签名数据
     * @return 验签结果
     */
    public static boolean sm2SignVerity(int signIndex, EccSignature eccSignature, byte[] data) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        try {
            // The verifier hashes exactly as the signer did, with the same signing public key and
            // user ID; any difference in either makes a valid signature report false.
            byte[] hash = preSm3(signIndex, null, data);

            int ret = connection.getSdfApi().internalVerifyEcc(connection.getSes()[0], signIndex, hash, hash.length, eccSignature);
            // Three outcomes: success means the signature matches, SIGN_VERITY_ERROR is an
            // ordinary mismatch returned as false, and any other code is a device failure thrown
            // as an exception.
            if (ret == HSM_REP_SUCCESS) {
                return true;
            } else if (ret == SIGN_VERITY_ERROR) {
                return false;
            } else {
                throw new CryptOperatorException(ret, "SM2验签失败,ret：" + ret);
            }

        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * SM2数字签名验证签名------文件
     *
     * @param signIndex       签名索引
     * @param eccSignature    签名结果
     * @param fileInputStream 待签名数据
     * @return 验签结果
     */
    public static boolean sm2SignVerity(int signIndex, EccSignature eccSignature, FileInputStream fileInputStream) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();

        try {
            // preSm3 consumes and closes fileInputStream while hashing, so the stream can't be
            // reused after this call.
            byte[] hash = preSm3(signIndex, fileInputStream);

            int ret = connection.getSdfApi().internalVerifyEcc(connection.getSes()[0], signIndex, hash, hash.length, eccSignature);
            if (ret == HSM_REP_SUCCESS) {
                return true;
            } else if (ret == SIGN_VERITY_ERROR) {
                return false;
            } else {
                throw new CryptOperatorException(ret, "SM2验签失败,ret：" + ret);
            }

        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * SM2 数字签名验证(验证外部公钥签名)
     *
     * @param eccPublicKey 公钥
     * @param data         待签名数据
     * @param eccSignature 签名
     * @return 验签结果
     */
    public static boolean sm2SignVerityByExternalPk(EccPublicKey eccPublicKey, byte[] data, EccSignature eccSignature) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        try {
            // The caller's public key goes into the SM3 preprocessing, so signIndex is null and
            // preSm3 skips the key export.
            byte[] hash = preSm3(null, eccPublicKey, data);

            // Verification uses the supplied key rather than a stored index, so no index or
            // password is involved.
            int ret = connection.getSdfApi().externalVerifyEcc(connection.getSes()[0], AlgId.SGD_SM2, eccPublicKey, hash, hash.length, eccSignature);
            if (ret == HSM_REP_SUCCESS) {
                return true;
            } else if (ret == SIGN_VERITY_ERROR) {
                return false;
            } else {
                throw new CryptOperatorException(ret, "SM2验签失败,ret：" + ret);
            }

        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }


    /**
     * sm4加密，加密方式为CBC 128 PKCS7Padding
     *
     * @param key  加密的密钥
     * @param data 加密的数据
     * @param iv   初始向量
     * @return data加密后的内容
     */
    public static byte[] sm4Encrypt(byte[] key, byte[] data, byte[] iv) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();

        // The key is imported before the try, so if import fails getKeyHandle returns the
        // connection itself; once inside the try, finally destroys the handle and returns the
        // connection.
        long handle = getKeyHandle(connection, key);
        try {
            // Padding is added in software before the device sees the data, so input is always a
            // non-zero multiple of 16; 20 bytes become 32, and 32 bytes become 48.
            byte[] input = padding(data, SM4_ENCRYPT);
            byte[] totalCipher;
            // Inputs above 4096 bytes go in 4096-byte pieces plus one remainder; e.g. 10000 bytes
            // pad to 10016, giving count 2 and rem 10016 - 8192 = 1824. Every piece is passed the
            // same iv array.
            if (input.length > 4096) {
                totalCipher = new byte[input.length];
                int count = input.length / 4096;
                for (int i = 0; i < count; i++) {
                    byte[] inData = new byte[4096];
                    System.arraycopy(input, i * 4096, inData, 0, 4096);

                    byte[] cipher = new byte[4096];
                    int[] lg = {4096};
                    int ret = connection.getSdfApi().encrypt(connection.getSes()[0], handle, AlgId.SGD_SM4_CBC,
                            iv, inData, inData.length, cipher, lg);
                    if (ret != HSM_REP_SUCCESS) {
                        throw new CryptOperatorException(ret, "SM4加密失败,ret：" + ret);
                    }
                    System.arraycopy(cipher, 0, totalCipher, i * 4096, 4096);
                }

                // rem is always a multiple of 16, because both input.length and 4096 are, so the
                // last piece stays block-aligned.
                int rem = input.length - count * 4096;
                if (input.length - count * 4096 > 0) {
                    byte[] inData = new byte[rem];
                    System.arraycopy(input, input.length - rem, inData, 0, rem);

                    byte[] cipher = new byte[rem];
                    int[] lg = {rem};
                    int ret = connection.getSdfApi().encrypt(connection.getSes()[0], handle, AlgId.SGD_SM4_CBC,
                            iv, inData, inData.length, cipher, lg);
                    if (ret != HSM_REP_SUCCESS) {
                        throw new CryptOperatorException(ret, "SM4加密失败,ret：" + ret);
                    }
                    System.arraycopy(cipher, 0, totalCipher, count * 4096, rem);
                }
            } else {
                // Up to 4096 bytes: one device call, and the ciphertext is as long as the padded
                // input.
                totalCipher = new byte[input.length];
                int ret = connection.getSdfApi().encrypt(connection.getSes()[0], handle, AlgId.SGD_SM4_CBC,
                        iv, input, input.length, totalCipher, new int[]{input.length});
                if (ret != HSM_REP_SUCCESS) {
                    throw new CryptOperatorException(ret, "SM4加密失败,ret：" + ret);
                }
            }

            return totalCipher;
        } catch (Exception e) {
            // Any failure is rewrapped with its message only; for device errors the return code
            // still appears inside that message text.
            throw new CryptOperatorException(e.getMessage());
        } finally {
            // The key handle is destroyed before the connection goes back to the pool, since it
            // was created on this connection's session.
            releaseHandle(connection, handle);
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * sm4加密，加密方式为CBC 128 PKCS7Padding
     * 注：按4096字节分块加密，IV不是默认值时先写入IV
     *
     * @param key              加密的密钥
     * @param inputStream      要加密的文件
     * @param fileOutputStream 加密完写入的文件
     * @param iv               初始向量
     * @return 加密结果
     */
    public static boolean sm4Encrypt(byte[] key, FileInputStream inputStream, FileOutputStream fileOutputStream, byte[] iv) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        long handle = getKeyHandle(connection, key);
        // Records whether a padded final chunk has been written; if the loop ends without one, a
        // padding-only block is appended after it.
        boolean isPadding = false;
        // Both caller streams are taken over by try-with-resources and closed here, so the caller
        // must not use them afterwards.
        try (FileInputStream fileInputStream = inputStream;
             FileOutputStream outputFileStream = fileOutputStream) {
            // The IV is written as a prefix only when it differs from the SM4_CBC_INIT_IV bytes;
            // with that default, the output holds ciphertext only and the reader must already know
            // the IV.
            if (!Arrays.equals(iv, SM4_CBC_INIT_IV.getBytes(StandardCharsets.UTF_8))) {
                outputFileStream.write(iv);
            }
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                // A read shorter than 4096 is treated as the final chunk and padded; e.g. a
                // 5000-byte file reads 4096 then 904 bytes, 904 pads to 912, giving 5008
                // ciphertext bytes.
                if (bytesRead < 4096) {
                    // 直接加密填充后的数据
                    byte[] data = new byte[bytesRead];
                    System.arraycopy(buffer, 0, data, 0, data.length);
                    // The padded copy is at most 4096 bytes (4095 pads to 4096), and bytesRead is
                    // set to its length so the encrypt call and the write below cover the padding
                    // too.
                    buffer = padding(data, SM4_ENCRYPT);
                    bytesRead = buffer.length;
                    isPadding = true;
                }
                byte[] cipher = new byte[bytesRead];
                // 执行无填充算法
                int ret = connection.getSdfApi().encrypt(connection.getSes()[0], handle, AlgId.SGD_SM4_CBC,
                        iv, buffer, bytesRead, cipher, new int[]{bytesRead});
                if (ret != HSM_REP_SUCCESS) {
                    throw new CryptOperatorException(ret, "SM4加密失败,ret：" + ret);
                }
                outputFileStream.write(cipher, 0, bytesRead);
            }

            // Reached when every read filled 4096 bytes or the file is empty; e.g. 8192 bytes give
            // two full chunks plus this 16-byte block, 8208 bytes in all, and an empty file yields
            // only this block.
            if (!isPadding) {
                // 数据长度为4096的整数倍时补一个完整的填充块
                byte[] data = padding(new byte[0], SM4_ENCRYPT);
                byte[] cipher = new byte[data.length];
                // 执行无填充算法
                int ret = connection.getSdfApi().encrypt(connection.getSes()[0], handle, AlgId.SGD_SM4_CBC,
                        iv, data, data.length, cipher, new int[]{data.length});
                if (ret != HSM_REP_SUCCESS) {
                    throw new CryptOperatorException(ret, "SM4加密失败,ret：" + ret);
                }

                outputFileStream.write(cipher, 0, cipher.length);
            }


        } catch (Exception e) {
            System.out.println(e);
            // Any failure is reported with one fixed message; the printed exception is the only
            // trace of its cause.
            throw new CryptOperatorException("加密失败");
        } finally {
            releaseHandle(connection, handle);
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }

        return true;
    }

    /**
     * sm4解密，加密方式为CBC 128
     *
     * @param key    加密的密钥
     * @param cipher 解密的数据
     * @param iv     初始向量
     * @return 解密后的内容
     */
    public static byte[] sm4Decrypt(byte[] key, byte[] cipher, byte[] iv) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        long handle = getKeyHandle(connection, key);
        try {
            byte[] totalData;
            // cipher is expected to be a multiple of 16 as sm4Encrypt produces; it is split at the
            // same 4096-byte boundaries the encryption used.
            if (cipher.length > 4096) {
                totalData = new byte[cipher.length];
                int count = cipher.length / 4096;

                for (int i = 0; i < count; i++) {
                    byte[] inData = new byte[4096];
                    System.arraycopy(cipher, i * 4096, inData, 0, 4096);

                    byte[] outData = new byte[4096];
                    int[] lg = {4096};
                    int ret = connection.getSdfApi().decrypt(connection.getSes()[0], handle, AlgId.SGD_SM4_CBC,
                            iv, inData, inData.length, outData, lg);
                    if (ret != HSM_REP_SUCCESS) {
                        throw new CryptOperatorException(ret, "SM4解密失败,ret：" + ret);
                    }
                    System.arraycopy(outData, 0, totalData, i * 4096, 4096);
                }

                int rem = cipher.length - count * 4096;
                if (cipher.length - count * 4096 > 0) {
                    byte[] inData = new byte[rem];
                    System.arraycopy(cipher, cipher.length - rem, inData, 0, rem);

                    byte[] outData = new byte[rem];
                    int[] lg = {rem};
                    int ret = connection.getSdfApi().decrypt(connection.getSes()[0], handle, AlgId.SGD_SM4_CBC,
                            iv, inData, inData.length, outData, lg);
                    if (ret != HSM_REP_SUCCESS) {
                        throw new CryptOperatorException(ret, "SM4解密失败,ret：" + ret);
                    }
                    System.arraycopy(outData, 0, totalData, count * 4096, rem);
                }
            } else {
                totalData = new byte[cipher.length];
                int ret = connection.getSdfApi().decrypt(connection.getSes()[0], handle, AlgId.SGD_SM4_CBC,
                        iv, cipher, cipher.length, totalData, new int[]{totalData.length});
                if (ret != HSM_REP_SUCCESS) {
                    throw new CryptOperatorException(ret, "SM4解密失败,ret：" + ret);
                }
            }
            // Padding is stripped only after every piece is decrypted, since it sits in the last
            // block and that block's final byte says how many bytes to drop.
            return padding(totalData, SM4_DECRYPT);
        } catch (Exception e) {
            throw new CryptOperatorException(e.getMessage());
        } finally {
            releaseHandle(connection, handle);
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * sm4解密，加密方式为CBC 128，按4096字节分块解密，最后一块去填充
     *
     * @param key              加密的密钥
     * @param inputStream      要解密的文件
     * @param fileOutputStream 解密完写入的文件
     * @param iv               初始向量
     * @return 解密结果
     */
    public static boolean sm4Decrypt(byte[] key, FileInputStream inputStream, FileOutputStream fileOutputStream, byte[] iv) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        long handle = getKeyHandle(connection, key);
        // The input is read from its current position and no IV prefix is skipped, so when the
        // encrypting overload wrote a non-default IV first, the caller must move the stream past
        // those iv.length bytes before calling.
        try (FileInputStream fileInputStream = inputStream;
             FileOutputStream outputFileStream = fileOutputStream) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Holds the latest decrypted chunk; each chunk is written only after the next one
            // arrives, so the last one is still held for unpadding when the stream ends.
            byte[] lastBuffer = null;
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                byte[] data = new byte[bytesRead];
                int ret = connection.getSdfApi().decrypt(connection.getSes()[0], handle, AlgId.SGD_SM4_CBC,
                        iv, buffer, bytesRead, data, new int[]{bytesRead});
                if (ret != HSM_REP_SUCCESS) {
                    throw new CryptOperatorException(ret, "SM4解密失败,ret：" + ret);
                }

                if (null != lastBuffer) {
                    outputFileStream.write(lastBuffer, 0, lastBuffer.length);
                }
                lastBuffer = data;
            }

            // For an empty input lastBuffer stays null, padding returns null, and nothing is
            // written.
            byte[] input = padding(lastBuffer, SM4_DECRYPT);
            if (null != input) {
                outputFileStream.write(input, 0, input.length);
            }
        } catch (Exception e) {
            System.out.println(e);
            throw new CryptOperatorException(e.getMessage());
        } finally {
            releaseHandle(connection, handle);
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }

        return true;
    }

    /**
     * SM3摘要。
     *
     * @param data 需要处理的原始数据
     * @return 摘要
     */
    public static byte[] sm3(byte[] data) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        try {
            // 第一步
            int ret = connection.getSdfApi().hashInit(connection.getSes()[0], AlgId.SGD_SM3, null, null, 0);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM3第一步失败,ret：" + ret);
            }

            // 第二步
            ret = connection.getSdfApi().hashUpdate(connection.getSes()[0], data, data.length);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM3的第二步失败,ret：" + ret);
            }

            // 第三步
            byte[] hash = new byte[32];
            ret = connection.getSdfApi().hashFinal(connection.getSes()[0], hash, new int[]{32});
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM3的第三步失败,ret：" + ret);
            }

            return hash;
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * SM3摘要（整个文件）
     *
     * @param fileInputStream 要操作的文件
     * @return 摘要
     */
    public static byte[] sm3(FileInputStream fileInputStream) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        try {
            // 第一步
            int ret = connection.getSdfApi().hashInit(connection.getSes()[0], AlgId.SGD_SM3, null, null, 0);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM3第一步失败,ret：" + ret);
            }

            // 第二步
            try (FileInputStream fis = fileInputStream) {
                // Reads of 1024 bytes keep memory flat for large files; only bytesRead bytes are
                // hashed, so a short final read adds no stale bytes from earlier reads.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    ret = connection.getSdfApi().hashUpdate(connection.getSes()[0], buffer, bytesRead);
                    if (ret != HSM_REP_SUCCESS) {
                        throw new CryptOperatorException(ret, "SM3预处理的第二步失败,ret：" + ret);
                    }
                }
            } catch (Exception e) {
                throw new CryptOperatorException("HSM 批量预处理失败");
            }

            // 第三步
            byte[] hash = new byte[32];
            ret = connection.getSdfApi().hashFinal(connection.getSes()[0], hash, new int[]{32});
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM3的第三步失败,ret：" + ret);
            }

            return hash;
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }


    /**
     * HMAC-SM3。
     *
     * @param key  密钥
     * @param data 原文
     * @return hmac后的数据
     */
    public static byte[] hmacSm3(byte[] key, byte[] data) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        // The key is imported as a handle first; the HMAC steps refer to that handle, and finally
        // destroys it.
        long handle = getKeyHandle(connection, key);
        try {
            int ret = connection.getSdfApi().hmacInit(connection.getSes()[0], handle, AlgId.SGD_SM3);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "HMAC-SM3处理的第一步失败,ret：" + ret);
            }

            ret = connection.getSdfApi().hmacUpdate(connection.getSes()[0], data, data.length);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "HMAC-SM3处理的第二步失败,ret：" + ret);
            }

            byte[] hmacSM3 = new byte[32];
            ret = connection.getSdfApi().hmacFinal(connection.getSes()[0], hmacSM3, new int[]{32});
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "HMAC-SM3处理的第三步失败,ret：" + ret);
            }
            return hmacSM3;
        } catch (Exception e) {
            throw new CryptOperatorException(e.getMessage());
        } finally {
            releaseHandle(connection, handle);
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * HMAC-SM3（文件）。
     *
     * @param key             密钥
     * @param fileInputStream 原文
     * @return hmac后的数据
     */
    public static byte[] hmacSm3(byte[] key, FileInputStream fileInputStream) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        long handle = getKeyHandle(connection, key);
        try {
            int ret = connection.getSdfApi().hmacInit(connection.getSes()[0], handle, AlgId.SGD_SM3);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "HMAC-SM3处理的第一步失败,ret：" + ret);
            }

            // Streams the file in 1024-byte reads and closes it; any failure inside, including a
            // device error, becomes a generic exception without the return code.
            try (FileInputStream fis = fileInputStream) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    ret = connection.getSdfApi().hmacUpdate(connection.getSes()[0], buffer, bytesRead);
                    if (ret != HSM_REP_SUCCESS) {
                        throw new CryptOperatorException(ret, "SM3预处理的第二步失败,ret：" + ret);
                    }
                }
            } catch (Exception e) {
                throw new CryptOperatorException("HSM 批量预处理失败");
            }

            byte[] hmacSM3 = new byte[32];
            ret = connection.getSdfApi().hmacFinal(connection.getSes()[0], hmacSM3, new int[]{32});
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "HMAC-SM3处理的第三步失败,ret：" + ret);
            }

            return hmacSM3;
        } catch (Exception e) {
            throw new CryptOperatorException(e.getMessage());
        } finally {
            releaseHandle(connection, handle);
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * Imports key into session 0 of the given connection and returns the handle the device writes
     * into handles[0]; each caller uses and destroys the handle on this same connection.
     */
    private static long getKeyHandle(HsmConnection connection, byte[] key) {
        long[] handles = new long[1];
        int ret = connection.getSdfApi().importKey(connection.getSes()[0], key, key.length, handles);
        if (ret != HSM_REP_SUCCESS) {
            // 调用方在导入密钥之后才进入try，导入失败时在此归还连接
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
            throw new CryptOperatorException(ret, "导入密钥失败,ret：" + ret);
        }
        return handles[0];
    }

    /**
     * Destroys an imported key handle on the session it was created on; callers run it in finally
     * before releasing the connection.
     */
    private static void releaseHandle(HsmConnection connection, long handle) {
        int ret = connection.getSdfApi().destroyKey(connection.getSes()[0], handle);
        if (ret != HSM_REP_SUCCESS) {
            throw new CryptOperatorException(ret, "释放会话句柄失败,ret：" + ret);
        }

    }


    /**
     * 读文件
     *
     * @param fileName 文件名
     * @param length   文件内容长度
     * @return 文件不存在则返回null，否则返回文件内容
     */
    public static byte[] readFile(byte[] fileName, int length) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();
        try {
            // lg carries the requested length in; the returned array is always length bytes long,
            // whatever length the device reports back in lg.
            int[] lg = {length};
            byte[] fileContent = new byte[length];
            int ret = connection.getSdfApi().readFile(connection.getSes()[0],
                    fileName, fileName.length, 0, lg, fileContent);
            // A missing file is not an error: HSM_FILE_NOT_EXIST maps to null so callers can test
            // for existence, and every other nonzero code throws.
            if (ret == HSM_REP_SUCCESS) {
                // 获取文件成功
                return fileContent;
            } else if (HSM_FILE_NOT_EXIST == ret) {
                // 文件不存在
                return null;
            } else {
                throw new CryptOperatorException(ret, "读文件失败,ret：" + ret);
            }
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }


    /**
     * 私有方法 sm3预处理
     *
     * @param signIndex    签名索引
     * @param eccPublicKey 要验签的公钥
     * @param data         原始数据
     * @return 预处理完的数据
     */
    private static byte[] preSm3(Integer signIndex, EccPublicKey eccPublicKey, byte[] data) {

        // Borrows its own connection, separate from the caller's, so during each sign or verify
        // call two pooled connections are out at once.
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();

        try {
            // A null key means the stored signing public key at signIndex is exported; signIndex
            // must then be non-null, or unboxing throws.
            if (null == eccPublicKey) {
                eccPublicKey = new EccPublicKey();
                // 导出验签的公钥（签名公钥）
                int ret = connection.getSdfApi().exportSignPublicKeyEcc(connection.getSes()[0], signIndex, eccPublicKey);
                if (ret != HSM_REP_SUCCESS) {
                    throw new CryptOperatorException(ret, "签名公钥导出失败,ret：" + ret);
                }
            }


            // sm3预处理第一步
            int ret = connection.getSdfApi().hashInit(connection.getSes()[0], AlgId.SGD_SM3,
                    eccPublicKey, SIGN_USER_ID.getBytes(),
                    SIGN_USER_ID.getBytes().length);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM3预处理第一步失败,ret：" + ret);
            }

            // sm3预处理第二步
            ret = connection.getSdfApi().hashUpdate(connection.getSes()[0], data, data.length);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM3预处理的第二步失败,ret：" + ret);
            }

            // sm3预处理第三步
            byte[] hash = new byte[32];
            ret = connection.getSdfApi().hashFinal(connection.getSes()[0], hash, new int[]{32});
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM3预处理的第三步失败,ret：" + ret);
            }
            return hash;
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    /**
     * 私有方法 sm3预处理
     *
     * @param signIndex       签名索引
     * @param fileInputStream 原始数据文件
     * @return 预处理完的数据
     */
    private static byte[] preSm3(Integer signIndex, FileInputStream fileInputStream) {
        HsmConnection connection = HsmConnectionProviderImpl.getInstance().getConnection();

        try {
            // Always exports the signing public key at signIndex; unlike the byte overload there
            // is no caller-supplied key path.
            EccPublicKey eccPublicKey = new EccPublicKey();

            // 导出验签公钥（签名公钥）
            int ret = connection.getSdfApi().exportSignPublicKeyEcc(connection.getSes()[0], signIndex, eccPublicKey);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "签名公钥导出失败,ret：" + ret);
            }

            // sm3预处理第一步
            ret = connection.getSdfApi().hashInit(connection.getSes()[0], AlgId.SGD_SM3,
                    eccPublicKey, SIGN_USER_ID.getBytes(), SIGN_USER_ID.getBytes().length);
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM3预处理第一步失败,ret：" + ret);
            }

            // sm3预处理第二步
            try (FileInputStream fis = fileInputStream) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    ret = connection.getSdfApi().hashUpdate(connection.getSes()[0], buffer, bytesRead);
                    if (ret != HSM_REP_SUCCESS) {
                        throw new CryptOperatorException(ret, "SM3预处理的第二步失败,ret：" + ret);
                    }
                }
            } catch (Exception e) {
                throw new CryptOperatorException("HSM 批量预处理失败");
            }

            // sm3预处理第三步
            byte[] hash = new byte[32];
            ret = connection.getSdfApi().hashFinal(connection.getSes()[0], hash, new int[]{32});
            if (ret != HSM_REP_SUCCESS) {
                throw new CryptOperatorException(ret, "SM3预处理的第三步失败,ret：" + ret);
            }

            return hash;
        } finally {
            HsmConnectionProviderImpl.getInstance().releaseConnection(connection);
        }
    }

    //__________________________________________________
    //
    // setter和getter方法
    //__________________________________________________
    public static void setSdkConfPath(String path) {
        SDK_CONF_PATH = path;
    }


    public static String getSdkConfPath() {
        return SDK_CONF_PATH;
    }


    /**
     * PKCS5Padding填充或去填充，仅做简单实现，不检测异常即结果的合理性。
     * PKCS7Padding跟该填充一致
     *
     * @param input 进行填充或去填充的数据
     * @param mode  SM4_ENCRYPT为填充，其他为去填充
     * @return 进行填充或去填充后的数据
     */
    private static byte[] padding(byte[] input, int mode) {
        // Null in gives null out, which lets sm4Decrypt pass an empty stream's missing last chunk
        // straight through.
        if (input == null) {
            return null;
        }
        byte[] ret;
        if (mode == SM4_ENCRYPT) {
            // PKCS#7 style: p is 1..16 and never 0; 20 bytes give p = 16 - 4 = 12 and 32 bytes
            // out, and 16 bytes give p = 16, a whole extra block of value 16.
            int p = 16 - input.length % 16;
            ret = new byte[input.length + p];
            System.arraycopy(input, 0, ret, 0, input.length);
            for (int i = 0; i < p; i++) {
                ret[input.length + i] = (byte) p;
            }
        } else {
            // The last byte is the pad count and that many bytes are dropped; e.g. a 32-byte block
            // ending in 12 returns its first 20 bytes. The byte is read signed, so it must be
            // 1..16 as the encrypt branch writes.
            int p = input[input.length - 1];
            ret = new byte[input.length - p];
            System.arraycopy(input, 0, ret, 0, input.length - p);
        }
        return ret;
    }

    /**
     * 将 EccCipher 结果编码
     *
     * @param eccCipher eccCipher结果
     * @return eccCipher编码后的结果
     */
    private static byte[] eccCipherEncode(EccCipher eccCipher) {
        // The encoding is X(32) | Y(32) | M | L(1) | C. Only bytes 32..63 of X and Y are copied,
        // so those arrays must hold at least 64 bytes with the coordinate in the upper half.
        byte[] x = new byte[32];
        System.arraycopy(eccCipher.getX(), 32, x, 0, 32);

        byte[] y = new byte[32];
        System.arraycopy(eccCipher.getY(), 32, y, 0, 32);

        byte[] m = eccCipher.getM();
        byte[] c = eccCipher.getC();
        // L is kept in a single byte via intToBytes, so only C lengths 0..255 round-trip; e.g. 48
        // becomes 0x30.
        byte[] l = intToBytes(eccCipher.getL());

        // With a 32-byte M the total is 97 plus the C length, e.g. 145 bytes when L is 48.
        byte[] encode = new byte[x.length + y.length + m.length + c.length + l.length];
        System.arraycopy(x, 0, encode, 0, x.length);
        System.arraycopy(y, 0, encode, x.length, y.length);
        System.arraycopy(m, 0, encode, x.length + y.length, m.length);
        // L is placed before C, not after it; eccCipherDecode reads the length byte at offset 96
        // and C from 97, so this order must match it.
        System.arraycopy(l, 0, encode, x.length + y.length + m.length, l.length);
        System.arraycopy(c, 0, encode, x.length + y.length + m.length + l.length, c.length);
        System.out.println("eccCipherEncode encode" + encode.length);

        return encode;
    }

    /**
     * 将编码的数据还原成 EccCipher
     *
     * @param encode 编码后的密文
     * @return eccCipher结果
     */
    private static EccCipher eccCipherDecode(byte[] encode) {
        System.out.println("eccCipherDecode encode" + encode.length);
        EccCipher eccCipher = new EccCipher();
        // Fills bytes 32..63 of the X and Y arrays the new EccCipher supplies, mirroring the
        // encoder's offsets; the first 32 bytes keep whatever the object started with.
        byte[] x = eccCipher.getX();
        System.arraycopy(encode, 0, x, 32, 32);

        byte[] y = eccCipher.getY();
        System.arraycopy(encode, 32, y, 32, 32);

        byte[] m = eccCipher.getM();
        // M is taken as exactly 32 bytes, so the fixed offsets 96 for L and 97 for C hold only for
        // that size.
        System.arraycopy(encode, 64, m, 0, 32);

        byte[] l = new byte[4];
        // Only the one length byte goes into the 4-byte little-endian buffer, so the upper three
        // bytes stay zero and cl is 0..255.
        System.arraycopy(encode, 96, l, 0, 1);
        int cl = bytesToInt(l);
        byte[] c = new byte[cl];
        // C is read from offset 97 for cl bytes; trailing bytes beyond that are ignored and a
        // short input throws.
        System.arraycopy(encode, 97, c, 0, cl);

        eccCipher.setX(x);
        eccCipher.setY(y);
        eccCipher.setM(m);
        eccCipher.setL(cl);
        eccCipher.setC(c);

        return eccCipher;
    }


    /**
     * 取int的最低字节，返回长度为1的byte数组
     */
    private static byte[] intToBytes(int a) {
        // Splits a into four little-endian bytes and returns only the lowest; e.g. 300 (0x012C)
        // returns {0x2C}, which is 44.
        byte[] ans = new byte[4];
        for (int i = 0; i < 4; ++i) {
            ans[i] = (byte) (a >> (i * 8));
        }
        return new byte[]{ans[0]};
    }

    /**
     * 低字节在前的byte数组转换为int
     */
    public static int bytesToInt(byte[] a) {
        // Reads a[3] first and shifts left each round, so a[0] ends up least significant; e.g.
        // {0x30, 0, 0, 0} gives 48. a needs at least 4 elements.
        int ans = 0;
        for (int i = 0; i < 4; i++) {
            ans <<= 8;
            ans |= a[3 - i] & 0xFF;
        }
        return ans;
    }


    /**
     * Round-trip check of eccCipherEncode and eccCipherDecode on a fixed sample; it makes no
     * device calls, though loading HsmUtil still runs the static pool initialisation.
     */
    public static void main(String[] args) {

        // 编码后再解码，测试是否成功
        EccCipher eccCipher = new EccCipher();
        // X and Y are given as 64-byte values because the encoder reads their bytes 32..63.
        eccCipher.setX(Hex.decodeStrict("0000000000000000000000000000000000000000000000000000000000000000c68195aa8a3724" +
                "feb7e90fd8f09d920f5e5300e7c15153168de07b94b68159fd"));
        eccCipher.setY(Hex.decodeStrict("00000000000000000000000000000000000000000000000000000000000000007edf3cc4396a5d" +
                "942f203a12aa2567fb16ac605026a23e3311fdc552181ec93a"));
        eccCipher.setM(Hex.decodeStrict("b7a509cd405a4de98826b9e1cc3fbd0c48106e82ae93b0489e64606f398e0192"));
        // L must equal the length of C set below, since the decoder trusts the single length byte
        // to size C.
        eccCipher.setL(48);
        eccCipher.setC(Hex.decodeStrict("e30d091b9cb6533abe9bf0b0f624461dfa66d7cade28ceedf724351002dc3923df74e437af4613757" +
                "1b1edc3a72e108a"));
        // The decoded result isn't compared with the input; the run only shows the encoded hex and
        // that decoding completes without an exception.
        byte[] ec = HsmUtil.eccCipherEncode(eccCipher);
        System.out.println(Hex.toHexString(ec));
        HsmUtil.eccCipherDecode(ec);
    }
}
