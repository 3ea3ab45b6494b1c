package com.ralvalor.cryptoappkit.device.svs.pool;

import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.svs.api.XvfApi;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 连接池对象工厂
 *
 */
public class SvsPooledObjectFactory implements PooledObjectFactory<SvsConnection> {


    private volatile XvfApi xvfApi = new XvfApi();

    /**
     * Replaced on close rather than zeroed, so connections made earlier keep their own array and
     * old handle.
     */
    private volatile long[] dev = {0};

    SvsPooledObjectFactory() {
        this.openDevice();
    }

    synchronized boolean isDeviceOpen() {
        return dev[0] != 0;
    }

    /**
     * Does nothing when the device is already open. A missing config path or a failed initialize
     * leaves dev[0] at 0.
     */
    synchronized void openDevice() {
        if (isDeviceOpen()) {
            return;
        }
        String configPath = SvsSdfSDKUtils.getConfigPath();
        if (configPath != null) {
            try {
                SvsSdfSDKUtils.initialize(xvfApi, dev, configPath);
            } catch (CryptOperatorException ignore) {
                //ignore
            }
        }
    }

    synchronized void closeDevice() {
        if (dev[0] != 0) {
            try {
                SvsSdfSDKUtils.closeDevice(xvfApi, dev);
            } catch (CryptOperatorException ignore) {
                //ignore
            }
        }
        // Arrays already held by connections keep their old value.
        dev = new long[]{0};
    }

    @Override
    public PooledObject<SvsConnection> makeObject() {
        //check dev
        if (dev[0] == 0) {
            // Retries opening the device if earlier attempts failed. If it is still closed, opening
            // the connection's session fails and so does the borrow.
            this.openDevice();
        }
        SvsConnection svsConnection = new SvsConnection(xvfApi, dev);
        return new DefaultPooledObject<SvsConnection>(svsConnection);
    }

    @Override
    public void destroyObject(PooledObject<SvsConnection> pooledObject) throws Exception {
        SvsConnection svsConnection = pooledObject.getObject();
        // The session is closed only when both handles are non-zero.
        if (svsConnection.isConnection()) {
            svsConnection.close();
        }
    }

    @Override
    public boolean validateObject(PooledObject<SvsConnection> pooledObject) {
        SvsConnection svsConnection = pooledObject.getObject();
        // Used by the idle test on each eviction run and when a connection is returned. A
        // connection made before the device was closed keeps the old array and is dropped.
        return svsConnection.isConnection() && svsConnection.getDev() == dev;
    }

    @Override
    public void activateObject(PooledObject<SvsConnection> pooledObject) throws Exception {

    }

    @Override
    public void passivateObject(PooledObject<SvsConnection> pooledObject) throws Exception {

    }
}
