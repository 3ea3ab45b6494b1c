/*
 * Opens a session when constructed and closes it in close, which replaces ses with a new {0}
 * array, so isConnection then returns false.
 */
package com.ralvalor.cryptoappkit.device.hsm.pool;

import com.ralvalor.hsm.api.SdfApi;

/**
 * One pooled HSM session on the device handle shared by the factory.
 */
public class HsmConnection {

    private SdfApi sdfApi;

    private long[] dev;

    private volatile long[] ses = {0};

    public HsmConnection(SdfApi sdfApi, long[] dev) {
        this.sdfApi = sdfApi;
        this.dev = dev;
        YunhsmSdfSDKUtils.openSession(sdfApi, dev, ses);
    }

    public SdfApi getSdfApi() {
        return sdfApi;
    }

    public long[] getDev() {
        return dev;
    }

    public long[] getSes() {
        return ses;
    }

    public synchronized void close() {
        YunhsmSdfSDKUtils.closeSession(sdfApi, dev, ses);
        // This assigns a new array instead of zeroing in place, so callers still holding the old
        // array keep its value.
        ses = new long[]{0};
    }

    public boolean isConnection() {
        if (ses.length != 1 || ses[0] == 0 || dev.length != 1 || dev[0] == 0) {
            return false;
        }
        return true;
    }

}
