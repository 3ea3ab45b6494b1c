/*
 * Checks certificate validation on the software back end once CertInfo names a root certificate, a
 * chain file, a CRL cache folder and a CRL directory entry. It also runs the OCSP request helper
 * against an HTTP responder started inside the test. setUp configures these once on the shared
 * properties singleton. Tests may switch the chain file or the revocation mode, and the AfterEach
 * method resets both and deletes the cached CRL, so no test sees another's state. CRLs reach the
 * code in one of two ways: the test copies a CRL into the cache file crl.crl, or an in-memory LDAP
 * server serves it.
 */
package com.ralvalor.cryptoappkit;

import com.ralvalor.cryptoappkit.device.soft.SoftOperatorUtil;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.usecase.crypt.CryptOperatorUseCase;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * certVerity through SoftCertOperator with CertInfo set (chain, CRL from the cache and from LDAP),
 * and SoftOperatorUtil.getOcspResponse against a responder on this machine.
 */
class SoftCertCheckTest {

    /**
     * DN of the LDAP entry that holds the current CRL. The LDAP test stores it under exactly this
     * name and sets crlDn back to it after switching to other entries.
     */
    static final String CRL_DN = "cn=Test Sub CA,ou=crl,dc=test";

    @TempDir
    static Path dir;

    static CryptOperatorUseCase useCase;
    static CryptoAppKitProperties.CertInfo certInfo;
    static Path cache;

    @BeforeAll
    static void setUp() throws Exception {
        CryptoAppKitProperties.getInstance().setHsmType(KeyInfo.HSM_TYPE_SOFT);
        Fixtures.softSettings(dir.resolve("keys"));
        certInfo = CryptoAppKitProperties.getInstance().getCertInfo();
        certInfo.setRootCertPath(Fixtures.path("root.pem"));
        certInfo.setCertChainFilePath(Fixtures.path("chain.p7b"));
        cache = dir.resolve("crl-cache");
        Files.createDirectories(cache);
        // The cache path is given with a trailing slash, and the tests expect the cached CRL at
        // crl.crl inside that folder.
        certInfo.setCrlFileCachePath(cache + "/");
        certInfo.setCrlDn(CRL_DN);
        // The use case is built only after every CertInfo setting above is in place.
        useCase = new CryptOperatorUseCase();
    }

    @AfterEach
    void noRevocationCheck() throws Exception {
        // Validity type 0 leaves the revoked certificate accepted, as chainFromTheRoot shows. Each
        // CRL test switches to 1 and relies on this reset.
        certInfo.setCertValidityType(0);
        certInfo.setCertChainFilePath(Fixtures.path("chain.p7b"));
        // Removing the cached CRL keeps a current or outdated copy from deciding the next test.
        Files.deleteIfExists(cache.resolve("crl.crl"));
    }

    @Test
    void chainFromTheRoot() {
        // Without a revocation check only the chain and the dates count, so the revoked
        // certificate passes too.
        assertTrue(useCase.certVerity(Fixtures.pem("sign.pem")));
        assertTrue(useCase.certVerity(Fixtures.pem("revoked.pem")));
    }

    @Test
    void anotherRootOrAnExpiredCertificateIsRefused() {
        // A certificate whose issuer is missing from the chain, and an expired one, each throw
        // with their own message.
        assertEquals("证书链不包含被校验证书的颁发者",
                assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("foreign.pem"))).getMessage());
        assertEquals("待校验证书已过期",
                assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("expired.pem"))).getMessage());
    }

    @Test
    void aChainThatDoesNotStartAtTheRootIsRefused() {
        // With a chain whose top is not signed by the configured root, even the valid signing
        // certificate is refused.
        certInfo.setCertChainFilePath(Fixtures.path("other-chain.p7b"));
        assertEquals("当前证书不是由根证书签发",
                assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("sign.pem"))).getMessage());
    }

    @Test
    void aChainWithAnExpiredIntermediateIsRefused() {
        // An expired certificate inside the chain makes the whole chain check fail for a
        // certificate issued under it.
        certInfo.setCertChainFilePath(Fixtures.path("old-chain.p7b"));
        assertEquals("证书链验证失败，存在非法的证书",
                assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("underold.pem"))).getMessage());
    }

    @Test
    void crlFromTheCacheWhileItIsCurrent() throws Exception {
        // The copied CRL is current, so it is used straight from the cache.
        Files.copy(Paths.get(Fixtures.path("crl.der")), cache.resolve("crl.crl"));
        certInfo.setCertValidityType(1);
        // 缓存有效时不访问LDAP（此处没有LDAP服务）
        certInfo.setLdapIp("127.0.0.1");
        // Nothing listens on port 1 of the local host, so any LDAP attempt would fail. The passing
        // check therefore shows that the cache alone decided.
        certInfo.setLdapPort("1");
        assertTrue(useCase.certVerity(Fixtures.pem("sign.pem")));
        // The cached CRL lists revoked.pem, so the check throws the revoked message.
        assertEquals("该证书已撤销不可用",
                assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("revoked.pem"))).getMessage());
    }

    @Test
    void crlFromLdapWhenTheCacheIsOutdatedAndSavedToTheCache() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test");
        // Schema checking is turned off, so the entries below need no schema definitions for their
        // object classes and attributes.
        config.setSchema(null);
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // The parent entries are added before the CRL entries, because a child entry cannot be
        // added before its parent exists.
        ldap.add(new Entry("dc=test", new Attribute("objectClass", "top", "domain"), new Attribute("dc", "test")));
        ldap.add(new Entry("ou=crl,dc=test", new Attribute("objectClass", "top", "organizationalUnit")));
        byte[] crl = Files.readAllBytes(Paths.get(Fixtures.path("crl.der")));
        ldap.add(new Entry(CRL_DN, new Attribute("objectClass", "top", "cRLDistributionPoint"),
                new Attribute("certificateRevocationList;binary", crl)));
        // Two more entries hold an outdated CRL and one from another issuer; the end of the test
        // uses them to check what is refused.
        for (String name : new String[]{"crl-old", "other-crl"}) {
            ldap.add(new Entry("cn=" + name + ",ou=crl,dc=test", new Attribute("objectClass", "top", "cRLDistributionPoint"),
                    new Attribute("certificateRevocationList;binary", Files.readAllBytes(Paths.get(Fixtures.path(name + ".der"))))));
        }
        ldap.startListening();
        try {
            // An outdated CRL is placed in the cache, which makes the code fetch the current one
            // from LDAP.
            Files.copy(Paths.get(Fixtures.path("crl-old.der")), cache.resolve("crl.crl"));
            certInfo.setCertValidityType(1);
            certInfo.setLdapIp("127.0.0.1");
            certInfo.setLdapPort(String.valueOf(ldap.getListenPort()));
            // The fetched CRL lists revoked.pem, so that check throws, while sign.pem passes.
            assertEquals("该证书已撤销不可用",
                    assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("revoked.pem"))).getMessage());
            assertTrue(useCase.certVerity(Fixtures.pem("sign.pem")));
            // The test does not assume the cache file is written before certVerity returns. It
            // polls up to 50 times at 100 ms, about five seconds, for a file of the CRL's length,
            // then compares the bytes.
            for (int i = 0; i < 50 && !isSaved(crl); i++) {
                Thread.sleep(100);
            }
            assertArrayEquals(crl, Files.readAllBytes(cache.resolve("crl.crl")));

            // 过期的CRL、其他CA签发的CRL不可用，也不写入缓存
            Files.delete(cache.resolve("crl.crl"));
            // The cache was deleted first, so each check below must fetch from the entry named by
            // crlDn. An outdated CRL is refused with the expired message.
            certInfo.setCrlDn("cn=crl-old,ou=crl,dc=test");
            assertEquals("获取CRL列表失败：CRL已过期",
                    assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("sign.pem"))).getMessage());
            certInfo.setCrlDn("cn=other-crl,ou=crl,dc=test");
            assertEquals("获取CRL列表失败：CRL不是由证书链中的证书签发",
                    assertThrows(CryptOperatorException.class, () -> useCase.certVerity(Fixtures.pem("revoked.pem"))).getMessage());
            // After both refusals the cache is still empty, so neither rejected CRL was saved.
            assertFalse(Files.exists(cache.resolve("crl.crl")));
        } finally {
            // The CRL DN is restored and the server shut down even if an assertion fails.
            certInfo.setCrlDn(CRL_DN);
            ldap.shutDown(true);
        }
    }

    /**
     * Only the size is compared here; the exact bytes are checked once the loop ends.
     */
    private static boolean isSaved(byte[] crl) throws Exception {
        return Files.exists(cache.resolve("crl.crl")) && Files.size(cache.resolve("crl.crl")) == crl.length;
    }

    @Test
    void ocspResponseSaysGoodOrRevoked() throws Exception {
        X509Certificate issuer = SoftOperatorUtil.getCertFromStr(Fixtures.pem("sub.pem"));
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", "BC")
                .generateCRL(Files.newInputStream(Paths.get(Fixtures.path("crl.der"))));
        // The PEM armour lines are stripped, and the MIME decoder skips the line breaks in the
        // Base64 body, which leaves the PKCS#8 bytes of the sub CA's EC key.
        PrivateKey key = KeyFactory.getInstance("EC", "BC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(Fixtures.pem("sub.key").replaceAll("-----[A-Z ]+-----", ""))));
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ocsp", exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                // Each certificate ID in the request is looked up by serial number in the CRL
                // fixture. A listed serial is answered as revoked, with its revocation date and
                // reason code 0; any other serial is answered as good.
                OCSPReq request = new OCSPReq(readAll(in));
                BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(
                        new JcaX509CertificateHolder(issuer).getSubject()));
                for (Req req : request.getRequestList()) {
                    X509CRLEntry entry = crl.getRevokedCertificate(req.getCertID().getSerialNumber());
                    builder.addResponse(req.getCertID(),
                            entry == null ? CertificateStatus.GOOD : new RevokedStatus(entry.getRevocationDate(), 0));
                }
                // The answer is signed with SM3withSM2 by the sub CA key and carries the sub CA
                // certificate, so it can be checked against the issuer.
                BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(key),
                        new X509CertificateHolder[]{new JcaX509CertificateHolder(issuer)}, new Date());
                byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
                exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } catch (Exception e) {
                // Any failure while building the answer is reported as HTTP 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
            // The answer for sign.pem is successful and good. Its certificate ID matches the
            // issuer, which shows the helper built the request from the issuer certificate it was
            // given.
            OCSPResp good = SoftOperatorUtil.getOcspResponse(SoftOperatorUtil.getCertFromStr(Fixtures.pem("sign.pem")), issuer, url);
            assertEquals(OCSPResp.SUCCESSFUL, good.getStatus());
            BasicOCSPResp goodBasic = (BasicOCSPResp) good.getResponseObject();
            assertEquals(CertificateStatus.GOOD, goodBasic.getResponses()[0].getCertStatus());
            assertTrue(goodBasic.getResponses()[0].getCertID().matchesIssuer(new JcaX509CertificateHolder(issuer),
                    new JcaDigestCalculatorProviderBuilder().build()));

            OCSPResp revoked = SoftOperatorUtil.getOcspResponse(SoftOperatorUtil.getCertFromStr(Fixtures.pem("revoked.pem")), issuer, url);
            assertTrue(((BasicOCSPResp) revoked.getResponseObject()).getResponses()[0].getCertStatus() instanceof RevokedStatus);
            // A null certificate yields a null response rather than an exception.
            assertNull(SoftOperatorUtil.getOcspResponse(null, issuer, url));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Reads the request body to its end in 4096-byte chunks, since a single read may return only
     * part of it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
