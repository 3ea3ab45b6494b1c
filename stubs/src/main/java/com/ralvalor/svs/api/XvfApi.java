/*
 * Stand-in for the signing server's SDK (a signature verification server), not the real server:
 * only the calls that SvsUtil, SvsSdfSDKUtils and SvsConnection make, doing the work locally with
 * BouncyCastle. initialize reads a properties file of its own:
 *   state.dir             folder holding the key pairs (keys.properties) and the app certificates
 *   key.<index>.password  the password of the signing key at that index
 *   app.<name>.key        the key index of the app with that name
 *   root.cert             the trusted root certificate (PEM or DER)
 *   crl.file              a CRL; a certificate on it is revoked
 * Key pairs by index are made on first use and kept in state.dir; each app's certificate is made by
 * the stand-in for the app's key, self-signed.
 */
package com.ralvalor.svs.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import standin.Sm2;

public class XvfApi {

    private static final int OK = 0;
    private static final int ERR_CONFIG = 0x4000001;
    private static final int ERR_SESSION = 0x4000002;
    private static final int ERR_KEY_PASSWORD = 0x4000003;
    private static final int ERR_APP = 0x4000004;
    private static final int ERR_BUFFER = 0x4000005;
    private static final int ERR_VERIFY = 0x4000006;
    private static final int ERR_CERT = 0x4000007;
    private static final int ERR_CERT_REVOKED = 0x4000008;

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final AtomicLong HANDLES = new AtomicLong(0x5E0000);
    private static final Map<Long, Properties> DEVICES = new ConcurrentHashMap<>();
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

    private static class Session {
        Properties config;
        SM3Digest digest;
    }

    public int initialize(String config, long[] dev) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(config)) {
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            return ERR_CONFIG;
        }
        dev[0] = HANDLES.incrementAndGet();
        DEVICES.put(dev[0], properties);
        return OK;
    }

    public int openSession(long dev, long[] ses) {
        Properties config = DEVICES.get(dev);
        if (config == null) {
            return ERR_SESSION;
        }
        Session session = new Session();
        session.config = config;
        ses[0] = HANDLES.incrementAndGet();
        SESSIONS.put(ses[0], session);
        return OK;
    }

    public int closeSession(long ses) {
        return SESSIONS.remove(ses) == null ? ERR_SESSION : OK;
    }

    /** Closes the device and, with it, the sessions opened on it. */
    public int finalize(long dev) {
        Properties config = DEVICES.remove(dev);
        SESSIONS.values().removeIf(session -> session.config == config);
        return config == null ? ERR_SESSION : OK;
    }

    public int exportAppCertByUsage(long ses, byte[] appName, int appNameLength, int usage, byte[] cert, int[] certLength) {
        Session session = SESSIONS.get(ses);
        if (session == null) {
            return ERR_SESSION;
        }
        String name = new String(appName, 0, appNameLength, StandardCharsets.UTF_8);
        String index = session.config.getProperty("app." + name + ".key");
        if (index == null) {
            return ERR_APP;
        }
        try {
            return copyOut(appCert(session.config, name, Integer.parseInt(index.trim())), cert, certLength);
        } catch (Exception e) {
            return ERR_CERT;
        }
    }

    /** The app's certificate, made once for the key at its index and kept in the state folder. */
    private static synchronized byte[] appCert(Properties config, String name, int index) throws Exception {
        File file = new File(stateDir(config), "app-" + name + ".cer");
        BigInteger d = Sm2.privateKey(stateDir(config), "sign." + index);
        if (file.isFile() && Sm2.publicPoint(d).equals(publicPoint(Files.readAllBytes(file.toPath())))) {
            return Files.readAllBytes(file.toPath());
        }
        org.bouncycastle.jce.spec.ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        KeyFactory keyFactory = KeyFactory.getInstance("EC", BC);
        PrivateKey privateKey = keyFactory.generatePrivate(new ECPrivateKeySpec(d, spec));
        BCECPublicKey publicKey = (BCECPublicKey) keyFactory.generatePublic(new ECPublicKeySpec(Sm2.publicPoint(d), spec));
        X500Name subject = new X500Name("CN=" + name);
        long now = System.currentTimeMillis();
        byte[] encoded = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 86400000L),
                new Date(now + 3650L * 86400000L), subject, publicKey)
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(privateKey)).getEncoded();
        Files.write(file.toPath(), encoded);
        return encoded;
    }

    public int signData(long ses, int alg, int keyIndex, byte[] keyValue, int keyValueLength,
                        byte[] data, int dataLength, byte[] signature, int[] signatureLength) {
        Session session = SESSIONS.get(ses);
        if (session == null) {
            return ERR_SESSION;
        }
        if (!passwordMatches(session.config, keyIndex, keyValue, keyValueLength)) {
            return ERR_KEY_PASSWORD;
        }
        BigInteger d = Sm2.privateKey(stateDir(session.config), "sign." + keyIndex);
        SM3Digest digest = Sm2.digestWithZ(Sm2.publicPoint(d), Sm2.DEFAULT_ID);
        digest.update(data, 0, dataLength);
        return sign(d, Sm2.finish(digest), signature, signatureLength);
    }

    public int signDataInit(long ses, int alg, byte[] publicKey, int publicKeyLength, byte[] id, int idLength,
                            byte[] data, int dataLength) {
        return digestInit(ses, publicKey, publicKeyLength, id, idLength, data, dataLength);
    }

    public int signDataUpdate(long ses, int alg, byte[] data, int dataLength) {
        return digestUpdate(ses, data, dataLength);
    }

    public int signDataFinal(long ses, int alg, int keyIndex, byte[] keyValue, int keyValueLength,
                             byte[] signature, int[] signatureLength) {
        Session session = SESSIONS.get(ses);
        if (session == null || session.digest == null) {
            return ERR_SESSION;
        }
        if (!passwordMatches(session.config, keyIndex, keyValue, keyValueLength)) {
            return ERR_KEY_PASSWORD;
        }
        byte[] e = Sm2.finish(session.digest);
        session.digest = null;
        return sign(Sm2.privateKey(stateDir(session.config), "sign." + keyIndex), e, signature, signatureLength);
    }

    /** Checks the signature against the certificate passed; the certificate itself is not checked. */
    public int verifySignedData(long ses, int type, byte[] cert, int certLength, byte[] certSn, int certSnLength,
                                byte[] data, int dataLength, byte[] signature, int signatureLength, int verifyLevel) {
        if (!SESSIONS.containsKey(ses)) {
            return ERR_SESSION;
        }
        try {
            ECPoint q = publicPoint(Arrays.copyOf(cert, certLength));
            SM3Digest digest = Sm2.digestWithZ(q, Sm2.DEFAULT_ID);
            digest.update(data, 0, dataLength);
            return verify(q, Sm2.finish(digest), signature, signatureLength);
        } catch (Exception e) {
            return ERR_CERT;
        }
    }

    public int verifySignedDataInit(long ses, int alg, byte[] publicKey, int publicKeyLength, byte[] id, int idLength,
                                    byte[] data, int dataLength) {
        return digestInit(ses, publicKey, publicKeyLength, id, idLength, data, dataLength);
    }

    public int verifySignedDataUpdate(long ses, int alg, byte[] data, int dataLength) {
        return digestUpdate(ses, data, dataLength);
    }

    public int verifySignedDataFinal(long ses, int alg, int type, byte[] cert, int certLength, byte[] certSn,
                                     int certSnLength, byte[] signature, int signatureLength, int verifyLevel) {
        Session session = SESSIONS.get(ses);
        if (session == null || session.digest == null) {
            return ERR_SESSION;
        }
        byte[] e = Sm2.finish(session.digest);
        session.digest = null;
        try {
            return verify(publicPoint(Arrays.copyOf(cert, certLength)), e, signature, signatureLength);
        } catch (Exception ex) {
            return ERR_CERT;
        }
    }

    /**
     * Refuses a certificate it cannot parse, outside its validity period or not issued by the
     * trusted root. A certificate on the CRL is revoked: mode 0 (OCSP) writes that to state (0 only
     * for a good certificate), mode 1 (CRL) answers non-zero.
     */
    public int validateCert(long ses, byte[] cert, int certLength, int mode, int[] state) {
        Session session = SESSIONS.get(ses);
        if (session == null) {
            return ERR_SESSION;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", BC);
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(cert, 0, certLength));
            certificate.checkValidity();
            try (InputStream in = new FileInputStream(session.config.getProperty("root.cert"))) {
                certificate.verify(factory.generateCertificate(in).getPublicKey(), BC);
            }
            boolean revoked;
            try (InputStream in = new FileInputStream(session.config.getProperty("crl.file"))) {
                revoked = ((X509CRL) factory.generateCRL(in)).isRevoked(certificate);
            }
            // Mode 0 reads the same CRL file as mode 1 in this stub, whereas an OCSP check asks an
            // OCSP responder for the certificate's status.
            if (mode == 0) {
                state[0] = revoked ? 1 : 0;
                return OK;
            }
            state[0] = 0;
            return revoked ? ERR_CERT_REVOKED : OK;
        } catch (Exception e) {
            return ERR_CERT;
        }
    }

    private static int digestInit(long ses, byte[] publicKey, int publicKeyLength, byte[] id, int idLength,
                                  byte[] data, int dataLength) {
        Session session = SESSIONS.get(ses);
        if (session == null) {
            return ERR_SESSION;
        }
        try {
            ECPoint q = ((BCECPublicKey) KeyFactory.getInstance("EC", BC).generatePublic(
                    new java.security.spec.X509EncodedKeySpec(Arrays.copyOf(publicKey, publicKeyLength)))).getQ();
            session.digest = Sm2.digestWithZ(q, Arrays.copyOf(id, idLength));
        } catch (Exception e) {
            return ERR_CERT;
        }
        session.digest.update(data, 0, dataLength);
        return OK;
    }

    private static int digestUpdate(long ses, byte[] data, int dataLength) {
        Session session = SESSIONS.get(ses);
        if (session == null || session.digest == null) {
            return ERR_SESSION;
        }
        session.digest.update(data, 0, dataLength);
        return OK;
    }

    private static int sign(BigInteger d, byte[] e, byte[] signature, int[] signatureLength) {
        try {
            BigInteger[] rs = Sm2.sign(d, e);
            return copyOut(StandardDSAEncoding.INSTANCE.encode(Sm2.DOMAIN.getN(), rs[0], rs[1]), signature, signatureLength);
        } catch (IOException ex) {
            return ERR_BUFFER;
        }
    }

    /** Copies value into out, whose usable length goes in and whose written length comes back. */
    private static int copyOut(byte[] value, byte[] out, int[] length) {
        if (value.length > Math.min(length[0], out.length)) {
            return ERR_BUFFER;
        }
        System.arraycopy(value, 0, out, 0, value.length);
        length[0] = value.length;
        return OK;
    }

    private static int verify(ECPoint q, byte[] e, byte[] signature, int signatureLength) {
        try {
            BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(Sm2.DOMAIN.getN(), Arrays.copyOf(signature, signatureLength));
            return Sm2.verify(q, e, rs[0], rs[1]) ? OK : ERR_VERIFY;
        } catch (Exception ex) {
            return ERR_VERIFY;
        }
    }

    private static boolean passwordMatches(Properties config, int keyIndex, byte[] keyValue, int keyValueLength) {
        String password = config.getProperty("key." + keyIndex + ".password");
        return password != null && password.equals(new String(keyValue, 0, keyValueLength, StandardCharsets.UTF_8));
    }

    private static File stateDir(Properties config) {
        return new File(config.getProperty("state.dir", System.getProperty("java.io.tmpdir") + "/svs-state"));
    }

    private static ECPoint publicPoint(byte[] cert) throws Exception {
        SubjectPublicKeyInfo info = org.bouncycastle.asn1.x509.Certificate.getInstance(cert).getSubjectPublicKeyInfo();
        return ((BCECPublicKey) KeyFactory.getInstance("EC", BC).generatePublic(
                new java.security.spec.X509EncodedKeySpec(info.getEncoded()))).getQ();
    }
}
