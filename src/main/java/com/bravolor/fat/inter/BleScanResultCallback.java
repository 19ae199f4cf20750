/*
 * Reports scan start, end and failure, and each found device with its signal strength and
 * advertisement bytes.
 */
package com.bravolor.fat.inter;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙扫描回调
 */
public interface BleScanResultCallback {

    void start();

    void end();

    void fail(int code, String msg);

    void onFindDevice(BluetoothDevice device, int rssi, byte[] scanRecord);
}
