/*
 * Runs the same user-facing operations as the software tests, but with useSvs set, so signing,
 * verification and certificate checks go through the SVS SDK configured by a properties file that
 * setUp writes. That file names a state folder, a password for key 1, an application bound to that
 * key, a root certificate and a CRL file. The Svs settings then select the same application, key
 * index and password. On this back end a failed verification throws CryptOperatorException rather
 * than returning false, and a revoked certificate checked in mode 2 returns false.
 */
package com.ralvalor.cryptoappkit;

import com.ralvalor.cryptoappkit.device.soft.SoftOperatorUtil;
import com.ralvalor.cryptoappkit.device.svs.pool.SvsConnection;
import com.ralvalor.cryptoappkit.device.svs.pool.SvsConnectionProviderImpl;
import com.ralvalor.cryptoappkit.device.svs.pool.SvsSdfSDKUtils;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.usecase.crypt.CryptOperatorUseCase;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The signing server (useSvs true, software P12 files set) on the stand-in SVS SDK, as a user
 * joins it.
 */
class SvsBackEndTest {

    @TempDir
    static Path dir;

    static CryptOperatorUseCase useCase;
    static Path file;
    static byte[] content;

    @BeforeAll
    static void setUp() throws Exception {
        Path config = dir.resolve("svs.conf");
        // Each entry matches an Svs setting below: key.1.password goes with signKeyIndex 1 and
        // signKeyValue, and app.demo.key with appName demo.
        Files.write(config, ("state.dir=" + dir.resolve("state") + "\nkey.1.password=svs-pwd\napp.demo.key=1\n"
                + "root.cert=" + Fixtures.path("sub.pem") + "\ncrl.file=" + Fixtures.path("crl.der") + "\n")
                .getBytes(StandardCharsets.UTF_8));
        CryptoAppKitProperties properties = CryptoAppKitProperties.getInstance();
        properties.setHsmType(KeyInfo.HSM_TYPE_SOFT);
        properties.setUseSvs(true);
        CryptoAppKitProperties.Svs svs = properties.getSvs();
        svs.setSvsSdkConfPath(config.toString());
        svs.setAppName("demo");
        svs.setSignKeyIndex(1);
        svs.setSignKeyValue("svs-pwd");
        // The software key settings are filled as well, in their own folder, before the use case
        // is built.
        Fixtures.softSettings(dir.resolve("soft-keys"));
        useCase = new CryptOperatorUseCase();
        file = dir.resolve("data.bin");
        // Random bytes mean that each flipped bit below changes real data, wherever it falls.
        content = SoftOperatorUtil.genRandom(10000);
        Files.write(file, content);
    }

    @Test
    void signAndVerifyData() {
        String sign = useCase.sm2Sign("国密签名");
        assertTrue(useCase.sm2SignVerity("国密签名", sign));
        // A mismatch throws here instead of returning false as it does on the software back end.
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity("国密签名!", sign));
        assertTrue(useCase.sm2SignVerity(content, useCase.sm2Sign(content)));
    }

    @Test
    void signAndVerifyFilesChangedAnywhere() throws Exception {
        byte[] sign = useCase.sm2SignByFilePath(file.toString());
        assertTrue(useCase.sm2SignVerity(file.toString(), sign));
        // The file signature also verifies against the same bytes held in memory, and a stream
        // signature verifies against the stream.
        assertTrue(useCase.sm2SignVerity(content, sign));
        assertTrue(useCase.sm2SignVerity(new FileInputStream(file.toFile()), useCase.sm2Sign(new FileInputStream(file.toFile()))));
        // One bit is flipped near the start, in the middle and in the last byte of the 10000-byte
        // file, and each change must make verification throw, so every part of the file counts.
        for (int position : new int[]{10, 5000, 9999}) {
            byte[] changed = content.clone();
            changed[position] ^= 1;
            Path changedFile = dir.resolve("changed-" + position);
            Files.write(changedFile, changed);
            assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity(changedFile.toString(), sign));
        }
    }

    @Test
    void verifyWithAnOutsideCertificateDerAndRaw() throws Exception {
        // The signature comes from Fixtures.signWithP12, not from the use case, and sign.pem
        // verifies it in both the DER and the raw form.
        String sign = Fixtures.signWithP12("外部证书验签");
        String cert = Fixtures.pem("sign.pem");
        assertTrue(useCase.sm2SignVerity(cert, "外部证书验签", sign, false));
        assertTrue(useCase.sm2SignVerity(cert, "外部证书验签", Fixtures.rawSignature(sign), true));
        assertThrows(CryptOperatorException.class, () -> useCase.sm2SignVerity(cert, "其他数据", sign, false));
    }

    @Test
    void certificateChecksInOcspAndCrlModes() {
        CryptoAppKitProperties.CertInfo certInfo = CryptoAppKitProperties.getInstance().getCertInfo();
        // In mode 2 a revoked certificate returns false, while a foreign or expired one throws. In
        // mode 1 a revoked certificate throws.
        certInfo.setCertValidityType(2);
        assertTrue(useCase.certVerity(Fixtures.pem("sign.pem")));
        assertFalse(useCase.certVerity(Fixtures.pem("revoked.pem")));
        assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("foreign.pem")));
        assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("expired.pem")));

        certInfo.setCertValidityType(1);
        assertTrue(useCase.certVerity(Fixtures.pem("sign.pem")));
        assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("revoked.pem")));
        assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("foreign.pem")));
    }

    @Test
    void aWrongKeyPasswordIsRefused() {
        CryptoAppKitProperties.Svs svs = CryptoAppKitProperties.getInstance().getSvs();
        try {
            // The password is changed after the use case was built, and both signing forms then
            // throw, so it is checked at call time. It is restored in finally.
            svs.setSignKeyValue("wrong");
            assertThrows(CryptOperatorException.class, () -> useCase.sm2Sign("data"));
            assertThrows(CryptOperatorException.class, () -> useCase.sm2SignByFilePath(file.toString()));
        } finally {
            svs.setSignKeyValue("svs-pwd");
        }
    }

    @Test
    void connectionCheckAndPoolClearAndReopen() throws Exception {
        // A null path is accepted without throwing, while a path to a missing file throws.
        SvsSdfSDKUtils.testConnection(null);
        assertThrows(CryptOperatorException.class, () -> SvsSdfSDKUtils.testConnection(dir.resolve("missing.conf").toString()));
        String sign = useCase.sm2Sign("连接池");
        SvsConnectionProviderImpl provider = SvsConnectionProviderImpl.getInstance();
        // 清空或重开时借出的连接，归还后不再借出
        SvsConnection borrowed = provider.getConnection();
        provider.clear();
        provider.releaseConnection(borrowed);
        assertTrue(useCase.sm2SignVerity("连接池", sign));
        borrowed = provider.getConnection();
        // The same sequence is repeated around reopen.
        provider.reopen();
        provider.releaseConnection(borrowed);
        assertTrue(useCase.sm2SignVerity("连接池", sign));
    }
}
