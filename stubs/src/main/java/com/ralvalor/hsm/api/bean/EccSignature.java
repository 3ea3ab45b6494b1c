/*
 * Stand-in for the HSM SDF SDK's ECC signature: r and s right-aligned in 64-byte arrays.
 */
package com.ralvalor.hsm.api.bean;

public class EccSignature {
    private byte[] r = new byte[64];
    private byte[] s = new byte[64];

    public byte[] getR() {
        return r;
    }

    public byte[] getS() {
        return s;
    }
}
