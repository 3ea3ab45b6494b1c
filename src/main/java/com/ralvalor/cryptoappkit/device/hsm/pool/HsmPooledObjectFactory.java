/*
 * Creates, checks and destroys the pooled device connections for Commons Pool around one shared
 * device handle. The handle lives in a one-element array that every connection made from it keeps.
 * Closing the device swaps in a new zero array, so validateObject can tell old connections apart
 * by identity. The constructor opens the device immediately, and makeObject reopens it lazily
 * after a close. Opening and closing the device are synchronized on the factory.
 */
package com.ralvalor.cryptoappkit.device.hsm.pool;

import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.hsm.api.SdfApi;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hsm pool.
 */
public class HsmPooledObjectFactory implements PooledObjectFactory<HsmConnection> {

    private static Logger logger = LoggerFactory.getLogger(HsmPooledObjectFactory.class);
    private volatile SdfApi sdfApi;
    private volatile long[] dev = new long[]{0};

    HsmPooledObjectFactory() {
        this.sdfApi = new SdfApi();
        openDevice();
    }


    synchronized boolean isDeviceOpen() {
        // A zero slot means no device handle is open.
        return this.dev[0] != 0L;
    }

    /**
     * When a handle is already open this only logs; when no config path is found it does nothing
     * and the handle stays zero.
     */
    synchronized void openDevice() {
        if (!isDeviceOpen()) {
            //获取加密卡sdf配置地址
            String configPath = YunhsmSdfSDKUtils.getConfigPath();
            if (configPath != null) {
                try {
                    // The SDK writes the new handle into the shared array slot that connections
                    // read.
                    YunhsmSdfSDKUtils.openDevice(sdfApi, dev);
                } catch (CryptOperatorException e) {
                    throw new CryptOperatorException("打开设备失败");
                }
                try {
                    YunhsmSdfSDKUtils.initialize(sdfApi, dev, configPath);
                } catch (CryptOperatorException e) {
                    logger.error("hsm pool init initialize error", e);
                    // 未初始化的设备不算打开，关闭其句柄
                    closeDevice();
                    throw new CryptOperatorException("hsm pool init initialize");
                }
                logger.debug("openDevice dev = {} session = {}", dev[0]);
            }
        } else {
            logger.error("hsm pool open device but dev={}", dev[0]);
        }
    }

    /**
     * A close error is only logged and the slot is reset regardless, so isDeviceOpen reports
     * closed afterwards.
     */
    synchronized void closeDevice() {
        if (dev[0] != 0L) {
            try {
                YunhsmSdfSDKUtils.closeDevice(sdfApi, dev);
            } catch (CryptOperatorException e) {
                logger.error("close device error dev={}", dev[0]);
            }
        }
        // A new array, not a zeroed slot, so connections still holding the old array fail
        // validateObject and are discarded.
        dev = new long[]{0};
    }

    @Override
    public PooledObject<HsmConnection> makeObject() {
        // Reopens after clear closed the device; if no config path exists the connection is still
        // made, with a zero handle.
        if (dev[0] == 0) {
            openDevice();
        }
        // The connection keeps the current array, which validateObject later compares by
        // reference.
        HsmConnection connection = new HsmConnection(sdfApi, dev);
        return new DefaultPooledObject<>(connection);
    }

    @Override
    public void destroyObject(PooledObject<HsmConnection> pooledObject) throws Exception {
        HsmConnection connection = pooledObject.getObject();
        // Only connections that still report themselves connected are closed.
        if (connection.isConnection()) {
            connection.close();
        }
    }

    @Override
    public boolean validateObject(PooledObject<HsmConnection> pooledObject) {
        HsmConnection connection = pooledObject.getObject();
        // The idle test calls this on every eviction run, and the pool on every return; a false
        // result removes the connection from the pool. A connection made before the device was
        // closed keeps the old array and is removed.
        return connection.isConnection() && connection.getDev() == dev;
    }

    /**
     * Borrowing and returning need no per-connection setup, so this hook and passivateObject are
     * empty.
     */
    @Override
    public void activateObject(PooledObject<HsmConnection> pooledObject) throws Exception {

    }

    @Override
    public void passivateObject(PooledObject<HsmConnection> pooledObject) throws Exception {

    }
}
