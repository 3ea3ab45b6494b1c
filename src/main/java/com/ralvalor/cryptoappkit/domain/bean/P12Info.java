package com.ralvalor.cryptoappkit.domain.bean;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * One entry read from a PKCS12 file by P12CertOperator: the certificate, its public key and the
 * private key.
 */
public class P12Info {

    private Certificate cert;

    private PublicKey pubKey;

    private PrivateKey priKey;

    public Certificate getCert() {
        return cert;
    }

    public void setCert(Certificate cert) {
        this.cert = cert;
    }

    public PublicKey getPubKey() {
        return pubKey;
    }

    public void setPubKey(PublicKey pubKey) {
        this.pubKey = pubKey;
    }

    public PrivateKey getPriKey() {
        return priKey;
    }

    public void setPriKey(PrivateKey priKey) {
        this.priKey = priKey;
    }
}
