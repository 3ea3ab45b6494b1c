/*
 * Performs SM2 signing and verification on the SVS device by forwarding each call to SvsUtil with
 * values from the SVS properties. Array signing needs only the key index and key password. Stream
 * signing and the two certificate-free verifications also pass the application name, whose
 * certificate the device exports. Strings are sent as UTF-8 bytes.
 */
package com.ralvalor.cryptoappkit.device.svs;

import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.operator.sign.SignOperator;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

public class SvsSignOperator implements SignOperator {

    /**
     * Read once at class initialization; every method and getInstance use this same object.
     */
    static CryptoAppKitProperties.Svs svsProperties =
            CryptoAppKitProperties.getInstance().getSvs();

    private static final SvsSignOperator svsSignOperator = new  SvsSignOperator();

    public static SvsSignOperator getInstance(){
        // Reapplies the configured SDK path on every lookup, before the instance is handed out.
        SvsUtil.setSdkConfPath(svsProperties.getSvsSdkConfPath());
        return svsSignOperator;
    }

    @Override
    public byte[] sm2Sign(byte[] data) {
        // svs密机计算签名
        return SvsUtil.sm2Sign(svsProperties.getSignKeyIndex(),
                svsProperties.getSignKeyValue().getBytes(StandardCharsets.UTF_8),
                data);
    }

    @Override
    public byte[] sm2Sign(FileInputStream fileInputStream) {
        return SvsUtil.sm2Sign(svsProperties.getAppName().getBytes(StandardCharsets.UTF_8),
                svsProperties.getSignKeyIndex(),
                svsProperties.getSignKeyValue().getBytes(StandardCharsets.UTF_8),
                fileInputStream);
    }

    @Override
    public boolean sm2SignVerity(FileInputStream input, byte[] signData) {
        // SvsUtil takes the signature before the original data, the reverse of this method's
        // parameter order.
        return SvsUtil.sm2SignVerity(svsProperties.getAppName().getBytes(StandardCharsets.UTF_8),
                signData, input);
    }

    @Override
    public boolean sm2SignVerity(byte[] orgData, byte[] signData) {
        return SvsUtil.sm2SignVerity(svsProperties.getAppName().getBytes(StandardCharsets.UTF_8),
                signData, orgData);
    }

    @Override
    public boolean sm2SignVerity(String signCert, byte[] orgData, byte[] signData, boolean isUseAsn1Encode) {
        return SvsUtil.sm2SignVerityByExternalCert(signCert, orgData, signData, isUseAsn1Encode);
    }
}
