package com.ralvalor.cryptoappkit.device.usbkey;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;

/**
 * @Description : USBKEY密码机工具类
 */
public class UsbKeyUtil {

    //设备句柄
    private static Long deviceHandle;
    //操作成功
    public static final int OK = 0;
    //无句柄
    public static final int NO_HANDLE = -1;
    //文件读访问控制
    public static final byte FILE_READ = (byte)0xf0;
    //文件写访问控制
    public static final byte FILE_WRITE = (byte)0xf1;

    /**
     * One JNI instance is shared by every caller. Only openDevice, getHandle and setDeviceHandle
     * are synchronized.
     */
    private static final JNIAPI jniapi = new JNIAPI();

    /**
     * 枚举设备
     */
    public static int enumDev(){
        // Single-element arrays act as out parameters for the native calls.
        int[] nDev = new int[1];
        int ret = jniapi.EnumDev(0, nDev);
        if(OK != ret){
            throw new CryptOperatorException(ret,"枚举设备失败，ret："+ret);
        }
        int devNum = nDev[0];
        if(0 == devNum){
            throw new CryptOperatorException("没有枚举到设备");
        }
        return devNum;
    }

    /**
     * 打开设备
     * @param index 设备索引号
     * @return
     */
    public static synchronized Long openDevice(int index){
        int num = enumDev();
        if(num == 0){
            throw new CryptOperatorException("没有枚举到设备");
        }
        long[] handleArr = new long[1];
        int ret = jniapi.OpenDev(index, handleArr);
        if(OK != ret){
            throw new CryptOperatorException(ret,"打开设备失败，ret："+ret);
        }
        return handleArr[0];
    }

    /**
     * 随机数生成
     * @param length 随机数长度
     * @return
     */
    public static byte[] genRandom(long handle, int length){
        byte[] data = new byte[length];
        int ret = jniapi.GenRandom(handle, length, data);
        if(OK != ret){
            throw new CryptOperatorException(ret,"生成随机数失败，ret："+ret);
        }
        return data;
    }

    /**
     * 关闭设备
     * @param handle 设备句柄
     */
    private static void closeDevice(long handle){
        jniapi.CloseDev(handle);
    }

    /**
     * PIN码验证
     * @param handle 设备句柄
     * @param usbPin 操作PIN码
     * @return boolean PIN码验证成功才可以进行后续操作
     */
    public static boolean verifyPin(long handle, String usbPin){
        // The role comes from the global properties, not from the caller. Any nonzero code throws,
        // so a normal return is always true.
        int ret = jniapi.VerifyPIN(handle, CryptoAppKitProperties.getInstance().getUsbKey().getUsbRole(),usbPin.getBytes(), usbPin.length());
        if(OK != ret){
            throw new CryptOperatorException(ret,"PIN码验证失败，ret："+ret);
        }
        return true;
    }

    /**
     * 获取设备ID
     * @param handle 设备句柄
     * @return
     */
    public static byte[] getDeviceId(long handle){
        XDJA_DEVINFO xdja_devinfo = new XDJA_DEVINFO();
        int ret = jniapi.GetDevInfo(handle, xdja_devinfo);
        if(OK != ret){
            throw new CryptOperatorException(ret,"获取设备ID失败，ret："+ret);
        }
        return xdja_devinfo.cardid;
    }

    /**
     * USBKEY设备SM2加密
     * @param handle 设备句柄
     * @param usbPin 操作PIN码
     * @param encryptPublicKeyId 加密公钥ID
     * @param data 待加密数据
     * @return byte [] 加密后的数据
     */
    public static byte[] sm2Encrypt(long handle, String usbPin, byte[] encryptPublicKeyId, byte[] data){
        if(!verifyPin(handle, usbPin)){
            return null;
        }
        // The buffer holds the 65-byte 0x04-prefixed point, the 32-byte hash and a body as long as
        // the input. For 16 bytes of input that is 16 + 97 = 113.
        byte[] outData = new byte[data.length + 32 * 3 + 1];
        int[] outLen = new int[1];
        int ret = jniapi.SM2Encrypt(handle, encryptPublicKeyId, null, data, data.length, outData, outLen);
        if(OK != ret){
            throw new CryptOperatorException(ret,"sm2加密失败，ret："+ret);
        }
        // Only the first outLen bytes are returned.
        int realOutDataLen = outLen[0];
        byte[] realOutData = new byte[realOutDataLen];
        System.arraycopy(outData, 0, realOutData, 0, realOutDataLen);
        return realOutData;
    }

    /**
     * 创建文件
     * @param handle 设备句柄
     * @param usbPin 操作PIN码
     * @param fileId 待写入的文件ID
     * @param fileSize 文件大小
     * @return boolean true 创建成功
     */
    public static boolean createFile(long handle, String usbPin, byte[] fileId, int fileSize){
        XDJA_FILE xdja_file = new XDJA_FILE();
        verifyPin(handle, usbPin);
        xdja_file.id = fileId;
        xdja_file.read_Acl = FILE_READ;
        xdja_file.write_Acl = FILE_WRITE;
        // fileSize must fit in a short. Larger values wrap, so 40000 becomes -25536.
        xdja_file.room = (short) fileSize;
        xdja_file.type = 1;
        int ret = jniapi.CreateFile(handle, xdja_file);
        if(OK != ret){
            throw new CryptOperatorException(ret,"创建文件失败，ret："+ret);
        }
        return true;
    }

    /**
     * 写入文件
     * @param handle 设备句柄
     * @param usbPin 操作PIN码
     * @param storeKeyFileId 待写入的文件ID
     * @param context 写入的字节数组
     * @return boolean true 写入成功
     */
    public static boolean writeFile(long handle, String usbPin, byte[] storeKeyFileId, byte[] context){
        verifyPin(handle, usbPin);
        // Always writes the whole content starting at offset 0.
        int ret = jniapi.WriteFile(handle, storeKeyFileId, 0, context.length, context);
        if(OK != ret){
            throw new CryptOperatorException(ret,"写文件失败，ret："+ret);
        }
        return true;
    }

    /**
     * 读取文件
     * @param handle 设备句柄
     * @param storeKeyFileId 待读取文件ID
     * @param length 读取长度
     * @return byte [] 读取到的文件字节数组，返回码为-20时为null
     */
    public static byte[] readFile(long handle, byte[] storeKeyFileId, int length){
        // Reads exactly length bytes from offset 0.
        byte[] contextByte = new byte[length];
        int ret = jniapi.ReadFile(handle, storeKeyFileId, 0, contextByte.length, contextByte);
        if(OK != ret){
            // This one code gives null instead of an exception, so callers must check for null.
            if(JNIAPI.XKR_FILE_NOT_EXIST == ret){
                return null;
            }
            throw new CryptOperatorException(ret,"读取文件失败，ret："+ret);
        }
        return contextByte;
    }

    /**
     * SM2解密数据
     * @param handle 设备句柄
     * @param usbPin 操作PIN码
     * @param encryptPrivateKeyId 解密私钥
     * @param ciphertext 待解密数据
     * @return byte [] 解密后的数据
     */
    public static byte[] sm2Decrypt(long handle, String usbPin, byte[] encryptPrivateKeyId, byte[] ciphertext){
        if(!verifyPin(handle, usbPin)){
            return null;
        }
        // The buffer is the ciphertext length minus 32. Input shorter than 32 bytes throws
        // NegativeArraySizeException before the device is called.
        byte[] outData = new byte[ciphertext.length - 32];
        int[] outLen = new int[1];
        int ret = jniapi.SM2Decrypt(handle, encryptPrivateKeyId, ciphertext, ciphertext.length, outData, outLen);
        if(OK != ret){
            throw new CryptOperatorException(ret,"SM2解密失败，ret："+ret);
        }
        int realOutDataLen = outLen[0];
        byte[] realOutData = new byte[realOutDataLen];
        System.arraycopy(outData, 0, realOutData, 0, realOutDataLen);
        return realOutData;
    }

    /**
     * SM2签名
     * @param handle 设备句柄
     * @param usbPin 操作PIN码
     * @param signPublicKeyId 签名公钥ID
     * @param signPrivateKeyId 签名私钥ID
     * @param data 待签名数据
     * @param hashType HASHTYPE，为1表示传入原始数据，为0表示传入预处理杂凑后的数据
     * @return byte [] 返回签名
     */
    public static byte[] sm2sign(long handle, String usbPin, byte[] signPublicKeyId, byte[] signPrivateKeyId, byte[] data, int hashType){
        if(!verifyPin(handle, usbPin)){
            return null;
        }
        int[] outLen = new int[1];
        // 64 bytes covers r and s. The result is trimmed to the length the key reports.
        byte[] signBytes = new byte[64];
        int ret = jniapi.SM2Sign(handle, signPublicKeyId, signPrivateKeyId, hashType, data, data.length,signBytes, outLen);
        if(OK != ret){
            throw new CryptOperatorException(ret,"SM2签名失败，ret："+ret);
        }
        int realOutDataLen = outLen[0];
        byte[] realOutData = new byte[realOutDataLen];
        System.arraycopy(signBytes, 0, realOutData, 0, realOutDataLen);
        return realOutData;
    }

    /**
     * SM2签名验证
     * @param handle 设备句柄
     * @param usbPin 操作PIN码
     * @param signPublicKeyId 签名公钥ID
     * @param orgData 原始数据
     * @param signData 签名数据
     * @param hashType HASHTYPE，为1表示传入原始数据，为0表示传入预处理杂凑后的数据
     * @return boolean 验签成功 true，失败 false
     */
    public static boolean sm2SignVerity(long handle, String usbPin, byte[] signPublicKeyId, byte[] orgData,byte[] signData, int hashType){
        if(!verifyPin(handle, usbPin)){
            return false;
        }
        // With no public key struct passed, the key ID selects the key. A failed check throws
        // instead of returning false.
        int ret = jniapi.SM2SignVerify(handle, signPublicKeyId, hashType, null, orgData, orgData.length, signData);
        if(OK != ret){
            throw new CryptOperatorException(ret,"验签失败，ret："+ret);
        }
        return true;
    }

    /**
     * 外部公钥SM2验签
     * @param handle 设备句柄
     * @param usbPin 操作PIN码
     * @param xdja_sm2_pubkey 公钥
     * @param orgData 原始数据
     * @param signData 签名数据
     * @return boolean 验签成功 true，失败 false
     */
    public static boolean sm2VerifyByExternalPublicKey(long handle, String usbPin, XDJA_SM2_PUBKEY xdja_sm2_pubkey, byte[] orgData,byte[] signData){
        if(!verifyPin(handle, usbPin)){
            return false;
        }
        // The public key comes from the struct. Hash type 1 means orgData is raw data.
        int ret = jniapi.SM2SignVerify(handle, new byte[]{0,0}, 1, xdja_sm2_pubkey, orgData, orgData.length, signData);
        if(OK != ret){
            throw new CryptOperatorException(ret,"SM2外部公钥验签失败，ret："+ret);
        }
        return true;
    }

    /**
     * 导出公钥
     * @param cardHandle 设备句柄
     * @param signPublicKeyId 签名公钥ID
     * @return 返回XDJA_SM2_PUBKEY
     */
    public static XDJA_SM2_PUBKEY getUsbKeyPublicKey(long cardHandle,byte[] signPublicKeyId){
        XDJA_SM2_PUBKEY xdja_sm2_pubkey = new XDJA_SM2_PUBKEY();
        int ret = jniapi.ReadSm2PubKey(cardHandle, signPublicKeyId, xdja_sm2_pubkey);
        if (ret == OK) {
            return xdja_sm2_pubkey;
        } else {
            throw new CryptOperatorException("导出公钥失败："+"{}"+ret);
        }
    }

    /**
     * deviceHandle is set by setDeviceHandle, or here when device 0 has to be opened, so later
     * calls use the same handle.
     */
    public static synchronized Long getHandle(){
        if (null == deviceHandle) {
            deviceHandle = openDevice(0);
            return deviceHandle;
        } else {
            //判断原来的句柄是否有效，如果无效，则重新获取一次
            byte[] data = new byte[1];
            // A one-byte random request checks that the cached handle still works. NO_HANDLE
            // reopens device 0, and any other error code throws.
            int ret = jniapi.GenRandom(deviceHandle, 1, data);
            if (ret == OK) {
                return deviceHandle;
            } else if (ret == NO_HANDLE) {
                deviceHandle = openDevice(0);
                return deviceHandle;
            } else {
                throw new CryptOperatorException(ret,"生成句柄失败，ret："+ret);
            }
        }
    }

    public static synchronized void setDeviceHandle(long handle){
        deviceHandle = handle;
    }
}
