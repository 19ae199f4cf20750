/*
 * Carries one image frame message. The constructor fixes the id to
 * BravolorDeviceManager.MSG_IMAGE, the state starts as RUN and the transport as BLE until they are
 * set. After a measurement the fat thickness and the measured line array are attached, and
 * getMaxValue and getMinValue summarise that array.
 */
package com.bravolor.fat.entity;

import android.graphics.Bitmap;

import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.utils.ArrayUtil;

/**
 * 图像消息(4261)：一条扫描线，扫描状态和当前图像；测量后带上脂肪厚度和测量线数组
 */
public class BitmapMsg extends DeviceMsg {

    public enum State {
        /**
         * New messages start as RUN; START and END are only present when set explicitly.
         */
        START, RUN, END
    }

    /**
     * The transport that delivered the frame; its name is stored with the record.
     */
    public enum ProtocolType {
        OTG, BLE
    }

    private State state = State.RUN;
    private ProtocolType protocolType = ProtocolType.BLE;
    private Bitmap bitmap;
    private float fatThickness;
    private int[] array;

    public BitmapMsg() {
        setMsgId(BravolorDeviceManager.MSG_IMAGE);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public float getFatThickness() {
        return fatThickness;
    }

    public void setFatThickness(float fatThickness) {
        this.fatThickness = fatThickness;
    }

    public int[] getArray() {
        return array;
    }

    public void setArray(int[] array) {
        this.array = array;
    }

    public int getMaxValue() {
        // A null array gives 0 without calling ArrayUtil, so callers get 0 before a measurement
        // has set the array.
        return array == null ? 0 : ArrayUtil.getMaxValue(array);
    }

    public int getMinValue() {
        return array == null ? 0 : ArrayUtil.getMinValue(array);
    }

    @Override
    public String toString() {
        // Only state, thickness and transport are printed; the bitmap and the array are left out.
        return "BitmapMsg{state=" + state + ", fatThickness=" + fatThickness + ", protocolType=" + protocolType + "}";
    }
}
