/*
 * Adds argument checks, file handling and IV supply on top of a CryptService that does the actual
 * SM2, SM4-CBC, HMAC-SM3, SM3 and certificate work. Each public method rejects null or empty input
 * with a CryptOperatorException, opens streams when given paths, then delegates. SM4 comes in two
 * families: the deprecated ones use one fixed IV, and the dynamicIv ones draw a random 16-byte IV
 * and carry it as the first 16 bytes of the ciphertext, which decryption splits off again. The
 * only state is the CryptService built in the constructor and shared by every call on the
 * instance.
 */
package com.ralvalor.cryptoappkit.usecase.crypt;

import com.ralvalor.cryptoappkit.device.soft.SoftOperatorUtil;
import com.ralvalor.cryptoappkit.domain.bean.CertDetailInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.model.CryptService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 加密操作用例
 **/
public class CryptOperatorUseCase {


    /**
     * Service that every method delegates to; package-private and assigned once per instance in
     * the constructor.
     */
    CryptService cryptService;

    public CryptOperatorUseCase() {
        this.cryptService = new CryptService();
    }


    /**
     * Fixed CBC IV used by the deprecated SM4 methods and by the plain sm4Decrypt overloads; its
     * 16 digits give a 16-byte IV under a one-byte-per-digit charset such as UTF-8.
     */
    private static final String SM4_CBC_INIT_IV = "1234567812345678";



    /**
     * SM2签名 base64 原文签名
     * @param data 签名原文
     * @return sign 签名结果Base64
     */
    public String sm2Sign(String data) {

        // StringUtils.isEmpty is true for both null and "", so either one is rejected before the
        // service is reached.
        if (StringUtils.isEmpty(data)) {
            throw new CryptOperatorException("data不能为null或者空字符串");
        }

        return cryptService.sm2Sign(data);
    }


    /**
     * SM2签名 byte 原文签名
     * @param data 签名原文
     * @return 原文签名得到的结果byte
     */
    public byte[] sm2Sign(byte[] data) {

        if (null == data) {
            throw new CryptOperatorException("data不能为null");
        }

        return cryptService.sm2Sign(data);
    }




    /**
     * 文件SM2签名
     *
     * @param fileInputStream 签名文件输入流
     * @return 签名值byte数组
     */
    public byte[] sm2Sign(FileInputStream fileInputStream) {
        // Hands the stream straight to the service with no null check at this level.
        return cryptService.sm2Sign(fileInputStream);
    }


    /**
     * 文件SM2签名
     *
     * @param filePath 文件路径
     * @return 签名值byte数组
     */
    public byte[] sm2SignByFilePath(String filePath){
        try {
            // The stream is opened here from the path; a missing file is reported with a fixed
            // message rather than the original exception text.
            return cryptService.sm2Sign(new FileInputStream(filePath));
        } catch (FileNotFoundException e) {
            throw new CryptOperatorException("文件签名失败");
        }
    }


    /**
     * 验签 base64 格式签名
     *
     * @param orgData 原文
     * @param sign    签名值Base64格式
     * @return 是否验签成功
     */
    public boolean sm2SignVerity(String orgData, String sign) {

        // Both text inputs are checked in order, so an empty orgData is reported even when sign is
        // empty as well.
        if (StringUtils.isEmpty(orgData)) {
            throw new CryptOperatorException("orgData不能为null或者空字符串");
        }

        if (StringUtils.isEmpty(sign)) {
            throw new CryptOperatorException("sign签名值不能为null或者空字符串");
        }

        return cryptService.sm2SignVerity(orgData, sign);
    }


    /**
     * 验签 byte 格式签名
     *
     * @param orgData 原文
     * @param sign    签名值byte格式
     * @return 是否验签成功
     */
    public boolean sm2SignVerity(byte[] orgData, byte[] sign) {

        if (null == orgData) {
            throw new CryptOperatorException("orgData不能为null");
        }

        if (null == sign) {
            throw new CryptOperatorException("sign签名值不能为null");
        }

        return cryptService.sm2SignVerity(orgData, sign);
    }

    /**
     * 验证文件签名
     *
     * @param fileInputStream 文件输入流
     * @param sign       文件签名结果
     * @return 验签结果
     */
    public boolean sm2SignVerity(FileInputStream fileInputStream, byte[] sign){

        if (null == fileInputStream) {
            throw new CryptOperatorException("fileInputStream不能为null");
        }

        if (null == sign) {
            throw new CryptOperatorException("sign签名值不能为null");
        }

        return cryptService.sm2SignVerity(fileInputStream,sign);
    }


    /**
     * 验证文件签名
     *
     * @param filePath 文件路径
     * @param sign       文件签名结果
     * @return 验签结果
     */
    public boolean sm2SignVerity(String filePath, byte[] sign){
        // The path is checked before sign, and only then is the file opened, so a bad argument
        // never causes a file open.
        if (StringUtils.isEmpty(filePath)) {
            throw new CryptOperatorException("filePath不能为null");
        }

        if (null == sign) {
            throw new CryptOperatorException("sign签名值不能为null");
        }
        try {
            return cryptService.sm2SignVerity(new FileInputStream(filePath),sign);
        } catch (FileNotFoundException e) {
            // Unlike sm2SignByFilePath, this keeps the message of the FileNotFoundException.
            throw new CryptOperatorException(e.getMessage());
        }
    }


    /**
     * 使用指定证书验签
     *
     * @param signCert 签名证书
     * @param orgData 签名原文
     * @param sign 签名结果
     * @param signedByXdjaCardManager 签名是否由卡管系统生成
     * @return 验签是否成功
     */
    public boolean sm2SignVerity(String signCert, String orgData, String sign, boolean signedByXdjaCardManager) {

        // The checks run on orgData, then sign, then signCert, and the first empty one decides the
        // message; the boolean flag is passed through unchanged.
        if (StringUtils.isEmpty(orgData)) {
            throw new CryptOperatorException("orgData不能为null或者空字符串");
        }

        if (StringUtils.isEmpty(sign)) {
            throw new CryptOperatorException("sign不能为null或者空字符串");
        }

        if (StringUtils.isEmpty(signCert)) {
            throw new CryptOperatorException("signCert不能为null或者空字符串");
        }

        return cryptService.sm2SignVerity(signCert, orgData, sign, signedByXdjaCardManager);
    }


    /**
     * SM4加密 String格式参数
     *
     * @param data 待加密数据
     * @return 加密结果
     */
    @Deprecated
    public String sm4Encrypt(String data) {
        if (StringUtils.isEmpty(data)) {
            throw new CryptOperatorException("data不能为null或者空字符串");
        }
        // Every call with the same data gives the same ciphertext, because the IV never changes.
        return cryptService.sm4Encrypt(data, SM4_CBC_INIT_IV.getBytes());
    }


    /**
     * 动态向量 SM4加密 String格式参数
     *
     * @param data 待加密数据
     * @return 加密结果
     */
    public String dynamicIvSm4Encrypt(String data) {
        if (StringUtils.isEmpty(data)) {
            throw new CryptOperatorException("data不能为null或者空字符串");
        }

        // Fresh random IV for each call, so encrypting the same text twice gives different output.
        byte[] iv = SoftOperatorUtil.genRandom(16);

        //取随机生成的IV的前16个字节作为密文头部
        byte[] realIv = new byte[16];
        // realIv holds the first 16 bytes of iv and becomes the header that
        // dynamicIvSm4Decrypt(String) later reads back as the IV.
        System.arraycopy(iv, 0, realIv, 0, realIv.length);

        // The service returns Base64, so it is decoded to raw bytes before the IV header can be
        // joined to it.
        String cipher = cryptService.sm4Encrypt(data, iv);
        byte[] cp = Base64.getDecoder().decode(cipher);

        // Result is Base64(iv || ciphertext); for example, 32 bytes of ciphertext give 48 bytes
        // before encoding.
        return Base64.getEncoder().encodeToString(ArrayUtils.addAll(realIv,cp));
    }


    /**
     * SM4加密 byte[]参数
     *
     * @param data byte[]待加密数据
     * @return 加密结果
     */
    @Deprecated
    public byte[] sm4Encrypt(byte[] data) {
        if (null == data) {
            throw new CryptOperatorException("data不能为null");
        }

        // Same fixed IV as the String overload, so its output can be decrypted by the deprecated
        // sm4Decrypt(byte[]).
        return cryptService.sm4Encrypt(data, SM4_CBC_INIT_IV.getBytes());
    }


    /**
     * 动态向量 SM4加密 byte[]参数
     *
     * @param data byte[]待加密数据
     * @return 加密结果
     */
    public byte[] dynamicIvSm4Encrypt(byte[] data) {
        if (null == data) {
            throw new CryptOperatorException("data不能为null");
        }

        byte[] iv = SoftOperatorUtil.genRandom(16);

        //取随机生成的IV的前16个字节作为密文头部
        byte[] realIv = new byte[16];
        System.arraycopy(iv, 0, realIv, 0, realIv.length);

        byte[] cp = cryptService.sm4Encrypt(data, iv);

        // Raw layout is the 16 IV bytes followed by the ciphertext, the form that
        // dynamicIvSm4Decrypt(byte[]) expects.
        return ArrayUtils.addAll(realIv, cp);
    }



    /**
     * SM4加密 文件加密
     *
     * @param fileInputStream  文件输入流
     * @param fileOutputStream 文件输出流
     * @return 加密结果
     */
    @Deprecated
    public boolean sm4Encrypt(FileInputStream fileInputStream, FileOutputStream fileOutputStream) {

        // Caller-supplied streams are only checked for null here; nothing in this method opens or
        // closes them.
        if (null == fileInputStream) {
            throw new CryptOperatorException("fileInputStream不能为null");
        }

        if (null == fileOutputStream) {
            throw new CryptOperatorException("fileOutputStream不能为null");
        }

        return cryptService.sm4Encrypt(fileInputStream, fileOutputStream, SM4_CBC_INIT_IV.getBytes());
    }


    /**
     * SM4加密 文件加密
     *
     * @param fileInputStream  文件输入流
     * @param fileOutputStream 文件输出流
     * @return 加密结果
     */
    public boolean dynamicIvSm4Encrypt(FileInputStream fileInputStream, FileOutputStream fileOutputStream) {

        if (null == fileInputStream) {
            throw new CryptOperatorException("fileInputStream不能为null");
        }

        if (null == fileOutputStream) {
            throw new CryptOperatorException("fileOutputStream不能为null");
        }

        // The random IV goes only to the service; this method writes nothing to fileOutputStream
        // itself.
        byte[] iv = SoftOperatorUtil.genRandom(16);

        return cryptService.sm4Encrypt(fileInputStream, fileOutputStream,iv);
    }


    /**
     * SM4加密 文件加密
     *
     * @param orgFilePath    原文文件路径
     * @param cipherFilePath 加密后文件路径
     * @return 加密结果
     */
    @Deprecated
    public boolean sm4Encrypt(String orgFilePath, String cipherFilePath) {
        if (StringUtils.isEmpty(orgFilePath)) {
            throw new CryptOperatorException("orgFilePath不能为null");
        }
        if (StringUtils.isEmpty(cipherFilePath)) {
            throw new CryptOperatorException("cipherFilePath不能为null");
        }

        // try-with-resources closes both streams after the service returns, or when it throws, in
        // the reverse order of opening; open and close failures become CryptOperatorException
        // carrying the IOException message.
        try (FileInputStream fileInputStream = new FileInputStream(orgFilePath);
             FileOutputStream fileOutputStream = new FileOutputStream(cipherFilePath)) {
            return cryptService.sm4Encrypt(fileInputStream,fileOutputStream,SM4_CBC_INIT_IV.getBytes());
        } catch (IOException e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }

    /**
     * 动态向量 SM4加密 文件加密
     *
     * @param orgFilePath    原文文件路径
     * @param cipherFilePath 加密后文件路径
     * @return 加密结果
     */
    public boolean dynamicIvSm4Encrypt(String orgFilePath, String cipherFilePath) {
        if (StringUtils.isEmpty(orgFilePath)) {
            throw new CryptOperatorException("orgFilePath不能为null");
        }
        if (StringUtils.isEmpty(cipherFilePath)) {
            throw new CryptOperatorException("cipherFilePath不能为null");
        }

        try (FileInputStream fileInputStream = new FileInputStream(orgFilePath);
             FileOutputStream fileOutputStream = new FileOutputStream(cipherFilePath)) {
            // The IV is drawn after both files open, so an open failure uses no random bytes.
            byte[] iv = SoftOperatorUtil.genRandom(16);

            return cryptService.sm4Encrypt(fileInputStream,fileOutputStream,iv);
        } catch (IOException e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }


    /**
     * SM4解密 String 格式参数
     *
     * @param cipherText base64 格式密文数据
     * @return 解密结果
     */
    @Deprecated
    public String sm4Decrypt(String cipherText) {
        if (StringUtils.isEmpty(cipherText)) {
            throw new CryptOperatorException("cipherText不能为null或者空字符串");
        }
        // Works only on ciphertext made with the fixed IV, such as the output of
        // sm4Encrypt(String).
        return cryptService.sm4Decrypt(cipherText,SM4_CBC_INIT_IV.getBytes());
    }


    /**
     * 动态向量 SM4解密 String 格式参数
     *
     * @param cipherText base64 格式密文数据
     * @return 解密结果
     */
    public String dynamicIvSm4Decrypt(String cipherText) {
        if (StringUtils.isEmpty(cipherText)) {
            throw new CryptOperatorException("cipherText不能为null或者空字符串");
        }

        // Input must be Base64 of iv || ciphertext; decoded text shorter than 16 bytes gives a
        // negative array length and throws NegativeArraySizeException.
        byte[] cp = Base64.getDecoder().decode(cipherText);
        byte[] realCp = new byte[cp.length-16];
        byte[] iv = new byte[16];
        // The first 16 bytes are the IV and the rest is ciphertext; for 48 decoded bytes, iv is
        // bytes 0 to 15 and realCp is the 32 bytes from 16 to 47.
        System.arraycopy(cp, 0, iv, 0, iv.length);
        System.arraycopy(cp, 16, realCp, 0, realCp.length);
        // The ciphertext is Base64-encoded again because the String overload of the service takes
        // Base64.
        return cryptService.sm4Decrypt(Base64.getEncoder().encodeToString(realCp),iv);
    }


    /**
     * SM4解密 byte格式参数
     *
     * @param cipherText byte格式密文数据
     * @return 解密结果
     */
    @Deprecated
    public byte[] sm4Decrypt(byte[] cipherText) {
        if (null == cipherText) {
            // The exception message here is just the parameter name.
            throw new CryptOperatorException("cipherText");
        }
        return cryptService.sm4Decrypt(cipherText,SM4_CBC_INIT_IV.getBytes());
    }


    /**
     * 动态向量 SM4解密 byte格式参数
     *
     * @param cipherText byte格式密文数据
     * @return 解密结果
     */
    public byte[] dynamicIvSm4Decrypt(byte[] cipherText) {
        if (null == cipherText) {
            throw new CryptOperatorException("cipherText");
        }
        // Same split as the String overload but without Base64; input shorter than 16 bytes throws
        // NegativeArraySizeException here.
        byte[] realCp = new byte[cipherText.length-16];
        byte[] iv = new byte[16];
        System.arraycopy(cipherText, 0, iv, 0, iv.length);
        System.arraycopy(cipherText, 16, realCp, 0, realCp.length);
        return cryptService.sm4Decrypt(realCp,iv);
    }


    /**
     * SM4文件解密
     *
     * @param fileInputStream  文件输入流
     * @param fileOutputStream 文件输出流
     * @return 解密结果
     */
    public boolean sm4Decrypt(FileInputStream fileInputStream, FileOutputStream fileOutputStream) {

        if (null == fileInputStream) {
            throw new CryptOperatorException("fileInputStream不能为null");
        }
        if (null == fileOutputStream) {
            throw new CryptOperatorException("fileOutputStream不能为null");
        }

        // Decrypts the whole stream with the fixed IV and reads no IV header.
        return cryptService.sm4Decrypt(fileInputStream, fileOutputStream,SM4_CBC_INIT_IV.getBytes());
    }


    /**
     * 动态向量 SM4文件解密
     *
     * @param fileInputStream  文件输入流
     * @param fileOutputStream 文件输出流
     * @return 解密结果
     */
    public boolean dynamicIvSm4Decrypt(FileInputStream fileInputStream, FileOutputStream fileOutputStream) {

        if (null == fileInputStream) {
            throw new CryptOperatorException("fileInputStream不能为null");
        }
        if (null == fileOutputStream) {
            throw new CryptOperatorException("fileOutputStream不能为null");
        }

        // The IV is read from the head of the stream, so the service only sees the bytes that
        // follow it.
        byte[] iv = new byte[16];

        try {
            // One read call may return fewer than 16 bytes even when more exist, and returns -1 on
            // an empty stream; both count as failure.
            int ret = fileInputStream.read(iv, 0, 16);

            //当读取的iv不是16个字节长度的时候
            if (ret != 16) {
                // CryptOperatorException is thrown without a throws clause, so it is unchecked and
                // passes through the IOException catch below.
                throw new CryptOperatorException("fileInputStream解析失败");
            }
        } catch (IOException e) {
            //文件解析失败
            throw new CryptOperatorException("fileInputStream解析失败");
        }

        return cryptService.sm4Decrypt(fileInputStream, fileOutputStream,iv);
    }


    /**
     * SM4文件解密
     *
     * @param orgFilePath    原文件路径
     * @param cipherFilePath 加密文件路径
     * @return 解密结果
     */
    public boolean sm4Decrypt(String cipherFilePath, String orgFilePath) {
        // Parameters are (cipherFilePath, orgFilePath): the first file is read as ciphertext and
        // the second is created or overwritten with the plaintext.
        if (StringUtils.isEmpty(orgFilePath)) {
            throw new CryptOperatorException("orgFilePath不能为null");
        }
        if (StringUtils.isEmpty(cipherFilePath)) {
            throw new CryptOperatorException("cipherFilePath不能为null");
        }

        try (FileInputStream fileInputStream = new FileInputStream(cipherFilePath);
             FileOutputStream fileOutputStream = new FileOutputStream(orgFilePath)) {
            return cryptService.sm4Decrypt(fileInputStream,fileOutputStream,SM4_CBC_INIT_IV.getBytes());
        } catch (IOException e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }


    /**
     * 动态向量 SM4文件解密
     *
     * @param orgFilePath    原文件路径
     * @param cipherFilePath 加密文件路径
     * @return 解密结果
     */
    public boolean dynamicIvSm4Decrypt(String cipherFilePath, String orgFilePath) {
        if (StringUtils.isEmpty(orgFilePath)) {
            throw new CryptOperatorException("orgFilePath不能为null");
        }
        if (StringUtils.isEmpty(cipherFilePath)) {
            throw new CryptOperatorException("cipherFilePath不能为null");
        }

        // Opening the output first truncates or creates orgFilePath, even when the IV read below
        // then fails.
        try (FileInputStream fileInputStream = new FileInputStream(cipherFilePath);
             FileOutputStream fileOutputStream = new FileOutputStream(orgFilePath)) {

            byte[] iv = new byte[16];

            // The inner catch turns read errors into a fixed message; the outer catch handles open
            // and close errors with the IOException text.
            try {
                int ret = fileInputStream.read(iv, 0, 16);

                //当读取的iv不是16个字节长度的时候
                if (ret != 16) {
                    throw new CryptOperatorException("fileInputStream解析失败");
                }
            } catch (IOException e) {
                //文件解析失败
                throw new CryptOperatorException("fileInputStream解析失败");
            }

            // The input stream now sits just past the 16-byte IV, so the service decrypts only the
            // remaining ciphertext.
            return cryptService.sm4Decrypt(fileInputStream,fileOutputStream,iv);
        } catch (IOException e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }


    /**
     * hmacSM3 签名摘要 String
     *
     * @param data  待摘要数据
     * @return 摘要结果
     */
    public String hmacSM3(String data) {
        if (StringUtils.isEmpty(data)) {
            throw new CryptOperatorException("data不能为null或者空字符串");
        }
        // The String overload of the service returns a String; whether hex or Base64 depends on
        // CryptService.
        return cryptService.hmacSM3(data);
    }

    /**
     * hmacSM3 签名摘要 byte
     *
     * @param data  待摘要数据
     * @return 摘要结果
     */
    public byte[] hmacSM3(byte[] data) {
        if (null == data) {
            throw new CryptOperatorException("data不能为null");
        }
        return cryptService.hmacSM3(data);
    }

    /**
     * hmacSM3 文件摘要接口
     *
     * @param fileInputStream  文件输入流
     * @return 摘要结果
     */
    public byte[] hmacSM3(FileInputStream fileInputStream) {
        if (null == fileInputStream) {
            throw new CryptOperatorException("fileInputStream不能为null");
        }
        // The key comes from the service; this class gives no key to any HMAC call.
        return cryptService.hmacSM3(fileInputStream);
    }

    /**
     * hmacSM3 文件摘要接口
     *
     * @param filePath  文件路径
     * @return 摘要结果
     */
    public byte[] hmacSM3ByFilePath(String filePath) {

        if (StringUtils.isEmpty(filePath)) {
            throw new CryptOperatorException("filePath不能为null");
        }

        try {
            // The stream is opened here, and a missing file keeps its exception message.
            return cryptService.hmacSM3(new FileInputStream(filePath));
        } catch (FileNotFoundException e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }


    /**
     * SM3 摘要 String
     *
     * @param data  待摘要数据
     * @return 摘要结果
     */
    public String sm3(String data)  {
        if (StringUtils.isEmpty(data)) {
            throw new CryptOperatorException("data不能为null或者空字符串");
        }
        // Empty text is rejected, while the byte[] overload accepts an empty array, since it
        // checks only for null.
        return cryptService.sm3(data);
    }


    /**
     * SM3 摘要 byte
     *
     * @param data  待摘要数据
     * @return 摘要结果
     */
    public byte[] sm3(byte[] data){
        if (null == data) {
            throw new CryptOperatorException("data不能为null");
        }
        return cryptService.sm3(data);
    }


    /**
     * 文件SM3摘要接口
     *
     * @param fileInputStream 文件输入流
     * @return 摘要结果
     */
    public byte[] sm3(FileInputStream fileInputStream) {
        if (null == fileInputStream) {
            throw new CryptOperatorException("fileInputStream不能为null");
        }
        return cryptService.sm3(fileInputStream);
    }


    /**
     * 文件SM3摘要接口
     *
     * @param filePath 文件路径
     * @return 摘要结果
     */
    public byte[] sm3ByFilePath(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            throw new CryptOperatorException("filePath不能为null");
        }
        try {
            return cryptService.sm3(new FileInputStream(filePath));
        } catch (FileNotFoundException e) {
            throw new CryptOperatorException(e.getMessage());
        }
    }


    /**
     * 证书校验
     * @param cert 证书Base64格式
     * @return 校验结果
     */
    public boolean certVerity(String cert) {

        if (StringUtils.isEmpty(cert)) {
            throw new CryptOperatorException("cert不能为null或者空字符串");
        }
        // The certificate is passed as Base64 text and goes straight to the service.
        return cryptService.certVerity(cert);
    }

    /**
     * 获取证书内容
     *
     * @param cert 证书base64
     * @return 证书信息
     */
    public CertDetailInfo getCertDetailInfo(String cert) {
        // Goes to SoftOperatorUtil rather than cryptService, with no empty check at this level.
        return SoftOperatorUtil.getCertDetailInfo(cert);
    }

    /**
     * Standalone entry point that uses no instance state and none of the class's crypto methods.
     */
    public static void main(String[] args) {
        byte[] iv = "自动那个凌绝顶一览众山小哈哈哈我该怎么办".getBytes(StandardCharsets.UTF_8);
        byte[] cp = new byte[20];
        // Copies 20 bytes from offset 5 of the UTF-8 encoding; the string must encode to at least
        // 25 bytes or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(iv,5,cp,0,cp.length);
        System.out.println(cp);
    }
}
