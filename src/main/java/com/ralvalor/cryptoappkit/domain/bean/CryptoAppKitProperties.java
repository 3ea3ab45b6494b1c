/*
 * Holds the crypto kit's settings in one shared instance reached through getInstance, grouped into
 * nested sections for the USB key, the hardware module, the signing server, software keystores and
 * certificate checking. Callers fill it through the setters, and CryptService and KeyManageService
 * read it only in their constructors, so settings must be in place before either service is built;
 * later changes do not re-pick their operators. hsmType is compared against the KeyInfo constants
 * to choose the key backend, and useSvs chooses between server-side and local signing.
 */
package com.ralvalor.cryptoappkit.domain.bean;

public class CryptoAppKitProperties {

    /**
     * Created eagerly when the class loads, so every getInstance call returns this same object
     * without any locking.
     */
    private static final CryptoAppKitProperties CRYPTO_APP_KIT_PROPERTIES = new CryptoAppKitProperties();

    public static CryptoAppKitProperties getInstance(){
        return CRYPTO_APP_KIT_PROPERTIES;
    }

    /**
     * Each section starts as an empty default object, so the getters return non-null until a
     * setter stores null.
     */
    private UsbKey usbKey = new UsbKey();
    private Hsm hsm = new Hsm();
    private Svs svs = new Svs();
    private Soft soft = new Soft();
    private CertInfo certInfo = new CertInfo();
    /**
     * Read only when a service is constructed; flipping it afterwards does not affect an existing
     * service.
     */
    private boolean useSvs = false;
    /**
     * Compared against KeyInfo.HSM_TYPE_UKEY (1) and HSM_TYPE_HSM (2). Any other value, including
     * the unset default 0, sends both services down the software-keystore path, which then
     * requires both keystore files to be configured.
     */
    private int hsmType; //1-ukey,2-hsm,3-软实现

    public boolean isUseSvs() {
        return useSvs;
    }

    public void setUseSvs(boolean useSvs) {
        this.useSvs = useSvs;
    }

    public int getHsmType() {
        return hsmType;
    }

    public void setHsmType(int hsmType) {
        this.hsmType = hsmType;
    }

    public UsbKey getUsbKey() {
        return usbKey;
    }

    /**
     * Unlike setSoft, the section setters return the object just stored, so a caller can assign a
     * section and keep configuring it in one expression.
     */
    public UsbKey setUsbKey(UsbKey usbKey) {
        this.usbKey = usbKey;
        return usbKey;
    }

    public Hsm getHsm() {
        return hsm;
    }

    public Hsm setHsm(Hsm hsm) {
        this.hsm = hsm;
        return hsm;
    }

    public Soft getSoft() {
        return soft;
    }

    public void setSoft(Soft soft) {
        this.soft = soft;
    }

    public Svs getSvs() {
        return svs;
    }

    public Svs setSvs(Svs svs) {
        this.svs = svs;
        return svs;
    }

    public CertInfo getCertInfo() {
        return certInfo;
    }

    public CertInfo setCertInfo(CertInfo certInfo) {
        this.certInfo = certInfo;
        return certInfo;
    }

    /**
     * Settings for the USB key backend, chosen when hsmType is 1; the PIN and role start with
     * built-in default values.
     */
    public static class UsbKey{
        private int containerNum;//容器号
        private String usbPin = "111111";//应用PIN
        private int usbRole = 1;

        public int getContainerNum() {
            return containerNum;
        }

        public void setContainerNum(int containerNum) {
            this.containerNum = containerNum;
        }

        public String getUsbPin() {
            return usbPin;
        }

        public void setUsbPin(String usbPin) {
            this.usbPin = usbPin;
        }

        public int getUsbRole() {
            return usbRole;
        }

        public void setUsbRole(int usbRole) {
            this.usbRole = usbRole;
        }
    }

    /**
     * Settings for the hardware module backend, chosen when hsmType is 2; the SDK configuration
     * path and the key-file access code start with fixed defaults.
     */
    public static class Hsm{
        private int exchangeKeyIndex; //公私钥对索引号
        private int signKeyIndex; //签名密钥句柄
        private String appName;
        private String yunHsmSdkConfPath = "/usr/local/yunhsmsdk/conf/yunhsmsdk.conf"; //hsm的sdk的配置文件路径
        private String privateFileAccessPwd = "PRIVATE_FILE_ACCESS_PWD";//hsm中的存放密钥的文件访问授权码
        private String keyPath = "default";

        public String getKeyPath() {
            return keyPath;
        }

        public void setKeyPath(String keyPath) {
            this.keyPath = keyPath;
        }

        public String getPrivateFileAccessPwd() {
            return privateFileAccessPwd;
        }

        public void setPrivateFileAccessPwd(String privateFileAccessPwd) {
            this.privateFileAccessPwd = privateFileAccessPwd;
        }

        public int getExchangeKeyIndex() {
            return exchangeKeyIndex;
        }

        public void setExchangeKeyIndex(int exchangeKeyIndex) {
            this.exchangeKeyIndex = exchangeKeyIndex;
        }

        public int getSignKeyIndex() {
            return signKeyIndex;
        }

        public void setSignKeyIndex(int signKeyIndex) {
            this.signKeyIndex = signKeyIndex;
        }

        public String getYunHsmSdkConfPath() {
            return yunHsmSdkConfPath;
        }

        public void setYunHsmSdkConfPath(String yunHsmSdkConfPath) {
            this.yunHsmSdkConfPath = yunHsmSdkConfPath;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }
    }

    /**
     * Server-side signing settings; CryptService switches to the server operators whenever useSvs
     * is true, whatever hsmType says.
     */
    public static class Svs{
        private int signKeyIndex;
        private String signKeyValue;
        private String svsSdkConfPath = "/usr/local/svssdk/conf/svssdk.conf";
        private String appName;

        public int getSignKeyIndex() {
            return signKeyIndex;
        }

        public void setSignKeyIndex(int signKeyIndex) {
            this.signKeyIndex = signKeyIndex;
        }

        public String getSignKeyValue() {
            return signKeyValue;
        }

        public void setSignKeyValue(String signKeyValue) {
            this.signKeyValue = signKeyValue;
        }

        public String getSvsSdkConfPath() {
            return svsSdkConfPath;
        }

        public void setSvsSdkConfPath(String svsSdkConfPath) {
            this.svsSdkConfPath = svsSdkConfPath;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }
    }

    /**
     * Software keystore settings. When hsmType is neither 1 nor 2, signKeyStoreFile and
     * encKeyStoreFile must both be non-empty, or both service constructors throw
     * CryptOperatorException before any keystore is loaded.
     */
    public static class Soft{
        private String signKeyStoreFile;
        private String signKeyPasswd;
        private String encKeyStoreFile;
        private String encKeyPasswd;
        private String keyPath = "/home/appuser/cryptAppKit";

        public String getSignKeyStoreFile() {
            return signKeyStoreFile;
        }

        public void setSignKeyStoreFile(String signKeyStoreFile) {
            this.signKeyStoreFile = signKeyStoreFile;
        }

        public String getSignKeyPasswd() {
            return signKeyPasswd;
        }

        public void setSignKeyPasswd(String signKeyPasswd) {
            this.signKeyPasswd = signKeyPasswd;
        }

        public String getEncKeyStoreFile() {
            return encKeyStoreFile;
        }

        public void setEncKeyStoreFile(String encKeyStoreFile) {
            this.encKeyStoreFile = encKeyStoreFile;
        }

        public String getEncKeyPasswd() {
            return encKeyPasswd;
        }

        public void setEncKeyPasswd(String encKeyPasswd) {
            this.encKeyPasswd = encKeyPasswd;
        }

        public String getKeyPath() {
            return keyPath;
        }

        public void setKeyPath(String keyPath) {
            this.keyPath = keyPath;
        }
    }

    /**
     * Certificate-checking settings. All of them start null except crlAttrName and the zero
     * certValidityType, so whatever reads them must handle an unset root path, LDAP address, OCSP
     * URL and cache path.
     */
    public static class CertInfo{

        private String rootCertPath;//根证书路径
        private int certValidityType;
        private String ldapIp;//ladp的ip地址
        /**
         * Held as text rather than as a number.
         */
        private String ldapPort;//ladp的端口
        /**
         * Defaults to the standard LDAP attribute name for a certificate revocation list, with the
         * binary transfer option.
         */
        private String crlAttrName = "certificateRevocationList;binary";
        private String crlDn;
        private String ocspUrl;//ocsp查询路径
        private String certChainFilePath;//证书链文件路径
        private String crlFileCachePath;

        public String getRootCertPath() {
            return rootCertPath;
        }

        public void setRootCertPath(String rootCertPath) {
            this.rootCertPath = rootCertPath;
        }

        public int getCertValidityType() {
            return certValidityType;
        }

        public void setCertValidityType(int certValidityType) {
            this.certValidityType = certValidityType;
        }

        public String getLdapIp() {
            return ldapIp;
        }

        public void setLdapIp(String ldapIp) {
            this.ldapIp = ldapIp;
        }

        public String getLdapPort() {
            return ldapPort;
        }

        public void setLdapPort(String ldapPort) {
            this.ldapPort = ldapPort;
        }

        public String getCrlAttrName() {
            return crlAttrName;
        }

        public void setCrlAttrName(String crlAttrName) {
            this.crlAttrName = crlAttrName;
        }

        public String getCrlDn() {
            return crlDn;
        }

        public void setCrlDn(String crlDn) {
            this.crlDn = crlDn;
        }

        public String getOcspUrl() {
            return ocspUrl;
        }

        public void setOcspUrl(String ocspUrl) {
            this.ocspUrl = ocspUrl;
        }

        public String getCertChainFilePath() {
            return certChainFilePath;
        }

        public void setCertChainFilePath(String certChainFilePath) {
            this.certChainFilePath = certChainFilePath;
        }

        public String getCrlFileCachePath() {
            return crlFileCachePath;
        }

        public void setCrlFileCachePath(String crlFileCachePath) {
            this.crlFileCachePath = crlFileCachePath;
        }
    }
}
