/*
 * Stand-in for the HSM SDF SDK's SM2 ciphertext: x and y right-aligned in 64-byte arrays, M the
 * 32-byte hash, C the ciphertext and L its length.
 */
package com.ralvalor.hsm.api.bean;

public class EccCipher {
    private byte[] x = new byte[64];
    private byte[] y = new byte[64];
    private byte[] m = new byte[32];
    private int l;
    private byte[] c = new byte[0];

    public byte[] getX() {
        return x;
    }

    public void setX(byte[] x) {
        this.x = x;
    }

    public byte[] getY() {
        return y;
    }

    public void setY(byte[] y) {
        this.y = y;
    }

    public byte[] getM() {
        return m;
    }

    public void setM(byte[] m) {
        this.m = m;
    }

    public int getL() {
        return l;
    }

    public void setL(int l) {
        this.l = l;
    }

    public byte[] getC() {
        return c;
    }

    public void setC(byte[] c) {
        this.c = c;
    }
}
