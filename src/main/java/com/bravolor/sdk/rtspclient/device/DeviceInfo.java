/*
 * Mutable, serializable record of one camera device: identity and version strings, MAC address,
 * network state (IP, online flag, SSID and key, access-point flag), camera name and a record time.
 * DeviceList fills instances from JSON with Gson, which matches JSON keys to these field names
 * exactly, such as "DeviceMacAddress" or "SSIDKey". Each setter stores its argument unchanged, and
 * each getter returns the field as is.
 */
package com.bravolor.sdk.rtspclient.device;

import java.io.Serializable;
import java.sql.Time;

public class DeviceInfo implements Serializable
{
    /**
     * Gson builds the object through the implicit no-arg constructor, so these initial values
     * apply to any key the JSON leaves out. For example, JSON without "Project" still yields "M1"
     * here, while an omitted "SoftwareVersion" stays null.
     */
    private String Project = "M1";
    private String Model = "M1E2";
    private String ID = "xxxxxx";
    private String ProductName = "Fetal Camera M1";
    private String SoftwareVersion;
    private String SystemVersion;
    private String KeyLightFirmwareVersion;
    private String FPGAVersion;
    private String HardwareVersion = "2";
    private String SerialNumber;
    private String Batch;
    private String MTime;
    private String DeviceMacAddress;

    /**
     * Boxed Boolean, so a caller can set it to null through setOnlineStatus;
     * DeviceList.UpdateDeviceIP sets it to true.
     */
    private Boolean isOnline = false;
    private String DeviceIP;

    private String SSID;
    private String SSIDKey;
    private Boolean isAP = false;

    /**
     * Stored by setRecordTme and read back by RecordTime.
     */
    private Time rTime;
    private String CameraName;

    public void setProjectName(String _project){
        Project = _project;
    }

    public void setModel(String _model){
        Model = _model;
    }

    public void setID(String _id){
        ID = _id;
    }

    public void setProductName(String _name){
        ProductName = _name;
    }

    public void setSoftwareVersion(String _version){
        SoftwareVersion = _version;
    }

    public void setSystemVersion(String _version){
        SystemVersion = _version;
    }

    public void setKeyLightFirmwareVersion(String _version){
        KeyLightFirmwareVersion = _version;
    }

    public void setFPGAVersion(String _version){
        FPGAVersion = _version;
    }

    public void setHardwareVersion(String _version){
        HardwareVersion = _version;
    }

    public void setSerialNumber(String _num){
        SerialNumber = _num;
    }

    public void setBatch(String _batch){
        Batch = _batch;
    }

    public void setMTime(String _mtime){
        MTime = _mtime;
    }

    public void setDeviceMacAddress(String _macAddr){
        DeviceMacAddress = _macAddr;
    }

    public void setOnlineStatus(Boolean _sta){
        isOnline = _sta;
    }

    public void setDeviceIP(String _ip){
        DeviceIP = _ip;
    }

    public void setSSID(String _ssid){
        SSID = _ssid;
    }

    public void setSSIDKey(String _key){
        SSIDKey = _key;
    }

    public void setAPMode(Boolean _sta){
        isAP = _sta;
    }

    public void setCameraName(String _cameraName){
        CameraName = _cameraName;
    }

    public void setRecordTme(Time _time){
        rTime = _time;
    }

    /**
     * Getters carry the bare field name with no "get" prefix; callers such as DeviceList rely on
     * these exact names.
     */
    public  String ProjectName(){
        return  Project;
    }

    public String Model(){
        return Model;
    }

    public String ID(){
        return ID;
    }

    public String ProductName(){
        return ProductName;
    }

    public String SoftwareVersion(){
        return SoftwareVersion;
    }

    public String SystemVersion(){
        return SystemVersion;
    }

    public String KeyLightFirmwareVersion(){
        return KeyLightFirmwareVersion;
    }

    public String FPGAVersion(){
        return FPGAVersion;
    }

    public String HardwareVersion(){
        return HardwareVersion;
    }

    public String SerialNumber(){
        return SerialNumber;
    }

    public String Batch(){
        return Batch;
    }

    public String MTime(){
        return MTime;
    }

    public String DeviceMacAddress(){
        return DeviceMacAddress;
    }

    public Boolean OnlineStatus(){
        return isOnline;
    }

    public String DeviceIP(){
        return DeviceIP;
    }

    public String SSID(){
        return SSID;
    }

    public String SSIDKey(){
        return SSIDKey;
    }

    public Boolean isAP(){
        return isAP;
    }

    public String CameraName(){return CameraName;};

    public Time RecordTime(){return rTime;}
};
