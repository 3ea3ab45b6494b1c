/*
 * Drives the software back end end to end through the two use-case entry points. setUp switches
 * the shared CryptoAppKitProperties singleton to the soft type, initialises the keys once and
 * writes a 10000-byte file that later tests sign, encrypt and hash. Every test then works on that
 * same static state, and the KeyCache singleton holds the SM4 and HMAC-SM3 keys they all use. The
 * tests do not control their own order, so tests that change settings or cached keys put them back
 * in a finally block; a leftover change would break the others.
 */
package com.ralvalor.cryptoappkit;

import com.ralvalor.cryptoappkit.domain.bean.CertDetailInfo;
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

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The software back end (hsmType 3, useSvs false) as a user joins it.
 */
class SoftBackEndTest {

    /**
     * JUnit creates this folder once for the class and removes it afterwards. Being static, it is
     * shared by setUp and by every test.
     */
    @TempDir
    static Path dir;

    /**
     * Collects whatever KeyManageUseCase hands to its key-info repository. The method reference
     * backups::addAll is that repository, so the list's size counts the backups made.
     */
    static final List<KeyInfo> backups = new ArrayList<>();
    static KeyManageUseCase keyManageUseCase;
    static CryptOperatorUseCase useCase;
    static Path file;

    @BeforeAll
    static void setUp() throws Exception {
        // The type is set before any use case is built, because the constructors read their
        // settings from the singleton.
        CryptoAppKitProperties.getInstance().setHsmType(KeyInfo.HSM_TYPE_SOFT);
        // Points the soft key settings at a fresh subfolder, so key generation starts with no key
        // file present.
        Fixtures.softSettings(dir.resolve("keys"));
        keyManageUseCase = new KeyManageUseCase();
        keyManageUseCase.setKeyInfoRepository(backups::addAll);
        // In the fresh folder the init result is false before initKey runs, which shows the check
        // reads real state rather than a default.
        assertFalse(keyManageUseCase.getKeyInitResult());
        assertTrue(keyManageUseCase.initKey());
        useCase = new CryptOperatorUseCase();
        file = dir.resolve("data.bin");
        // The content is fixed and readable, so the file tests can compare results for the file
        // with results for the same bytes held in memory.
        byte[] content = new byte[10000];
        Arrays.fill(content, (byte) 'x');
        Files.write(file, content);
    }

    @Test
    void keyInitializationStoresBacksUpAndLoadsTheKeys() {
        assertTrue(Files.exists(dir.resolve("keys/softKey.txt")));
        // The key file must be exactly 177 bytes long, so any change to its layout makes this
        // check fail.
        assertEquals(177, dir.resolve("keys/softKey.txt").toFile().length());
        assertTrue(keyManageUseCase.getKeyInitResult());
        // Only the initKey call in setUp has backed up keys, and it handed over one record of the
        // soft type.
        assertEquals(1, backups.size());
        assertEquals(Integer.valueOf(KeyInfo.HSM_TYPE_SOFT), backups.get(0).getHsmType());

        // 已初始化：不再生成也不再备份
        byte[] sm4Key = KeyCache.getInstance().getKey4SM4();
        assertTrue(keyManageUseCase.initKey());
        assertEquals(1, backups.size());

        // 新的KeyManageService从密钥文件中加载同样的密钥
        KeyCache.getInstance().setKey4SM4(null);
        // The cached SM4 key was cleared just before this call. The equality below can therefore
        // hold only if the constructor filled the cache again from the file.
        new KeyManageService();
        assertArrayEquals(sm4Key, KeyCache.getInstance().getKey4SM4());
    }

    @Test
    void aChangedKeyFileIsRefused() throws Exception {
        CryptoAppKitProperties.Soft soft = CryptoAppKitProperties.getInstance().getSoft();
        String keyPath = soft.getKeyPath();
        // The current keys are saved so the finally block can restore them, whatever the key
        // generation and reload in this test leave in the cache.
        byte[] sm4Key = KeyCache.getInstance().getKey4SM4();
        byte[] hmacKey = KeyCache.getInstance().getKey4HmacSM3();
        try {
            // A separate folder keeps the key file from setUp untouched.
            soft.setKeyPath(dir.resolve("other-keys").toString());
            new KeyManageUseCase().initKey();
            Path keyFile = dir.resolve("other-keys/softKey.txt");
            byte[] content = Files.readAllBytes(keyFile);
            // Flipping the lowest bit of the last byte is the smallest possible change. The reload
            // must still detect it and throw with the key-changed message.
            content[content.length - 1] ^= 1;
            Files.write(keyFile, content);
            CryptOperatorException e = assertThrows(CryptOperatorException.class, KeyManageService::new);
            assertEquals("密钥已经变更", e.getMessage());
        } finally {
            // The path and both keys are restored so that later tests use the keys from setUp.
            soft.setKeyPath(keyPath);
            KeyCache.getInstance().setKey4SM4(sm4Key);
            KeyCache.getInstance().setKey4HmacSM3(hmacKey);
        }
    }

    @Test
    void signAndVerifyData() {
        // The String overloads take the data as text and return the signature as text. One extra
        // character in the data makes verification return false; it does not throw.
        String sign = useCase.sm2Sign("国密签名");
        assertTrue(useCase.sm2SignVerity("国密签名", sign));
        assertFalse(useCase.sm2SignVerity("国密签名!", sign));

        byte[] data = {1, 2, 3};
        // The byte-array overloads do the same with raw bytes; changing the last byte from 3 to 4
        // fails verification.
        byte[] signBytes = useCase.sm2Sign(data);
        assertTrue(useCase.sm2SignVerity(data, signBytes));
        assertFalse(useCase.sm2SignVerity(new byte[]{1, 2, 4}, signBytes));
    }

    @Test
    void signAndVerifyAFile() throws Exception {
        // A signature over a stream of the file verifies when given the file's path. The
        // String-plus-bytes overload treats its String as a path, while the String-plus-String
        // overload treats it as data.
        byte[] sign = useCase.sm2Sign(new FileInputStream(file.toFile()));
        assertTrue(useCase.sm2SignVerity(file.toString(), sign));
        byte[] pathSign = useCase.sm2SignByFilePath(file.toString());
        assertTrue(useCase.sm2SignVerity(new FileInputStream(file.toFile()), pathSign));
        // 文件签名与数据签名一致，可互相验证
        assertTrue(useCase.sm2SignVerity(Files.readAllBytes(file), pathSign));

        Path changed = dir.resolve("changed.bin");
        byte[] content = Files.readAllBytes(file);
        // Changing one byte of the copy, at position 100, from 'x' to 'y' must make the path
        // signature fail.
        content[100] = 'y';
        Files.write(changed, content);
        assertFalse(useCase.sm2SignVerity(changed.toString(), pathSign));
    }

    @Test
    void verifyWithAnOutsideCertificateDerAndRaw() {
        // The own signature verifies against sign.pem but not against foreign.pem, so sign.pem
        // holds the public key that matches the back end's signing key.
        String cert = Fixtures.pem("sign.pem");
        String sign = useCase.sm2Sign("外部证书验签");
        assertTrue(useCase.sm2SignVerity(cert, "外部证书验签", sign, false));
        // The last argument selects the signature form. false passes the signature as sm2Sign
        // returns it (DER, as the test name puts it), and true passes Fixtures.rawSignature of it;
        // both verify, and changed data fails in raw form too.
        assertTrue(useCase.sm2SignVerity(cert, "外部证书验签", Fixtures.rawSignature(sign), true));
        assertFalse(useCase.sm2SignVerity(cert, "其他数据", Fixtures.rawSignature(sign), true));
        assertFalse(useCase.sm2SignVerity(Fixtures.pem("foreign.pem"), "外部证书验签", sign, false));
    }

    @Test
    void sm4DataFixedAndDynamicIv() {
        byte[] key = KeyCache.getInstance().getKey4SM4();
        // The cached SM4 key is 16 bytes.
        assertEquals(16, key.length);
        String cipher = useCase.sm4Encrypt("国密SM4");
        // With the fixed IV, the same text encrypts to the same ciphertext on every call, so equal
        // results are expected here.
        assertEquals(cipher, useCase.sm4Encrypt("国密SM4"));
        assertEquals("国密SM4", useCase.sm4Decrypt(cipher));
        // A 5000-byte array of zeros checks that binary data with no text meaning survives the
        // round trip.
        byte[] bytes = new byte[5000];
        assertArrayEquals(bytes, useCase.sm4Decrypt(useCase.sm4Encrypt(bytes)));

        String dynamic = useCase.dynamicIvSm4Encrypt("国密SM4");
        // The dynamic-IV form gives a different ciphertext for the same text on each call, yet
        // each one still decrypts.
        assertNotEquals(dynamic, useCase.dynamicIvSm4Encrypt("国密SM4"));
        assertEquals("国密SM4", useCase.dynamicIvSm4Decrypt(dynamic));
        byte[] dynamicBytes = useCase.dynamicIvSm4Encrypt(bytes);
        // 5000 bytes round up to 5008, the next multiple of 16, and the output carries 16 bytes
        // more on top of that body.
        assertEquals(16 + 5008, dynamicBytes.length);
        assertArrayEquals(bytes, useCase.dynamicIvSm4Decrypt(dynamicBytes));
    }

    @Test
    void sm4FilesFixedAndDynamicIv() throws Exception {
        // Both paths are reused by every encrypt and decrypt pair below, and each pair overwrites
        // what the previous pair wrote.
        Path cipher = dir.resolve("file.sm4");
        Path plain = dir.resolve("file.out");
        assertTrue(useCase.sm4Encrypt(file.toString(), cipher.toString()));
        assertTrue(useCase.sm4Decrypt(cipher.toString(), plain.toString()));
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(plain));
        // 文件与数据使用同一固定IV，密文一致
        assertArrayEquals(useCase.sm4Encrypt(Files.readAllBytes(file)), Files.readAllBytes(cipher));

        // The stream overloads of the dynamic-IV form write the same layout as the byte-array
        // form, as the byte-array decrypt of the streamed output just below shows.
        assertTrue(useCase.dynamicIvSm4Encrypt(new FileInputStream(file.toFile()), new FileOutputStream(cipher.toFile())));
        assertTrue(useCase.dynamicIvSm4Decrypt(new FileInputStream(cipher.toFile()), new FileOutputStream(plain.toFile())));
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(plain));
        assertArrayEquals(Files.readAllBytes(file), useCase.dynamicIvSm4Decrypt(Files.readAllBytes(cipher)));

        // The path overloads are run last for the dynamic-IV form, and the stream overloads last
        // for the fixed-IV form; each pair must give back the original file.
        assertTrue(useCase.dynamicIvSm4Encrypt(file.toString(), cipher.toString()));
        assertTrue(useCase.dynamicIvSm4Decrypt(cipher.toString(), plain.toString()));
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(plain));

        assertTrue(useCase.sm4Encrypt(new FileInputStream(file.toFile()), new FileOutputStream(cipher.toFile())));
        assertTrue(useCase.sm4Decrypt(new FileInputStream(cipher.toFile()), new FileOutputStream(plain.toFile())));
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(plain));
    }

    @Test
    void hmacSm3OfDataAndFiles() throws Exception {
        // The expected MAC is built directly with Bouncy Castle's HMAC over SM3 and the cached
        // key, which gives a reference that does not depend on the use case. SM3 output, and so
        // the MAC, is 32 bytes.
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(KeyCache.getInstance().getKey4HmacSM3()));
        byte[] content = Files.readAllBytes(file);
        hmac.update(content, 0, content.length);
        byte[] expected = new byte[32];
        hmac.doFinal(expected, 0);

        // The byte-array, stream and path overloads must all give the same MAC for the same
        // content.
        assertArrayEquals(expected, useCase.hmacSM3(content));
        assertArrayEquals(expected, useCase.hmacSM3(new FileInputStream(file.toFile())));
        assertArrayEquals(expected, useCase.hmacSM3ByFilePath(file.toString()));
        // The String overload returns the Base64 text of the MAC over the UTF-8 bytes of its
        // input.
        assertEquals(Base64.getEncoder().encodeToString(useCase.hmacSM3("abc".getBytes(StandardCharsets.UTF_8))),
                useCase.hmacSM3("abc"));
    }

    @Test
    void sm3OfDataAndFiles() throws Exception {
        // GB/T 32905 示例1
        byte[] abc = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
        // The String form returns Base64 text, while the byte-array, stream and path forms return
        // the raw 32-byte digest.
        assertEquals(Base64.getEncoder().encodeToString(abc), useCase.sm3("abc"));
        assertArrayEquals(abc, useCase.sm3("abc".getBytes(StandardCharsets.UTF_8)));
        Path abcFile = dir.resolve("abc.txt");
        Files.write(abcFile, "abc".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(abc, useCase.sm3(new FileInputStream(abcFile.toFile())));
        assertArrayEquals(abc, useCase.sm3ByFilePath(abcFile.toString()));
    }

    @Test
    void certificateValidityAndDetails() {
        // certVerity returns true for the signing certificate. For an expired one it throws with
        // the expired message rather than returning false.
        assertTrue(useCase.certVerity(Fixtures.pem("sign.pem")));
        assertEquals("待校验证书已过期",
                assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("expired.pem"))).getMessage());

        CertDetailInfo info = useCase.getCertDetailInfo(Fixtures.pem("sign.pem"));
        // The details are read from the sign.pem fixture: subject CN, issuer DN, version, serial
        // number and key-usage names in the order shown.
        assertEquals("Test Sign", info.getSubjectCn());
        assertEquals("CN=Test Sub CA", info.getIssuerName());
        assertEquals("V3", info.getVersion());
        assertEquals("1000", info.getSn());
        assertArrayEquals(new String[]{"Digital Signature", "Non-Repudiation"}, info.getKeyUsage());
        assertTrue(info.getEndTime() > info.getStartTime());
    }

    @Test
    void emptyInputIsRefused() {
        assertThrows(CryptOperatorException.class, () -> useCase.sm2Sign(""));
        assertThrows(CryptOperatorException.class, () -> useCase.sm2Sign((byte[]) null));
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity("", "c2lnbg=="));
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity("data", ""));
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity((byte[]) null, new byte[1]));
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity((FileInputStream) null, new byte[1]));
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity("", new byte[1]));
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity("", "data", "c2lnbg==", false));
        // A path to a file that does not exist is refused in the same way as empty input.
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignByFilePath(dir.resolve("missing").toString()));
        assertThrows(CryptOperatorException.class, () -> useCase.sm4Encrypt(""));
        assertThrows(CryptOperatorException.class, () -> useCase.dynamicIvSm4Encrypt((byte[]) null));
        assertThrows(CryptOperatorException.class, () -> useCase.sm4Encrypt("", "out"));
        // Null streams are refused as well, for both the input and the output.
        assertThrows(CryptOperatorException.class, () -> useCase.dynamicIvSm4Encrypt((FileInputStream) null, null));
        assertThrows(CryptOperatorException.class, () -> useCase.sm4Decrypt((String) null));
        assertThrows(CryptOperatorException.class, () -> useCase.dynamicIvSm4Decrypt((byte[]) null));
        assertThrows(CryptOperatorException.class, () -> useCase.dynamicIvSm4Decrypt("in", ""));
        assertThrows(CryptOperatorException.class, () -> useCase.hmacSM3(""));
        assertThrows(CryptOperatorException.class, () -> useCase.hmacSM3ByFilePath(null));
        assertThrows(CryptOperatorException.class, () -> useCase.sm3((byte[]) null));
        assertThrows(CryptOperatorException.class, () -> useCase.sm3ByFilePath(""));
        assertThrows(CryptOperatorException.class, () -> useCase.certVerity(""));
    }

    @Test
    void missingP12SettingsAreRefused() {
        CryptoAppKitProperties.Soft soft = CryptoAppKitProperties.getInstance().getSoft();
        String encFile = soft.getEncKeyStoreFile();
        try {
            soft.setEncKeyStoreFile("");
            assertEquals("p12签名和加密证书未配置",
                    assertThrows(CryptOperatorException.class, CryptOperatorUseCase::new).getMessage());
            assertThrows(CryptOperatorException.class, KeyManageUseCase::new);
            soft.setEncKeyStoreFile(encFile);
            soft.setEncKeyPasswd("wrong");
            assertThrows(CryptOperatorException.class, CryptOperatorUseCase::new);
        } finally {
            // Both settings are restored, the password to the fixture value, because other tests
            // build use cases again.
            soft.setEncKeyStoreFile(encFile);
            soft.setEncKeyPasswd(Fixtures.PASSWORD);
        }
    }
}
