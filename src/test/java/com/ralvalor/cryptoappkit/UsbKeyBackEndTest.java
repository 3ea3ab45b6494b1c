/*
 * Runs the crypto use cases against the USB key back end, with all tests sharing one static setup.
 * setUp points the safekey.state.dir property at a JUnit temp directory, selects HSM type UKEY
 * with soft settings from Fixtures, runs key initialization once and writes 10000 random bytes to
 * data.bin. Each test then reads that shared state: the captured key backups, the KeyCache and
 * properties singletons, the use case objects and the file. A test that changes the device handle
 * or the PIN must leave it usable for the others, because JUnit does not promise a test order.
 */
package com.ralvalor.cryptoappkit;

import com.ralvalor.cryptoappkit.device.soft.SoftOperatorUtil;
import com.ralvalor.cryptoappkit.device.usbkey.UsbKeyUtil;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyCache;
import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.model.KeyManageService;
import com.ralvalor.cryptoappkit.usecase.crypt.CryptOperatorUseCase;
import com.ralvalor.cryptoappkit.usecase.keymanage.KeyManageUseCase;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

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
 * The USB key back end (hsmType 1, useSvs false) on the stand-in native library safekey, as a user
 * joins it.
 */
class UsbKeyBackEndTest {

    /**
     * Static, so JUnit makes one temporary directory for the whole class that the static setUp can
     * use, and deletes it after the last test.
     */
    @TempDir
    static Path dir;

    /**
     * Collects whatever the key repository is handed during initKey;
     * keyInitializationOnBothDevices expects exactly two entries from the single initKey call in
     * setUp.
     */
    static final List<KeyInfo> backups = new ArrayList<>();
    static KeyManageUseCase keyManageUseCase;
    static CryptOperatorUseCase useCase;
    static Path file;
    static byte[] content;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("safekey.state.dir", dir.resolve("safekey").toString());
        CryptoAppKitProperties.getInstance().setHsmType(KeyInfo.HSM_TYPE_UKEY);
        Fixtures.softSettings(dir.resolve("soft-keys"));
        keyManageUseCase = new KeyManageUseCase();
        keyManageUseCase.setKeyInfoRepository(backups::addAll);
        // Expects that no keys are initialized yet in the fresh temp directory, and that initKey
        // then succeeds.
        assertFalse(keyManageUseCase.getKeyInitResult());
        assertTrue(keyManageUseCase.initKey());
        useCase = new CryptOperatorUseCase();
        file = dir.resolve("data.bin");
        // 10000 bytes, so index 9000, which signAndVerifyDataAndFiles flips, lies inside the data.
        content = SoftOperatorUtil.genRandom(10000);
        Files.write(file, content);
    }

    @Test
    void keyInitializationOnBothDevices() {
        assertTrue(keyManageUseCase.getKeyInitResult());
        assertEquals(2, backups.size());
        // The two backups must come from different devices, and the second one must be the USB
        // key.
        assertNotEquals(backups.get(0).getDeviceId(), backups.get(1).getDeviceId());
        assertEquals(Integer.valueOf(KeyInfo.HSM_TYPE_UKEY), backups.get(1).getHsmType());
        // The first backup's Base64 key blob must decode to exactly 177 bytes.
        assertEquals(177, Base64.getDecoder().decode(backups.get(0).getEncryptedKeys()).length);

        byte[] sm4Key = KeyCache.getInstance().getKey4SM4();
        byte[] hmacKey = KeyCache.getInstance().getKey4HmacSM3();
        // Only the SM4 key is cleared; constructing KeyManageService must then refill the cache
        // with the same SM4 and HMAC keys.
        KeyCache.getInstance().setKey4SM4(null);
        new KeyManageService();
        assertArrayEquals(sm4Key, KeyCache.getInstance().getKey4SM4());
        assertArrayEquals(hmacKey, KeyCache.getInstance().getKey4HmacSM3());
    }

    @Test
    void signAndVerifyDataAndFiles() throws Exception {
        String sign = useCase.sm2Sign("国密签名");
        assertTrue(useCase.sm2SignVerity("国密签名", sign));
        // One extra character in the message makes verification throw CryptOperatorException
        // rather than return false.
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity("国密签名!", sign));

        byte[] fileSign = useCase.sm2SignByFilePath(file.toString());
        // A signature made from the file path must verify against the path, the bytes and a
        // stream, and signatures of bytes or of a stream must verify against the other forms.
        assertTrue(useCase.sm2SignVerity(file.toString(), fileSign));
        assertTrue(useCase.sm2SignVerity(content, fileSign));
        assertTrue(useCase.sm2SignVerity(new FileInputStream(file.toFile()), useCase.sm2Sign(content)));
        assertTrue(useCase.sm2SignVerity(file.toString(), useCase.sm2Sign(new FileInputStream(file.toFile()))));
        byte[] changed = content.clone();
        // Flips the lowest bit of byte 9000, so the data differ from the signed content in a
        // single bit.
        changed[9000] ^= 1;
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity(changed, fileSign));
    }

    @Test
    void aDeviceReopenedForAHandleThatNoLongerWorksIsKept() {
        // With the stored handle forced to 0, two getHandle calls must return the same value and
        // signing must still work, so the handle obtained on reopening is kept rather than
        // replaced on each call.
        UsbKeyUtil.setDeviceHandle(0);
        Long handle = UsbKeyUtil.getHandle();
        assertEquals(handle, UsbKeyUtil.getHandle());
        assertTrue(useCase.sm2SignVerity("句柄", useCase.sm2Sign("句柄")));
    }

    @Test
    void verifyWithAnOutsideCertificateDerAndRaw() throws Exception {
        String sign = Fixtures.signWithP12("外部证书验签");
        String cert = Fixtures.pem("sign.pem");
        // The final flag is false for the signature in the form signWithP12 returns and true for
        // the form Fixtures.rawSignature makes from it.
        assertTrue(useCase.sm2SignVerity(cert, "外部证书验签", sign, false));
        assertTrue(useCase.sm2SignVerity(cert, "外部证书验签", Fixtures.rawSignature(sign), true));
        // A certificate from foreign.pem must make verification of the same signature throw.
        assertThrows(CryptOperatorException.class,
                () -> useCase.sm2SignVerity(Fixtures.pem("foreign.pem"), "外部证书验签", sign, false));
    }

    @Test
    void sm4HmacAndSm3InSoftwareWithTheDeviceKeys() throws Exception {
        byte[] key = KeyCache.getInstance().getKey4SM4();
        // sm4Encrypt must use this same 16-byte IV, because its output is compared byte for byte
        // with SoftOperatorUtil's.
        byte[] iv = "1234567812345678".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(SoftOperatorUtil.sm4Encrypt(key, content, iv), useCase.sm4Encrypt(content));
        assertArrayEquals(content, useCase.dynamicIvSm4Decrypt(useCase.dynamicIvSm4Encrypt(content)));
        Path cipher = dir.resolve("data.sm4");
        Path plain = dir.resolve("data.out");
        assertTrue(useCase.dynamicIvSm4Encrypt(file.toString(), cipher.toString()));
        assertTrue(useCase.dynamicIvSm4Decrypt(cipher.toString(), plain.toString()));
        assertArrayEquals(content, Files.readAllBytes(plain));
        assertArrayEquals(SoftOperatorUtil.hmacWithSm3(KeyCache.getInstance().getKey4HmacSM3(), content),
                useCase.hmacSM3ByFilePath(file.toString()));
        assertArrayEquals(SoftOperatorUtil.sm3(content), useCase.sm3ByFilePath(file.toString()));
    }

    @Test
    void aWrongPinFails() {
        CryptoAppKitProperties.UsbKey usbKey = CryptoAppKitProperties.getInstance().getUsbKey();
        String pin = usbKey.getUsbPin();
        try {
            // Any PIN other than the configured one; both signing and constructing
            // KeyManageService must then throw.
            usbKey.setUsbPin("000000");
            assertThrows(CryptOperatorException.class, () -> useCase.sm2Sign("data"));
            assertThrows(CryptOperatorException.class, KeyManageService::new);
        } finally {
            // Restores the PIN so the tests that run afterwards can still sign.
            usbKey.setUsbPin(pin);
        }
    }
}
