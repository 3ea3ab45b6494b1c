/*
 * Defines how callers borrow a cryptographic device connection and hand it back after use.
 */
package com.ralvalor.cryptoappkit.device.hsm.pool;

public interface HsmConnectionProvider {


    /**
     * 获取密码设备连接
     */
    HsmConnection getConnection();

    /**
     * 释放密码设备连接
     */
    void releaseConnection(HsmConnection connection);
}
