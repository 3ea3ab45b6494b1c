/*
 * Carries the details of one certificate as strings, a string array and two long times, with no
 * logic of its own. Every field has a plain getter and setter that neither check nor copy the
 * value. Unset strings and the array stay null, and unset times stay 0.
 */
package com.ralvalor.cryptoappkit.domain.bean;

/**
 * Certificate details filled by SoftOperatorUtil.getCertDetailInfo. Times are milliseconds since
 * the epoch.
 */
public class CertDetailInfo {

    /**
     * 证书版本，如 V3
     */
    private String version;

    /**
     * 序列号，十六进制
     */
    private String sn;

    /**
     * Stays null until its setter is called; nothing here checks its format.
     */
    private String issuerName;

    /**
     * The example prints this field as the result of getCertDetailInfo.
     */
    private String subjectName;

    /**
     * Stays null until set; its value is independent of subjectName and subjectDn.
     */
    private String subjectCn;

    /**
     * Stays 0 until set, since a long field has no null.
     */
    private long startTime;

    /**
     * Stays 0 until set; nothing checks that it is after startTime.
     */
    private long endTime;

    /**
     * Stays null until set.
     */
    private String sigAlgName;

    /**
     * Held separately from subjectName; nothing here keeps the two in step.
     */
    private String subjectDn;

    /**
     * 公钥，Base64格式
     */
    private String publicKey;

    /**
     * Stays null until set.
     */
    private String sigAlgParams;

    /**
     * 使用者密钥标识扩展，十六进制
     */
    private String keyIdentify;

    /**
     * The array reference is stored as given, so it is shared with whoever set it and whoever
     * reads it.
     */
    private String[] keyUsage;

    /**
     * SHA-256指纹，十六进制
     */
    private String thumbprint;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectCn() {
        return subjectCn;
    }

    public void setSubjectCn(String subjectCn) {
        this.subjectCn = subjectCn;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getSigAlgName() {
        return sigAlgName;
    }

    public void setSigAlgName(String sigAlgName) {
        this.sigAlgName = sigAlgName;
    }

    public String getSubjectDn() {
        return subjectDn;
    }

    public void setSubjectDn(String subjectDn) {
        this.subjectDn = subjectDn;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getSigAlgParams() {
        return sigAlgParams;
    }

    public void setSigAlgParams(String sigAlgParams) {
        this.sigAlgParams = sigAlgParams;
    }

    public String getKeyIdentify() {
        return keyIdentify;
    }

    public void setKeyIdentify(String keyIdentify) {
        this.keyIdentify = keyIdentify;
    }

    public String[] getKeyUsage() {
        // Returns the stored array itself, so changing its elements changes this object too.
        return keyUsage;
    }

    public void setKeyUsage(String[] keyUsage) {
        // No copy is made; later changes to the caller's array show through the getter.
        this.keyUsage = keyUsage;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }
}
