/*
 * Coordinates firmware updates for a connected device: it asks the cloud for the current firmware
 * description, caches it in shared preferences, decides whether the device needs it, then verifies
 * or downloads the file and hands its path to the device manager. One instance, built through
 * getInstance, registers itself as the device listener and turns device messages into calls on the
 * FatFirmwareInterface stored by startUpgrading. A description from checkOnlineVersionInfo or from
 * the preference cache must exist before startUpgrading gets past its connection check, since
 * isNeedUpgrade and the download path both read onlineFirmwareInfo.
 */
package com.bravolor.fat.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.bravolor.fat.entity.DeviceMsg;
import com.bravolor.fat.entity.FirmwareUpdateMsg;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.FirmwareInfo;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.manager.BravolorFirmwareManager;
import com.bravolor.sdk.service.FirmwareDownService;
import com.bravolor.sdk.util.JsonUtil;
import com.bravolor.sdk.util.MD5Utils;
import com.bravolor.sdk.util.ThreadUtils;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

import java.io.File;
import java.io.IOException;

public class BravolorFatFimwareManager implements BravolorDeviceManager.DeviceInterface {
    private static BravolorFatFimwareManager firmwareServiceManager;
    /**
     * Shared-preferences key under which saveOnlineFirmwareInfo stores the description as JSON and
     * the constructor reads it back.
     */
    private static final String DATA_FIRMWARE_CUR_ONLINE_KEY = "firmware_cur_online_desc";
    private FirmwareInfo onlineFirmwareInfo;
    private Context context;
    private Gson gson = new Gson();
    private static Object obj = new Object();
    private FatFirmwareInterface fatFirmwareInterface;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Progress and the final outcome reach this listener from three places: the worker and
     * download threads, the main-thread posts in postFirmwareResult, and device messages in
     * onMessage.
     */
    public interface FatFirmwareInterface{
        public abstract void onDownloading(int progress, long downloadBytes, long fileSize);
        public abstract void onUpgrading(int progress,int stage);
        public abstract void onFirmwareResult(boolean success,int errorCode,String errorDescription);
    }

    /**
     * 固件管理初始化
     * @param context
     */
    public BravolorFatFimwareManager(Context context) {
        // Registration happens before context is assigned, so the device manager can reach this
        // instance before its fields are set.
        BravolorDeviceManager.getInstance().registerDeviceInterface(this);
        initDirectory();
        this.context = context;
        //初始化设备线上固件信息
        if (SPUtil.getString(context,DATA_FIRMWARE_CUR_ONLINE_KEY,null) != null){
            try {
                onlineFirmwareInfo = JsonUtil.getBean(FirmwareInfo.class,SPUtil.getString(context,DATA_FIRMWARE_CUR_ONLINE_KEY,null));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Double-checked lock on obj; the application context is stored, so the singleton never holds
     * the caller's own context.
     */
    public static BravolorFatFimwareManager getInstance(Context context){
        if (firmwareServiceManager == null){
            synchronized (obj){
                if (firmwareServiceManager == null){
                    firmwareServiceManager = new BravolorFatFimwareManager(context.getApplicationContext());
                }
            }
        }
        return firmwareServiceManager;
    }

    //固件目录
    public void initDirectory(){
        // The path is built from the app's external cache directory, and mkdir creates only the
        // final "firmware" level.
        SdkManager.firmwareDirectoryBasePath = x.app().getExternalCacheDir() + "/firmware";
        File f = new File(SdkManager.firmwareDirectoryBasePath);
        if (!f.exists()) {
            f.mkdir();
        }
    }


    public FirmwareInfo getOnlineFirmwareInfo(){
        return onlineFirmwareInfo;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected(int code, String msg) {
        if( fatFirmwareInterface != null){
            fatFirmwareInterface.onFirmwareResult(false, 2,"\u672a\u8fde\u63a5\u8bbe\u5907");
        }
    }

    @Override
    public void onMessage(DeviceMsg msg) {
        // Message id -1 and MSG_FIRMWARE are handled; any other id is ignored.
        int msgId = msg.getMsgId();
        switch(msgId) {
            case -1: //设备未连接
                if ( fatFirmwareInterface != null){
                    fatFirmwareInterface.onFirmwareResult(false, 2,"\u672a\u8fde\u63a5\u8bbe\u5907");
                }
                break;
            case BravolorDeviceManager.MSG_FIRMWARE: //固件升级状态
                FirmwareUpdateMsg firmwareUpdateMsg = (FirmwareUpdateMsg) msg;
                // Device error values map as: 2 is success, 16 reports progress 2, 3 fails with
                // code 3, and 0 reports the device percent plus 2 (for example 50 becomes 52), all
                // at stage 1.
                if (msg.getError() == 2) {
                    if (fatFirmwareInterface != null){
                        fatFirmwareInterface.onFirmwareResult(true,0,null);
                    }
                } else if (msg.getError() == 16) {
                    if (fatFirmwareInterface != null){
                        fatFirmwareInterface.onUpgrading(2,1);
                    }
                } else if (msg.getError() == 3) {
                    if (fatFirmwareInterface != null){
                        fatFirmwareInterface.onFirmwareResult(false,3,null);
                    }
                } else if (msg.getError() == 0) {
                    if (fatFirmwareInterface != null){
                        fatFirmwareInterface.onUpgrading(firmwareUpdateMsg.getPercent() + 2,1);
                    }
                }
                break;

        }
    }

    /**
     * info must be non-null; clearing createTime on the same object means the saved JSON also
     * lacks it.
     */
    public void saveOnlineFirmwareInfo(FirmwareInfo info) {
        onlineFirmwareInfo = info;
        onlineFirmwareInfo.setCreateTime(null);
        SPUtil.savaString(context,DATA_FIRMWARE_CUR_ONLINE_KEY, gson.toJson(info));
    }

    /**
     * All four tests must pass; mode and name compare without case, and the version must be
     * strictly newer, so online 12 against device 11 is true while 12 against 12 is false.
     */
    public boolean isNeedUpgrade(){
        return onlineFirmwareInfo != null
                && onlineFirmwareInfo.getFirmwareMode().equalsIgnoreCase(BravolorDeviceManager.getInstance().getDeviceMode())
                && onlineFirmwareInfo.getFirmwareName().equalsIgnoreCase(BravolorDeviceManager.getInstance().getDeviceIdentification())
                && onlineFirmwareInfo.getVersionCode() > BravolorDeviceManager.getInstance().getDeviceVersion();
    }

    /**
     * 查询线上固件信息，数据封装 FirmwareInfo
     * @param requestResultInterface
     */

    public void checkOnlineVersionInfo(final RequestResultInterface requestResultInterface){
        // With no device mode known, no query is sent and neither callback of
        // requestResultInterface fires.
        if (BravolorDeviceManager.getInstance().getDeviceMode() != null){
            BravolorCloudManager.getInstance().queryFirmwareInfo(BravolorDeviceManager.getInstance().getDeviceMode(), BravolorDeviceManager.getInstance().getDeviceIdentification(), BravolorDeviceManager.getInstance().getFlashId(), new RequestResultInterface() {
                @Override
                public void onSuccess(RespMsg respMsg) {
                    // Only error code 0 is parsed and saved, but the caller's onSuccess receives
                    // the response in every case, including when parsing threw.
                    if (respMsg.getErrorcode() == 0){
                        try {
                            FirmwareInfo info = JsonUtil.getBean(FirmwareInfo.class,respMsg.getData());
                            // The local file is named from the online hash, such as base + "/" +
                            // hash + "_update.zip", so a new hash never reuses an old file.
                            info.setLocalFirmwarePath(SdkManager.firmwareDirectoryBasePath + "/" + info.getHashCode() + "_update.zip");
                            saveOnlineFirmwareInfo(info);
                            LogUtil.i(onlineFirmwareInfo.toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (requestResultInterface != null){
                        requestResultInterface.onSuccess(respMsg);
                    }
                }
                @Override
                public void onFailure(String error) {
                    if (requestResultInterface != null){
                        requestResultInterface.onFailure(error);
                    }
                }
            });
        }
    }

    /**
     * 固件校验 & 升级
     * @param fatFirmwareInterface
     */
    public void startUpgrading(final FatFirmwareInterface fatFirmwareInterface){
        // Replaces any earlier listener; onMessage and onDisconnected report to whichever one was
        // stored last.
        this.fatFirmwareInterface = fatFirmwareInterface;

        if ( !BravolorDeviceManager.getInstance().isConnect()) {
            fatFirmwareInterface.onFirmwareResult(false, 2,"\u672a\u8fde\u63a5\u8bbe\u5907");
            return;
        }

        // When no upgrade is needed, the listener gets no call at all.
        if (isNeedUpgrade()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stage 3 is reported while the stored file is checked, and again after a
                    // download finishes.
                    fatFirmwareInterface.onUpgrading(0,3);
                    boolean isDownload = true;
                    String hashCode = MD5Utils.getFileSHA1(onlineFirmwareInfo.getLocalFirmwareFile());
                    // The local digest, uppercased, must appear within the online hash string; a
                    // missing file or a null digest forces a download.
                    if (hashCode != null && onlineFirmwareInfo.getHashCode().contains(hashCode.toUpperCase())){
                        isDownload = false; //本地固件校验成功
                    }

                    //记录本地固件是否已下载
                    onlineFirmwareInfo.setDownLoad(!isDownload);
                    if (isDownload){//下载
                        fatFirmwareInterface.onUpgrading(0,2);
                        // The download runs on the ThreadUtils executor, and its progress is
                        // passed straight through on that thread.
                        ThreadUtils.execute(new FirmwareDownService(onlineFirmwareInfo,new BravolorFirmwareManager.FirmwareDownInterface() {
                            @Override
                            public void onDownloading(int progress,long downloadBytes,long fileSize){
                                fatFirmwareInterface.onDownloading(progress,downloadBytes,fileSize);
                            }
                            @Override
                            public void onFirmwareResult(boolean success, FirmwareInfo info) {
                                if (success){//下载成功
                                    fatFirmwareInterface.onUpgrading(0,3);
                                    String hashCode = MD5Utils.getFileSHA1(info.getLocalFirmwareFile());
                                    // Both digests are uppercased here before the containment
                                    // test; a mismatch ends with error code 4.
                                    if (onlineFirmwareInfo.getHashCode().toUpperCase().contains(hashCode.toUpperCase())){ //下载校验通过
                                        // Sending the file starts the device update, whose
                                        // progress and result come back through onMessage.
                                        BravolorDeviceManager.getInstance().sendFirmwareFile(onlineFirmwareInfo.getLocalFirmwareFile().getAbsolutePath());
                                    }else{
                                        postFirmwareResult(false, 4,"\u56fa\u4ef6\u6821\u9a8c\u5931\u8d25");
                                    }
                                }
                            }

                            @Override
                            public void onError(String error) {
                                // Download errors reach the listener as code 1 with the service's
                                // message.
                                postFirmwareResult(false, 1,error);
                            }
                        }));
                    }else{
                        // A verified local file is sent without downloading it again.
                        BravolorDeviceManager.getInstance().sendFirmwareFile(onlineFirmwareInfo.getLocalFirmwareFile().getAbsolutePath());
                    }
                }
            }).start();
        }
    }

    // the download's results reach the screen on the main thread, as the device's messages do
    private void postFirmwareResult(final boolean success, final int errorCode, final String errorDescription) {
        // The runnable reads fatFirmwareInterface when it runs, so a startUpgrading call made
        // before then redirects the result to the newer listener.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fatFirmwareInterface.onFirmwareResult(success, errorCode, errorDescription);
            }
        });
    }
}
