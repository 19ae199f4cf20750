/*
 * Carries one firmware description as plain fields with getters and setters, and derives one value
 * from them. getLocalFirmwareFile builds a File from localFirmwarePath. FirmwareDownService writes
 * the downloaded zip to that File and passes this same object back when the download finishes.
 */
package com.bravolor.sdk.entity;

import java.io.File;
import java.util.Date;

/**
 * The newest firmware of a device type. hashCode holds the SHA-1 of the zip, downFirmwareUrl its object
 * key; localFirmwarePath is where the zip is kept on this phone.
 */
public class FirmwareInfo {

    private String firmwareName;

    private String firmwareMode;

    /**
     * A primitive int, so it reads 0 until it is set.
     */
    private int versionCode;

    private String versionName;

    private String log;

    /**
     * A String with its own getHashCode getter. It does not override Object.hashCode(), so
     * hash-based collections ignore it.
     */
    private String hashCode;

    private String firmwareDesc;

    private String downFirmwareUrl;

    private Date createTime;

    private String localFirmwarePath;

    /**
     * A primitive boolean, so it starts as false.
     */
    private boolean downLoad;

    /**
     * The downloaded zip, or null before a local path is set.
     */
    public File getLocalFirmwareFile() {
        // Builds a new File on every call without checking that the file exists. The path must be
        // set before a download succeeds, because FirmwareDownService opens this File for writing.
        return localFirmwarePath == null ? null : new File(localFirmwarePath);
    }

    public String getFirmwareName() {
        return firmwareName;
    }

    public void setFirmwareName(String firmwareName) {
        this.firmwareName = firmwareName;
    }

    public String getFirmwareMode() {
        return firmwareMode;
    }

    public void setFirmwareMode(String firmwareMode) {
        this.firmwareMode = firmwareMode;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public String getFirmwareDesc() {
        return firmwareDesc;
    }

    public void setFirmwareDesc(String firmwareDesc) {
        this.firmwareDesc = firmwareDesc;
    }

    public String getDownFirmwareUrl() {
        return downFirmwareUrl;
    }

    public void setDownFirmwareUrl(String downFirmwareUrl) {
        this.downFirmwareUrl = downFirmwareUrl;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLocalFirmwarePath() {
        return localFirmwarePath;
    }

    public void setLocalFirmwarePath(String localFirmwarePath) {
        this.localFirmwarePath = localFirmwarePath;
    }

    public boolean isDownLoad() {
        return downLoad;
    }

    public void setDownLoad(boolean downLoad) {
        this.downLoad = downLoad;
    }
}
