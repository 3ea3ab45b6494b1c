/*
 * Wraps SDF device calls in static helpers that turn each nonzero return code into a logged
 * CryptOperatorException. Handles travel in one-element arrays that the SDK fills. A caller opens
 * the device into dev, initializes it with the config path, opens a session into ses, and closes
 * them in reverse order. testConnection and checkPrivateKeyAccess run this whole sequence on their
 * own short-lived SdfApi instance.
 */
package com.ralvalor.cryptoappkit.device.hsm.pool;

import com.ralvalor.cryptoappkit.device.hsm.HsmUtil;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.hsm.api.SdfApi;
import com.ralvalor.hsm.api.bean.DeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * crypto device SDF Api util.
 */
public class YunhsmSdfSDKUtils {

    private static Logger logger = LoggerFactory.getLogger(YunhsmSdfSDKUtils.class);

    /**
     * A null path falls back to the configured SDK path; the first failing step throws out of the
     * method, and the device info is fetched only to prove that a session works.
     */
    public static void testConnection(String configPath) {
        if (configPath == null) {
            configPath = getConfigPath();
        }
        long[] dev = new long[]{0};
        long[] ses = new long[]{0};

        SdfApi sdfApi = new SdfApi();
        openDevice(sdfApi, dev);
        initialize(sdfApi, dev, configPath);
        openSession(sdfApi, dev, ses);
        getDeviceInfo(sdfApi, dev, ses);

        closeSession(sdfApi, dev, ses);
        closeDevice(sdfApi, dev);
    }

    /**
     * Returns true only when the device grants access to the private key at index with this
     * password; any failure, including opening the device or closing the session, yields false
     * instead of an exception.
     */
    public static boolean checkPrivateKeyAccess(int index, String password) {
        SdfApi sdfApi = new SdfApi();

        String configPath = getConfigPath();
        try {
            long[] dev = new long[]{0};
            long[] ses = new long[]{0};

            openDevice(sdfApi, dev);
            initialize(sdfApi, dev, configPath);
            openSession(sdfApi, dev, ses);

            boolean ret;

            try {
                int ret2 = sdfApi.getPrivateKeyAccessRight(ses[0], index, password.getBytes(), password.length());
                // A nonzero return becomes an exception in checkRet and is caught below as false.
                checkRet("getPrivateKeyAccessRight", ret2, dev[0], ses[0]);

                ret = true;
            } catch (Exception e) {
                ret = false;
            } finally {
                // Runs on both outcomes, so the session and device opened above are closed.
                closeSession(sdfApi, dev, ses);
                closeDevice(sdfApi, dev);
            }

            return ret;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getConfigPath() {
        return HsmUtil.getSdkConfPath();
    }

    /**
     * Zero is the only success code; successes are logged at info level together with the handles.
     */
    public static void checkRet(String method, int ret, long dev, long ses) {
        if (ret != 0) {
            logger.error("{} error! dev = {} session = {} ret = {}", method, dev, ses, ret);
            throw new CryptOperatorException("创建会话失败,ret:" + ret);
        }
        logger.info(method + " success! dev = " + dev + " session = " + ses);
    }

    public static void openDevice(SdfApi sdfApi, long[] dev) {
        // The SDK stores the opened handle in dev[0]; the session is logged as zero because none
        // exists yet.
        int ret = sdfApi.openDevice(dev);
        checkRet("openDevice", ret, dev[0], 0);
    }

    public static void openDeviceWithPath(SdfApi sdfApi, String path, long[] dev) {
        int ret = sdfApi.openDeviceWithPath(path, dev);
        checkRet("openDevice with path  " + path, ret, dev[0], 0);
    }

    public static void initialize(SdfApi sdfApi, long[] dev, String configPath) {
        // configPath must be non-null; it is passed as default-charset bytes.
        int ret = sdfApi.initialize(dev[0], configPath.getBytes());
        checkRet("initialize", ret, dev[0], 0);
    }

    public static void openSession(SdfApi sdfApi, long[] dev, long[] ses) {
        int ret = sdfApi.openSession(dev[0], ses);
        checkRet("openSession", ret, dev[0], ses[0]);
    }

    public static void closeSession(SdfApi sdfApi, long[] dev, long[] ses) {
        // Only the session handle goes to the SDK; dev is used only for the log line.
        int ret = sdfApi.closeSession(ses[0]);
        checkRet("closeSession", ret, dev[0], ses[0]);
    }

    public static void closeDevice(SdfApi sdfApi, long[] dev) {
        int ret = sdfApi.closeDevice(dev[0]);
        checkRet("closeDevice", ret, dev[0], 0);
    }

    /**
     * Fills a DeviceInfo through the session and returns its toString form.
     */
    public static String getDeviceInfo(SdfApi sdfApi, long[] dev, long[] ses) {
        DeviceInfo deviceInfo = new DeviceInfo();
        int ret = sdfApi.getDeviceInfo(ses[0], deviceInfo);
        checkRet("getDeviceInfo", ret, dev[0], ses[0]);

        return deviceInfo.toString();
    }

}
