/*
 * Validates a certificate on the SVS device, choosing SvsUtil.validateCert's mode from the
 * configured validity type: the OCSP value 2 passes mode 0, and any other value, including the CRL
 * value 1, passes mode 1.
 */
package com.ralvalor.cryptoappkit.device.svs;

import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.operator.cert.CertOperator;

public class SvsCertOperator implements CertOperator {

    private static final int CERT_VALIDITY_TYPE_CRL = 1;
    private static final int CERT_VALIDITY_TYPE_OCSP = 2;

    CryptoAppKitProperties.Svs svsProperties = CryptoAppKitProperties.getInstance().getSvs();
    CryptoAppKitProperties.CertInfo certInfo = CryptoAppKitProperties.getInstance().getCertInfo();

    private static final SvsCertOperator svsCertOperator = new  SvsCertOperator();

    public static SvsCertOperator getInstance(){
        return svsCertOperator;
    }

    @Override
    public boolean certVerify(String cert) {
        // Only mode 0 makes the result depend on the certificate state the device reports; mode 1
        // yields true whenever the device call succeeds.
        if (CERT_VALIDITY_TYPE_OCSP == certInfo.getCertValidityType()) {
            return SvsUtil.validateCert(cert, 0);
        } else {
            return SvsUtil.validateCert(cert, 1);
        }
    }
}
