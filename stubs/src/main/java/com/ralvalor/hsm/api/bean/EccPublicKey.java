/*
 * Stand-in for the HSM SDF SDK's ECC public key: x and y right-aligned in 64-byte arrays.
 */
package com.ralvalor.hsm.api.bean;

public class EccPublicKey {
    private int bits;
    private byte[] x = new byte[64];
    private byte[] y = new byte[64];

    public int getBits() {
        return bits;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }
}
