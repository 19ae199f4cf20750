/*
 * Stand-in for FTDI's d2xx library (com.ftdi.j2xx, not served): lists the USB devices Android
 * reports (UsbManager) whose vendor/product id pair the library knows, and opens them (when the
 * user has let the app use the device) as FT_Device, which plays the Z1 measuring device behind
 * the FT232H chip.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class D2xxManager {

    public static class D2xxException extends IOException {
        public D2xxException(String message) {
            super(message);
        }
    }

    private static D2xxManager instance;

    /** vendor/product id pairs taken as FTDI devices; FTDI's own FT232H to begin with */
    private final List<int[]> vidPids = new ArrayList<>();
    private final List<UsbDevice> devices = new ArrayList<>();

    private D2xxManager() {
        vidPids.add(new int[]{0x0403, 0x6014});
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (context == null) {
            throw new D2xxException("no context");
        }
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    public synchronized boolean setVIDPID(int vendorId, int productId) {
        if (vendorId == 0 || productId == 0) {
            return false;
        }
        for (int[] pair : vidPids) {
            if (pair[0] == vendorId && pair[1] == productId) {
                return true;
            }
        }
        vidPids.add(new int[]{vendorId, productId});
        return true;
    }

    /** Scans the attached USB devices; returns how many are FTDI devices. */
    public synchronized int createDeviceInfoList(Context context) {
        devices.clear();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int[] pair : vidPids) {
                if (device.getVendorId() == pair[0] && device.getProductId() == pair[1]) {
                    devices.add(device);
                    break;
                }
            }
        }
        return devices.size();
    }

    /** Opens the device of that index in the last list; null if there is none or the app may not open it. */
    public synchronized FT_Device openByIndex(Context context, int index) {
        if (index < 0 || index >= devices.size()
                || !((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(devices.get(index))) {
            return null;
        }
        return new FT_Device();
    }
}
