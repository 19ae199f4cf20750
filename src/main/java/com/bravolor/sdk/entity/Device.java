/*
 * Plain bean of five String fields, each with a getter and setter that store or return it
 * unchanged. Each field is null until set, and nothing here checks or trims a value.
 */
package com.bravolor.sdk.entity;

/**
 * A device report: the connected device and the user who uses it.
 */
public class Device {

    private String mac;

    private String sn;

    private String pmode;

    private String softVersion;

    private String userId;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPmode() {
        return pmode;
    }

    public void setPmode(String pmode) {
        this.pmode = pmode;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
