/*
 * Wraps one session opened on a device handle shared from the pool's factory. The session handle
 * lives in a one-element array that the SDK fills. reopen and close swap in a fresh array, and
 * isConnection treats a zero or missing handle as unusable.
 */
package com.ralvalor.cryptoappkit.device.svs.pool;

import com.ralvalor.svs.api.XvfApi;

public class SvsConnection {

    private XvfApi xvfApi;

    private long[] dev;

    private volatile long[] ses = {0};

    private int id;

    private long startTime;

    public SvsConnection(XvfApi xvfApi, long[] dev) {
        this.xvfApi = xvfApi;
        this.dev = dev;
        // A non-zero return code from openSession throws, so construction fails.
        SvsSdfSDKUtils.openSession(xvfApi, dev, ses);
    }

    public XvfApi getXvfApi() {
        return xvfApi;
    }

    public long[] getDev() {
        return dev;
    }

    public long[] getSes() {
        return ses;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    public synchronized void reopen() {
        SvsSdfSDKUtils.closeSession(xvfApi, dev, ses);
        ses = new long[]{0};
        SvsSdfSDKUtils.openSession(xvfApi, dev, ses);
    }

    public synchronized void close() {
        SvsSdfSDKUtils.closeSession(xvfApi, dev, ses);
        ses = new long[]{0};
    }

    public boolean isConnection() {
        // After close, ses is {0} and this returns false.
        if (ses.length != 1 || ses[0] == 0 || dev.length != 1 || dev[0] == 0) {
            return false;
        }
        return true;
    }

}
