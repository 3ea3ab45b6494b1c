package com.ralvalor.cryptoappkit;

import com.ralvalor.cryptoappkit.device.soft.P12CertOperator;
import com.ralvalor.cryptoappkit.device.soft.SoftOperatorUtil;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyCache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.BigIntegers;

/**
 * Paths of the files made by src/test/resources/fixtures/make-fixtures.sh, and the soft settings
 * every back end's CryptService needs.
 */
public final class Fixtures {

    public static final String PASSWORD = "123456";

    private Fixtures() {
    }

    public static String path(String name) {
        return Paths.get("src/test/resources/fixtures", name).toAbsolutePath().toString();
    }

    public static String pem(String name) {
        try {
            return new String(Files.readAllBytes(Paths.get(path(name))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets both PKCS#12 files and the key folder in CryptoAppKitProperties.Soft. */
    public static void softSettings(Path keyPath) {
        CryptoAppKitProperties.Soft soft = CryptoAppKitProperties.getInstance().getSoft();
        soft.setSignKeyStoreFile(path("sign.p12"));
        soft.setSignKeyPasswd(PASSWORD);
        soft.setEncKeyStoreFile(path("enc.p12"));
        soft.setEncKeyPasswd(PASSWORD);
        soft.setKeyPath(keyPath.toString());
    }

    /** A DER signature (Base64) of data, made in software with the private key of sign.p12. */
    public static String signWithP12(String data) throws Exception {
        P12CertOperator.getInstance().initCert();
        return Base64.getEncoder().encodeToString(SoftOperatorUtil.sm2Sign(
                KeyCache.getInstance().getSignP12Info().getPriKey(), data.getBytes(StandardCharsets.UTF_8)));
    }

    /** The raw r||s form (64 bytes) of a DER SM2 signature given in Base64. */
    public static String rawSignature(String derBase64) {
        ASN1Sequence seq = ASN1Sequence.getInstance(Base64.getDecoder().decode(derBase64));
        byte[] raw = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()), 0, raw, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()), 0, raw, 32, 32);
        return Base64.getEncoder().encodeToString(raw);
    }
}
