/*
 * Registry of DeviceInfo objects, keyed by MAC address, in a ConcurrentHashMap. AddDevice inserts
 * or overwrites a whole entry from JSON. UpdateDeviceIP and UpdateDeviceInfo parse JSON the same
 * way but change the stored object in place, each copying a different subset of fields. A device
 * must be added before either update can touch it.
 */
package com.bravolor.sdk.rtspclient.device;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceList implements Serializable {

    private static final long serialVersionUID = 1L;

    private ConcurrentHashMap<String,DeviceInfo> dMap;

    public DeviceList(){
        dMap = new ConcurrentHashMap<String, DeviceInfo>();
    }

    /**
     * Returns the live map rather than a copy, so changes through it act on this registry.
     */
    public ConcurrentHashMap<String, DeviceInfo> List(){
        return dMap;
    }

    /**
     * Returns false for null JSON or a missing MAC. Otherwise it stores the freshly parsed object,
     * replacing any earlier one, so an IP or online flag set earlier is lost unless the new JSON
     * carries it.
     */
    public Boolean AddDevice(String devInfo){
        if(devInfo == null) return false;
        Gson gson = new Gson();
        DeviceInfo deviceInfo = gson.fromJson(devInfo,DeviceInfo.class);
        if(deviceInfo == null  || deviceInfo.DeviceMacAddress() == null) return false;
        if(dMap.containsKey(deviceInfo.DeviceMacAddress())){
            dMap.replace(deviceInfo.DeviceMacAddress(),deviceInfo);
        }else{
            dMap.putIfAbsent(deviceInfo.DeviceMacAddress(),deviceInfo);
        }
        return true;
    }

    public Boolean RemoveDevice(String mac){
        if(mac == null) return false;
        if(dMap.containsKey(mac)){
            dMap.remove(mac);
        }else{
            return false;
        }
        return true;
    }

    /**
     * Copies only the IP from the parsed JSON and marks matching entries online. Returns true
     * whether or not any MAC matched; a JSON object without a MAC matches nothing, because
     * equals(null) is false.
     */
    public Boolean UpdateDeviceIP(String jsonString){
        if(jsonString == null) return false;
        Gson gson = new Gson();
        DeviceInfo deviceInfo = gson.fromJson(jsonString,DeviceInfo.class);
        if(deviceInfo == null) return false;
        if(!List().isEmpty()){
            for(Map.Entry<String, DeviceInfo> entry: List().entrySet()){
                if(entry.getValue().DeviceMacAddress().equals(deviceInfo.DeviceMacAddress())){
                     entry.getValue().setDeviceIP(deviceInfo.DeviceIP());
                     entry.getValue().setOnlineStatus(true);
                }
            }
        }
        return true;
    }

    /**
     * Copies the identity and version fields onto the entry with the same MAC, leaving network,
     * SSID, camera name and record time alone. Keys missing from the JSON still overwrite: an
     * omitted "Model" resets the stored value to "M1E2", and an omitted "Batch" sets it to null.
     */
    public Boolean UpdateDeviceInfo(String jsonString){
        if(jsonString == null) return false;
        System.out.println("...........UpdateDeviceInfo."+jsonString);
        Gson gson = new Gson();
        DeviceInfo deviceInfo = gson.fromJson(jsonString,DeviceInfo.class);
        if(deviceInfo == null) return false;
        if (!List().isEmpty()){
            for (Map.Entry<String, DeviceInfo> entry : List().entrySet()){
                if(entry.getValue().DeviceMacAddress().equals(deviceInfo.DeviceMacAddress())){
                    entry.getValue().setProjectName(deviceInfo.ProjectName());
                    entry.getValue().setModel(deviceInfo.Model());
                    entry.getValue().setID(deviceInfo.ID());
                    entry.getValue().setProductName(deviceInfo.ProductName());
                    entry.getValue().setSoftwareVersion(deviceInfo.SoftwareVersion());
                    entry.getValue().setSystemVersion(deviceInfo.SystemVersion());
                    entry.getValue().setKeyLightFirmwareVersion(deviceInfo.KeyLightFirmwareVersion());
                    entry.getValue().setFPGAVersion(deviceInfo.FPGAVersion());
                    entry.getValue().setHardwareVersion(deviceInfo.HardwareVersion());
                    entry.getValue().setSerialNumber(deviceInfo.SerialNumber());
                    entry.getValue().setBatch(deviceInfo.Batch());
                    entry.getValue().setMTime(deviceInfo.MTime());
                }
            }
        }
        return true;
    }
}
