/*
 * Firmware version reply carrying a version number and a compile time; toString prints both with
 * the inherited error code.
 */
package com.bravolor.fat.entity;

/**
 * 设备固件版本应答(4272)：版本(十分之一，23 即 V2.3)和编译时间
 */
public class VersionMsg extends DeviceMsg {

    /**
     * -1 marks that no version has been set; a reply's value replaces it.
     */
    private int version = -1;
    private String compileTime;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getCompileTime() {
        return compileTime;
    }

    public void setCompileTime(String compileTime) {
        this.compileTime = compileTime;
    }

    @Override
    public String toString() {
        return "VersionMsg{version=" + version + ", compileTime=" + compileTime + ", error=" + getError() + "}";
    }
}
