/*
 * Serializable holder for a Bluetooth device's name, address, connection flag and icon, with plain
 * accessors and no logic.
 */
package com.bravolor.fat.entity;

import java.io.Serializable;

/**
 * 蓝牙设备
 */
public class BLEDevice implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String address;
    private boolean conntect;
    private int icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isConntect() {
        return conntect;
    }

    public void setConntect(boolean conntect) {
        this.conntect = conntect;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
