/*
 * Runs the HSM back end from start to finish through the use cases. setUp writes an SDK config
 * holding a state directory and the access password, points the Hsm settings at it with key
 * indexes 2 and 3, fills in the soft settings, and runs initKey once. The tests share that static
 * state: the temp folder, the HSM key file, KeyCache and one CryptOperatorUseCase. Most of them
 * check HSM output against SoftOperatorUtil on the same key. Any test that changes the key file or
 * the password restores it in a finally block, so that the others are not affected.
 */
package com.ralvalor.cryptoappkit;

import com.ralvalor.cryptoappkit.device.hsm.HsmUtil;
import com.ralvalor.cryptoappkit.device.hsm.pool.HsmConnection;
import com.ralvalor.cryptoappkit.device.hsm.pool.HsmConnectionProviderImpl;
import com.ralvalor.cryptoappkit.device.hsm.pool.YunhsmSdfSDKUtils;
import com.ralvalor.cryptoappkit.device.soft.SoftOperatorUtil;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyCache;
import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.model.KeyManageService;
import com.ralvalor.cryptoappkit.usecase.crypt.CryptOperatorUseCase;
import com.ralvalor.cryptoappkit.usecase.keymanage.KeyManageUseCase;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HSM back end (hsmType 2, useSvs false) on the stand-in SDF SDK, as a user joins it.
 */
class HsmBackEndTest {

    /**
     * The HSM file name that initKey creates; the tamper test reads and rewrites it under the same
     * name.
     */
    static final String KEY_FILE = "cryptoappkit-keys";
    static final String ACCESS_PASSWORD = "hsm-pwd";
    /**
     * The fixed-IV SM4 checks expect the use case's output to equal software SM4 under this
     * 16-byte IV.
     */
    static final byte[] IV = "1234567812345678".getBytes(StandardCharsets.UTF_8);

    /**
     * The temp folder is static, so the config, the HSM state and the data file last across every
     * test in the class.
     */
    @TempDir
    static Path dir;

    /**
     * Collects every KeyInfo that key setup hands to the repository; the first test expects
     * exactly one.
     */
    static final List<KeyInfo> backups = new ArrayList<>();
    static KeyManageUseCase keyManageUseCase;
    static CryptOperatorUseCase useCase;
    static Path file;
    static byte[] content;

    @BeforeAll
    static void setUp() throws Exception {
        Path config = dir.resolve("sdf.conf");
        // The config must name the same access password as PrivateFileAccessPwd, or operations
        // that need the private key are refused.
        Files.write(config, ("state.dir=" + dir.resolve("state") + "\naccess.password=" + ACCESS_PASSWORD + "\n")
                .getBytes(StandardCharsets.UTF_8));
        CryptoAppKitProperties properties = CryptoAppKitProperties.getInstance();
        properties.setHsmType(KeyInfo.HSM_TYPE_HSM);
        CryptoAppKitProperties.Hsm hsm = properties.getHsm();
        hsm.setYunHsmSdkConfPath(config.toString());
        hsm.setPrivateFileAccessPwd(ACCESS_PASSWORD);
        hsm.setKeyPath(KEY_FILE);
        // Index 2 encrypts the key file and index 3 signs; checkPrivateKeyAccess later refers to
        // the same index 3.
        hsm.setExchangeKeyIndex(2);
        hsm.setSignKeyIndex(3);
        // Soft settings are set as well, even though this back end keeps its keys in the HSM.
        Fixtures.softSettings(dir.resolve("soft-keys"));

        keyManageUseCase = new KeyManageUseCase();
        keyManageUseCase.setKeyInfoRepository(backups::addAll);
        // Before initKey runs, no key file exists yet, so the initialization result is false.
        assertFalse(keyManageUseCase.getKeyInitResult());
        assertTrue(keyManageUseCase.initKey());
        useCase = new CryptOperatorUseCase();
        file = dir.resolve("data.bin");
        // 10000 bytes is not a multiple of 4096 (2 × 4096 = 8192, remainder 1808), so the file
        // paths end on a partial chunk.
        content = SoftOperatorUtil.genRandom(10000);
        Files.write(file, content);
    }

    @Test
    void keyInitializationInTheHsmFile() {
        assertTrue(keyManageUseCase.getKeyInitResult());
        assertEquals(1, backups.size());
        assertEquals(Integer.valueOf(KeyInfo.HSM_TYPE_HSM), backups.get(0).getHsmType());
        // 177 = 145 bytes of SM2 ciphertext + 32 bytes of SM3 digest.
        assertEquals(177, Base64.getDecoder().decode(backups.get(0).getEncryptedKeys()).length);
        byte[] sm4Key = KeyCache.getInstance().getKey4SM4();
        // The cached SM4 key is cleared, and then a new KeyManageService loads it again; getting
        // equal bytes shows the file decrypts back to the key made at setup.
        KeyCache.getInstance().setKey4SM4(null);
        new KeyManageService();
        assertArrayEquals(sm4Key, KeyCache.getInstance().getKey4SM4());
    }

    @Test
    void aChangedKeyFileOrWrongPasswordIsRefused() {
        byte[] name = KEY_FILE.getBytes(StandardCharsets.UTF_8);
        // Reads exactly the 177 bytes that initKey wrote.
        byte[] original = HsmUtil.readFile(name, 177);
        byte[] changed = original.clone();
        // Byte 176 lies in the digest tail (bytes 145 to 176), so decryption still succeeds but
        // the digest no longer matches, which gives the key-changed message.
        changed[176] ^= 1;
        CryptoAppKitProperties.Hsm hsm = CryptoAppKitProperties.getInstance().getHsm();
        try {
            HsmUtil.writeFile(name, changed);
            assertEquals("密钥已经变更", assertThrows(CryptOperatorException.class, KeyManageService::new).getMessage());
            // The file is restored before the password check, so only the wrong password can cause
            // the next failures.
            HsmUtil.writeFile(name, original);
            hsm.setPrivateFileAccessPwd("wrong");
            assertThrows(CryptOperatorException.class, KeyManageService::new);
            // Signing also needs the access password, so it fails the same way.
            assertThrows(CryptOperatorException.class, () -> useCase.sm2Sign("data"));
        } finally {
            // Restores both the file and the password even if an assertion fails, since the other
            // tests share this state.
            HsmUtil.writeFile(name, original);
            hsm.setPrivateFileAccessPwd(ACCESS_PASSWORD);
        }
        // A wrong password gives false here rather than an exception.
        assertFalse(YunhsmSdfSDKUtils.checkPrivateKeyAccess(3, "wrong"));
    }

    @Test
    void signAndVerifyDataAndFiles() throws Exception {
        String sign = useCase.sm2Sign("国密签名");
        assertTrue(useCase.sm2SignVerity("国密签名", sign));
        // A one-character change in the text makes verification fail.
        assertFalse(useCase.sm2SignVerity("国密签名!", sign));

        byte[] fileSign = useCase.sm2SignByFilePath(file.toString());
        assertTrue(useCase.sm2SignVerity(file.toString(), fileSign));
        // A signature made from the file verifies against the same bytes held in memory, so file
        // and array signing agree.
        assertTrue(useCase.sm2SignVerity(content, fileSign));
        assertTrue(useCase.sm2SignVerity(new FileInputStream(file.toFile()), useCase.sm2Sign(content)));
        assertTrue(useCase.sm2SignVerity(file.toString(), useCase.sm2Sign(new FileInputStream(file.toFile()))));
        byte[] changed = content.clone();
        // Flipping one bit near the end of the data makes verification fail.
        changed[9000] ^= 1;
        assertFalse(useCase.sm2SignVerity(changed, fileSign));
    }

    @Test
    void verifyWithAnOutsideCertificateDerAndRaw() throws Exception {
        String sign = Fixtures.signWithP12("外部证书验签");
        String cert = Fixtures.pem("sign.pem");
        // The DER signature is passed with false and the raw r||s form with true, and both must
        // verify.
        assertTrue(useCase.sm2SignVerity(cert, "外部证书验签", sign, false));
        assertTrue(useCase.sm2SignVerity(cert, "外部证书验签", Fixtures.rawSignature(sign), true));
        assertFalse(useCase.sm2SignVerity(cert, "其他数据", sign, false));
        // A certificate holding a different key must reject the signature.
        assertFalse(useCase.sm2SignVerity(Fixtures.pem("foreign.pem"), "外部证书验签", sign, false));
    }

    @Test
    void sm4EqualsTheSoftwareResult() throws Exception {
        byte[] key = KeyCache.getInstance().getKey4SM4();
        byte[] cipher = useCase.sm4Encrypt(content);
        // Matching the software result shows the fixed-IV path uses the cached SM4 key and this
        // IV.
        assertArrayEquals(SoftOperatorUtil.sm4Encrypt(key, content, IV), cipher);
        assertArrayEquals(content, useCase.sm4Decrypt(cipher));
        assertEquals("国密SM4", useCase.sm4Decrypt(useCase.sm4Encrypt("国密SM4")));

        byte[] dynamic = useCase.dynamicIvSm4Encrypt(content);
        // The dynamic output starts with its 16-byte IV, followed by ordinary SM4 ciphertext under
        // that IV.
        byte[] iv = Arrays.copyOf(dynamic, 16);
        assertArrayEquals(SoftOperatorUtil.sm4Encrypt(key, content, iv), Arrays.copyOfRange(dynamic, 16, dynamic.length));
        assertArrayEquals(content, useCase.dynamicIvSm4Decrypt(dynamic));
        assertEquals("国密SM4", useCase.dynamicIvSm4Decrypt(useCase.dynamicIvSm4Encrypt("国密SM4")));
    }

    @Test
    void sm4FilesEqualTheSoftwareResult() throws Exception {
        byte[] key = KeyCache.getInstance().getKey4SM4();
        Path cipher = dir.resolve("data.sm4");
        Path plain = dir.resolve("data.out");
        assertTrue(useCase.sm4Encrypt(file.toString(), cipher.toString()));
        // The chunked file output equals one whole-buffer encryption, so padding appears only
        // once, at the end.
        assertArrayEquals(SoftOperatorUtil.sm4Encrypt(key, content, IV), Files.readAllBytes(cipher));
        assertTrue(useCase.sm4Decrypt(cipher.toString(), plain.toString()));
        assertArrayEquals(content, Files.readAllBytes(plain));

        assertTrue(useCase.dynamicIvSm4Encrypt(file.toString(), cipher.toString()));
        byte[] written = Files.readAllBytes(cipher);
        // Dynamic-IV file output can be decrypted by both the array API and the stream API.
        assertArrayEquals(useCase.dynamicIvSm4Decrypt(written), content);
        assertTrue(useCase.dynamicIvSm4Decrypt(new FileInputStream(cipher.toFile()), new FileOutputStream(plain.toFile())));
        assertArrayEquals(content, Files.readAllBytes(plain));

        // 4096的整数倍时补一个完整的填充块
        Path even = dir.resolve("even.bin");
        // 8192 = 2 × 4096 is an exact multiple, the case the comment above says gets a full
        // padding block.
        Files.write(even, Arrays.copyOf(content, 8192));
        assertTrue(useCase.sm4Encrypt(even.toString(), cipher.toString()));
        assertArrayEquals(SoftOperatorUtil.sm4Encrypt(key, Arrays.copyOf(content, 8192), IV), Files.readAllBytes(cipher));
    }

    @Test
    void hmacSm3AndSm3EqualTheSoftwareResult() throws Exception {
        byte[] hmacKey = KeyCache.getInstance().getKey4HmacSM3();
        // The file and stream forms must give the same HMAC as the array form and as software
        // HMAC-SM3.
        assertArrayEquals(SoftOperatorUtil.hmacWithSm3(hmacKey, content), useCase.hmacSM3(content));
        assertArrayEquals(SoftOperatorUtil.hmacWithSm3(hmacKey, content), useCase.hmacSM3ByFilePath(file.toString()));
        assertArrayEquals(SoftOperatorUtil.hmacWithSm3(hmacKey, content), useCase.hmacSM3(new FileInputStream(file.toFile())));
        assertArrayEquals(SoftOperatorUtil.sm3(content), useCase.sm3(content));
        assertArrayEquals(SoftOperatorUtil.sm3(content), useCase.sm3ByFilePath(file.toString()));
        assertArrayEquals(SoftOperatorUtil.sm3(content), useCase.sm3(new FileInputStream(file.toFile())));
    }

    @Test
    void connectionChecksAndPoolClearAndReopen() throws Exception {
        // A null config path passes without an exception, while a path to a missing file throws.
        YunhsmSdfSDKUtils.testConnection(null);
        assertThrows(CryptOperatorException.class, () -> YunhsmSdfSDKUtils.testConnection(dir.resolve("missing.conf").toString()));
        assertTrue(YunhsmSdfSDKUtils.checkPrivateKeyAccess(3, ACCESS_PASSWORD));

        String sign = useCase.sm2Sign("连接池");
        HsmConnectionProviderImpl provider = HsmConnectionProviderImpl.getInstance();
        // 清空或重开时借出的连接，归还后不再借出
        HsmConnection borrowed = provider.getConnection();
        provider.clear();
        provider.releaseConnection(borrowed);
        assertTrue(useCase.sm2SignVerity("连接池", sign));
        borrowed = provider.getConnection();
        provider.reopen();
        provider.releaseConnection(borrowed);
        assertTrue(useCase.sm2SignVerity("连接池", sign));
        // 新会话中的文件签名同样先取得私钥使用权限
        assertTrue(useCase.sm2SignVerity(file.toString(), useCase.sm2SignByFilePath(file.toString())));
        // A new KeyManageUseCase still sees the key file after the pool has been reopened.
        assertTrue(new KeyManageUseCase().getKeyInitResult());
    }
}
