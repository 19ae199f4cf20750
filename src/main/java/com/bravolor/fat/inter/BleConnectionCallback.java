/*
 * Reports Bluetooth connection state changes and connection failures to the code driving the link.
 */
package com.bravolor.fat.inter;

/**
 * 蓝牙连接状态回调
 */
public interface BleConnectionCallback {

    void onConnectionStateChange(int status, int newState);

    void onFail(int code);
}
