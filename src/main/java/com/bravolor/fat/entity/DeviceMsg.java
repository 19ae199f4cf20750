package com.bravolor.fat.entity;

import java.util.Arrays;

/**
 * 设备消息：消息id、设备返回的状态码和内容
 */
public class DeviceMsg {

    private int msgId;
    /**
     * Status from the device: 0 ok, other values as the device sends them; -1 when the command
     * could not be sent.
     */
    private int error;
    private byte[] contentArray;

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public byte[] getContentArray() {
        return contentArray;
    }

    public void setContentArray(byte[] contentArray) {
        this.contentArray = contentArray;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{msgId=" + msgId + ", error=" + error
                + ", content=" + Arrays.toString(contentArray) + "}";
    }
}
