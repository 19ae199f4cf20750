/*
 * Reports service discovery, each message read from the device, and the outcome of writes on the
 * Bluetooth link.
 */
package com.bravolor.fat.inter;

import com.bravolor.fat.entity.BlueMsg;

/**
 * 蓝牙读写回调
 */
public interface BleReadOrWriteCallback {

    void onDiscoverServicesFail(int status);

    void onServicesDiscovered(int status);

    void onReadMessage(BlueMsg msg);

    void onWriteFail(int status);

    void onWriteSuccess();
}
