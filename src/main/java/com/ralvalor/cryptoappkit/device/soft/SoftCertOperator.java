/*
 * Verifies a certificate string against the configured root and chain. When the configured
 * validity type is CRL, it also rejects the certificate if its serial number appears in any usable
 * CRL. CRLs come from a local cache path first and are fetched from LDAP only when that returns
 * null. Each fetched CRL must pass checkCrl and is written back to the cache on a separate thread.
 * Every failed check is reported by throwing CryptOperatorException rather than by returning
 * false.
 */
package com.ralvalor.cryptoappkit.device.soft;

import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.operator.cert.CertOperator;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.StringUtils;

public class SoftCertOperator implements CertOperator {

    /**
     * CRL 证书验证方式
     */
    private static final int CERT_VALIDITY_TYPE_CRL = 1;
    /**
     * OCSP 证书验证方式
     */
    private static final int CERT_VALIDITY_TYPE_OCSP = 2;

    /**
     * Read once when the singleton is built; every check uses these paths, the LDAP address and
     * the validity type.
     */
    CryptoAppKitProperties.CertInfo certInfo = CryptoAppKitProperties.getInstance().getCertInfo();


    private static final SoftCertOperator softCertOperator = new SoftCertOperator();

    public static SoftCertOperator getInstance() {
        return softCertOperator;
    }

    /**
     * Returns true once the chain check and, for validity type 1, the revocation check have
     * completed without throwing.
     */
    @Override
    public boolean certVerify(String cert) {
        //校验证书链
        SoftOperatorUtil.checkCertChain(cert, certInfo.getRootCertPath(), certInfo.getCertChainFilePath());
        if (CERT_VALIDITY_TYPE_CRL == certInfo.getCertValidityType()) {
            //校验证书吊销列表
            checkCertByLdap(cert, certInfo.getCrlDn(), certInfo.getLdapIp(), certInfo.getLdapPort(), certInfo.getCrlFileCachePath());
        } else if (CERT_VALIDITY_TYPE_OCSP == certInfo.getCertValidityType()) {
            //TODO ocsp方式暂不实现
        }
        return true;
    }

    /**
     * 使用ldap提供的CRL列表验证证书
     */
    private void checkCertByLdap(String cert, String crlDn, String ldapIp, String ldapPort, String crlFilePath) {
        X509Certificate x509Certificate = SoftOperatorUtil.getCertFromStr(cert);
        // Serials are compared as hex text built the same way on both sides; for example, serial
        // 255 becomes "ff" and matches an entry whose serial is also 255.
        String certSerialNumber = x509Certificate.getSerialNumber().toString(16).toLowerCase();
        //从本地获取有效的CRL列表
        List<X509CRL> crlList = SoftOperatorUtil.getCrlList(crlFilePath);
        //如果本地的crl不可用，则从ldap远程获取
        if (null == crlList) {
            // A non-null local list, even an empty one, is used as is, and LDAP is not contacted.
            crlList = getCrlList(crlDn, ldapIp, ldapPort, crlFilePath);
        }
        // Every CRL is scanned, and the first revoked entry with a matching serial throws.
        for (X509CRL crl : crlList) {
            Set<? extends X509CRLEntry> revokedCertificates = crl.getRevokedCertificates();
            // getRevokedCertificates returns null for a CRL with no entries, so such a CRL is
            // skipped.
            if (null != revokedCertificates) {
                for (X509CRLEntry revokedCertificate : revokedCertificates) {
                    if (certSerialNumber.equals(revokedCertificate.getSerialNumber().toString(16).toLowerCase())) {
                        //证书已被吊销
                        throw new CryptOperatorException("该证书已撤销不可用");
                    }
                }
            }
        }
    }


    /**
     * 获取CRL列表，多个dn之间的分割符为 ":"
     * 每个dn都是一个验证源，有一个验证源得出证书不可用则证书不可用
     *
     * @return 返回的是所有可用的CRL对象，如果其中一个的吊销列表有该证书，那么此证书不可用
     */
    private List<X509CRL> getCrlList(String crlDn, String ldapIp, String ldapPort, String crlFilePath) {
        // Each ':'-separated DN is fetched in turn. Empty pieces, e.g. the middle of "a::b", are
        // skipped. Any fetch, parse or check error fails the whole lookup.
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        env.put("java.naming.provider.url", "ldap://" + ldapIp + ":" + ldapPort + "/");
        DirContext ctx = null;
        List<X509CRL> crlList = new ArrayList<>();
        try {
            ctx = new InitialDirContext(env);
            // For example, "cn=a:cn=b" yields two lookups, one for "cn=a" and one for "cn=b".
            String[] crlDnArry = crlDn.split(":");
            //遍历各个CRL的dn
            for (String crlD : crlDnArry) {
                // Each fetched CRL that passes its check is also saved to the cache path on its own
                // thread, so this loop does not wait for the write.
                if (null != crlD && crlD.length() > 0) {
                    //获取CRL
                    byte[] bsCrl = SoftOperatorUtil.lookupCrl(ctx, crlD, certInfo.getCrlAttrName());

                    // The raw bytes are parsed as an X.509 CRL through the provider named "BC",
                    // which must be registered under that name for getInstance to succeed.
                    ByteArrayInputStream bais = new ByteArrayInputStream(bsCrl);
                    //CRL工厂
                    CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
                    //获取CRL
                    CRL crl = cf.generateCRL(bais);
                    if (null != crl) {
                        // checkCrl runs before the add, so the returned list holds only CRLs that
                        // passed it.
                        checkCrl((X509CRL) crl);
                        crlList.add((X509CRL) crl);
                    }
                    //新线程保存CRL
                    new Thread(() -> SoftOperatorUtil.saveCrlFile(bsCrl, crlFilePath)).start();
                }
            }
            return crlList;
        } catch (Exception e) {
            // Lookup, parsing and checkCrl errors all become one CryptOperatorException that
            // carries only the original message.
            throw new CryptOperatorException("获取CRL列表失败：" + e.getMessage());
        } finally {
            // The context is closed on success and on failure; an error while closing throws and
            // replaces any result or earlier exception.
            if (null != ctx) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    throw new CryptOperatorException("ldap流关闭失败");
                }
            }
        }
    }

    /**
     * CRL须仍在有效期内，并由根证书或证书链中与其颁发者同名的证书签发。
     * 与证书链校验一致，未配置根证书或证书链时不校验签名。
     */
    private void checkCrl(X509CRL crl) throws Exception {
        // A CRL without nextUpdate is accepted; because after() is strict, a nextUpdate equal to
        // the current instant is already rejected.
        if (null != crl.getNextUpdate() && !crl.getNextUpdate().after(new Date())) {
            throw new CryptOperatorException("CRL已过期");
        }
        if (StringUtils.isBlank(certInfo.getRootCertPath()) || StringUtils.isBlank(certInfo.getCertChainFilePath())) {
            return;
        }
        // The root is appended to the chain list, so it is the last candidate checked.
        List<X509Certificate> issuerCerts = SoftOperatorUtil.getCertsByCertChain(certInfo.getCertChainFilePath());
        issuerCerts.add(SoftOperatorUtil.readCertificateFromCer(certInfo.getRootCertPath()));
        for (X509Certificate issuerCert : issuerCerts) {
            if (issuerCert.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
                // Only the first certificate whose subject equals the CRL issuer is tried; verify
                // throws if its key did not sign the CRL, and that exception propagates unchanged.
                crl.verify(issuerCert.getPublicKey());
                return;
            }
        }
        throw new CryptOperatorException("CRL不是由证书链中的证书签发");
    }
}
