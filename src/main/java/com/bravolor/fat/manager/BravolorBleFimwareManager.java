/*
 * Keeps the newest online Bluetooth-module firmware description, queries it from the cloud, and
 * runs the upgrade: verify or download the package, then start DFU. The description is restored
 * from shared preferences at construction and saved again on each successful query, so
 * isNeedUpgrade works before any network call. startUpgrading stores the caller's listener, and
 * results and DFU events go to it on the main thread until stopBleUpgrade clears it. Error codes
 * passed back: 1 download error, 2 no connection or DFU not started, 3 DFU aborted or failed, 4
 * hash mismatch after download.
 */
package com.bravolor.fat.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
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

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

/**
 * 蓝牙模块固件管理：线上版本查询、下载校验、DFU 升级
 */
public class BravolorBleFimwareManager {
    private static BravolorBleFimwareManager firmwareServiceManager;
    private static final String DATA_FIRMWARE_CUR_ONLINE_KEY = "ble_firmware_cur_online_desc";
    /**
     * Null until a cached or queried description exists, and isNeedUpgrade is false while it is
     * null.
     */
    private FirmwareInfo onlineFirmwareInfo;
    private Context context;
    private Gson gson = new Gson();
    private static Object obj = new Object();
    /**
     * Listener of the running upgrade; once stopBleUpgrade clears it, DFU events and posted
     * results are dropped.
     */
    private FatFirmwareInterface fatFirmwareInterface;
    /**
     * Download callbacks come from a worker thread and are posted here so they reach the screen on
     * the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface FatFirmwareInterface {
        void onUpgrading(int progress, int max);

        void onDownloading(int progress, long downloadBytes, long fileSize);

        void onFirmwareResult(boolean success, int errorCode, String errorDescription);
    }

    /**
     * DFU 进度转给当前的升级回调
     */
    private DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        // Percent is reported against a fixed maximum of 100.
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            if (fatFirmwareInterface != null) {
                fatFirmwareInterface.onUpgrading(percent, 100);
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            if (fatFirmwareInterface != null) {
                fatFirmwareInterface.onFirmwareResult(true, 0, null);
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            if (fatFirmwareInterface != null) {
                fatFirmwareInterface.onFirmwareResult(false, 3, "aborted");
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            if (fatFirmwareInterface != null) {
                fatFirmwareInterface.onFirmwareResult(false, 3, message);
            }
        }
    };

    public BravolorBleFimwareManager(Context context) {
        this.context = context;
        // same firmware directory as the device firmware
        SdkManager.firmwareDirectoryBasePath = x.app().getExternalCacheDir() + "/firmware";
        // mkdir creates only the last level, so it needs the external cache directory to exist
        // already.
        File f = new File(SdkManager.firmwareDirectoryBasePath);
        if (!f.exists()) {
            f.mkdir();
        }
        String info = SPUtil.getString(context, DATA_FIRMWARE_CUR_ONLINE_KEY, null);
        if (info != null) {
            // A cached description that cannot be parsed is only logged and leaves
            // onlineFirmwareInfo null.
            try {
                onlineFirmwareInfo = JsonUtil.getBean(FirmwareInfo.class, info);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static BravolorBleFimwareManager getInstance(Context context) {
        // Double-checked creation; the application context is kept, so the singleton holds no
        // Activity.
        if (firmwareServiceManager == null) {
            synchronized (obj) {
                if (firmwareServiceManager == null) {
                    firmwareServiceManager = new BravolorBleFimwareManager(context.getApplicationContext());
                }
            }
        }
        return firmwareServiceManager;
    }

    public FirmwareInfo getOnlineFirmwareInfo() {
        return onlineFirmwareInfo;
    }

    public void saveOnlineFirmwareInfo(FirmwareInfo info) {
        onlineFirmwareInfo = info;
        // info must not be null; its creation time is cleared before it is stored as JSON.
        onlineFirmwareInfo.setCreateTime(null);
        SPUtil.savaString(context, DATA_FIRMWARE_CUR_ONLINE_KEY, gson.toJson(info));
    }

    /**
     * 线上固件与当前蓝牙模块同型号同名称，且版本名更高
     */
    public boolean isNeedUpgrade() {
        // All four checks must pass: the same mode as the device, the same name as the module
        // identification, and a positive compareVersion of the online version name against the
        // module software version.
        return onlineFirmwareInfo != null
                && onlineFirmwareInfo.getFirmwareMode().equalsIgnoreCase(BravolorDeviceManager.getInstance().getDeviceMode())
                && onlineFirmwareInfo.getFirmwareName().equalsIgnoreCase(BravolorBlueManager.getInstance().getBleDeviceIdentification())
                && BravolorFirmwareManager.compareVersion(onlineFirmwareInfo.getVersionName(), BravolorBlueManager.getInstance().getBleSoftVersion()) > 0;
    }

    /**
     * 查询线上蓝牙固件信息，数据封装 FirmwareInfo
     */
    public void checkOnlineVersionInfo(final RequestResultInterface requestResultInterface) {
        // Without a device mode nothing is queried and the callback is never called.
        if (BravolorDeviceManager.getInstance().getDeviceMode() == null) {
            return;
        }
        BravolorCloudManager.getInstance().queryFirmwareInfo(BravolorDeviceManager.getInstance().getDeviceMode(),
                BravolorBlueManager.getInstance().getBleDeviceIdentification(), BravolorDeviceManager.getInstance().getFlashId(), new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg respMsg) {
                        // Only errorcode 0 carries firmware data; the caller still gets onSuccess
                        // with the response for any other code.
                        if (respMsg.getErrorcode() == 0) {
                            try {
                                FirmwareInfo info = JsonUtil.getBean(FirmwareInfo.class, respMsg.getData());
                                // The local package path depends on the hash, e.g.
                                // <base>/<hash>_ble_update.zip, which is where startUpgrading
                                // looks for an earlier download.
                                info.setLocalFirmwarePath(SdkManager.firmwareDirectoryBasePath + "/" + info.getHashCode() + "_ble_update.zip");
                                saveOnlineFirmwareInfo(info);
                                LogUtil.i(onlineFirmwareInfo.toString());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (requestResultInterface != null) {
                            requestResultInterface.onSuccess(respMsg);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        if (requestResultInterface != null) {
                            requestResultInterface.onFailure(error);
                        }
                    }
                });
    }

    /**
     * 固件校验，需要时下载，然后 DFU 升级; the callbacks reach the screen on the main thread
     */
    public void startUpgrading(final FatFirmwareInterface fatFirmwareInterface) {
        this.fatFirmwareInterface = fatFirmwareInterface;
        // Reported at once on the calling thread, and no thread is started.
        if (!BravolorBlueManager.getInstance().isConnected()) {
            fatFirmwareInterface.onFirmwareResult(false, 2, "\u672a\u8fde\u63a5\u8bbe\u5907");
            return;
        }
        // Returns without any callback when no upgrade is needed.
        if (!isNeedUpgrade()) {
            return;
        }
        // Hashing the package file is file I/O, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = onlineFirmwareInfo.getLocalFirmwareFile();
                String hashCode = MD5Utils.getFileSHA1(file);
                // Case-insensitive containment of the file's SHA-1 in the stored hash code; a
                // matching file already on disk skips the download, and a null hash leads to a
                // download.
                if (hashCode != null && onlineFirmwareInfo.getHashCode().toUpperCase().contains(hashCode.toUpperCase())) {
                    onlineFirmwareInfo.setDownLoad(true);
                    startDfu();
                    return;
                }
                onlineFirmwareInfo.setDownLoad(false);
                // FirmwareDownService reports on its own thread, so each report is posted to the
                // main thread here or handed to startDfu or postResult, which post themselves.
                ThreadUtils.execute(new FirmwareDownService(onlineFirmwareInfo, new BravolorFirmwareManager.FirmwareDownInterface() {
                    @Override
                    public void onDownloading(final int progress, final long downloadBytes, final long fileSize) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fatFirmwareInterface.onDownloading(progress, downloadBytes, fileSize);
                            }
                        });
                    }

                    @Override
                    public void onFirmwareResult(boolean success, FirmwareInfo info) {
                        // Only a successful download is checked again: the same containment test
                        // guards the newly written file, and a mismatch ends with code 4.
                        if (success) {
                            String hashCode = MD5Utils.getFileSHA1(info.getLocalFirmwareFile());
                            if (hashCode != null && onlineFirmwareInfo.getHashCode().toUpperCase().contains(hashCode.toUpperCase())) {
                                startDfu();
                            } else {
                                postResult(false, 4, "\u56fa\u4ef6\u6821\u9a8c\u5931\u8d25");
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Download errors end with code 1 and the service's message.
                        postResult(false, 1, error);
                    }
                }));
            }
        }).start();
    }

    private void startDfu() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread; DFU starts only while a listener is set, and a refused
                // start is reported as code 2.
                if (fatFirmwareInterface != null && !BravolorBlueManager.getInstance().startBleUpgrade(context, dfuProgressListener)) {
                    fatFirmwareInterface.onFirmwareResult(false, 2, "\u672a\u8fde\u63a5\u8bbe\u5907");
                }
            }
        });
    }

    private void postResult(final boolean success, final int errorCode, final String errorDescription) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fatFirmwareInterface != null) {
                    fatFirmwareInterface.onFirmwareResult(success, errorCode, errorDescription);
                }
            }
        });
    }

    public void stopBleUpgrade(Activity activity) {
        // The listener is cleared after stopping, so DFU callbacks that arrive later find it null
        // and report nothing.
        BravolorBlueManager.getInstance().stopBleUpgrade(activity, dfuProgressListener);
        fatFirmwareInterface = null;
    }
}
