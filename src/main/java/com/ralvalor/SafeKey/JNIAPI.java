/*
 * Gives Java access to the native "safekey" library, which works with card and key devices. A
 * static initializer loads the library, and a set of int constants names the status codes, device
 * types, key types, cipher modes, roles, zones and length limits. Each operation is a native
 * instance method that returns an int status. A device is reached through a long handle that the
 * OpenDev* calls hand back through a long[] argument; later calls take it as hDev, and CloseDev or
 * CloseDoubleDev ends its use. Java passes primitives by value, so extra results such as lengths,
 * counts and handles come back through arrays the caller allocates.
 */
package com.ralvalor.SafeKey;

/**
 * No fields or constructor are declared, so instances hold no Java-side state and any instance can
 * make any call. The natives are instance methods, so a caller needs an object, and creating the
 * first one initializes the class and so loads the library.
 */
public class JNIAPI {
    static {
       // Runs once, when the class is first initialized, and maps the name to the platform file,
       // for example libsafekey.so on Linux or Android. If the library is not found,
       // UnsatisfiedLinkError is thrown from here, and later uses of the class fail with
       // NoClassDefFoundError. Reading one of the static final int constants below does not
       // trigger this, because such compile-time constants are inlined into the calling code.
       System.loadLibrary("safekey");
    }
    //*********************************************************************************
    //*********************************************************************************
    //错误码,一共57个
    public static final int XKR_BASE = 0;
    /**
     * Zero is the only success value among these codes, and every error constant below is
     * negative, so callers can compare a return with XKR_OK. The constants are compile-time values
     * inlined into callers, so classes that use them must be recompiled if a value here changes.
     */
    public static final int XKR_OK = 0;
    /**
     * Each error is XKR_BASE minus a step. With XKR_BASE at 0, XKR_NO_HANDLE is -1 and
     * XKR_PASSWORD below is -10.
     */
    public static final int XKR_NO_HANDLE = (XKR_BASE-1);          //无句柄
    public static final int XKR_IO_FAILED = (XKR_BASE-2);          //读/写操作返回错误
    public static final int XKR_BACK_LENGTH = (XKR_BASE-3);        //返回命令的长度不够
    public static final int XKR_BACK_DATA = (XKR_BASE-4);          //没有返回正确数据
    public static final int XKR_RESET_FAILED = (XKR_BASE-5);       //复位失败
    public static final int XKR_NO_ROLE = (XKR_BASE-6);            //没有角色
    public static final int XKR_DATAIN_SIZE = (XKR_BASE-7);        //输入数据长度过长
    public static final int XKR_OUTBUF_SIZE = (XKR_BASE-8);        //输出缓冲区过小
    public static final int XKR_INVALID_PARA = (XKR_BASE-9);       //无效参数
    public static final int XKR_PASSWORD = (XKR_BASE-10);          //错误PIN
    public static final int XKR_EEPROM_WRITE = (XKR_BASE-11);      //写EEPROM有错误        
    public static final int XKR_PARAMETER = (XKR_BASE-12);         //参数错误
    public static final int XKR_CMD_NOTMATCH_LINE = (XKR_BASE-13); //SDK端生成APDU错误
    public static final int XKR_CMD_NOTMATCH_FAT = (XKR_BASE-14);  //SKF端生成APDU错误
    public static final int XKR_NO_POWER = (XKR_BASE-15);          //无权限
    public static final int XKR_KEY_LOCKED = (XKR_BASE-16);        //指定PIN被锁
    /**
     * The step jumps from 16 to 18 here: XKR_KEY_LOCKED is -16 and this is -18. No constant in
     * this class is named for -17, so a returned -17 matches none of them.
     */
    public static final int XKR_DATA_PARAMETER = (XKR_BASE-18);    //数据参数有错误
    public static final int XKR_APP_LOCKED = (XKR_BASE-19);        //应用被锁
    public static final int XKR_FILE_NOT_EXIST = (XKR_BASE-20);    //文件不存在
    public static final int XKR_NO_FILE_SPACE = (XKR_BASE-21);     //文件空间不够
    public static final int XKR_NOT_GET_RANDOM = (XKR_BASE-22);   //没有获取的随机数
    public static final int XKR_FILE_EXIST = (XKR_BASE-23);        //文件已存在
    public static final int XKR_FILE_CONTENT = (XKR_BASE-24);      //文件偏移错误
    public static final int XKR_WRONG_STATE = (XKR_BASE-25);       //操作不被支持
    public static final int XKR_CARD_LOCKED = (XKR_BASE-26);       //卡被锁
    public static final int XKR_WRONG_LE = (XKR_BASE-27);          //APDU指令错误
    public static final int XKR_NO_THIS_CMD = (XKR_BASE-28);       //不支持的指令
    public static final int XKR_INVALID_DATA = (XKR_BASE-29);       //数据错误
    public static final int XKR_WRONG_MAC = (XKR_BASE-30);          //安全认证mac错误
    public static final int XKR_KEYFILE_NOT_EXIST = (XKR_BASE-31);  //文件无密钥
    public static final int XKR_KEY_NOT_EXIST = (XKR_BASE-32);      //无对应密钥
    public static final int XKR_WRONG_KEY_TYPE = (XKR_BASE-33);		//错误密钥类型
    public static final int XKR_BAD_PUBKEY = (XKR_BASE-34);			//错误的公钥
    public static final int XKR_HASH_FAILED = (XKR_BASE-35); 		//HASH计算错误
    public static final int XKR_RSAPUBLIC_FAILED = (XKR_BASE-36); 	//RSA计算错误
    public static final int XKR_BAD_PRIKEY = (XKR_BASE-37);			//错误的私钥
    public static final int XKR_SIGN_CONFIRM = (XKR_BASE-38);		//签名API错误，未操作
    public static final int XKR_SIGN_CANCEL = (XKR_BASE-39);		//签名API取消
    public static final int XKR_CONDITION = (XKR_BASE-40);			//校验执行条件表达式结果错误
    public static final int XKR_DECRYPT_FAIL = (XKR_BASE-41);       //解密密文出错
    public static final int XKR_NOT_FIND_DATA = (XKR_BASE-42);      //找不到指定的数据
    public static final int XKR_DGI_NOT_SUPPORT = (XKR_BASE-43);    //不支持此DGI
    public static final int XKR_DATA_NOCORRENT = (XKR_BASE-44);     //写的数据有错误
    public static final int XKR_EXAUTH_FAIL = (XKR_BASE-45);        //校验的时候检测到无权限
    public static final int XKR_RSA_NOT_FIND = (XKR_BASE-46);       //查找对应的RSA密钥时，没找到
    public static final int XKR_TLOCK_FAILD = (XKR_BASE-47);        //时间锁操作失败
    public static final int XKR_TLOCK_TIMEOUT = (XKR_BASE-48);      //时间锁超时
    public static final int XKR_BAD_CERT = (XKR_BASE-49);           //公钥证书非法
    public static final int XKR_SIGN_VERIFY = (XKR_BASE-50);        //签名错误
    /**
     * This is the last code in the consecutive block, at -51. The next defined value is
     * XKR_MALLOC_FALID at -95, and nothing in between has a name.
     */
    public static final int XKR_GETMOUNTPATH_FAILD = (XKR_BASE-51);        //获取tf卡控制卡口失败

    /**
     * This tail block runs from -95 to -100 and skips -96. XKR_UNKNOWN at -100 is the lowest value
     * defined here.
     */
    public static final int XKR_MALLOC_FALID = (XKR_BASE-95);      //动态库内部错误
    public static final int XKR_NO_KEY = (XKR_BASE-97);            //发现无密钥的盘符
    public static final int XKR_NOT_SUPPORT = (XKR_BASE-98);       //当前版本KEY不支持此函数
    public static final int XKR_NOT_ACTIVATED = (XKR_BASE-99);     //当前的KEY未激活
    public static final int XKR_UNKNOWN = (XKR_BASE-100);          //未知错误

    //*********************************************************************************
    //设备类型
    public static final int CT_ALL = 0;
    /**
     * These are the values this class offers for the int type argument of EnumDev and OpenDev.
     * CT_ALL is 0, and every other value here is a positive number of 256 or more.
     */
    public static final int CT_USBKEY = 256;
    public static final int CT_USBDEV = 272;
    public static final int CT_NET = 288;
    public static final int CT_USB_CCORE = 320;
    public static final int CT_USBCD = 352;
    public static final int CT_USBKEY30 = 368;
    public static final int CT_TF = 512;
    public static final int CT_TF_XDJA = 528;
    public static final int CT_TF_XDJA_V1 = 529;
    public static final int CT_TF_XDJA_V2 = 530;
    public static final int CT_TF_XDJA_CHIP = 531;
    /**
     * This has the same value, 531, as CT_TF_XDJA_CHIP on the line above. The two names cannot be
     * told apart at runtime, and they cannot both appear as case labels in one switch statement.
     */
    public static final int CT_XDJA_CHIP = 531;
    public static final int CT_TF_XDJA_CUSTOM = 532;
    public static final int CT_ACE = 533;
    public static final int CT_XDJA_SPI = 535;
    public static final int CT_XDJA_NM = 539;
    public static final int CT_TF_INCOMM = 544;
    public static final int CT_TF_ZTEIC_OLD = 545;
    public static final int CT_TF_ZTEIC_NEW = 546;
    public static final int CT_TF_INCOMM_V1 = 547;
    public static final int CT_TF_INCOMM_V2 = 548;
    public static final int CT_TF_INCOMM_EX = 549;
    public static final int CT_TF_RDFOX = 560;
    public static final int CT_TF_REDFOX_LOW = 561;
    public static final int CT_TF_REDFOX_HIGH = 562;
    public static final int CT_TIC = 768;
    public static final int CT_IOS = 1280;
    public static final int CT_TMC = 1536;
    public static final int CT_BLE = 1792;
    public static final int CT_TPARTY = 2304;
    public static final int CT_TEESPI = 2560;

    //目录类型
    public static final int ROOT_DIR = 1;
    /**
     * The directory types and the file types below reuse the values 1 and 2, so a number alone
     * does not say which kind it is.
     */
    public static final int APP_DIR = 2;

    //文件类型
    public static final int FILE_BINARY = 1;
    public static final int FILE_PUBLIC = 2;
    public static final int FILE_PRIVATE = 3;

    //密钥类型
    public static final int KEY_SM1_ENCRYPT = 1;
    /**
     * The key types run consecutively from 1 to 17 with no gaps.
     */
    public static final int KEY_SM1_DECRYPT = 2;
    public static final int KEY_PIN_UNLOCK = 3;
    public static final int KEY_PIN_ROLE = 4;
    public static final int KEY_SM1_RELOAD = 5;
    public static final int KEY_DES_RELOAD = 6;
    public static final int KEY_3DES_EAHTU = 7;
    public static final int KEY_SM4_EAUTH = 8;
    public static final int KEY_SM4_SAFE = 9;
    public static final int KEY_SM4_ENCRYPT = 10;
    public static final int KEY_SM4_DECRYPT = 11;
    public static final int KEY_3DES_ENCRYPT = 12;
    public static final int KEY_3DES_DECRYPT = 13;
    public static final int KEY_3DES24_ENCRYPT = 14;
    public static final int KEY_AES16_ENCRYPT = 15;
    public static final int KEY_AES24_ENCRYPT = 16;
    public static final int KEY_AES32_ENCRYPT = 17;

    //加解密操作与模式
    public static final int OP_DECRYPT = 0;
    /**
     * Every *_ENCRYPT value is its *_DECRYPT partner plus OP_ENCRYPT, and every decrypt value is a
     * multiple of 16. For example, CBC_MODE 16 plus OP_ENCRYPT 1 gives 17, which equals
     * CBC_ENCRYPT, and CFB_DECRYPT 32 plus 1 gives CFB_ENCRYPT 33.
     */
    public static final int OP_ENCRYPT = 1;
    public static final int ECB_MODE = 0;
    public static final int CBC_MODE = 16;
    public static final int CFB_DECRYPT = 32;
    public static final int CFB_ENCRYPT = 33;
    public static final int CTR_DECRYPT = 48;
    public static final int CTR_ENCRYPT = 49;
    public static final int OFB_DECRYPT = 64;
    public static final int OFB_ENCRYPT = 65;
    /**
     * ECB_DECRYPT, ECB_MODE and OP_DECRYPT are all 0, and ECB_ENCRYPT equals OP_ENCRYPT. A mode of
     * 0 therefore reads as ECB decryption under either naming.
     */
    public static final int ECB_DECRYPT = 0;
    public static final int ECB_ENCRYPT = 1;
    public static final int CBC_DECRYPT = 16;
    public static final int CBC_ENCRYPT = 17;

    //RSA/ECC 长度
    public static final int CARD_RSA_LEN = 256;
    /**
     * CARD_RSA_LEN at 256 equals MAX_RSA_MODULUS_BITS 2048 divided by 8, the byte length of a
     * 2048-bit modulus. MAX_CARD_RSA_LEN is twice that.
     */
    public static final int MAX_CARD_RSA_LEN = 512;
    public static final int CARD_PRIME_LEN = 64;
    public static final int MAX_RSA_MODULUS_BITS = 2048;
    public static final int MIN_CARD_PRIME_LEN = 128;
    public static final int ECC_MAX_LEN = 128;
    /**
     * At 32 bytes, an SM2 scalar is a quarter of ECC_MAX_LEN at 128.
     */
    public static final int KEY_LEN_SM2 = 32;

    //SM2 密钥协商
    public static final int SM2_KEY_GENERATE_DICT_SEND = 0;
    /**
     * These are int constants, while SM2KeyGenCompute takes role and keyType as byte, so passing
     * one there needs an explicit (byte) cast.
     */
    public static final int SM2_KEY_GENERATE_DICT_RECV = 1;
    public static final int SM2_UID_MAX = 64;
    public static final int SM2_BLOCK_MAX = 158;

    //角色
    public static final int ROLE_A = 1;
    /**
     * Roles A to E are consecutive from 1 to 5, and ROLE_Q jumps to 17.
     */
    public static final int ROLE_B = 2;
    public static final int ROLE_C = 3;
    public static final int ROLE_D = 4;
    public static final int ROLE_E = 5;
    public static final int ROLE_Q = 17;

    //签名方式
    public static final int SIGN_HASH = 0;
    /**
     * SIGN_HASH is 0 and SIGN_NOHASH is 1. The signing natives below take alg as an int.
     */
    public static final int SIGN_NOHASH = 1;

    //USB 分区
    public static final int USB_NORMAL_ZONE = 0;
    /**
     * The zone numbers run 0 to 3 and are a separate range from the USB read/write modes that
     * follow, which also start at 0.
     */
    public static final int USB_SECU_ZONE = 1;
    public static final int USB_HEDD_ZONE = 2;
    public static final int USB_INNOSTOR_ZONE = 3;

    //USB 读写模式
    public static final int USB_READ_TEMP = 0;
    /**
     * The modes run 0 to 4 and are passed as the int mode of SetUsbRWMode.
     */
    public static final int USB_WRITE_TEMP = 1;
    public static final int USB_READ_FOREVER = 2;
    public static final int USB_WRITE_FORERVER = 3;
    public static final int INNOSTOR_WRITE_TEMP = 4;

    //长度限制
    public static final int PIN_MAX_LEN = 16;
    /**
     * Nothing in this class checks these limits against the arrays or lengths passed to the
     * natives. By these constants a PIN length would fall between 3 and 16 inclusive.
     */
    public static final int PIN_MIN_LEN = 3;
    public static final int FILE_ID_LEN = 2;
    public static final int KEY_LEN_MAX = 32;
    public static final int DIR_NAME_LEN = 8;

    //*********************************************************************************
    //接口定义
    native public int GetVersion(byte[] buf, int[] bufSize);
    native public int GetDateTime(byte[] buf, int[] bufSize);

    /**
     * The count comes back through the int[] argument, because the int return is kept for the
     * status code.
     */
    native public int EnumDev(int type, int[] count);
    /**
     * The new handle comes back through phDev. That value is what later calls take as hDev.
     */
    native public int OpenDev(int type, long[] phDev);
    /**
     * hDev is passed by value, so the native side cannot change it; any new handle comes back only
     * through phDev.
     */
    native public int OpenDevByHandle(long hDev, long[] phDev);
    native public int OpenDevByName(byte[] devName, long[] phDev);
    native public int OpenDevBySN(byte[] sn, long[] phDev);
    native public int OpenDevByNameEx(byte[] devName, long[] phDev);
    /**
     * Unlike the plain name variant, this takes an SPI configuration object along with the device
     * name.
     */
    native public int OpenDevByNameEx2(byte[] devName, XDJA_SPI_CONFIG SPICfg, long[] phDev);
    /**
     * Takes two names and two SPI configurations but only one handle array. That handle is the one
     * given to CloseDoubleDev rather than CloseDev.
     */
    native public int OpenDoubleDev(byte[] devName, byte[] devName2, XDJA_SPI_CONFIG SPICfg, XDJA_SPI_CONFIG SPICfg2, long[] phDev);
    native public int OpenDevByPath(byte[] path, long[] phDev);
    native public int OpenDevByReader(byte[] readerName, long[] phDev);
    /**
     * Takes the handle by value and cannot clear the caller's copy, so the caller has to stop
     * using that hDev value on its own.
     */
    native public int CloseDev(long hDev);
    native public int CloseDoubleDev(long hDev);
    /**
     * Takes only the handle. It is paired by name with UnlockDev on the next line.
     */
    native public int LockDev(long hDev);
    native public int UnlockDev(long hDev);
    /**
     * The input length is passed apart from the buffer, and the reply length comes back through
     * outLen. outBuf has to be allocated by the caller before the call.
     */
    native public int Transmit(long hDev, byte[] inBuf, int inLen, byte[] outBuf, int[] outLen);
    native public int TransmitEx(long hDev, byte[] inBuf, int inLen, byte[] outBuf, int[] outLen);
    native public int GetDevInfo(long hDev, XDJA_DEVINFO pDevInfo);
    native public int GetDevInfoEx(long hDev, XDJA_DEVINFOEX pDevInfoEX);
    /**
     * Fills devId and reports the ID length through the one-element-style devIdLen array.
     */
    native public int GetDevId(long hDev, byte[] devId, int[] devIdLen);

    //获取随机数
    native public int GenRandom(long hDev, int randomLen, byte[] random);

    //读写证书
    native public int ReadCert(long hDev, byte[] certId, byte[] cert, int[] certSize);
    /**
     * WriteCert takes certSize as a plain int input. ReadCert on the line above takes an int[], so
     * the size of the certificate it read can be reported back.
     */
    native public int WriteCert(long hDev, byte[] certId, byte[] cert, int certSize);

    //目录操作
    native public int CreateDir(long hDev, XDJA_DIR pDirInfo);
    native public int GetDirSize(long hDev, int[] dirSize);

    //读写普通文件
    native public int CreateFile(long hDev, XDJA_FILE pFileInfo);
    native public int SelectFile(long hDev, byte[] fileId);
    native public int SelectApp(long hDev, byte[] appId);
    native public int DeleteFile(long hDev, byte[] fileId);
    native public int GetFileInfo(long hDev, byte[] fileId, XDJA_FILE fileInfo);
    /**
     * offset and len select the part of the file to transfer into outBuf. The *Safe variants below
     * add a mac array before the offset.
     */
    native public int ReadFile(long hDev, byte[] fileId, int offset, int len, byte[] outBuf);
    native public int ReadFileSafe(long hDev, byte[] fileId, byte[] mac, int offset, int len, byte[] outBuf);
    native public int WriteFile(long hDev, byte[] fileId, int offset, int len, byte[] inBuf);
    native public int WriteFileSafe(long hDev, byte[] fileId, byte[] mac, int offset, int len, byte[] inBuf);
    native public int EmptyFile(long hDev, byte[] fileId);
    native public int GetCurDirID(long hDev, byte[] DirID);

    //自增计数文件操作
    native public int GetFFCB(long hDev, XDJA_FFCB pCounterInfo);

    //LOG操作
    native public int SetLogPath(byte[] path);
    /**
     * Like SetLogPath and EnableSocket, this takes no device handle and works at library level.
     */
    native public int SetLogSize(int logSize);

    native public int EnableSocket();

    //激活key
    native public int ActivateCard(long hDev, byte[] authData, int authDataLen);
    /**
     * Has no output array, so whatever it reports comes back through the int return alone.
     */
    native public int GetActivateState(long hDev);

    //MAC校验
    native public int SetMacCheck(long hDev, int macCheck);

    //修改PIN码
    native public int ChangePIN(long hDev, int pinType, byte[] oldPin, int oldPinLen, byte[] newPin, int newPinLen);

    //获取PIN码验证次数
    native public int GetPinTryCount(long hDev, int pinType);

    //校验PIN码
    native public int VerifyPIN(long hDev, int pinType, byte[] pin, int pinLen);

    //解锁PIN码
    native public int UnlockPIN(long hDev, int pinType, byte[] pin, int pinLen, byte[] newPin, int newPinLen);

    //重设PIN码
    native public int ReloadPIN(long hDev, int pinType, byte[] pin, int pinLen, byte[] newPin, int newPinLen);

    //卡的复位
    native public int CardReset(long hDev);

    //外部用密钥认证某个角色
    native public int ExternalAuth(long hDev, byte keyId, byte[] authData);

    //用密钥认证某个角色
    native public int InternalAuth(long hDev, byte[] authData, int authDataLen, int alg, byte keyId, byte[] buff, byte[] outData, byte[] random);

    //密钥管理
    native public int CreateKey(long hDev, XDJA_KEY_ATTR keyAttr);
    native public int CreateKeySafe(long hDev, int keyLen, byte[] keyData, XDJA_KEY_ATTR keyAttr);
    /**
     * keyId is a Java byte and is signed, so ids above 127 are written with a cast such as
     * (byte)0x80. That keeps the bit pattern but reads as -128 in Java.
     */
    native public int ImportKey(long hDev, int keyLen, byte[] keyData, byte keyId);
    native public int ImportKeySafe(long hDev, int keyLen, byte[] keyData, byte[] mac, byte keyId);
    native public int DeleteKey(long hDev, byte keyId);
    native public int GetKeyType(long hDev, byte keyId, byte[] keyType);

    //对称加密解密
    native public int DES3(long hDev, byte[] data, int dataLen, int mode, byte[] buff, byte keyId, byte[] iv);
    native public int TDES24(long hDev, byte[] data, int dataLen, int mode, byte[] buff, byte keyId, byte[] iv);
    native public int SM1(long hDev, byte[] data, int dataLen, int mode, byte[] buff, byte keyId, byte[] iv);
    /**
     * These four have the same shape: the key stays on the device and is chosen by keyId, mode is
     * an int like the cipher constants above, the result goes into buff, and iv is passed as well.
     */
    native public int SM4(long hDev, byte[] data, int dataLen, int mode, byte[] buff, byte keyId, byte[] iv);

    //临时密钥
    native public int ImportTmpKey(long hDev, byte[] key);
    native public int ImportCipherKey(long hDev, byte[] key, int keyLen);
    native public int TmpSM1(long hDev, byte[] data, int dataLen, int mode, byte[] outData, byte[] iv);
    /**
     * Unlike TmpSM1 on the line above, this takes the algorithm and the mode as separate ints.
     */
    native public int TmpCipher(long hDev, byte[] data, int dataLen, int alg, int mode, byte[] outData, byte[] iv);

    //外部密钥加解密
    native public int CipherKey(long hDev, byte[] key, byte[] data, int dataLen, int alg, int mode, byte[] outData, byte[] iv);
    native public int SM1KEY(long hDev, byte[] key, byte[] data, int dataLen, int mode, byte[] outData, byte[] iv);
    native public int SSF33(long hDev, byte[] key, byte[] data, int dataLen, int mode, byte[] outData, byte[] iv);
    native public int SM4KEY(long hDev, byte[] key, byte[] data, int dataLen, int mode, byte[] outData, byte[] iv);
    native public int SM4KEYBits(long hDev, byte[] key, byte[] data, int dataLen, int mode, byte[] outData, byte[] iv);
    native public int SM4KEYEx(long hDev, byte[] key, byte[] data, int dataLen, int mode, byte[] outData, byte[] iv);
    native public int SM6KEY(long hDev, byte[] key, byte[] data, int dataLen, int mode, byte[] outData, byte[] iv);
    native public int DESKEY(long hDev, byte[] key, byte[] data, int dataLen, int mode, byte[] outData, byte[] iv);
    /**
     * DES3KEY and AESKEY take an explicit keyLen. The other external-key variants above take only
     * the key array.
     */
    native public int DES3KEY(long hDev, byte[] key, int keyLen, byte[] data, int dataLen, int mode, byte[] outData, byte[] iv);
    native public int AESKEY(long hDev, byte[] key, int keyLen, byte[] data, int dataLen, int mode, byte[] outData, byte[] iv);

    //AES计算
    native public int AES(long hDev, byte[] data, int dataLen, int mode, byte[] buff, byte keyId, byte[] iv);

    //CCM 与 CMAC
    native public int SM4CCM(long hDev, byte[] key, int keyLen, int mode, byte[] nonce, byte[] aad, int aadLen,
            byte[] inData, byte[] outData, int dataLen, byte[] tag, int tagLen, int nonceLen);
    /**
     * Unlike SM4CCM, this takes keyLen and dataLen as long and tagLen and nonceLen as byte. A tag
     * or nonce length above 127 would need a cast and reads as negative in Java.
     */
    native public int AESCCM(long hDev, byte[] key, long keyLen, int mode, byte[] nonce, byte[] aad, int aadLen,
            byte[] inData, byte[] outData, long dataLen, byte[] tag, byte tagLen, byte nonceLen);
    native public int AESCMACKEY(long hDev, byte[] key, int keyLen, byte[] data, long dataLen, byte[] mac);
    /**
     * Selects a key on the device by keyId, while AESCMACKEY on the line above takes the raw key
     * bytes and their length.
     */
    native public int AESCMAC(long hDev, byte keyId, byte[] data, long dataLen, byte[] mac);

    //生成RSA密钥对
    native public int GenRSAKeyPair(long hDev, int randId, byte[] inData, byte[] encryData, XDJA_RSA_PUBKEY pubKey, XDJA_RSA_PRIKEY priKey);

    //读写RSA公钥
    native public int ReadRsaPubKey(long hDev, byte[] keyId, XDJA_RSA_PUBKEY pubKey);
    native public int WriteRsaPubKey(long hDev, byte[] keyId, XDJA_RSA_PUBKEY pubKey);

    //写RSA私钥
    native public int WriteRsaPriKey(long hDev, byte[] keyId, XDJA_RSA_PRIKEY priKey);

    //RSA计算、签名与数字信封
    native public int RSAPubKeyCalc(long hDev, byte[] keyId, XDJA_RSA_PUBKEY pubKey, byte[] inData, int inLen, byte[] outData, int[] outLen);
    native public int RSAPriKeyCalc(long hDev, byte[] keyId, byte[] inData, int inLen, byte[] outData, int[] outLen);
    /**
     * Extends RSAPriKeyCalc with keyLen, mode and an encryData array before the input.
     */
    native public int RSAPriKeyCalcEx(long hDev, byte[] keyId, int keyLen, int mode, byte[] encryData, byte[] inData, int inLen,
            byte[] outData, int[] outLen);
    native public int RSASign(long hDev, int alg, byte[] keyId, int keyLen, byte[] inData, int inLen, byte[] signValue, int[] signValueLen);
    native public int RSASignVerify(long hDev, int alg, byte[] keyId, XDJA_RSA_PUBKEY pubKey, int keyLen, byte[] inData, int inLen,
            byte[] signValue);
    /**
     * PackEnvelope writes its result to outData and outLen. UnpackEnvelope on the next line takes
     * that kind of data back as inData and inLen and has no output array.
     */
    native public int PackEnvelope(long hDev, byte[] keyId, XDJA_RSA_PUBKEY pubKey, int keyLen, byte[] outData, int[] outLen);
    native public int UnpackEnvelope(long hDev, byte[] keyId, int keyLen, byte[] inData, int inLen);

    //生成SM2密钥对
    native public int GenSM2KeyPair(long hDev, byte[] inData, byte[] encryData, XDJA_SM2_PUBKEY pubKey, XDJA_SM2_PRIKEY priKey);

    //读写SM2公钥
    native public int ReadSm2PubKey(long hDev, byte[] keyId, XDJA_SM2_PUBKEY pubKey);
    native public int WriteSm2PubKey(long hDev, byte[] keyId, XDJA_SM2_PUBKEY sm2PubKey);

    //写SM2私钥
    native public int WriteSm2PriKey(long hDev, byte[] keyId, XDJA_SM2_PRIKEY priKey);


    //ECC公私钥操作
    native public int SetECCParam(long hDev, XDJA_ECC_PARAM_EX sm2Param);
    native public int GetECCParam(long hDev, XDJA_ECC_PARAM_EX sm2Param);
    /**
     * Reuses the SM2 public and private key classes for ECDSA keys. GenECDSAKeyPairEx further down
     * uses the ECC_*_EX classes instead.
     */
    native public int GenECDSAKeyPair(long hDev, byte[] inData, byte[] encryData, XDJA_SM2_PUBKEY publicKey, XDJA_SM2_PRIKEY prvateKey);
    native public int ECCMult(long hDev, int alg, byte[] scalar, byte[] point, byte[] result);
    native public int ECCDeriveKey(long hDev, int alg, byte[] keyId, byte[] inData, byte[] encryData, byte[] exData, byte[] outData,
            XDJA_SM2_PUBKEY pubKey);

    //读ECC公钥
    native public int ReadECCPubKey(long hDev, byte[] keyId, XDJA_ECC_PUBKEY_EX pubKey);

    //SM2公私钥操作
    native public int SetSM2Id(long hDev, byte[] sm2Id, int sm2IdLen);
    /**
     * The ID length comes back through an int[], while SetSM2Id takes it as a plain int.
     * SM2_UID_MAX above is 64.
     */
    native public int GetSM2Id(long hDev, byte[] sm2Id, int[] sm2IdLen);
    native public int SetSM2Param(long hDev, XDJA_SM2_PARAM sm2Param);
    native public int GetSM2Param(long hDev, XDJA_SM2_PARAM sm2Param);
    native public int SetECDSAParam(long hDev, XDJA_SM2_PARAM pecdsaGrp);
    native public int GetECDSAParam(long hDev, XDJA_SM2_PARAM pecdsaGrp);

    //SM2的加密解密
    native public int SM2Encrypt(long hDev, byte[] inData, XDJA_SM2_PUBKEY sm2PubKey, byte[] encryData, int inLen, byte[] outData, int[] outLen);
    native public int SM2EncryptGM(long hDev, byte[] inData, XDJA_SM2_PUBKEY sm2PubKey, byte[] encryData, int inLen, byte[] outData, int[] outLen);
    native public int SM2Decrypt(long hDev, byte[] inData, byte[] encryData, int bufLen, byte[] outData, int[] outLen);
    /**
     * Has the same signature as SM2Decrypt. The two differ only in which native entry point is
     * called.
     */
    native public int SM2DecryptGM(long hDev, byte[] inData, byte[] encryData, int bufLen, byte[] outData, int[] outLen);

    //SM2的密钥协商
    native public int SM2KeyGenInit(long hDev, byte[] keyId, byte[] priKey, int[] pubKeyLen);
    /**
     * role and keyType are bytes. The key bytes go into priKey, and their length comes back
     * through priKeyLen.
     */
    native public int SM2KeyGenCompute(long hDev, byte[] keyId, byte[] otherPubKey, byte[] exData, int exDataLen, byte[] priKey, int[] priKeyLen, byte role, byte keyType);
    native public int SM2KeyGenComputeEx(long hDev, byte[] keyId, byte[] otherPubKey, byte[] exData, int exDataLen, byte[] priKey, int[] priKeyLen, byte role, byte keyType);
    native public int SM2KeyGenVerify(long hDev, byte[] verInfo, int VerInfoLen);
    native public int SM2KeyGenVerifyEx(long hDev, byte[] verInfo, int VerInfoLen);

    //SM2签名和验签
    native public int SM2SignPreProcess(long hDev, XDJA_SM2_PUBKEY sm2PubKey, byte[] userId, int userIdLen, byte[] inData, int inLen, byte[] outData);
    native public int SM2Sign(long hDev, byte[] inData, byte[] hashData, int hashDataLen, byte[] encryData, int inLen, byte[] outData, int[] outLen);
    /**
     * bufLen here is a byte array rather than an int, unlike the other signing calls.
     */
    native public int	ECDSASign	(long hDev, byte[] buf, byte[] bufLen, byte[] userId, byte[] signValue, int[] signValueLen);
    native public int	ECDSASignVerify	(long hDev, byte[] signValue, XDJA_SM2_PUBKEY pubKey, byte[] userId, byte[] hashData);
    native public int SM2SignEx(long hDev, byte[] userId, byte[] hashData, byte[] encryData, int inLen, byte[] outData, int[] outLen);
    native public int SM2SignVerify(long hDev, byte[] userId, int keyType, XDJA_SM2_PUBKEY pubKey, byte[] buf, int bufLen, byte[] outdata);
    native public int SM2SignVerifyEx(long hDev, byte[] userId, XDJA_SM2_PUBKEY pubKey, byte[] inData, int inLen, byte[] outData);
    /**
     * instructCount is the only int besides the lengths. Each userId array has its own length
     * argument except userId and userId4, which have none.
     */
    native public int SM2SignVerifyMult(long hDev, int instructCount, byte[] userId, int userIdLen, byte[] userId1, int userIdLen1, byte[] userId2, int userIdLen2,
            byte[] hashData, byte[] hashData1, int hashDataLen, byte[] userId3, int userIdLen3, byte[] userId4);
    native public int ImCertPubConvr(long hDev, int alg, XDJA_SM2_PUBKEY caPubKey, XDJA_SM2_PUBKEY certPubKey, byte[] certData,
            XDJA_SM2_PUBKEY outPubKey);
    native public int CompressPubConvr(long hDev, int alg, byte[] inPubKey, byte flag, byte[] outPubKey);
    native public int SM2SignVerifyEx2(long hDev, int alg, int keyId, byte[] signValue, byte[] hashData, int hashDataLen, byte[] userId);
    native public int ECCDoubleVerify(long hDev, int alg, int keyId, int keyId2, byte[] signValue, int signValueLen, byte[] hashData,
            int hashDataLen, byte[] userId, int userIdLen);
    /**
     * Submits a verification tagged with seq. The result is not in this return; SM2SignVerifyEx2Rx
     * on the next line reports it through its int[] result.
     */
    native public int SM2SignVerifyEx2Tx(long hDev, int alg, int keyId, byte[] signValue, byte[] hashData, int hashDataLen, byte[] userId, int seq);
    native public int SM2SignVerifyEx2Rx(long hDev, int[] result);
    /**
     * Like ECCDoubleVerify, but with seq and timeOut added. The matching ECCVerifyASyncRx takes
     * its own timeOut and returns the outcome through an int[].
     */
    native public int ECCVerifyASyncTx(long hDev, int alg, int keyId, int keyId2, byte[] signValue, int signValueLen, byte[] hashData,
            int hashDataLen, byte[] userId, int userIdLen, int seq, int timeOut);
    /**
     * The int return is the status, and the outcome of the verification is written to result.
     */
    native public int ECCVerifyASyncRx(long hDev, int[] result, int timeOut);
    native public int ECDSASignVerifyEx2(long hDev, int keyId, byte[] signValue, byte[] hashData, int hashDataLen, byte[] userId);
    native public int SM2SignEx3(long hDev, XDJA_SM2_PUBKEY pubKey, byte[] keyId, byte[] userId, int userIdLen, byte[] inData, int inLen,
            byte[] signValue, int[] signValueLen);
    native public int SM2SignVerifyEx3(long hDev, byte[] signValue, XDJA_SM2_PUBKEY pubKey, byte[] userId, int userIdLen, byte[] inData,
            int inLen, byte[] keyId);

    //杂项
    native public int SHA1(long hDev, byte[] data, int dataLen, byte[] encryData);
    native public int SHA1Ex(long hDev, byte[] data, int dataLen, byte[] encryData);
    native public int SHA256Ex(long hDev, byte[] data, int dataLen, byte[] encryData);
    native public int SM3(long hDev, byte[] data, int dataLen, byte[] encryData);
    native public int SM3Ex(long hDev, byte[] data, int dataLen, byte[] encryData);
    native public int ProtocolAcceleration(long hDev, byte[] inData, int inLen, byte[] outData, int[] outLen);
    native public int KDF(long hDev, byte[] inData, int inLen, int outLen, byte[] outData);

    //摘要
    native public int Digest(long hDev, int alg, byte[] data, int dataLen, byte[] digest, int[] digestLen);
    /**
     * hCtx is a long passed by value, so the native side cannot hand a new context back through
     * it. The caller supplies the value and passes it again to DigestUpdate and DigestFinal.
     */
    native public int DigestInit(long hDev, long hCtx, int alg);
    native public int DigestUpdate(long hDev, long hCtx, int alg, byte[] data, int dataLen);
    native public int DigestFinal(long hDev, long hCtx, int alg, byte[] digest, int[] digestLen);

    //HMAC
    native public int HmacDigest(long hDev, int alg, byte[] key, int keyLen, byte[] data, int dataLen, byte[] mac, int[] macLen);
    /**
     * Chooses the key by keyId as an int rather than passing key bytes as HmacDigest does. The MAC
     * length comes back through macLen.
     */
    native public int HmacDigestByID(long hDev, int alg, int keyId, byte[] data, int dataLen, byte[] mac, int[] macLen);
    native public int HmacDigestInit(long hDev, long hCtx, int alg, byte[] key, int keyLen);
    native public int HmacDigestUpdate(long hDev, long hCtx, int alg, byte[] data, int dataLen);
    native public int HmacDigestFinal(long hDev, long hCtx, int alg, byte[] mac, int[] macLen);

    //密钥分散
    native public int KeyDisperse(long hDev, int keyDisperseMode, byte[] inData, int encrype);

    /**
     * Takes no device handle, only a byte buffer, like the other library-level settings.
     */
    native public int SetThirdPartySoName(byte[] inBuf);

    //指纹模块
    native public int EnrollFp(long hDev, byte mode, byte[] fpId);
    /**
     * mode is a byte in these calls, and DeleteFp takes a single byte id.
     */
    native public int VerifyFp(long hDev, byte mode, byte[] fp);
    native public int DeleteFp(long hDev, byte fpId);
    native public int CancelFp(long hDev);
    native public int GetFpList(long hDev, byte[] fpList, int[] len);
    /**
     * Takes only the handle and returns a plain int, so any state it reports shares the return
     * value with the status codes.
     */
    native public int GetFpState(long hDev);

    //SM9
    native public int SM9Encrypt(long hDev, byte[] userId, byte[] pubKey, byte[] inData, int inLen, int mode, byte[] outData, int[] outLen);
    native public int SM9Decrypt(long hDev, byte[] userId, byte[] priKey, byte[] inData, int inLen, int mode, byte[] outData, int[] outLen);
    native public int SM9Sign(long hDev, byte[] pubKey, byte[] priKey, byte[] inData, int inLen, byte[] signValue, int[] signValueLen);
    native public int SM9Verify(long hDev, byte[] userId, byte[] pubKey, byte[] inData, int inLen, byte[] signValue);

    //BK
    native public int BKInit(long hDev, byte mode, byte[] param1, byte[] param2, byte[] param3, byte[] param4, byte[] param5, byte[] param6);
    native public int BKTmpEnPriCalc(long hDev, byte mode, byte keyId, int index1, int index2, byte[] param1, byte[] param2, byte[] inData,
            int inLen, byte[] outData, int[] outLen);
    /**
     * Has five separate output arrays and no length outputs, so each must be sized by the caller
     * before the call.
     */
    native public int BKCalc(long hDev, byte mode, byte keyId, int index1, int index2, byte[] param1, byte[] param2, byte[] param3,
            byte[] inData, int inLen, byte[] out1, byte[] out2, byte[] out3, byte[] out4, byte[] out5);
    native public int BKDecrypt(long hDev, byte[] param1, byte[] param2, int index1, int index2, byte[] param3, byte[] param4,
            byte[] inData, int inLen, byte[] outData, int[] outLen);
    native public int BKCalcSignPubkey(long hDev, byte mode, byte[] param1, byte[] param2, byte[] param3, byte[] pubKey);
    native public int BKCalcExtPubkey(long hDev, int mode, int index1, int index2, int index3, byte[] param1, byte[] param2, byte[] pubKey);
    native public int BKCalcSignPrikey(long hDev, byte mode, byte keyId, int index1, int index2, byte[] param1, byte[] param2,
            byte[] inData, int inLen, byte[] out1, byte[] out2);
    native public int BKCalcPriAndSign(long hDev, byte mode, byte keyId, int index1, int index2, int index3, int index4,
            byte[] param1, byte[] param2, byte[] param3, byte[] param4, byte[] inData, int inLen, byte[] signValue, int[] signValueLen);
    native public int BKPrikeySign(long hDev, byte mode, byte keyId, int index1, int index2, byte[] param1, byte[] param2,
            byte[] hashData, byte[] signValue);

    //ECIES
    native public int ECIESEncrypt(long hDev, byte[] inData, XDJA_SM2_PUBKEY pubKey, byte[] encryData, int inLen, byte[] outData, int[] outLen);
    /**
     * Has the same parameter shape as SM2Decrypt: inData, encryData, bufLen, outData and outLen.
     */
    native public int ECIESDecrypt(long hDev, byte[] inData, byte[] encryData, int bufLen, byte[] outData, int[] outLen);

    //SPI 芯片功耗
    native public int ChipEnterSleep(long hDev);
    native public int ChipEnterLowPower(long hDev);
    /**
     * Unlike ChipEnterSleep and ChipEnterLowPower, this takes no device handle.
     */
    native public int ChipExitSleep();

    //创建容器
    native public int CreateContainerFile(long hDev, XDJA_CONTAINER_FILE fileInfo);
    /**
     * Fills the given XDJA_CONTAINER_FILE object, which CreateContainerFile on the line above
     * takes as input.
     */
    native public int GetContainerFileAttribute(long hDev, XDJA_CONTAINER_FILE fileInfo);

    //for spi
    native public int SPI_CONFIG(XDJA_SPI_CONFIG param);

    /**
     * Fills the two ED25519 key objects passed in. The Ex variant further down has the same
     * signature.
     */
    native public int GenED25519KeyPair(long hDev, byte[] inData, byte[] encryData, XDJA_ED25519_PUBKEY publicKey, XDJA_ED25519_PRIKEY prvateKey);
    native public int ED25519Sign(long hDev, XDJA_ED25519_PUBKEY pubKey, byte[] userId, XDJA_ED25519_PRIKEY privateKey, byte[] hashData, int hashDataLen, byte[] signValue);

    native public int ED25519SignVerify(long hDev, byte[] signValue, XDJA_ED25519_PUBKEY pubKey, byte[] userId, int userIdLen, byte[] hashData);
    native public int GenED25519KeyPairEx(long hDev, byte[] inData, byte[] encryData, XDJA_ED25519_PUBKEY publicKey, XDJA_ED25519_PRIKEY prvateKey);
    /**
     * Takes no key object, only userId, the hash and the output array. ED25519Sign above takes
     * both public and private key objects.
     */
    native public int ED25519SignEx(long hDev, byte[] userId, byte[] hashData, int hashDataLen, byte[] signValue);
    native public int ED25519SignVerifyEx(long hDev, byte[] signData, XDJA_ED25519_PUBKEY publicKey, byte[] inData, int inDataLen, byte[] hashData);

    // 读写ED25519公钥
    native public int ReadED25519PubKey(long hDev, byte[] nFileID, XDJA_ED25519_PUBKEY pED25519PubKey);
    native public int WriteED25519PubKey(long hDev, byte[] nFileID, XDJA_ED25519_PUBKEY pED25519PubKey);

    // 写ED25519私钥
    native public int WriteED25519PriKey(long hDev, byte[] nFileID, XDJA_ED25519_PRIKEY pED25519PriKey);

    /**
     * Adds keyLen and uses the ECC_*_EX key classes, unlike GenECDSAKeyPair, which uses the SM2
     * ones.
     */
    native public int GenECDSAKeyPairEx(long hDev, int keyLen,  byte[] inData, byte[] encryData, XDJA_ECC_PUBKEY_EX publicKey, XDJA_ECC_PRIKEY_EX prvateKey);
    native public int	ECDSASignEx	(long hDev, byte[] userId, byte[] hashData, int hashDataLen, byte[] signValue, int[] signValueLen);
    native public int	ECDSASignVerifyEx	(long hDev, byte[] signValue, XDJA_ECC_PUBKEY_EX pubKey, byte[] userId, int userIdLen, byte[] hashData, int hashDataLen);

    /**
     * Reports two values through two int[] arguments, and the return stays the status.
     */
    native public int GetRemainPower(long hDev, int[] remainPower, int[] activePower);

    //获取TF卡控制口挂载路径
    native public int GetTFMountPath(long hDev, byte[] path, int[] pathLen);

    //TF卡分区
    native public int GetTFZoneSize(long hDev, int[] zoneSize);
    /**
     * offset and len pick the region of the TF zone to transfer. Its total size comes from
     * GetTFZoneSize above.
     */
    native public int ReadTFZone(long hDev, int offset, byte[] outBuf, int len);
    native public int WriteTFZone(long hDev, int offset, byte[] inBuf, int len);

    //USB 分区操作
    native public int GetUsbMountPath(long hDev, int zoneType, byte[] path);
    native public int SetUsbRWMode(long hDev, int mode);
    /**
     * secCount is a Java short, so at most 32767 sectors can be requested in one call.
     */
    native public int ReadUsbNormalSecs(long hDev, int startSec, short secCount, byte[] outBuf);
    native public int WriteUsbNormalSecs(long hDev, int startSec, short secCount, byte[] inBuf);
    native public int OpenUsbSecuZone(long hDev, byte[] pin, int pinLen);
    native public int OpenUsbSecuZoneEx(long hDev, byte mode, byte[] pin, int pinLen);
    native public int CloseUsbSecuZone(long hDev);
    /**
     * Unlike ChangePIN, the pin type comes last here, after the two PIN arrays and their lengths.
     */
    native public int ChgUsbSecuZonePin(long hDev, byte[] oldPin, int oldPinLen, byte[] newPin, int newPinLen, int pinType);
    native public int UnlockUsbSecuZone(long hDev, byte[] pin, int pinLen, byte[] newPin, int newPinLen);
    native public int InitUsbHiddZone(long hDev);
    native public int GetUsbHiddZoneSize(long hDev, int[] zoneSize);
    native public int ReadUsbHiddZone(long hDev, int offset, byte[] outBuf, int len);
    native public int WriteUsbHiddZone(long hDev, int offset, byte[] inBuf, int len);
    /**
     * Sends a command buffer with its own length plus an input buffer, and the reply length comes
     * back through outLen.
     */
    native public int ExecUsbScsiCmd(long hDev, byte[] cmd, int cmdLen, byte[] inBuf, int inLen, byte[] outBuf, int[] outLen);
    native public int GetSecuZoneOpenState(long hDev, byte[] state);

    /**
     * Takes only the handle, so its answer comes back through the int return alone.
     */
    native public int Is2gKey(long hDev);
    /**
     * Unlike RSASign and SM2Sign, alg comes last, after the signature outputs.
     */
    native public int gKeySign(long hDev, byte[] keyId, byte[] inData, int inLen, byte[] signValue, int[] signValueLen, int alg);

}
