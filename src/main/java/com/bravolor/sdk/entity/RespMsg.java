package com.bravolor.sdk.entity;

/**
 * The server's answer: errorcode 0 is success, negative values are errors; data is plain text or
 * JSON text.
 */
public class RespMsg {

    private int errorcode;

    private String data;

    public int getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
