/*
 * Manages one Bluetooth LE link: scanning, connecting through a shared GATT callback, resolving
 * the vendor, battery and device-info characteristics, and moving messages in both directions.
 * Outgoing BlueMsg objects go into msgsQueue, and a SendThread writes them one at a time to the
 * write characteristic. Incoming notifications are reassembled by the callback's frame parser. A
 * finished frame is either posted on EventBus, where eventBytes relays it to the read/write
 * callback, or handed to that callback directly. SendThread also starts an ImageSmoothThread that
 * polls imageMsgsQueue and requests battery reads when traffic goes quiet. Disconnects lead to up
 * to ten reconnect attempts unless reconnection has been turned off by the caller, by exhausted
 * retries or by the adapter switching off.
 */
package com.bravolor.fat.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.bravolor.fat.R;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.entity.BLEDevice;
import com.bravolor.fat.entity.BlueMsg;
import com.bravolor.fat.inter.BleConnectionCallback;
import com.bravolor.fat.inter.BleReadOrWriteCallback;
import com.bravolor.fat.inter.BleScanResultCallback;
import com.bravolor.fat.module.ble.service.DfuService;
import com.bravolor.fat.utils.ThreadUtils;
import com.bravolor.sdk.util.ByteUtil;
import com.bravolor.sdk.util.SharedPreferencesUtil;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * 蓝牙控制管理类
 */
public class BravolorBlueManager {

    private static final String TAG = "BravolorBlueManager";

    /**
     * Lazily built singleton, created under the lock on obj inside getInstance.
     */
    private static BravolorBlueManager bravolorBlueManager;


    /**
     * 蓝牙设备服务器UUID
     */
    public final static String SERVER_UUID = "5ba60001-925d-4776-9224-92f8998cd749";
    /**
     * 蓝牙设备写入UUID
     */
    public final static String W_UUID = "5ba60002-925d-4776-9224-92f8998cd749";
    /**
     * 蓝牙设备读取UUID
     */
    public final static String R_UUID = "5ba60003-925d-4776-9224-92f8998cd749";

    /**
     * 图像数据读取UUID
     */
    public final static String R_I_UUID = "5ba60004-925d-4776-9224-92f8998cd749";

    /**
     * UUIDs of the vendor service and its characteristics, parsed once per instance and compared
     * with what service discovery returns.
     */
    private UUID serviceUUID = UUID.fromString(SERVER_UUID);
    private UUID writeUUID = UUID.fromString(W_UUID);
    private UUID readImageDataUUID = UUID.fromString(R_I_UUID);
    private UUID readCmdUUID = UUID.fromString(R_UUID);

    public static final String BATTERY_SERVER_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_R_UUID = "00002A19-0000-1000-8000-00805f9b34fb";

    /**
     * Battery service and its level characteristic; they are read on demand by readBattery and are
     * also subscribed for notifications.
     */
    private UUID batteryServiceUUID = UUID.fromString(BATTERY_SERVER_UUID);
    private UUID batteryReadCmdUUID = UUID.fromString(BATTERY_R_UUID);



    public static final String DEVICE_INFO_SERVER_UUID = "0000180A-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFO_R_UUID = "00002A28-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_MODE_R_UUID = "00002A24-0000-1000-8000-00805f9b34fb";
    /**
     * Device-info service: the characteristic behind deviceInfoReadCmdUUID yields the firmware
     * version text, and the one behind deviceModeReadCmdUUID yields the mode text parsed in
     * onCharacteristicRead.
     */
    private UUID deviceInfoServiceUUID = UUID.fromString(DEVICE_INFO_SERVER_UUID);
    private UUID deviceInfoReadCmdUUID = UUID.fromString(DEVICE_INFO_R_UUID);
    private UUID deviceModeReadCmdUUID = UUID.fromString(DEVICE_MODE_R_UUID);


    /**
     * Characteristic handles are resolved after service discovery and stay null until then;
     * SendThread leaves its loop if the write handle is null.
     */
    private BluetoothGattCharacteristic mGattCharacteristicWrite = null;
    private BluetoothGattCharacteristic mGattCharacteristicImageDataRead = null;
    private BluetoothGattCharacteristic mGattCharacteristicCmdRead = null;
    private BluetoothGattCharacteristic mGattCharacteristicBatteryRead = null;
    private BluetoothGattCharacteristic mGattCharacteristicDeviceInfoRead = null;
    private BluetoothGattCharacteristic mGattCharacteristicDeviceModeRead = null;
    /**
     * Drains msgsQueue. A new one is started on each successful discovery while a connection
     * callback is set, and closed on disconnect.
     */
    private SendThread mSendThread;

    /**
     * Open GATT handles keyed by device address. connect() puts entries and disconnect() removes
     * and closes them; read and write paths look up the handle by deviceAddress.
     */
    private Map<String, BluetoothGatt> mBluetoothGatts;
    private BluetoothAdapter mBtAdapter;
    /**
     * Device being connected or last connected, persisted by setCurrDevice and restored in init;
     * its connected flag is what isConnected reports and what gates sending.
     */
    private BLEDevice currDevice;

    /**
     * Services from the last successful discovery, searched by getService and serviceIsExisted.
     */
    List<BluetoothGattService> servicesList;
    public static final String BLUE_DEVICE_NAME = "MT_";
    public static final UUID DESC_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Address that last reached STATE_CONNECTED; reset to the empty string on disconnect paths, so
     * lookups in mBluetoothGatts by it then find no handle.
     */
    private String deviceAddress = "";

    private BleReadOrWriteCallback bleReadOrWriteCallback;
    private BleConnectionCallback connectionStateCallback;
    private BleScanResultCallback resultCallback;

    /**
     * 当前连接的蓝牙设备固件版本，可能为null，不方便取调用
     */
    private String bleSoftVersion = null;

    /**
     * OCXO的数值
     */
    public static final int OCXO = 40;

    /**
     * Rewritten by resolverData from each image header: the declared body length, doubled when the
     * speed-rate level is nonzero (e.g. 240 becomes 480).
     */
    public static int BITMAP_WIDTH = 477;

    private static Object obj = new Object();

    /**
     * Level from the first byte of the last successful battery read; null until one arrives.
     */
    private Integer curBleBatteryValue = null;

    private Context context;

    /**
     * Consecutive reconnect attempts; reset when a connection succeeds and after reConnect gives
     * up at 10.
     */
    int reconnectCount = 0;

    /**
     * Whether a drop leads to reConnect; set by requestConnect, cleared when retries run out or
     * the adapter turns off.
     */
    private boolean canReconntect = true;

    /**
     * Kept so stopBleUpgrade can tell that an upgrade was started.
     */
    private DfuServiceInitiator starter;


    /**
     * Running total of notification bytes, increased in onCharacteristicChanged; callers reset it
     * through setTotalByteCount.
     */
    long totalByteCount = 0;

    /**
     * The device is persisted so that init can restore it on the next start.
     */
    public void setCurrDevice(BLEDevice currDevice) {
        this.currDevice = currDevice;
        SharedPreferencesUtil.savaObject(context, "ble_cur_device_address", currDevice);
    }

    public void setTotalByteCount(long totalByteCount) {
        this.totalByteCount = totalByteCount;
    }

    public Integer getCurBleBatteryValue() {
        return curBleBatteryValue;
    }

    public String getBleSoftVersion() {
        return bleSoftVersion;
    }

    /**
     * Suffixes the device manager's identification with "-ble".
     */
    public String getBleDeviceIdentification() {
        return BravolorDeviceManager.getInstance().getDeviceIdentification() + "-ble";
    }

    /**
     * Persisted under its own key so init can restore the version together with the device.
     */
    public void setBleSoftVersion(String bleSoftVersion) {
        this.bleSoftVersion = bleSoftVersion;
        SharedPreferencesUtil.savaString(context, "ble_cur_device_version", bleSoftVersion);
    }

    public long getTotalBytesCount() {
        return totalByteCount;
    }

    /**
     * 获取单例对象
     *
     * @return
     */
    public static BravolorBlueManager getInstance() {

        // The second null check inside the lock stops two threads that both saw null from building
        // two instances; the application context comes from x.app().
        if (bravolorBlueManager == null) {
            synchronized (obj) {
                if (bravolorBlueManager == null) {
                    bravolorBlueManager = new BravolorBlueManager(x.app());
                }
            }
        }
        return bravolorBlueManager;
    }


    /**
     * Registers with the default EventBus before init, so BlueMsg posts reach eventBytes.
     */
    private BravolorBlueManager(Context context) {
        EventBus.getDefault().register(this);
        init(context);
    }


    /**
     * 初始化
     *
     * @param c
     */
    private void init(Context c) {
        // Fetches the adapter, restores the saved device and version, and listens for adapter
        // state broadcasts.
        context = c;
        final BluetoothManager bluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();
        mBluetoothGatts = new HashMap<>();
        // Falls back to an empty BLEDevice when nothing was saved, so later calls on currDevice
        // have an object to use.
        currDevice = SharedPreferencesUtil.getObject(c, "ble_cur_device_address",null);
        if (currDevice == null){
            currDevice = new BLEDevice();
        }
        bleSoftVersion = SharedPreferencesUtil.getString(c, "ble_cur_device_version",null);
        // No GATT link exists at start, so the restored device is marked disconnected whatever
        // state was saved.
        currDevice.setConntect(false);
        currDevice.setIcon(R.drawable.z2_product_icon);
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Adapter on/off broadcasts go to mReceiver, which disconnects or restarts scanning.
        c.registerReceiver(mReceiver, bluetoothFilter);
    }

    /**
     * Last MTU reported by onMtuChanged; 244 until the stack reports one.
     */
    int mtu = 244;

    public int getMtu() {
        return mtu;
    }

    long speed = 0;

    /**
     * speed holds the bytes counted in a window of up to 500 ms, so doubling gives roughly bytes
     * per second: 6000 bytes in a window reports 12000.
     */
    public long getSpeed() {

        return speed*2;
    }

    /**
     * One callback serves every connectGatt call. Its fields hold the reassembly state of a single
     * notification stream, so frames from two links at once would share that state.
     */
    @SuppressLint("MissingPermission")
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // GATT_SUCCESS with CONNECTED starts discovery. GATT_SUCCESS with DISCONNECTED reconnects
        // while the adapter is on and reconnection is allowed; with the adapter off it tears down
        // and reports instead. A failed status reconnects unless the new state is connected or
        // reconnection is off.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    /** 成功连接到GATT服务**/
                    reconnectCount = 0;
                    // Later reads and writes look up the GATT handle by this address.
                    deviceAddress = gatt.getDevice().getAddress();
                    // 启动服务发现
                    Log.e(TAG, "连接成功 启动状态：" + gatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    /** 成功断开GATT服务**/
                    if (adapterEnabled()) {
                        if (canReconntect) {
                            reConnect(address, status, newState);
                        }
                    } else {
                        disconnect(address);
                        deviceAddress = "";
                        currDevice.setConntect(false);
                        Log.e(TAG, "断开成功");
                        if (connectionStateCallback != null) {
                            connectionStateCallback.onConnectionStateChange(status, newState);
                        }
                    }
                }

            } else {
                // Out of retries or reconnection disabled: clear the address, report the state,
                // then close the handle.
                if (newState != BluetoothGatt.STATE_CONNECTED && canReconntect) {
                    reConnect(address, status, newState);
                } else {
                    deviceAddress = "";
                    if (connectionStateCallback != null) {
                        connectionStateCallback.onConnectionStateChange(status, newState);
                    }
                    disconnect(address);
                }
            }
        }

        // On success it caches services, resolves characteristics and subscribes, persists the
        // device, marks it connected, then restarts SendThread and reports STATE_CONNECTED.
        // Failure is reported only through the read/write callback.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.e(TAG, "onServicesDiscovered()       status:" + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (bleReadOrWriteCallback != null) {
                    bleReadOrWriteCallback.onDiscoverServicesFail(status);
                }
                return;
            }

            // Must be set before the init calls below, because getService searches servicesList.
            servicesList = getSupportedGattServices(gatt);
            if (bleReadOrWriteCallback != null) {
                bleReadOrWriteCallback.onServicesDiscovered(status);
            }
            // The write handle is resolved first, then the read handles; initReadCharacteristic
            // ends by enabling notifications.
            initWritetCharacteristic();
            initReadCharacteristic();
            if (gatt.getDevice().getName() != null) {
                currDevice.setName(gatt.getDevice().getName());
            }
            setCurrDevice(currDevice);
            currDevice.setConntect(true);

            if (connectionStateCallback != null) {
                // The old worker is closed first so only one thread takes from msgsQueue; close
                // also stops its ImageSmoothThread.
                if (mSendThread != null && mSendThread.isRunning) {
                    mSendThread.close();
                }
                mSendThread = new SendThread();
                mSendThread.start();
                connectionStateCallback.onConnectionStateChange(status, BluetoothProfile.STATE_CONNECTED);
            }
            // From Android 8.0 (API 26) it asks for the LE 2M PHY for transmit and receive; the
            // stack may keep the current PHY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_S2);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.e(TAG, "onDescriptorWrite()       status:" + status);
        }

        // The qualified name is needed because the mtu parameter shadows the outer field.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            BravolorBlueManager.this.mtu = mtu;
            Log.e(TAG, "====onMtuChanged="+mtu+" status="+status);
        }

        // Reassembly state that persists across notifications: copyTotal counts body bytes already
        // in content, length is the expected body size, and msg is the frame being built.
        int copyTotal = 0;
        int frameNum = 0;
        int length = 0;
        BlueMsg msg = new BlueMsg();
        byte[] content = null;
        // Tail bytes left after a frame ends inside a notification; if it is shorter than the
        // 11-byte image header, it is joined to the front of the next notification.
        byte[] leftover = null;
        // Copy of frameNum taken when reportData hands a frame to the callback.
        int tempNum =0;

        // speedTemp sums bytes since speedTime, the start of the current measuring window.
        long speedTemp = 0;
        private long speedTime = 0;

        // Each notification of at least 2 bytes updates the byte total, lastReceiveTime and the
        // speed window, then goes to resolverData, with any short leftover from the previous one
        // joined in front.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            // Fewer than 2 bytes cannot hold the marker read at offset 0, so the notification is
            // dropped before any counters change.
            if (data.length < 2) {
                Log.e(TAG, "脏数据");
                return;
            }
            totalByteCount += data.length;
            // ImageSmoothThread reads this for stall detection and for battery-read timing.
            lastReceiveTime = SystemClock.uptimeMillis();
            // Example: window opened at t=1000; packets at 1100 and 1300 add to it; a packet at
            // 1600 (600 ms later) publishes the sum as speed and opens a new window holding just
            // its own size.
            if (lastReceiveTime - speedTime <= 500){
                speedTemp += data.length;
            }else {
                speed = speedTemp;
                speedTemp = data.length;
                speedTime = lastReceiveTime;
            }
            // Leftovers of 11 bytes or more are parsed by resolverData as soon as they are cut, so
            // only 1 to 10 bytes wait here. Example: 4 leftover bytes plus 20 new bytes are parsed
            // as one 24-byte chunk.
            if (leftover !=null && leftover.length>0 && leftover.length<11){ //粘包处理
                byte[] joined = new byte[leftover.length + data.length];
                System.arraycopy(leftover,0,joined,0,leftover.length);
                System.arraycopy(data,0,joined,leftover.length,data.length);
                resolverData(joined);
                leftover= null;
            }else {
                resolverData(data);
            }

        }

        // A chunk starting with the marker begins a new frame, and its header sets the body size
        // and layout; any other chunk continues the current frame. A finished frame is posted or
        // reported, and bytes past its end become leftover.
        private void resolverData(byte[] data) {
            int dataLength = data.length;
            // Compared with the first two bytes as read by ByteUtil.getIntByShort.
            final int FLAG_IMAGE_DATA = 0x23E4;
            if (ByteUtil.getIntByShort(data, 0) == FLAG_IMAGE_DATA) {
                // Six bytes hold the marker, message id and length fields at offsets 0, 2 and 4.
                if (dataLength < 6) {
                    discardFrame();
                    return;
                }
                int msgId = ByteUtil.getIntByShort(data, 2);
                length = ByteUtil.getIntByShort(data, 4);
                msg = new BlueMsg();
                msg.setMsgId(msgId);
                // Image layout: marker, id and length at 0 to 5, frame number from offset 6, image
                // state at byte 10, body from 11.
                if (msgId == BravolorDeviceManager.MSG_IMAGE) {
                    // The body in hand may not exceed the declared length: a 244-byte notification
                    // carries 233 body bytes, so length must be at least 233.
                    if (dataLength < 11 || length < dataLength - 11) {
                        discardFrame();
                        return;
                    }
                    frameNum = ByteUtil.getInt(data, 6);
                    BITMAP_WIDTH = BravolorDeviceManager.getInstance().getBlueSpeedRateLeve() == 0 ? length : length * 2;
                    content = new byte[length];
                    // Header is 11 bytes (10 + 1), so copyTotal starts as dataLength minus 11.
                    copyTotal = dataLength - 10 - 1;
                    System.arraycopy(data, 11, content, 0, copyTotal);
                    // When the whole body fits in the first notification it is converted here;
                    // otherwise conversion waits for the final chunk below.
                    if (BravolorDeviceManager.getInstance().getBlueSpeedRateLeve() != 0 && copyTotal >= length) {
                        content = com.bravolor.fat.utils.ByteUtil.dataConversion(content);
                    }
                    // Masked so the state byte reads as 0 to 255.
                    msg.setImageState(data[10] & 0xFF);
                    msg.setFrameNum(frameNum);
                } else if (msgId == 437) {
                    length = 524288;
                    content = new byte[length];
                    copyTotal = data.length - 6;
                    System.arraycopy(data, 6, content, 0, copyTotal);
                } else {
                    // Other ids: byte 6 is the error code and the body starts at offset 8.
                    Log.e(TAG, "receive Data:" + ByteUtil.bytesToHex(data));
                    // The whole body must arrive in this notification: dataLength must be at least
                    // length + 6, e.g. 16 bytes for length 10.
                    if (dataLength < 8 || length < 2 || dataLength - 8 < length - 2) {
                        discardFrame();
                        return;
                    }
                    byte errorCode;
                    // A zero error byte is stored as 0xFE; any other value is kept.
                    if (data[6] == 0) {
                        errorCode = (byte) 0xFE;
                    } else {
                        errorCode = data[6];
                    }
                    msg.setErrorCode(errorCode);
                    content = new byte[length - 2];
                    // Given the check above, copyTotal is at least length + 4 here, so these
                    // frames are posted at once.
                    copyTotal = data.length - 2;
                    System.arraycopy(data, 8, content, 0, content.length);
                }

                // Frames complete in their first notification go out on EventBus and reach
                // eventBytes on the main thread; partial frames wait for more chunks.
                if (copyTotal >= length) {
                    msg.setContent(content);
                    EventBus.getDefault().post(msg);
                }
            } else if (content == null || copyTotal < 0 || copyTotal > length || content.length < length) {
                Log.e(TAG, "脏数据");
            } else if (dataLength >= (length - copyTotal)) {
                System.arraycopy(data, 0, content, copyTotal, length - copyTotal);
                // a packed image line is unpacked once all of it is in
                if (msg.getMsgId() == BravolorDeviceManager.MSG_IMAGE && BravolorDeviceManager.getInstance().getBlueSpeedRateLeve() != 0) {
                    content = com.bravolor.fat.utils.ByteUtil.dataConversion(content);
                }
                // Frames finished by a continuation chunk go straight to the callback on this
                // thread, not through EventBus.
                reportData(msg, content);
                // May be empty when the frame ends exactly at the chunk end; the length check in
                // onCharacteristicChanged then skips it.
                leftover = new byte[dataLength - (length - copyTotal)];
                System.arraycopy(data,length - copyTotal,leftover,0,leftover.length);
                if (dataLength - (length - copyTotal)>=11){
                    resolverData(leftover);
                }
            } else {
                // The frame is still short, so the whole chunk is appended and copyTotal advances.
                System.arraycopy(data, 0, content, copyTotal, dataLength);
                copyTotal += dataLength;
            }
        }

        // Clearing content makes later continuation chunks fall into the drop branch until a new
        // header arrives.
        private void discardFrame() {
            Log.e(TAG, "脏数据");
            content = null;
            copyTotal = 0;
            length = 0;
        }

        // The content is attached even without a callback; tempNum is updated only when the frame
        // is actually delivered.
        private void reportData(BlueMsg msg, byte[] content) {
            msg.setContent(content);
            if (bleReadOrWriteCallback != null) {
                tempNum = frameNum;
                bleReadOrWriteCallback.onReadMessage(msg);
            }
        }


        // Battery, version and mode reads chain into each other. Battery posts id 30583, then
        // reads the mode if it is unknown; eventBytes reacts to 30583 by reading the version when
        // none is stored; the version read stores it and reads the mode; the mode read updates the
        // device manager and posts id 4512.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(batteryReadCmdUUID)) {
                final byte[] data = characteristic.getValue();
                // The level is the first byte of the value.
                curBleBatteryValue = (int) data[0];
                Log.w(TAG, "onCharacteristicRead batteryLevel: " + curBleBatteryValue);
                // Counts as traffic, so ImageSmoothThread's idle timer restarts after each battery
                // read.
                lastReceiveTime = SystemClock.uptimeMillis();
                BlueMsg msg = new BlueMsg();
                msg.setMsgId(30583);
                msg.setContent(characteristic.getValue());
                msg.setErrorCode(8);
                EventBus.getDefault().post(msg);
                if (BravolorDeviceManager.getInstance().getDeviceMode() == null){
                    readDeviceMode();
                }
            } else if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(deviceInfoReadCmdUUID)) {
                String bleVersion = null;
                try {
                    bleVersion = new String(characteristic.getValue(),"UTF-8");
                    Log.w(TAG, "onCharacteristicRead ble soft version: " + bleVersion);
                    setBleSoftVersion(bleVersion);
                    readDeviceMode();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(deviceModeReadCmdUUID)){
                String deviceModeInfo = null;
                try {
                    deviceModeInfo = new String(characteristic.getValue(),"UTF-8");
                    Log.w(TAG, "onCharacteristicRead ble mode info: " + deviceModeInfo);
                    // Example: "M-640" sets mode "M" and identification "640"; text without '-'
                    // becomes the mode alone.
                    if (deviceModeInfo.contains("-")){
                        String resolution = deviceModeInfo.split("-")[1];
                        String mode = deviceModeInfo.split("-")[0];
                        BravolorDeviceManager.getInstance().setDeviceIdentification(resolution);
                        BravolorDeviceManager.getInstance().setDeviceMode(mode);
                    }else {
                        BravolorDeviceManager.getInstance().setDeviceMode(deviceModeInfo);
                    }
                    BlueMsg msg = new BlueMsg();
                    msg.setMsgId(4512);
                    msg.setContent(characteristic.getValue());
                    msg.setErrorCode(8);
                    EventBus.getDefault().post(msg);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }

        // Each write is reported as success or failure to the read/write callback; nothing is
        // retried here.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String address = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onCharacteristicWrite()检测到不可以写数据    status：" + status);
                if (bleReadOrWriteCallback != null) {
                    bleReadOrWriteCallback.onWriteFail(status);
                }
                return;
            }
            if (bleReadOrWriteCallback != null) {
                bleReadOrWriteCallback.onWriteSuccess();
            }
        }
    };

    /**
     * 重新搜索连接
     *
     * @param address
     * @param status
     * @param newState
     */
    private void reConnect(String address, int status, int newState) {
        // Closes the current handle, then retries via requestConnect. With the counter at 0 to 9
        // it tries and counts up, so the tenth failure after ten tries reports the state, stops
        // reconnecting and clears the link.
        disconnect(address);
        if (reconnectCount >= 10) {
            if (connectionStateCallback != null) {
                connectionStateCallback.onConnectionStateChange(status, newState);
            }
            reconnectCount = 0;
            canReconntect = false;
            deviceAddress = "";
            currDevice.setConntect(false);
            return;
        }
        // Passes true, so reconnection stays enabled for the next drop.
        requestConnect(currDevice, connectionStateCallback, true);
        ++reconnectCount;
        Log.e(TAG, "正在尝试重新连接：" + reconnectCount + " canReconntect=" + canReconntect);

    }

    /**
     * 订阅BLE发送的消息
     *
     * @param msg 消息实体
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void eventBytes(BlueMsg msg) {

        // Runs on the main thread for each posted BlueMsg, including complete frames, read results
        // and failed sends. Ids 432 and 4296 first start a version or battery read, and 30583
        // starts a version read while none is stored. Nothing happens without a callback.
        if (bleReadOrWriteCallback != null) {
            if (msg.getMsgId() == 432){
                readBleDeviceVersion();
            }else if (msg.getMsgId() == 4296){
                readBattery();
            }else if (msg.getMsgId() == 30583 && TextUtils.isEmpty(bleSoftVersion)){
                readBleDeviceVersion();
            }
            bleReadOrWriteCallback.onReadMessage(msg);
        }
    }
    /**
     * 开始扫描,使用这个方法不用传参数，在APP层设置过回调后使用
     */
    public void startScan() {
        // Reuses the callback from the last startScan call; does nothing if there was none.
        if (resultCallback != null) {
            startScan(resultCallback);
        }
    }

    public boolean isBlueScanning() {
        return mBlueScanning;
    }

    /**
     * Set while a scan runs; it blocks a second startScan and filters late results.
     */
    private boolean mBlueScanning = false;

    /**
     * 开始扫描
     *
     * @param resultCallback
     */
    public void startScan(final BleScanResultCallback resultCallback) {

        // Requires the feature flag and no scan already running. Location services off is reported
        // as -2; any exception is reported as -1, for example when the adapter is still off and no
        // scanner is returned.
        if (!Constant.isSupportBlueFun) return;
        if (mBlueScanning) return;
        this.resultCallback = resultCallback;

        try {
            if (!PermissionManager.isLocationEnabled(context)) {
                this.resultCallback.fail(-2, "定位服务未打开");
                return;
            }
            // The scan has no filters, so every advertiser in range is passed on.
            mBtAdapter.enable();
            BluetoothLeScanner bluetoothLeScanner = mBtAdapter.getBluetoothLeScanner();
            this.resultCallback.start();
            bluetoothLeScanner.startScan(scanCallback);
            mBlueScanning = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "==使用BLE扫描API开始扫描出错了 错误:" + e.getMessage());
            this.resultCallback.fail(-1, e.getMessage());
        }

    }

    /**
     * Results are forwarded only while mBlueScanning is set; batch results are left to the base
     * class.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            Log.d(TAG, "device:" + device.getName());
            if (resultCallback != null && mBlueScanning) {
                resultCallback.onFindDevice(device, result.getRssi(), result.getScanRecord().getBytes());
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        // Clears the flag so a later startScan can try again.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            mBlueScanning = false;
            if (resultCallback != null) {
                resultCallback.fail(errorCode, "onScanFailed");
            }
        }
    };


    /**
     * 停止扫描
     */
    public void stopScan() {
        // end() is reported only if a scan was running; the flag is cleared either way, and an
        // exception is reported with code 0.
        try {
            mBtAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            if (resultCallback != null && mBlueScanning) {
                resultCallback.end();
            }
            mBlueScanning = false;
        } catch (Exception e) {
            e.printStackTrace();
            mBlueScanning = false;
            Log.d(TAG, "使用的BLE扫描API停止扫描出错了 错误:" + e.getMessage());
            if (resultCallback != null) {
                resultCallback.fail(0, e.getMessage());
            }

        }
    }

    /**
     * 断开当前连接的设备
     */
    private synchronized void disconnect(String address) {
        // Synchronized because both the GATT callback and public callers close links. If no handle
        // is stored for the address, nothing happens. With a connection callback set, it marks the
        // device disconnected, reports onFail(-1) and stops SendThread.
        if (mBluetoothGatts.containsKey(address)) {
            BluetoothGatt bluetoothGatt = mBluetoothGatts.remove(address);
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                Log.e(TAG, "执行到了设备断开的指令");
                if (connectionStateCallback != null) {
                    currDevice.setConntect(false);
                    connectionStateCallback.onFail(-1);
                    if (mSendThread != null && mSendThread.isRunning) {
                        mSendThread.close();
                    }
                }
            }
        }
    }

    /**
     * 断开连接
     */
    public void disConnect() {
        if (currDevice.getAddress() != null) {
            disconnect(currDevice.getAddress());
        }
        stopScan();
    }

    /**
     * Stores the device, callback and reconnect flag, then connects. It fails with onFail(-1) when
     * the address is null or when a handle already stored for it has no discovered services.
     * reConnect closes its handle first, so its retry passes that check.
     */
    @SuppressLint("MissingPermission")
    public boolean requestConnect(BLEDevice currDevice, BleConnectionCallback connectionStateCallback, boolean canReconntect) {
        this.currDevice = currDevice;
        this.connectionStateCallback = connectionStateCallback;
        this.canReconntect = canReconntect;

        if (currDevice.getAddress() == null) {
            connectionStateCallback.onFail(-1);
            return false;
        }

        BluetoothGatt bluetoothGatt = mBluetoothGatts.get(currDevice.getAddress());
        if (bluetoothGatt != null && bluetoothGatt.getServices().size()==0){
            connectionStateCallback.onFail(-1);
            return false;
        }

        return connect(currDevice.getAddress());
    }

    //不扫描，缓存蓝牙地址重新连接
    public boolean reCacheConnect(BleConnectionCallback connectionStateCallback) {

        // Reconnects to the stored device without scanning; the current reconnect flag is left
        // unchanged.
        if (currDevice != null && currDevice.getAddress() != null) {
            this.connectionStateCallback = connectionStateCallback;
            return connect(currDevice.getAddress());
        }else {
            return false;
        }
    }


    /**
     * Opens the new GATT link (autoConnect false) before closing any old handle for the same
     * address, then stores the new handle in its place.
     */
    private boolean connect(String address) {
        @SuppressLint("MissingPermission")
        BluetoothGatt bluetoothGatt = mBtAdapter.getRemoteDevice(address).connectGatt(context, false, mGattCallback);
        BluetoothGatt bluetoothGattTemp = mBluetoothGatts.remove(address);
        if (bluetoothGattTemp != null) {
            bluetoothGattTemp.disconnect();
            bluetoothGattTemp.close();
        }
        if (bluetoothGatt == null) {
            mBluetoothGatts.remove(address);
            return false;
        } else {
            mBluetoothGatts.put(address, bluetoothGatt);
            return true;
        }
    }

    /**
     * Reports false when the device has no Bluetooth adapter.
     */
    public boolean adapterEnabled() {
        if (mBtAdapter != null) {
            return mBtAdapter.isEnabled();
        }
        return false;
    }

    public boolean isConnected() {
        return currDevice.isConntect();
    }

    public BLEDevice getCurrDevice() {
        return currDevice;
    }

    /**
     * 获取支持的服务
     *
     * @param mBluetoothGatt
     * @return
     */
    private List<BluetoothGattService> getSupportedGattServices(BluetoothGatt mBluetoothGatt) {
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getServices();
    }

    public void setBleReadOrWriteCallback(BleReadOrWriteCallback bleReadOrWriteCallback) {
        this.bleReadOrWriteCallback = bleReadOrWriteCallback;
    }

    /**
     * Matches the string form against the cached services; servicesList must already be set.
     */
    private boolean serviceIsExisted(String serviceUUID) {
        for (BluetoothGattService service : servicesList) {
            if (service.getUuid().equals(UUID.fromString(serviceUUID))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Subscribes on the vendor and battery services of the link at deviceAddress. It returns false
     * without a handle or vendor service, otherwise true only if both subscriptions succeed.
     */
    private boolean characteristicNotification() {
        boolean result = false;
        BluetoothGatt mBluetoothGatt = mBluetoothGatts.get(deviceAddress);
        if (mBluetoothGatt == null) {
            Log.e(TAG, "==BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService service = getService(serviceUUID);
        BluetoothGattService service_battery = getService(batteryServiceUUID);
        if (service == null) {
            Log.e(TAG, "==service is null");
            return false;
        } else {
            result = notificationByService(mBluetoothGatt, service);
            // The battery call runs even if the vendor one failed, because it is evaluated before
            // the &&.
            result = notificationByService(mBluetoothGatt, service_battery) && result;
            return result;
        }
    }

    /**
     * For each notifying characteristic it enables local notification, sets the CCC descriptor and
     * writes it. It stops with false at the first one missing a CCC descriptor or failing
     * setValue.
     */
    @SuppressLint("MissingPermission")
    private boolean notificationByService(BluetoothGatt mBluetoothGatt, BluetoothGattService service) {

        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (int j = 0; j < characteristics.size(); j++) {
            BluetoothGattCharacteristic c = characteristics.get(j);
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                boolean b = mBluetoothGatt.setCharacteristicNotification(c, true);
                BluetoothGattDescriptor clientConfig = c.getDescriptor(DESC_CCC);
                Log.e(TAG, "==订阅结果:" + b + "        characteristic:" + c.getUuid());
                if (clientConfig == null) {
                    return false;
                }
                if (!clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    Log.e(TAG, "==descriptor.setValue失败");
                    return false;
                }
                boolean b1 = mBluetoothGatt.writeDescriptor(clientConfig);
                Log.e(TAG, "==写描述者结果:" + b1 + "        characteristic:" + c.getUuid() + " service" + " battery=");
            }
            // Android GATT runs one operation at a time, so a 100 ms pause after each
            // characteristic spaces out the descriptor writes.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }


    /**
     * 通过UUID查找服务
     *
     * @param uuid
     * @return
     */
    private BluetoothGattService getService(UUID uuid) {
        // Linear search of the cached services; the last match wins, and a missing list or any
        // exception gives null.
        BluetoothGattService bluetoothGattService = null;
        try {
            if (servicesList == null || servicesList.size() < 1) {
                return null;
            }
            for (BluetoothGattService service : servicesList) {
                if (service.getUuid().equals(uuid)) {
                    bluetoothGattService = service;
                }
            }
            if (bluetoothGattService == null) {
                return null;
            }
            return bluetoothGattService;
        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * The default write type asks for a response, so each write ends in onCharacteristicWrite.
     */
    private void initWritetCharacteristic() {
        BluetoothGattService service = getService(serviceUUID);
        if (service != null) {
            mGattCharacteristicWrite = service.getCharacteristic(writeUUID);
            mGattCharacteristicWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }


    /**
     * The vendor and battery services are expected to be present. Device-info handles are looked
     * up only when that service exists and stay null otherwise.
     */
    private void initReadCharacteristic() {
        mGattCharacteristicCmdRead = getService(serviceUUID).getCharacteristic(readCmdUUID);
        mGattCharacteristicBatteryRead = getService(batteryServiceUUID).getCharacteristic(batteryReadCmdUUID);
        if (getService(deviceInfoServiceUUID) != null) {
            mGattCharacteristicDeviceInfoRead = getService(deviceInfoServiceUUID).getCharacteristic(deviceInfoReadCmdUUID);
            mGattCharacteristicDeviceModeRead = getService(deviceInfoServiceUUID).getCharacteristic(deviceModeReadCmdUUID);
        }
        // Runs last, after all handles are resolved.
        characteristicNotification();
    }

    /**
     * The level arrives later in onCharacteristicRead.
     */
    @SuppressLint("MissingPermission")
    public void readBattery(){
        if (isConnected() ) {
            BluetoothGatt bluetoothGatt = mBluetoothGatts.get(deviceAddress);
            if (bluetoothGatt != null) {
                bluetoothGatt.readCharacteristic(mGattCharacteristicBatteryRead);
            }
        }
    }

    /**
     * Skipped when not connected or when the device has no device-info service.
     */
    @SuppressLint("MissingPermission")
    public void readBleDeviceVersion() {
        if (isConnected() && mGattCharacteristicDeviceInfoRead != null) {
            BluetoothGatt bluetoothGatt = mBluetoothGatts.get(deviceAddress);
            if (bluetoothGatt != null) {
                bluetoothGatt.readCharacteristic(mGattCharacteristicDeviceInfoRead);
            }
            Log.e(TAG, "read ble version");
        }

    }
    /**
     * The result is parsed in onCharacteristicRead into mode and identification.
     */
    @SuppressLint("MissingPermission")
    public void readDeviceMode() {
        if (isConnected() && mGattCharacteristicDeviceInfoRead != null) {
            BluetoothGatt bluetoothGatt = mBluetoothGatts.get(deviceAddress);
            if (bluetoothGatt != null) {
                bluetoothGatt.readCharacteristic(mGattCharacteristicDeviceModeRead);
            }
            Log.e(TAG, "read device mode");
        }
    }

    /**
     * Sends the id with value -1.
     */
    public void sendByBLE(int msgId){
        sendByBLE(msgId,-1);
    }

    /**
     * Queued even when not connected, unlike the other overloads.
     */
    public void sendByBLE(BlueMsg msg) {
        msgsQueue.add(msg);
    }
    /**
     * Dropped when not connected; otherwise SendThread writes it in queue order.
     */
    public void sendByBLE(int msgId,byte[] content) {

        try {
            if (isConnected()) {
                BlueMsg msg = new BlueMsg();
                msg.setMsgId(msgId);
                msg.setContent(content);
                msgsQueue.add(msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendByBLE(int msgId,int value) {

        try {
            if (isConnected()) {
                BlueMsg msg = new BlueMsg();
                msg.setMsgId(msgId);
                msg.setValue(value);
                msgsQueue.add(msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 开始更新固件
     * @param context
     * @param listener
     */
    public boolean startBleUpgrade(Context context, DfuProgressListener listener){

        // Returns false when no upgrade is needed or no device is connected. Otherwise it builds a
        // DFU job for the current address: no bond kept, a receipt every 10 packets, buttonless
        // secure DFU allowed. The listener is registered before DfuService starts.
        if (!BravolorBleFimwareManager.getInstance(context).isNeedUpgrade()) {
            return false;
        }

        if (!isConnected()) {
            return  false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later need the DFU notification channel before the service posts
            // progress.
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }
        starter = new DfuServiceInitiator(currDevice.getAddress())
                .setDeviceName(currDevice.getName())
                .setKeepBond(false)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(10);

        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setZip(BravolorBleFimwareManager.getInstance(context).getOnlineFirmwareInfo().getLocalFirmwareFile().getAbsolutePath());
        DfuServiceListenerHelper.registerProgressListener(context, listener);
        starter.start(context, DfuService.class);



        return true;
    }

    /**
     * 停止更新固件
     * @param activity
     * @param listener
     */
    public void stopBleUpgrade(Activity activity, DfuProgressListener listener){
        // Only unregisters the progress listener, and only after startBleUpgrade has built a job.
        if (starter!=null){
            DfuServiceListenerHelper.unregisterProgressListener(activity, listener);
        }
    }


    /**
     * Writes whatever value SendThread last set on the shared write characteristic. Returns false
     * with no handle, no characteristic, or when the stack refuses or throws.
     */
    @SuppressLint("MissingPermission")
    private boolean requestWriteCharacteristic(String address) {
        BluetoothGatt bluetoothGatt = mBluetoothGatts.get(address);
        if (bluetoothGatt != null && mGattCharacteristicWrite != null) {
            try {
                return bluetoothGatt.writeCharacteristic(mGattCharacteristicWrite);
            }catch (Exception e){
                e.printStackTrace();
            }

        } else {
            if (bluetoothGatt == null) {
                Log.e(TAG, "==发送BLE数据失败:gatt = null");
            }
            if (mGattCharacteristicWrite == null) {
                Log.e(TAG, "==发送BLE数据失败:characteristic = null");
            }
            return false;
        }
        return false;
    }

    // 发送给蓝牙线程
    private class SendThread extends Thread {

        /**
         * SendThread takes from msgsQueue one message at a time. This flag ends its loop and is
         * also read when the thread is replaced.
         */
        private boolean isRunning = true;

        /**
         * The interrupt wakes a blocked take() or sleep so the loop ends; the image thread it
         * started is closed with it.
         */
        public void close() {
            isRunning = false;
            interrupt();
            if (imageSmoothThread!= null && imageSmoothThread.isRunning){
                imageSmoothThread.close();
            }
        }

        /**
         * Starts the image thread, waits 100 ms, then loops: take a message, set the bytes, pause,
         * write, retry once after 50 ms. A message that still fails is posted on EventBus. The
         * loop leaves when the write handle is null or the thread is interrupted.
         */
        @Override
        public void run() {
            super.run();
            imageSmoothThread = new ImageSmoothThread();
            ThreadUtils.execute(imageSmoothThread);
            Log.i(TAG, "run: BLE SendThread");
            // The battery idle timer in ImageSmoothThread counts from this thread's start.
            lastReceiveTime = SystemClock.uptimeMillis();
            try {
                Thread.sleep(100);
                while (isRunning) {
                    BlueMsg msg = msgsQueue.take();
                    if (mGattCharacteristicWrite!=null) {
                        mGattCharacteristicWrite.setValue(msg.getProtocolBytes());
                    }else {
                        break;
                    }
                    // Non-firmware messages wait 300 ms each, so about three commands per second
                    // at most; firmware messages are written back to back.
                    if (msg.getMsgId() != BravolorDeviceManager.MSG_FIRMWARE)
                        Thread.sleep(300);
                    boolean isSuccess = requestWriteCharacteristic(deviceAddress);

                    if (!isSuccess){
                        Log.i(TAG, "发送失败，重新发 ");
                        Thread.sleep(50);
                        isSuccess = requestWriteCharacteristic(deviceAddress);
                    }
                    Log.i(TAG, "BLE send: " + Integer.toHexString(msg.getMsgId())+" 发送："+(isSuccess ? "成功" : "失败")+" length="+(msg.getContent()!=null?msg.getContent().length:""));
                    if (!isSuccess){
                        // eventBytes then passes the failed message to onReadMessage, and may
                        // start a read if its id matches.
                        EventBus.getDefault().post(msg);
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isRunning = false;
        }
    }

    private ImageSmoothThread imageSmoothThread;
    /**
     * msgsQueue has no capacity limit and is filled by the sendByBLE overloads; imageMsgsQueue
     * holds at most 50.
     */
    private BlockingQueue<BlueMsg> msgsQueue = new LinkedBlockingQueue<>();
    private Queue<BlueMsg> imageMsgsQueue = new LinkedBlockingQueue<>(50);


    /**
     * Uptime of the last notification or battery read; written by the GATT callback and read by
     * worker threads.
     */
    private long lastReceiveTime = 0;
    /**
     * Relays image messages at a steady pace: while the queue is empty it resends the last message
     * for a few passes, then marks a stall.
     */
    private class ImageSmoothThread extends Thread{

        /**
         * While the queue stays empty, this last polled message is delivered again on each pass
         * until emptyNum passes maxEmptyTime.
         */
        private BlueMsg blueMsg;
        private boolean isRunning = true;
        /**
         * Passes since the last battery read request.
         */
        private int readBatteryCount = 0;

        /**
         * Consecutive passes that found imageMsgsQueue empty.
         */
        private int emptyNum = 0;

        /**
         * State of the last handled message; 16 at start and after a long gap, while 1 stops the
         * repeats.
         */
        private int curImageState = 16;

        public void close() {
            isRunning = false;
            interrupt();
        }

        /**
         * Each pass polls a message or counts an empty pass, decides whether to deliver it again,
         * and sometimes requests a battery read. The interrupt from close is caught inside the
         * loop, so the cleared flag is what ends it.
         */
        @Override
        public void run() {
            super.run();
            Log.i(TAG, "run: BLE ImageSmoothThread");
            // Adjusted from speed, the raw window sum: under 5 KiB gives 11, under 10 KiB gives 8,
            // under 20 KiB gives 5; at 20 KiB and above the last value is kept.
            int maxEmptyTime = 5;
            while (isRunning) {
                try {
                    // The 6 ms pause is skipped while more than 5 messages wait, so a backlog
                    // drains quickly.
                    if (imageMsgsQueue.size() <=5){
                        Thread.sleep(6);
                    }
                    long time = SystemClock.uptimeMillis();
                    if (bleReadOrWriteCallback != null) {
                        if (!imageMsgsQueue.isEmpty()){
                            blueMsg = imageMsgsQueue.poll();
                            // After more than 3 × maxEmptyTime empty passes, the next message is
                            // marked 16 and curImageState reset, so delivery resumes after a
                            // stall.
                            if (emptyNum>maxEmptyTime*3){
                                blueMsg.setImageState(16);
                                curImageState = 16;
                            }
                            emptyNum = 0;
                        }else {
                            emptyNum++;
                        }
                        if (blueMsg != null){
                            if (speed < 5*1024){
                                maxEmptyTime = 11;
                            }else if (speed < 10*1024){
                                maxEmptyTime = 8;
                            }else if (speed < 20*1024){
                                maxEmptyTime = 5;
                            }
                            // With maxEmptyTime 5: passes 5 to 14 check for a stall, and from 15
                            // on each pass sleeps 30 ms.
                            if (emptyNum>=maxEmptyTime*3){
                                Thread.sleep(30);
                            }else if (emptyNum>=maxEmptyTime){
                                Log.i(TAG, "========emptyNum="+emptyNum+" imageMsgsQueue="+(time-lastReceiveTime));
                                // No notification for over 100 ms marks the message 1; once
                                // curImageState takes that value the repeats stop.
                                if (time - lastReceiveTime > 100){
                                    blueMsg.setImageState(1);
                                }
                            }

                            // A message in state 16 is delivered once as 16 and then set to 0, so
                            // its repeats carry 0.
                            if (emptyNum<=maxEmptyTime && curImageState != 1){
                                bleReadOrWriteCallback.onReadMessage(blueMsg);
                                if (blueMsg.getImageState() == 16){
                                    blueMsg.setImageState(0);
                                }
                            }
                            curImageState = blueMsg.getImageState();
                        }
                    }

                    //发送读电量指令
                    if (readBatteryCount>30 && msgsQueue.isEmpty() && imageMsgsQueue.isEmpty()){
                        // Battery is read when more than 30 passes have gone by, both queues are
                        // empty and nothing has arrived for 1.5 s; otherwise the count keeps
                        // growing.
                        if (time - lastReceiveTime > 1500){
                            readBattery();
                            readBatteryCount = 0;
                        }
                    }
                    readBatteryCount++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ignored while the device manager reports device code 0. Adapter off disables reconnection
     * and disconnects; adapter on restarts scanning with the last scan callback.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int curDeviceCode = BravolorDeviceManager.getInstance().getCurDeviceCode();
            if (curDeviceCode == 0){
                return;
            }
            final String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:  //当蓝牙状态变化的时候
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_OFF:  //关闭了蓝牙
                            Log.e(TAG, "onReceive---------STATE_OFF");
                            canReconntect = false;
                            // Also stops any running scan.
                            disConnect();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e(TAG, "onReceive---------STATE_TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.e(TAG, "onReceive---------STATE_ON");
                            startScan();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LogUtil.e("onReceive---------STATE_TURNING_OFF");
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
