/*
 * Holds the seven text fields of a usage report, each with a plain getter and setter. No field has
 * a default, so any field that is never set stays null.
 */
package com.bravolor.sdk.entity;

/**
 * A usage report sent after each login.
 */
public class StatisticsInfo {

    private String appType;

    private String userId;

    private String packageName;

    private String appVersion;

    private String imei;

    private String deviceMode;

    /**
     * Plain text with no format enforced here.
     */
    private String loginLocation;

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDeviceMode() {
        return deviceMode;
    }

    public void setDeviceMode(String deviceMode) {
        this.deviceMode = deviceMode;
    }

    public String getLoginLocation() {
        return loginLocation;
    }

    public void setLoginLocation(String loginLocation) {
        this.loginLocation = loginLocation;
    }
}
