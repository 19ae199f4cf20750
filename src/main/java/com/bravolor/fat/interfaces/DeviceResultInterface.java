package com.bravolor.fat.interfaces;

/**
 * 设备指令结果回调，在主线程回调；失败时 msg 也不为 null
 */
public interface DeviceResultInterface<T> {

    void result(boolean success, T msg);
}
