package com.ralvalor.SafeKey;

/**
 * SM2 public key as the key passes it: x and y, 32 bytes each.
 */
public class XDJA_SM2_PUBKEY {
    public byte[] x = new byte[32];
    public byte[] y = new byte[32];
}
