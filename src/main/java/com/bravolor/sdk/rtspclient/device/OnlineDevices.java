/*
 * Plain holder for one device seen online (MAC, IP, serial string, time), with toString for
 * readable logging.
 */
package com.bravolor.sdk.rtspclient.device;

import java.util.Date;

public class OnlineDevices {
    public String mac;
    public String ip;
    public String sn;
    public Date time;

    @Override
    public String toString() {
        return "OnlineDevices{" +
                "mac='" + mac + '\'' +
                ", ip='" + ip + '\'' +
                ", sn='" + sn + '\'' +
                ", time=" + time +
                '}';
    }
}
