/*
 * Single temperature reading for a MAC, stamped with the local time at construction, in yyyy-MM-dd
 * HH:mm:ss form. toGson serializes it with keys date, temp1, temp2 and mac.
 */
package com.bravolor.sdk.rtspclient.device;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Temperature {
    public String date;
    public float temp1;
    public float temp2;
    public String mac;

    public Temperature(String mac, float temp1, float temp2){
        this.mac = mac;
        this.temp1 = temp1;
        this.temp2 = temp2;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.date = format.format(new Date());
    }

    public String toGson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
