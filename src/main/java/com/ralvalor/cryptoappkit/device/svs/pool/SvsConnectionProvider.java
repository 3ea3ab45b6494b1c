/*
 * Borrow-and-return contract for pooled device session connections.
 */
package com.ralvalor.cryptoappkit.device.svs.pool;

public interface SvsConnectionProvider {

    SvsConnection getConnection();

    void releaseConnection(SvsConnection connection);
}
