/*
 * Owns the link to the current measuring device, Bluetooth through BravolorBlueManager or USB
 * through OTGManager, picked by curDeviceCode, which is kept in shared preferences. Commands go
 * through send, which files the caller's callback under the message id. Device replies come
 * through onReadMessage, move to the main thread, are decoded in onDeviceMessage, answer the
 * oldest callback waiting on that id, then go to every registered DeviceInterface. A disconnect or
 * destroy fails every waiting callback with error -1. Image lines gather in BitmapUtil; Bluetooth
 * scan results are filtered and de-duplicated into blueDevices.
 */
package com.bravolor.fat.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bravolor.fat.R;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.entity.BLEDevice;
import com.bravolor.fat.entity.BitmapMsg;
import com.bravolor.fat.entity.BlueMsg;
import com.bravolor.fat.entity.DeviceMsg;
import com.bravolor.fat.entity.FirmwareUpdateMsg;
import com.bravolor.fat.entity.FlashMsg;
import com.bravolor.fat.entity.ResultMsg;
import com.bravolor.fat.entity.VersionMsg;
import com.bravolor.fat.inter.BleConnectionCallback;
import com.bravolor.fat.inter.BleReadOrWriteCallback;
import com.bravolor.fat.inter.BleScanResultCallback;
import com.bravolor.fat.interfaces.DeviceResultInterface;
import com.bravolor.fat.utils.BitmapUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.sdk.util.ByteUtil;

import org.xutils.x;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备管理类：连接当前设备(0 Z1 USB-OTG, 1 Z2 蓝牙)，把设备消息转给注册的界面，发送设备指令。
 * Callbacks reach the listeners on the main thread.
 */
public class BravolorDeviceManager implements BleConnectionCallback, BleReadOrWriteCallback, BleScanResultCallback {

    private static final String TAG = "BravolorDeviceManager";

    public static final int MSG_IMAGE = 4261;
    public static final int MSG_VERSION = 4272;
    public static final int MSG_FLASH_ID = 4273;
    public static final int MSG_FIRMWARE = 4277;
    public static final int MSG_RESTART = 4278;
    /**
     * 设置参数：内容为参数号(0xC0 深度...)和 4 字节的值
     */
    public static final int MSG_SET_PARAM = 4289;
    /**
     * 写寄存器：内容为寄存器号和数据
     */
    public static final int MSG_SET_REGISTER = 4293;

    private static final String KEY_DEVICE_CODE = "cur_device_code";

    public interface DeviceInterface {
        void onConnected();

        void onDisconnected(int code, String msg);

        void onMessage(DeviceMsg msg);
    }

    public interface DisCoverBleInterface {
        void onBlueConnected(BLEDevice device);

        void disBlueConnected(BLEDevice device);

        void onFindBlueDevice(List<BLEDevice> devices);
    }

    private static BravolorDeviceManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write list, so a listener may unregister itself while a message is being dispatched.
     */
    private final List<DeviceInterface> deviceInterfaces = new CopyOnWriteArrayList<>();
    private DisCoverBleInterface disCoverBleInterface;
    /**
     * Filled and cleared by the scan callbacks on the main thread; getBLEDevices hands out this
     * same list.
     */
    private final ArrayList<BLEDevice> blueDevices = new ArrayList<>();
    /**
     * 等待设备应答的回调，按消息id先进先出
     */
    private final Map<Integer, LinkedList<DeviceResultInterface>> pendingResults = new HashMap<>();

    /**
     * connectDevice and disConnectDevice use Bluetooth for 1 and USB otherwise, while send uses
     * USB for 0 and Bluetooth otherwise; persisted by setCurDeviceCode.
     */
    private int curDeviceCode;
    /**
     * Set true only by a connected state and false on any disconnect, failure or destroy; send
     * fails at once while it is false.
     */
    private boolean connect = false;
    /**
     * While true, image lines are ignored until the next START line resets it.
     */
    private boolean end = false;
    /**
     * Changed only after the device accepts setDeviceTxDataRate.
     */
    private int blueSpeedRateLeve = 0;
    private String deviceIdentification;
    private String deviceMode;
    /**
     * -1 until a version reply is decoded or setDeviceVersion is called; clearData resets it.
     */
    private int deviceVersion = -1;
    private String compileTime;
    private String flashId;
    private BitmapMsg bitmapMsg;
    private OTGManager otgManager;

    public static synchronized BravolorDeviceManager getInstance() {
        if (instance == null) {
            instance = new BravolorDeviceManager();
        }
        return instance;
    }

    public static BravolorDeviceManager getInstance(Context context) {
        return getInstance();
    }

    private BravolorDeviceManager() {
        // Default when nothing is saved: 1 if supportOnlyZ1OrZ2 is -1, otherwise its own value;
        // e.g. 0 with no saved code starts on USB.
        int defCode = Constant.supportOnlyZ1OrZ2 == -1 ? 1 : Constant.supportOnlyZ1OrZ2;
        curDeviceCode = SPUtil.getInt(x.app(), KEY_DEVICE_CODE, defCode);
    }

    public void registerDeviceInterface(DeviceInterface deviceInterface) {
        // Registering the same listener twice leaves one entry, so it is told once per event.
        if (!deviceInterfaces.contains(deviceInterface)) {
            deviceInterfaces.add(deviceInterface);
        }
    }

    public void unregisterDeviceInterface(DeviceInterface deviceInterface) {
        deviceInterfaces.remove(deviceInterface);
    }

    public void setDisCoverBleInterface(DisCoverBleInterface disCoverBleInterface) {
        this.disCoverBleInterface = disCoverBleInterface;
    }

    public int getCurDeviceCode() {
        return curDeviceCode;
    }

    public void setCurDeviceCode(int curDeviceCode) {
        this.curDeviceCode = curDeviceCode;
        // Persisted so the constructor picks the same device on the next launch; the live link is
        // not changed here.
        SPUtil.saveInt(x.app(), KEY_DEVICE_CODE, curDeviceCode);
    }

    /**
     * 连接当前设备：蓝牙先连上次的设备，没有则扫描
     */
    public void connectDevice() {
        if (curDeviceCode == 1) {
            BravolorBlueManager blueManager = BravolorBlueManager.getInstance();
            // The read/write callback is set before any connect attempt, so replies on the new
            // link come to onReadMessage.
            blueManager.setBleReadOrWriteCallback(this);
            if (!blueManager.reCacheConnect(this)) {
                // a new scan, so the devices already found are offered again
                blueManager.stopScan();
                startScanBlueDevice();
            }
        } else {
            getOTGManager().initUsbDevice();
        }
    }

    public synchronized OTGManager getOTGManager() {
        // Created lazily under the lock, with this manager passed as its listener arguments.
        if (otgManager == null) {
            otgManager = new OTGManager(x.app(), this, this);
        }
        return otgManager;
    }

    public void startScanBlueDevice() {
        BravolorBlueManager.getInstance().startScan(this);
    }

    public List<BLEDevice> getBLEDevices() {
        // The live list, not a copy; it changes on the main thread while a scan runs.
        return blueDevices;
    }

    public void connectBlueDevice(BLEDevice device) {
        BravolorBlueManager blueManager = BravolorBlueManager.getInstance();
        // Scanning stops first, then the read/write callback is set before the connect request.
        blueManager.stopScan();
        blueManager.setBleReadOrWriteCallback(this);
        blueManager.requestConnect(device, this, true);
    }

    public void disConnectDevice() {
        if (curDeviceCode == 1) {
            BravolorBlueManager.getInstance().disConnect();
        } else {
            getOTGManager().closeSession();
        }
    }

    /**
     * 断开当前连接并停止扫描
     */
    public void destroy() {
        disConnectDevice();
        // connect is cleared at once and waiting callbacks fail here; listeners are not told here.
        connect = false;
        failPending();
    }

    /**
     * 切换设备时清除设备信息
     */
    public void clearData() {
        // Clears what was learned from the old device and the found-device list; the link, the
        // connect flag and the device code are left as they are.
        deviceIdentification = null;
        deviceMode = null;
        deviceVersion = -1;
        compileTime = null;
        flashId = null;
        bitmapMsg = null;
        blueDevices.clear();
    }

    public boolean isConnect() {
        return connect;
    }

    public int getOcxo() {
        // Bluetooth uses a fixed value; USB reads the saved "ocxo" setting, 32 when none is saved.
        if (curDeviceCode == 1) {
            return BravolorBlueManager.OCXO;
        }
        return SPUtil.getInt(x.app(), "ocxo", 32);
    }

    public int getBlueSpeedRateLeve() {
        return blueSpeedRateLeve;
    }

    public String getDeviceIdentification() {
        return deviceIdentification;
    }

    public void setDeviceIdentification(String deviceIdentification) {
        this.deviceIdentification = deviceIdentification;
    }

    public String getDeviceMode() {
        return deviceMode;
    }

    public void setDeviceMode(String deviceMode) {
        this.deviceMode = deviceMode;
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getCompileTime() {
        return compileTime;
    }

    public String getFlashId() {
        return flashId;
    }

    /**
     * 一次测量结束，到下一次 START 前不再收集扫描线
     */
    public void setEnd(boolean end) {
        this.end = end;
    }

    public BitmapMsg getBitmapMsg() {
        return bitmapMsg;
    }

    public void getDeviceVersionInfo(DeviceResultInterface<VersionMsg> result) {
        send(MSG_VERSION, null, result);
    }

    public void getDeviceFlashId(DeviceResultInterface<FlashMsg> result) {
        send(MSG_FLASH_ID, null, result);
    }

    public void setDeviceDepth(int depth, DeviceResultInterface<ResultMsg> result) {
        setParam(0xC0, depth, result);
    }

    public void setDeviceGain(int gain, DeviceResultInterface<ResultMsg> result) {
        setParam(0xC1, gain, result);
    }

    public void setDeviceCutPoint(int cutPoint, DeviceResultInterface<ResultMsg> result) {
        setParam(0xC2, cutPoint, result);
    }

    public void setDeviceDynamic(int dynamic, DeviceResultInterface<ResultMsg> result) {
        setParam(0xC3, dynamic, result);
    }

    public void setDeviceLineNum(int lineNum, DeviceResultInterface<ResultMsg> result) {
        setParam(0xC4, lineNum, result);
    }

    public void setDeviceSendCycle(int sendCycle, DeviceResultInterface<ResultMsg> result) {
        setParam(0xC5, sendCycle, result);
    }

    public void setDevicePulseWidth(int pulseWidth, DeviceResultInterface<ResultMsg> result) {
        setParam(0xC7, pulseWidth, result);
    }

    /**
     * 时间增益补偿曲线：参数号 0xC6 后接各段增益
     */
    public void setDeviceTGC(byte[] tgc, DeviceResultInterface<ResultMsg> result) {
        // content is 0xC6 followed by the tgc bytes, so 8 gains give 9 bytes; tgc must not be
        // null.
        byte[] content = new byte[1 + tgc.length];
        content[0] = (byte) 0xC6;
        System.arraycopy(tgc, 0, content, 1, tgc.length);
        send(MSG_SET_PARAM, content, result);
    }

    public void setDeviceTxWave(int value, DeviceResultInterface<DeviceMsg> result) {
        setRegister(0xC9, intBytes(value), result);
    }

    public void setDeviceLowPassFilter(byte[] value, DeviceResultInterface<DeviceMsg> result) {
        setRegister(0xCB, value, result);
    }

    public void setDeviceTxGate(byte[] value, DeviceResultInterface<DeviceMsg> result) {
        setRegister(0xCC, value, result);
    }

    public void setDeviceRxGate(byte[] value, DeviceResultInterface<DeviceMsg> result) {
        setRegister(0xCD, value, result);
    }

    public void setDeviceSampleLen(int value, DeviceResultInterface<DeviceMsg> result) {
        setRegister(0xCE, intBytes(value), result);
    }

    public void setDeviceFpgaSpiDma(int value, DeviceResultInterface<DeviceMsg> result) {
        setRegister(0xD0, intBytes(value), result);
    }

    public void setDeviceAdcConf(byte[] value, DeviceResultInterface<DeviceMsg> result) {
        setRegister(0xD1, value, result);
    }

    public void setDeviceAfePowerCtrl(int value, DeviceResultInterface<DeviceMsg> result) {
        setRegister(0xD2, intBytes(value), result);
    }

    /**
     * 设置蓝牙传输速率等级，成功后按该等级解析图像数据
     */
    public void setDeviceTxDataRate(final int level, final DeviceResultInterface<DeviceMsg> result) {
        // The caller's callback is wrapped so the level is stored before the caller hears of
        // success; e.g. a successful level 2 makes getBlueSpeedRateLeve return 2, and a failure
        // keeps the old level.
        setRegister(0xD4, intBytes(level), new DeviceResultInterface<DeviceMsg>() {
            @Override
            public void result(boolean success, DeviceMsg msg) {
                if (success) {
                    blueSpeedRateLeve = level;
                }
                if (result != null) {
                    result.result(success, msg);
                }
            }
        });
    }

    public void restartFirmware(DeviceResultInterface result) {
        send(MSG_RESTART, null, result);
    }

    /**
     * 发送固件文件：每包 256 字节，首包标志 16，其后满包 0，末包(文件的最后一包)1；进度由设备以 4277 消息返回
     */
    public void sendFirmwareFile(String path) {
        // Reads on the calling thread, with no link check and no wait for the device between
        // packets.
        InputStream stream = null;
        try {
            stream = new FileInputStream(path);
            byte[] buf = new byte[256];
            int read;
            boolean first = true;
            // Flag trace for a 600-byte file: 256 bytes flagged 16, 256 bytes flagged 0 since 88
            // bytes remain, then 88 bytes flagged 1. A 512-byte file gives 16 then 1, and a file
            // of 256 bytes or less sends only one packet, flagged 16.
            while ((read = stream.read(buf, 0, 256)) > 0) {
                FirmwareUpdateMsg msg = new FirmwareUpdateMsg();
                msg.setFirmwareFlag(first ? (byte) 16 : (read == 256 && stream.available() > 0 ? (byte) 0 : (byte) 1));
                // Every packet carries 256 bytes; a short last read is padded with zeros.
                byte[] block = new byte[256];
                System.arraycopy(buf, 0, block, 0, read);
                msg.setContentArray(block);
                sendFimware(msg);
                first = false;
            }
        } catch (IOException e) {
            // A read failure is broadcast as a message with id -1, on the calling thread.
            Log.e(TAG, "sendFirmwareFile: " + e.getMessage());
            DeviceMsg msg = new DeviceMsg();
            msg.setMsgId(-1);
            dispatchMessage(msg);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void sendFimware(FirmwareUpdateMsg msg) {
        if (curDeviceCode == 1) {
            // Over Bluetooth the flag byte goes in front of the 256 data bytes, giving 257 bytes
            // of content.
            byte[] content = new byte[1 + msg.getContentArray().length];
            content[0] = msg.getFirmwareFlag();
            System.arraycopy(msg.getContentArray(), 0, content, 1, msg.getContentArray().length);
            BlueMsg blueMsg = new BlueMsg();
            blueMsg.setMsgId(msg.getMsgId());
            blueMsg.setContent(content);
            BravolorBlueManager.getInstance().sendByBLE(blueMsg);
        } else {
            getOTGManager().sendFimware(msg);
        }
    }

    private void setParam(int param, int value, DeviceResultInterface<ResultMsg> result) {
        byte[] v = intBytes(value);
        // Five bytes: the parameter number, then the value big-endian; e.g. setDeviceDepth(300)
        // sends C0 00 00 01 2C.
        send(MSG_SET_PARAM, new byte[]{(byte) param, v[0], v[1], v[2], v[3]}, result);
    }

    private void setRegister(int register, byte[] value, DeviceResultInterface<DeviceMsg> result) {
        // Register number followed by the value bytes unchanged; value must not be null.
        byte[] content = new byte[1 + value.length];
        content[0] = (byte) register;
        System.arraycopy(value, 0, content, 1, value.length);
        send(MSG_SET_REGISTER, content, result);
    }

    private static byte[] intBytes(int value) {
        // Big-endian 4 bytes; e.g. 258 gives 00 00 01 02, and -1 gives FF FF FF FF.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * 发送指令；未连接时直接回调失败
     */
    private void send(int msgId, byte[] content, DeviceResultInterface result) {
        // Not connected: the callback gets a failure with error -1 at once, on the calling thread,
        // and nothing is queued.
        if (!connect) {
            if (result != null) {
                DeviceMsg msg = newMsg(msgId);
                msg.setError(-1);
                result.result(false, msg);
            }
            return;
        }
        // The callback is queued before the write, so a reply cannot be handled before it is
        // waiting. A null callback is not queued, and its reply only goes to the listeners.
        if (result != null) {
            synchronized (pendingResults) {
                LinkedList<DeviceResultInterface> list = pendingResults.get(msgId);
                if (list == null) {
                    list = new LinkedList<>();
                    pendingResults.put(msgId, list);
                }
                list.add(result);
            }
        }
        BlueMsg blueMsg = new BlueMsg();
        blueMsg.setMsgId(msgId);
        blueMsg.setContent(content);
        // Code 0 goes over USB; any other code goes over Bluetooth.
        if (curDeviceCode == 0) {
            getOTGManager().send(blueMsg);
        } else {
            BravolorBlueManager.getInstance().sendByBLE(blueMsg);
        }
    }

    private void failPending() {
        // Callbacks are copied out under the lock and called after it, so a callback that sends a
        // new command does not change the map while it is being walked; ids keeps each callback's
        // message id, so its failure message has the matching type.
        final List<DeviceResultInterface> results = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();
        synchronized (pendingResults) {
            for (Map.Entry<Integer, LinkedList<DeviceResultInterface>> entry : pendingResults.entrySet()) {
                for (DeviceResultInterface result : entry.getValue()) {
                    results.add(result);
                    ids.add(entry.getKey());
                }
            }
            pendingResults.clear();
        }
        for (int i = 0; i < results.size(); i++) {
            DeviceMsg msg = newMsg(ids.get(i));
            msg.setError(-1);
            results.get(i).result(false, msg);
        }
    }

    private static DeviceMsg newMsg(int msgId) {
        DeviceMsg msg;
        // The subclass matches the id so callbacks can cast msg; set-register, restart and unknown
        // ids get a plain DeviceMsg.
        switch (msgId) {
            case MSG_VERSION:
                msg = new VersionMsg();
                break;
            case MSG_FLASH_ID:
                msg = new FlashMsg();
                break;
            case MSG_FIRMWARE:
                msg = new FirmwareUpdateMsg();
                break;
            case MSG_SET_PARAM:
                msg = new ResultMsg();
                break;
            default:
                msg = new DeviceMsg();
                break;
        }
        msg.setMsgId(msgId);
        return msg;
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the work runs at once; otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void dispatchMessage(DeviceMsg msg) {
        // Runs on the caller's thread, which is the main thread except when sendFirmwareFile is
        // called from another thread.
        for (DeviceInterface deviceInterface : deviceInterfaces) {
            deviceInterface.onMessage(msg);
        }
    }

    /**
     * 一条扫描线：START 开始新的一次扫描；未结束时把扫描线加入 BitmapUtil 并计数，图像为已收集的扫描线
     */
    private void onImageLine(BitmapMsg msg) {
        // A START line begins a new image: collection resumes and the old lines are dropped.
        if (msg.getState() == BitmapMsg.State.START) {
            end = false;
            BitmapUtil.initList();
        }
        byte[] line = msg.getContentArray();
        // Empty lines and lines after setEnd(true) are not stored, but the message is still
        // dispatched with the image of the lines collected so far.
        if (!end && line != null && line.length > 0) {
            // The image height follows the length of the latest stored line.
            BitmapUtil.sBitmapHight = line.length;
            BitmapUtil.getmLinkedList().add(line);
            BitmapUtil.frame++;
        }
        // With no lines yet, no bitmap is attached.
        if (BitmapUtil.getmLinkedList().size() > 0) {
            msg.setBitmap(BitmapUtil.getImageOneDimensional());
        }
        bitmapMsg = msg;
        dispatchMessage(msg);
    }

    private void onDeviceMessage(BlueMsg blueMsg) {
        if (blueMsg.getMsgId() == MSG_IMAGE) {
            BitmapMsg msg = new BitmapMsg();
            msg.setProtocolType(curDeviceCode == 0 ? BitmapMsg.ProtocolType.OTG : BitmapMsg.ProtocolType.BLE);
            msg.setContentArray(blueMsg.getContent());
            int state = blueMsg.getImageState();
            // Image state 16 is START, 1 is END and anything else is RUN; END does not set the end
            // flag here.
            msg.setState(state == 16 ? BitmapMsg.State.START : (state == 1 ? BitmapMsg.State.END : BitmapMsg.State.RUN));
            onImageLine(msg);
            return;
        }
        DeviceMsg msg = newMsg(blueMsg.getMsgId());
        byte[] content = blueMsg.getContent();
        msg.setContentArray(content);
        // 0: our own command that could not be written; 0xFE: the device's 0
        int errorCode = blueMsg.getErrorCode();
        // getErrorCode is compared with (byte) 0xFE, i.e. -2, so it holds the signed byte.
        // Example: -2 gives error 0 and success, 0 gives -1, and 5 stays 5 and fails.
        msg.setError(errorCode == 0 ? -1 : (errorCode == (byte) 0xFE ? 0 : errorCode));
        boolean success = msg.getError() == 0;
        if (success && content != null) {
            if (msg instanceof VersionMsg && content.length >= 2) {
                VersionMsg versionMsg = (VersionMsg) msg;
                // The version is the first two bytes big-endian, e.g. 01 05 gives 261, and any
                // further bytes are the compile time as UTF-8; both are also kept on the manager.
                versionMsg.setVersion(((content[0] & 0xFF) << 8) | (content[1] & 0xFF));
                if (content.length > 2) {
                    versionMsg.setCompileTime(new String(content, 2, content.length - 2, StandardCharsets.UTF_8));
                }
                deviceVersion = versionMsg.getVersion();
                compileTime = versionMsg.getCompileTime();
            } else if (msg instanceof FlashMsg && content.length > 0) {
                // The flash id is the whole content as a hex string; checkOnlineVersionInfo sends
                // it to the cloud.
                flashId = ByteUtil.bytesToHex(content);
                ((FlashMsg) msg).setFlashId(flashId);
            }
        }
        // Firmware progress is the first content byte, unsigned, whether or not the error marks
        // success.
        if (msg instanceof FirmwareUpdateMsg && content != null && content.length > 0) {
            ((FirmwareUpdateMsg) msg).setPercent(content[0] & 0xFF);
        }
        DeviceResultInterface result = null;
        // 4277 progress and the local 8 messages answer nobody
        if (blueMsg.getMsgId() != MSG_FIRMWARE && errorCode != 8) {
            synchronized (pendingResults) {
                LinkedList<DeviceResultInterface> list = pendingResults.get(blueMsg.getMsgId());
                if (list != null && !list.isEmpty()) {
                    // The oldest waiting callback for this id gets the reply, so two queued
                    // version requests are answered in send order.
                    result = list.poll();
                }
            }
        }
        if (result != null) {
            result.result(success, msg);
        }
        // Listeners receive every decoded message, including ones that answered a callback.
        dispatchMessage(msg);
    }

    @Override
    public void onConnectionStateChange(int status, final int newState) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Only STATE_CONNECTED counts as connected; every other state goes to
                // onDisconnected with the state as its code.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connect = true;
                    for (DeviceInterface deviceInterface : deviceInterfaces) {
                        deviceInterface.onConnected();
                    }
                    if (disCoverBleInterface != null && curDeviceCode == 1) {
                        disCoverBleInterface.onBlueConnected(BravolorBlueManager.getInstance().getCurrDevice());
                    }
                    // Queried with no callback, so the replies only fill deviceVersion,
                    // compileTime and flashId and reach the listeners.
                    getDeviceVersionInfo(null);
                    getDeviceFlashId(null);
                } else {
                    onDisconnected(newState);
                }
            }
        });
    }

    @Override
    public void onFail(final int code) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A failure takes the same path as a disconnect, with the failure code.
                onDisconnected(code);
            }
        });
    }

    private void onDisconnected(int code) {
        // connect is cleared before the waiting callbacks fail, so a callback that resends fails
        // at once instead of being queued again.
        connect = false;
        failPending();
        for (DeviceInterface deviceInterface : deviceInterfaces) {
            deviceInterface.onDisconnected(code, "disconnected");
        }
        if (disCoverBleInterface != null && curDeviceCode == 1) {
            disCoverBleInterface.disBlueConnected(BravolorBlueManager.getInstance().getCurrDevice());
        }
    }

    @Override
    public void onDiscoverServicesFail(int status) {
        Log.e(TAG, "onDiscoverServicesFail: " + status);
    }

    @Override
    public void onServicesDiscovered(int status) {
    }

    @Override
    public void onReadMessage(final BlueMsg msg) {
        // Decoding runs on the main thread, so pendingResults updates and listener calls keep the
        // order in which messages were posted.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onDeviceMessage(msg);
            }
        });
    }

    @Override
    public void onWriteFail(int status) {
        Log.e(TAG, "onWriteFail: " + status);
    }

    @Override
    public void onWriteSuccess() {
    }

    @Override
    public void start() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Each scan starts from an empty list, so the picker offers only devices seen in
                // this scan.
                blueDevices.clear();
            }
        });
    }

    @Override
    public void end() {
    }

    @Override
    public void fail(int code, String msg) {
        Log.e(TAG, "scan fail: " + code + " " + msg);
    }

    /**
     * 只保留名称以 MT_ 开头的设备，每个地址一次
     */
    @Override
    public void onFindDevice(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The name is checked on the scan thread; only matching devices are posted to the main
        // thread.
        final String name = device.getName();
        if (name == null || !name.startsWith(BravolorBlueManager.BLUE_DEVICE_NAME)) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Addresses are compared case-insensitively; a repeat sighting adds nothing and
                // sends no update.
                for (BLEDevice bleDevice : blueDevices) {
                    if (device.getAddress().equalsIgnoreCase(bleDevice.getAddress())) {
                        return;
                    }
                }
                BLEDevice bleDevice = new BLEDevice();
                bleDevice.setName(name);
                bleDevice.setAddress(device.getAddress());
                bleDevice.setIcon(R.drawable.z2_product_icon);
                blueDevices.add(bleDevice);
                // The listener receives the whole list, not just the new device.
                if (disCoverBleInterface != null) {
                    disCoverBleInterface.onFindBlueDevice(blueDevices);
                }
            }
        });
    }
}
