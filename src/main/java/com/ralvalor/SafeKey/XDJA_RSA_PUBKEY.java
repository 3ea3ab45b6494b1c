package com.ralvalor.SafeKey;

/**
 * Structure named only by JNIAPI's declarations; the library reads none of its fields.
 */
public class XDJA_RSA_PUBKEY {
}
