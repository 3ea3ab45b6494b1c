/*
 * Holds the decrypted symmetric keys and the loaded keystore info in one shared instance, so keys
 * unwrapped once by KeyManageService are read on every CryptService call. The fields stay null
 * until set, and the byte arrays are stored and returned as the same references.
 */
package com.ralvalor.cryptoappkit.domain.bean;

public class KeyCache {

    private static final KeyCache keyCache = new KeyCache();
    private byte[] key4SM4;
    private byte[] key4HmacSM3;
    private P12Info signP12Info;
    private P12Info encP12Info;

    public byte[] getKey4SM4() {
        return key4SM4;
    }

    public void setKey4SM4(byte[] key4SM4) {
        this.key4SM4 = key4SM4;
    }

    public byte[] getKey4HmacSM3() {
        return key4HmacSM3;
    }

    public void setKey4HmacSM3(byte[] key4HmacSM3) {
        this.key4HmacSM3 = key4HmacSM3;
    }

    public static KeyCache getInstance(){
        return keyCache;
    }

    public P12Info getSignP12Info() {
        return signP12Info;
    }

    public void setSignP12Info(P12Info signP12Info) {
        this.signP12Info = signP12Info;
    }

    public P12Info getEncP12Info() {
        return encP12Info;
    }

    public void setEncP12Info(P12Info encP12Info) {
        this.encP12Info = encP12Info;
    }
}
