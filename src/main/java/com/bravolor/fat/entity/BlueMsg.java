/*
 * Describes one Bluetooth message, and getProtocolBytes() turns it into a frame: two header bytes,
 * two id bytes, two length bytes, then the payload, with every number written high byte first. The
 * payload is taken from content if it is set, else from value, else it is empty.
 */
package com.bravolor.fat.entity;

/**
 * 蓝牙消息。协议帧：0x23E4(2字节) + 消息id(2字节) + 长度(2字节) + 内容，高字节在前
 */
public class BlueMsg {

    public static final int HEADER = 0x23E4;

    private int msgId;
    private byte[] content;
    /**
     * 0 until set: a device reply sets it (0xFE for the device's 0), a local message sets 8.
     */
    private int errorCode;
    /**
     * -1: no value to send.
     */
    private int value = -1;
    private int imageState;
    private int frameNum;

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getImageState() {
        return imageState;
    }

    public void setImageState(int imageState) {
        this.imageState = imageState;
    }

    public void setFrameNum(int frameNum) {
        this.frameNum = frameNum;
    }

    /**
     * 发送给设备的字节：内容优先，没有内容时发送 4 字节的值，值为 -1 时只发送帧头
     */
    public byte[] getProtocolBytes() {
        byte[] payload;
        if (content != null) {
            payload = content;
        } else if (value != -1) {
            // Big-endian split of value, e.g. 0x01020304 becomes the bytes 01 02 03 04.
            payload = new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
        } else {
            payload = new byte[0];
        }
        // Six bytes of header, id and length come before the payload; an empty payload gives a
        // six-byte frame whose length field is 0.
        byte[] bytes = new byte[6 + payload.length];
        bytes[0] = (byte) (HEADER >> 8);
        bytes[1] = (byte) HEADER;
        // Only the low 16 bits of msgId are written.
        bytes[2] = (byte) (msgId >> 8);
        bytes[3] = (byte) msgId;
        // For the 4-byte value payload this writes 00 04.
        bytes[4] = (byte) (payload.length >> 8);
        bytes[5] = (byte) payload.length;
        System.arraycopy(payload, 0, bytes, 6, payload.length);
        return bytes;
    }
}
