/*
 * Keeps one process-wide pool of device connections built on Commons Pool, whose factory opens the
 * device handle that all pooled connections share. The constructor creates the factory, which
 * opens the device, then wraps it in the pool and sets limits and idle testing. Callers pair
 * getConnection with releaseConnection. clear and reopen tear down the pool and the device
 * together and rebuild them, and are synchronized against each other.
 */
package com.ralvalor.cryptoappkit.device.hsm.pool;

import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * 密码机连接池管理
 */
public class HsmConnectionProviderImpl implements HsmConnectionProvider {
    /**
     * 对象池
     */
    private GenericObjectPool<HsmConnection> genericObjectPool;
    /**
     * 工厂
     */
    private volatile HsmPooledObjectFactory factory;

    /**
     * Private so that only the holder class builds the single instance; the factory must exist
     * before the pool, which calls it to create and check connections.
     */
    private HsmConnectionProviderImpl() {
        factory = new HsmPooledObjectFactory();
        genericObjectPool = new GenericObjectPool<HsmConnection>(factory);
        initPool();
    }

    private void initPool() {
        int maxTotal = 200;//最大连接数
        int maxIdle = 2;//最大空闲连接数量
        int minIdle = 1;//最小空闲连接数量
        genericObjectPool.setMaxTotal(maxTotal);
        genericObjectPool.setMaxIdle(maxIdle);
        genericObjectPool.setMinIdle(minIdle);
        genericObjectPool.setTestWhileIdle(true);
        // 归还时检测连接是否有效
        genericObjectPool.setTestOnReturn(true);
        // A negative count makes each eviction run test all idle connections; runs happen every
        // 300000 ms, that is five minutes.
        genericObjectPool.setNumTestsPerEvictionRun(-1);
        genericObjectPool.setTimeBetweenEvictionRunsMillis(300000L);

        // check if can open
        if (factory.isDeviceOpen()) {
            try {
                // Fills the pool up to the minimum of one idle connection; if this fails the pool
                // simply starts empty and borrows create connections on demand.
                genericObjectPool.preparePool();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * 懒加载的单例持有类
     */
    private static class ConnectionProviderHolder {
        private static final HsmConnectionProviderImpl INSTANCE = new HsmConnectionProviderImpl();
    }

    /**
     * Loading the holder class builds the instance on the first call; an exception thrown while
     * building it surfaces as an initializer error, and the holder class cannot be used
     * afterwards.
     */
    public static synchronized HsmConnectionProviderImpl getInstance() {
        return ConnectionProviderHolder.INSTANCE;
    }


    @Override
    public HsmConnection getConnection() {
        try {
            return genericObjectPool.borrowObject();
        } catch (Exception e) {
            throw new RuntimeException("getConnection error", e);
        }
    }

    @Override
    public void releaseConnection(HsmConnection connection) {
        try {
            // With return testing on, the factory's validateObject runs here, and a connection
            // that fails it is destroyed rather than kept idle.
            genericObjectPool.returnObject(connection);
        } catch (Exception e) {
            throw new RuntimeException("releaseConnection error", e);
        }
    }


    /**
     * 池子清空
     */
    public synchronized void clear() {
        // Idle connections are destroyed before the device handle is closed, so none of them is
        // closed against a dead handle.
        genericObjectPool.clear();
        factory.closeDevice();
    }

    /**
     * The order matters: clear first, then a fresh open, then a refill of the idle connection; any
     * open or prepare failure propagates to the caller.
     */
    public synchronized void reopen() throws Exception {
        clear();
        factory.openDevice();
        genericObjectPool.preparePool();
    }
}
