/*
 * Tracks firmware for the connected device: it keeps the device's current firmware description and
 * the latest online FirmwareInfo in memory and in the "firmware_cache" SharedPreferences, asks the
 * cloud for new firmware, decides whether an upgrade is needed, downloads it through
 * FirmwareDownService and uploads a file to the device over FTP. The usual path is
 * synFirmwareInfo, then the cloud callback onSuccess or onFailure, then checkFirmwareInfo, then
 * checkDeviceVersion. When an upgrade is needed, a worker thread hashes the local file, flags
 * onlineFirmwareInfo and posts it on EventBus, and eventResult passes it on to the registered
 * FirmwareDownInterface on the main thread. Register that interface before calling
 * downLoadFirmware, which calls it without a null check.
 */
package com.bravolor.sdk.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.FirmwareInfo;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.service.FirmwareDownService;
import com.bravolor.sdk.util.FtpUtil;
import com.bravolor.sdk.util.JsonUtil;
import com.bravolor.sdk.util.MD5Utils;
import com.bravolor.sdk.util.NetUtil;
import com.bravolor.sdk.util.ThreadUtils;
import org.xutils.x;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>固件管理类</p>
 */
public class BravolorFirmwareManager implements RequestResultInterface {

    /** 本地固件管理 */
    private FirmwareDownInterface firmwareDownInterface;

    /** 若设备有升级可以，则描述格式为：model: filename */
    public Map<String/*filename*/,String/*model*/> needUpgradeFirmware = new HashMap<>();
    /** Sharepreferences key */
    private static final String DATA_FIRMWARE_CUR_DEVICE_KEY = "firmware_cur_device_desc";
    /**
     * Key under which the latest online FirmwareInfo is stored as Gson JSON.
     */
    private static final String DATA_FIRMWARE_CUR_ONLINE_KEY = "firmware_cur_online_desc";

    /** 单例变量 */
    private static BravolorFirmwareManager firmwareServiceManager;
    /**
     * Lock used only while creating the singleton.
     */
    private static Object obj = new Object();

    /** 设备当前固件信息 */
    private String deviceFirmwareDesc;
    /** 最新固件信息 */
    private FirmwareInfo onlineFirmwareInfo;
    /**
     * Holds the most recently started download task so cancelFirmwareDownService can stop it; each
     * new download replaces it.
     */
    private FirmwareDownService firmwareDownService = null;
    private Gson gson = new Gson();

    /**
     * Opened in the constructor and used for both cache keys.
     */
    private SharedPreferences sharedPreferences = null;


    public FirmwareInfo getOnlineFirmwareInfo() {
        return onlineFirmwareInfo;
    }

    /**
     * 将构造函数私有化，防止外部和子类去实例化该对象，从而达到单例的效果
     */
    private BravolorFirmwareManager() {

        // Registering here lets eventResult receive the FirmwareInfo posts made by
        // checkFirmwareInfo's worker threads.
        EventBus.getDefault().register(this);
        sharedPreferences = x.app().getSharedPreferences("firmware_cache", Context.MODE_PRIVATE);
        // 从文件中读取设备信息
        deviceFirmwareDesc = sharedPreferences.getString(DATA_FIRMWARE_CUR_DEVICE_KEY,null);

        try {

            // The cached online info is parsed only if it is present; an IOException while parsing
            // leaves onlineFirmwareInfo null.
            if(sharedPreferences.getString(DATA_FIRMWARE_CUR_ONLINE_KEY,null)!=null) {
                onlineFirmwareInfo = JsonUtil.getBean(FirmwareInfo.class, sharedPreferences.getString(DATA_FIRMWARE_CUR_ONLINE_KEY, null));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // 初始化文件
        initDirectory();

    }

    /**
     * 返回固件管理实例的公共方法
     * @return 固件管理实例
     */
    public static BravolorFirmwareManager getInstance() {
        // Double-checked creation: the lock is taken only while the instance is still missing.
        if (firmwareServiceManager == null) {
            synchronized (obj) {
                if (firmwareServiceManager == null) {
                    firmwareServiceManager = new BravolorFirmwareManager();
                }
            }
        }
        return firmwareServiceManager;
    }

    /**
     * <p> 初始化文件目录 </p>
     */
    public void initDirectory(){

        // The base path goes into a static SdkManager field, which onSuccess and
        // synOnlineVersionInfo read to build local firmware paths; mkdir creates only the last
        // directory level.
        SdkManager.firmwareDirectoryBasePath = x.app().getExternalCacheDir() + "/firmware";
        File directory = new File(SdkManager.firmwareDirectoryBasePath);
        if (!directory.exists()){
            directory.mkdir();
        }

    }

    /**
     *   <p> 注册固件下载事件 </p>
     */
    public void registerFirmwareDownInterface(FirmwareDownInterface firmwareInterface){
        // Only one listener is held, so a new registration replaces the old one.
        firmwareDownInterface = firmwareInterface;
    }


    /**
     *  <p> 固件下载管理接口 </p>
     *  @param  firmwareInfo 固件信息
     */
    public void downLoadFirmware(final FirmwareInfo firmwareInfo){

        if(firmwareInfo == null){
            return;
        }

        // The local file's SHA-1 is compared case-insensitively with the published hash; a match
        // reports the firmware as ready at once, without using the network.
        File file = firmwareInfo.getLocalFirmwareFile();
        String etag = MD5Utils.getFileSHA1(file);

        if(etag != null && etag.equalsIgnoreCase(firmwareInfo.getHashCode())){
           firmwareDownInterface.onFirmwareResult(true,firmwareInfo);
        }else {

            // The network is checked only when the file is missing or its hash differs.
            if(!NetUtil.isNetworkAvailable()){
                firmwareDownInterface.onError("Network is invalid");
                return;
            }

            // 启动Service
            firmwareDownService = new FirmwareDownService(firmwareInfo, firmwareDownInterface );
            // The download runs on the ThreadUtils executor and reports progress and errors
            // through firmwareDownInterface.
            ThreadUtils.execute(firmwareDownService);

        }
    }

    /**
     * <p> 停止下载固件 </p>
     */
    public void cancelFirmwareDownService(){

        // Does nothing if no download has been started.
        if(firmwareDownService != null){
            firmwareDownService.cancelDownFile();
        }
    }


    /**
     * <p> 获取最新的固件信息 </p>
     */
    public void checkFirmwareInfo(final FirmwareInfo firmwareInfo){



        // A non-null result is cached first, even when no listener is registered.
        if(firmwareInfo != null ){

            //刷新最新版本信息
            saveOnlineFirmwareInfo(firmwareInfo);

            //回调刷新的主界面需要判断是否需要升级
            if(firmwareDownInterface == null){
                return;
            }

            // When an upgrade is needed, the file is hashed on a new thread, and the result comes
            // back through EventBus to eventResult on the main thread.
            if(checkDeviceVersion(firmwareInfo,deviceFirmwareDesc)){
                //检查是否下载
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String etag = MD5Utils.getFileSHA1(firmwareInfo.getLocalFirmwareFile());
                        // isDownLoad is true only when the hash is non-null and appears as a
                        // case-sensitive substring of the hash code.
                        boolean isDownLoad = !(etag == null || !firmwareInfo.getHashCode().contains(etag));
                        // onlineFirmwareInfo is the same object as firmwareInfo here, because
                        // saveOnlineFirmwareInfo has just stored it.
                        onlineFirmwareInfo.setDownLoad(isDownLoad);
                        EventBus.getDefault().post(onlineFirmwareInfo);
                    }
                }).start();
            }else{
                // When no upgrade is needed, the listener gets (true, null).
                firmwareDownInterface.onFirmwareResult(true,null);
            }

        }else {

            if(firmwareDownInterface == null){
                return;
            }

            // This is the offline or failed-query path, so it falls back on the cached online
            // info, if there is any.
            if(onlineFirmwareInfo != null && checkDeviceVersion(onlineFirmwareInfo,deviceFirmwareDesc)){

                //检查是否下载
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String etag = MD5Utils.getFileSHA1(onlineFirmwareInfo.getLocalFirmwareFile());
                        boolean isDownLoad = !(etag == null || !onlineFirmwareInfo.getHashCode().contains(etag));
                        onlineFirmwareInfo.setDownLoad(isDownLoad);
                        EventBus.getDefault().post(onlineFirmwareInfo);
                    }
                }).start();
            }else{
                firmwareDownInterface.onFirmwareResult(true,null);
            }

        }
    }

    /**
     * MainThread mode delivers the result on the UI thread, whichever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void eventResult(FirmwareInfo firmwareInfo) {
        // The event parameter is ignored; the flag and info are read from the shared
        // onlineFirmwareInfo, which is the object that was posted.
        firmwareDownInterface.onFirmwareResult(onlineFirmwareInfo.isDownLoad(),onlineFirmwareInfo);
    }

    /**
     * Set by startUploadFirmware and closed by destroy.
     */
    FtpUtil ftpUtil = null;

    /**
     * <p> 开始上传固件 </p>
     * @param uploadProgressListener 固件回调
     */
    public void startUploadFirmware(final File firmwareFile,final FtpUtil.UploadProgressListener uploadProgressListener){

        // The connection is checked on the caller's thread; when the device is not connected,
        // onError(-2) is called synchronously.
        if(BravolorDeviceManager.getInstance().isConnected()){
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        // Connects to the device's IP and uploads to the root path "/"; an
                        // IOException is reported as ERROR_IO from the worker thread.
                        ftpUtil = new FtpUtil(BravolorDeviceManager.getInstance().getDeviceIp());
                        ftpUtil.uploadSingleFile(firmwareFile, "/", uploadProgressListener);

                    } catch (IOException e) {
                        e.printStackTrace();
                        uploadProgressListener.onError(FtpUtil.ERROR_IO);
                    }
                }
            }).start();

        }else {
            uploadProgressListener.onError(-2);
        }



    }

    /**
     * <p> 销毁FTP连接 </p>
     */
    public void destroy(){

        // Closing runs on a background thread because it does network I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ftpUtil != null){
                    try {
                        ftpUtil.closeConnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();


    }


    /**
     * <p> 与云端同步固件信息 </p>
     */
    public void  synFirmwareInfo(){

        // Online, the query uses this object as its callback, so the result arrives in onSuccess
        // or onFailure; offline, the decision falls back on the cached info.
        if(NetUtil.isNetworkAvailable()){
            BravolorCloudManager.getInstance().queryFirmwareInfo(BravolorDeviceManager.getInstance().getDeviceMode(),
                    BravolorDeviceManager.getInstance().getDeviceIdentification(),this);
        }else{
            checkFirmwareInfo(null);
        }



    }
    /**
     * Same as the overload below, with no caller callback.
     */
    public void synOnlineVersionInfo(){
        synOnlineVersionInfo(null);
    }

    /**
     * Unlike synFirmwareInfo, this skips the network check and the upgrade decision and only
     * refreshes the cache; the caller's callback is forwarded in both outcomes, even when parsing
     * fails.
     */
    public void synOnlineVersionInfo(final RequestResultInterface requestResultInterface) {
        BravolorCloudManager.getInstance().queryFirmwareInfo(BravolorDeviceManager.getInstance().getDeviceMode(),
                BravolorDeviceManager.getInstance().getDeviceIdentification(), new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg respMsg) {
                        // Only error code 0 updates the cache; other codes leave it as it is.
                        if(respMsg.getErrorcode() == 0){
                            try {
                                // The local path is the base path plus the hash plus
                                // "_update.zip", so hash "ab12" gives
                                // ".../firmware/ab12_update.zip", tying each file to its hash.
                                FirmwareInfo bean = JsonUtil.getBean(FirmwareInfo.class, respMsg.getData());
                                // 创建本地信息
                                bean.setLocalFirmwarePath(SdkManager.firmwareDirectoryBasePath+"/"+bean.getHashCode()+"_update.zip");

                                saveOnlineFirmwareInfo(bean);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }


                        if(requestResultInterface != null ) requestResultInterface.onSuccess(respMsg);
                    }

                    @Override
                    public void onFailure(String errrorMsg) {
                        if(requestResultInterface != null ) requestResultInterface.onFailure(errrorMsg);
                    }
                });
    }

    /**
     * Callback for synFirmwareInfo. A nonzero code clears the cache, so checkFirmwareInfo(null)
     * then reports (true, null); a parse IOException reports nothing to the listener.
     */
    @Override
    public void onSuccess(RespMsg respMsg) {

        try {
            if(respMsg.getErrorcode() == 0) {
                FirmwareInfo bean = JsonUtil.getBean(FirmwareInfo.class, respMsg.getData());
                bean.setLocalFirmwarePath(SdkManager.firmwareDirectoryBasePath+"/"+bean.getHashCode()+"_update.zip");
                checkFirmwareInfo(bean);
            }else {
                saveOnlineFirmwareInfo(null);
                checkFirmwareInfo(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(String errrorMsg) {
        // On a failed query, the decision is made from the cached info.
        checkFirmwareInfo(null);
    }

    /**
     * <p> 固件下载回调接口 </p>
     */
    public interface FirmwareDownInterface{

        /**
         *  <p> 固件下载进度 </p>
         */
        void onDownloading(int progress,long speed,long size);

        /**
         * <p> 固件版本的管理 </p>
         * @param firmwareInfo 固件信息
         */
        void onFirmwareResult(boolean isSync, FirmwareInfo firmwareInfo);

        /**
         * <p> 下载错误信息 </p>
         * @param msg 错误信息
         */
        void onError(String msg);
    }

    /**
     * <p> 获取设备当前固件信息 </p>
     * @return 固件信息
     */
    public String getDeviceFirmwareDesc(){
        return deviceFirmwareDesc;
    }

    /**
     * <p> 获取设备当前版本 </p>
     * @return 固件版本号
     */
    public String getSimpleDeviceVersion(){

        // Returns null when no description is stored, and "" when the JSON is invalid or lacks
        // "software-main-version".
        if(deviceFirmwareDesc == null)  return null;

        try {
            JSONObject deviceFirmwareDescJson = new JSONObject(deviceFirmwareDesc);

            return deviceFirmwareDescJson.getString("software-main-version");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }
    /**
     * <p> 存储设备版本信息 </p>
     */
    public void saveDeviceFirmwareDesc(String deviceFirmwareDesc){
        // Memory and preferences are updated together; commit writes synchronously.
        this.deviceFirmwareDesc = deviceFirmwareDesc;

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(DATA_FIRMWARE_CUR_DEVICE_KEY,this.deviceFirmwareDesc);
        edit.commit();
    }

    /**
     * <p> 存储最新固件的信息对象 </p>
     * @param onlineFirmwareInfo 最新固件信息
     */
    public void saveOnlineFirmwareInfo(FirmwareInfo onlineFirmwareInfo) {

        // A null argument removes the cached key; otherwise createTime is cleared before
        // serializing, and this also changes the caller's object, since it is the same reference.
        this.onlineFirmwareInfo = onlineFirmwareInfo;

        SharedPreferences.Editor edit = sharedPreferences.edit();

        if(this.onlineFirmwareInfo != null ){
            this.onlineFirmwareInfo.setCreateTime(null);
            edit.putString(DATA_FIRMWARE_CUR_ONLINE_KEY,gson.toJson(this.onlineFirmwareInfo));
        }else {
            edit.remove(DATA_FIRMWARE_CUR_ONLINE_KEY);
        }

        edit.commit();
    }
    public Map<String,String> getNeedUpgradeFirmware(){
        return needUpgradeFirmware;
    }

    /**
     * Uses the cached online info and the stored device description.
     */
    public boolean isNeedUpgrade(){
        return checkDeviceVersion(onlineFirmwareInfo,getDeviceFirmwareDesc());

    }

    /**
     * <p> 根据设备的版本与最新的固件进行比较，看看是否需要进行升级 </p>
     * @return 版本更新信息
     */
    public boolean checkDeviceVersion(FirmwareInfo firmwareInfo,String deviceFirmwareDescStr){

        //判断deviceFirmwareName是否匹配当前硬件型号
        if(firmwareInfo == null  ) return false;

        // An upgrade is considered only when the description is present and the firmware mode and
        // name match the device's mode and identification, ignoring case.
        String onlineFirmwareDesc = firmwareInfo.getFirmwareDesc();

        if(onlineFirmwareDesc == null|| deviceFirmwareDescStr == null
                || !firmwareInfo.getFirmwareMode().equalsIgnoreCase(BravolorDeviceManager.getInstance().getDeviceMode())
                || !firmwareInfo.getFirmwareName().equalsIgnoreCase(BravolorDeviceManager.getInstance().getDeviceIdentification())){
            return false;
        }

        try {
            needUpgradeFirmware.clear();
            // 校验最新固件描述是否为合法JSON
            JSONObject onlineFirmwareDescObject = new JSONObject(onlineFirmwareDesc);
            // Both descriptions must parse as JSON, otherwise the JSONException makes the result
            // false; the online description is only checked for validity, and its version comes
            // from getVersionName.
            JSONObject deviceFirmwareDescObject = new JSONObject(deviceFirmwareDescStr);



            // getString throws when the key is missing, which also leads to false.
            String deviceVersionName = deviceFirmwareDescObject.getString("software-main-version");

            String onlineVersionName = firmwareInfo.getVersionName();

            // Needs a strictly newer online version: "2.1.0" against "2.0.9" compares 2 with 2,
            // then 1 with 0, giving 1, so the result is true; equal versions give false.
            if(deviceVersionName == null ||  onlineVersionName == null){
                return false;
            } else if(compareVersion(onlineVersionName, deviceVersionName) > 0){
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return false;

    }

    /**
     * Compares dotted version names part by part as numbers: "1.10" is above "1.9"; a missing
     * version is the lowest.
     */
    public static int compareVersion(String a, String b) {
        // Two nulls compare as 0, (null, x) gives -1 and (x, null) gives 1.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // Every character except digits and dots is removed, so "V1.2-beta" becomes "1.2".
        String[] pa = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = b.replaceAll("[^0-9.]", "").split("\\.");
        // Missing or empty parts count as 0, so "2.0" equals "2"; "1..2" yields an empty middle
        // part, and split drops trailing empty parts.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A part beyond int range makes Integer.parseInt throw a NumberFormatException, which
            // is not caught here.
            int va = i < pa.length && !pa[i].isEmpty() ? Integer.parseInt(pa[i]) : 0;
            int vb = i < pb.length && !pb[i].isEmpty() ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) {
                // Returns the difference of the first unequal parts rather than only its sign;
                // callers test whether it is > 0.
                return va - vb;
            }
        }
        return 0;
    }

}
