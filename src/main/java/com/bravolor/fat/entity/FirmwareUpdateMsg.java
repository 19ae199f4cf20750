/*
 * Firmware update message bound to BravolorDeviceManager.MSG_FIRMWARE. The sending side fills in
 * the packet flag and the data, and a reply carries the progress percent.
 */
package com.bravolor.fat.entity;

import com.bravolor.fat.manager.BravolorDeviceManager;

/**
 * 固件升级消息(4277)：发送时带包标志(16 首包, 0 中间包, 1 末包)和包数据，设备回复时带进度
 */
public class FirmwareUpdateMsg extends DeviceMsg {

    private byte firmwareFlag;
    private int percent;

    public FirmwareUpdateMsg() {
        setMsgId(BravolorDeviceManager.MSG_FIRMWARE);
    }

    public byte getFirmwareFlag() {
        return firmwareFlag;
    }

    public void setFirmwareFlag(byte firmwareFlag) {
        this.firmwareFlag = firmwareFlag;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
