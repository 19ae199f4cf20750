/*
 * Reply holding the device's flash id string; toString prints that id together with the inherited
 * error code.
 */
package com.bravolor.fat.entity;

/**
 * 设备 flash id (序列号) 应答
 */
public class FlashMsg extends DeviceMsg {

    private String flashId;

    public String getFlashId() {
        return flashId;
    }

    public void setFlashId(String flashId) {
        this.flashId = flashId;
    }

    @Override
    public String toString() {
        return "FlashMsg{flashId=" + flashId + ", error=" + getError() + "}";
    }
}
