/*
 * Lazily created singleton around a commons-pool2 pool whose connections all come from one
 * SvsPooledObjectFactory. Callers borrow with getConnection and must hand the same object back
 * through releaseConnection. Returned and idle connections are validated, and invalid ones are
 * destroyed. clear and reopen drop idle connections and cycle the device, and reopen then refills
 * the pool.
 */
package com.ralvalor.cryptoappkit.device.svs.pool;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接池管理
 *
 */
public class SvsConnectionProviderImpl implements SvsConnectionProvider {

    private static final Logger logger = LoggerFactory.getLogger(SvsConnectionProviderImpl.class);

    private GenericObjectPool<SvsConnection> genericObjectPool;

    private volatile SvsPooledObjectFactory factory = new SvsPooledObjectFactory();

    private SvsConnectionProviderImpl() {
        this.genericObjectPool = new GenericObjectPool<>(factory);
        initPool();
    }

    private void initPool() {

        //对象池中管理的最多对象个数。默认值为8。
        int maxNumber = 8;
        //对象池中最多空闲对象个数，默认值为8。
        int maxIdle = 2;
        //对象池保持的最小空闲对象数. 默认值为0
        int minIdle = 1;

        // Limits: 8 connections in total and at most 2 kept idle, and the eviction run tops the
        // idle set back up to 1.
        genericObjectPool.setMaxTotal(maxNumber);
        genericObjectPool.setMaxIdle(maxIdle);
        genericObjectPool.setMinIdle(minIdle);
        //空闲时检测对象是否有效
        genericObjectPool.setTestWhileIdle(true);
        //归还时检测对象是否有效
        genericObjectPool.setTestOnReturn(true);
        //每次逐出检查时检测的对象数，负数-n表示检测空闲对象数的1/n
        genericObjectPool.setNumTestsPerEvictionRun(-1);
        //逐出扫描的时间间隔（毫秒） 如果为负数则不运行逐出线程， 默认-1
        genericObjectPool.setTimeBetweenEvictionRunsMillis(5 * 60 * 1000L);

        // preparePool creates idle connections up to minIdle, here one. Its failure is swallowed
        // so the singleton is still built when the device cannot be used.
        if (this.factory.isDeviceOpen()) {
            //如果能连接加密机 则初始化连接
            try {
                genericObjectPool.preparePool();
            } catch (Exception e) {
                //不报错,后续处理
            }
        }
    }

    private static class ConnectionProviderHolder {
        private static final SvsConnectionProviderImpl INSTANCE = new SvsConnectionProviderImpl();
    }

    /**
     * The holder class builds the instance on the first call, which also tries to open the device.
     */
    public static synchronized SvsConnectionProviderImpl getInstance() {
        return ConnectionProviderHolder.INSTANCE;
    }

    /**
     * 获取连接
     *
     * @return 连接
     */
    @Override
    public SvsConnection getConnection() {
        try {
            // With the default pool settings this waits while all 8 connections are borrowed. Any
            // failure, such as the factory failing to open a session, is rethrown unchecked.
            return genericObjectPool.borrowObject();
        } catch (Exception e) {
            logger.error("getConnection error", e);
            throw new RuntimeException("getConnection error", e);
        }
    }

    /**
     * 还回连接池
     *
     * @param connection 连接
     */
    @Override
    public void releaseConnection(SvsConnection connection) {
        try {
            // Returning runs validateObject, and a connection that fails is destroyed instead of
            // being kept idle.
            genericObjectPool.returnObject(connection);

            if (genericObjectPool.getNumWaiters() > 0) {
                StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
                // Frame 0 is getStackTrace and frame 1 is this method, so index 3 names the caller
                // of whoever released the connection.
                String methodName = stElements[3].getMethodName();
                logger.info("release connection pool: {} getNumIdle={} getNumActive={} getNumWaiters={} getCreatedCount={} getBorrowedCount={} getReturnedCount={}",
                        methodName,
                        genericObjectPool.getNumIdle(),
                        genericObjectPool.getNumActive(),
                        genericObjectPool.getNumWaiters(),
                        genericObjectPool.getCreatedCount(),
                        genericObjectPool.getBorrowedCount(),
                        genericObjectPool.getReturnedCount());
            }
        } catch (Exception e) {
            logger.error("releaseConnection error", e);
            throw new RuntimeException("releaseConnection error", e);
        }
    }

    /**
     * 清除所有连接
     */
    public synchronized void clear() {
        // Destroys idle connections, which closes their sessions, before closing the device.
        // Borrowed connections are not touched here; they fail validation when returned and are
        // destroyed then.
        genericObjectPool.clear();
        factory.closeDevice();
    }

    /**
     * 重新打开所有链接
     *
     * @throws Exception
     */
    public synchronized void reopen() throws Exception {
        // Unlike in initPool, a failure in preparePool propagates here.
        clear();
        factory.openDevice();
        genericObjectPool.preparePool();
    }

}
