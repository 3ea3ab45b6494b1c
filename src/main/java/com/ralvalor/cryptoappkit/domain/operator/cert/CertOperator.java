package com.ralvalor.cryptoappkit.domain.operator.cert;

/**
 * @description: Represents a collection of certificate operations.
 * 证书操作接口
 **/
public interface CertOperator {

    /**
     * Certificate Validation
     * 证书验证
     *
     * @param cert Certificate number Base64 format
     *             证书 Base64 格式
     * @return 是否验证成功
     */
    boolean certVerify(String cert);
}
