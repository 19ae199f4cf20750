package com.bravolor.sdk.manager;

import android.graphics.Bitmap;

/**
 * The SDK's view of the connected Wi-Fi device: its identity, its address and the last image
 * rendered for it. The fat app drives its device through its own manager, so here no device
 * connects and the identity stays unknown (null).
 */
public class BravolorDeviceManager {

    private static final BravolorDeviceManager instance = new BravolorDeviceManager();

    private String deviceMac;
    private String deviceSn;
    private String deviceMode;
    private String deviceIdentification;
    private String deviceIp;
    private boolean connected;
    private Bitmap imageData;

    public static BravolorDeviceManager getInstance() {
        return instance;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public String getDeviceMode() {
        return deviceMode;
    }

    public String getDeviceIdentification() {
        return deviceIdentification;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Keeps the newest image rendered for the device.
     */
    public void receiveImageData(Bitmap bitmap) {
        imageData = bitmap;
    }
}
