/*
 * Stand-in for the signing server SDK's verify levels: 0 checks the signature only, without the
 * certificate.
 */
package com.ralvalor.svs.api.bean;

public class XvfAttr {
    public static final int XVF_VERIFY_CERT_OFF = 0;
}
