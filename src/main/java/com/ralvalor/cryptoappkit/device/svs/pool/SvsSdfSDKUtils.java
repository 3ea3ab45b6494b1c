/*
 * Thin static helpers over XvfApi that pass handles through one-element arrays, which the SDK
 * fills as output parameters. The open steps route their return code through checkRet and throw on
 * failure, while the close steps ignore the return code. testConnection runs the full
 * open-and-close cycle on its own handles, apart from the pool.
 */
package com.ralvalor.cryptoappkit.device.svs.pool;

import com.ralvalor.cryptoappkit.device.svs.SvsUtil;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.svs.api.XvfApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密机工具类
 *
 */
public class SvsSdfSDKUtils {

    private static final Logger logger = LoggerFactory.getLogger(SvsSdfSDKUtils.class);

    public static void testConnection(String configPath) {
        if (configPath == null) {
            // A null path falls back to the SDK configuration path that the pool also uses.
            configPath = getConfigPath();
        }
        long[] dev = {0};
        long[] ses = {0};

        XvfApi xvfApi = new XvfApi();

        initialize(xvfApi, dev, configPath);
        openSession(xvfApi, dev, ses);
        closeSession(xvfApi, dev, ses);
        closeDevice(xvfApi, dev);
    }

    public static String getConfigPath() {
        return SvsUtil.getSdkConfPath();
    }

    /**
     * A non-zero return code is logged and thrown as CryptOperatorException.
     */
    public static void checkRet(String method, int ret, long dev, long ses) {
        if (ret != 0) {
            logger.error("数据连接失败：{}", ret);
            throw new CryptOperatorException(ret, "数据连接失败,ret：" + ret);
        } else {
            // For initialize, the session logged is 0.
            logger.info(method + " success! dev = " + dev + " session = " + ses);
        }
    }

    public static void initialize(XvfApi xvfApi, long[] dev, String config) {
        // The SDK writes the device handle into dev[0], which checkRet then logs.
        int ret = xvfApi.initialize(config, dev);
        checkRet("initialize", ret, dev[0], 0);
    }

    public static void openSession(XvfApi xvfApi, long[] dev, long[] ses) {
        // The session handle is written into ses[0].
        int ret = xvfApi.openSession(dev[0], ses);
        checkRet("openSession", ret, dev[0], ses[0]);
    }

    public static void closeSession(XvfApi xvfApi, long[] dev, long[] ses) {
        xvfApi.closeSession(ses[0]);
    }

    public static void closeDevice(XvfApi xvfApi, long[] dev) {
        xvfApi.finalize(dev[0]);
    }

}
