/*
 * Plain bean with no logic: each of the four fields has a getter and setter that read or replace
 * it unchanged. versionCode is a primitive int, so an instance with no value set reports 0, while
 * the three strings stay null until set.
 */
package com.bravolor.sdk.entity;

/**
 * The newest app version on the server; downAppUrl is the object key of the APK.
 */
public class AppInfo {

    private int versionCode;

    private String appVersion;

    private String downAppUrl;

    private String upgradeLog;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDownAppUrl() {
        return downAppUrl;
    }

    public void setDownAppUrl(String downAppUrl) {
        this.downAppUrl = downAppUrl;
    }

    public String getUpgradeLog() {
        return upgradeLog;
    }

    public void setUpgradeLog(String upgradeLog) {
        this.upgradeLog = upgradeLog;
    }
}
