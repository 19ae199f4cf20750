/*
 * Status snapshot of one device: command, MAC, two temperatures, battery and adapter strings. It
 * is stamped with the local time when constructed and turned into JSON by toGson, whose keys are
 * the public field names.
 */
package com.bravolor.sdk.rtspclient.device;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceState implements Serializable {
    public String cmd;
    public String mac;
    public String date;
    public float temp1;
    public float temp2;
    public String battery;
    public String adapter;
    public String battery_full;

    public DeviceState(String cmd,
                       String mac,
                       String temp1,
                       String temp2,
                       String battery,
                       String adapter,
                       String battery_full){
        this.cmd = cmd;
        this.mac = mac;
        // Local time in the default time zone, for example "2000-01-31 14:05:09".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.date = format.format(new Date());

        // Null or empty temperature text becomes 0, so parseFloat only fails on non-numeric text,
        // where it throws NumberFormatException. For example, "36.5" gives 36.5f.
        if(temp1 == null || temp1.equals("")){
            temp1 = "0";
        }
        if(temp2 == null || temp2.equals("")){
            temp2 = "0";
        }

        this.temp1 = Float.parseFloat(temp1);
        this.temp2 = Float.parseFloat(temp2);
        this.battery = battery;
        this.adapter = adapter;
        this.battery_full = battery_full;
    }

    /**
     * Leaves every field null or zero; no date is stamped.
     */
    public DeviceState(){

    }

    public String toGson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
