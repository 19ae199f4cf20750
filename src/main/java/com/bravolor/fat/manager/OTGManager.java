/*
 * Connects to the Z1 device over USB through the FTDI D2xx library and speaks the same framed
 * protocol as Bluetooth. initUsbDevice opens the first matching device and starts a daemon
 * ReadThread, which polls the device queue and appends the bytes to a pending buffer. resolverData
 * cuts complete frames out of that buffer into BlueMsg objects for readCallback and keeps any
 * partial tail for the next read. send and sendFimware write from the caller's thread. The
 * object's monitor guards ftDevice, so opening, writing and closing do not interleave.
 */
package com.bravolor.fat.manager;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.bravolor.fat.entity.BlueMsg;
import com.bravolor.fat.entity.FirmwareUpdateMsg;
import com.bravolor.fat.inter.BleConnectionCallback;
import com.bravolor.fat.inter.BleReadOrWriteCallback;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.ByteArrayOutputStream;

/**
 * Z1 设备的 USB-OTG 连接：FTDI FT232H (VID 0x0403, PID 0xADA1)，帧格式与蓝牙相同
 * (0x23E4 + 消息id + 长度 + 内容，高字节在前)。连接状态和收到的消息交给设备管理类。
 */
public class OTGManager {

    private static final String TAG = "OTGManager";
    /**
     * Frame start marker. Bytes before a match are skipped one at a time, which lets the parser
     * resync after noise.
     */
    private static final int HEADER = 0x23E4;

    private final Context context;
    private final BleConnectionCallback connectionCallback;
    private final BleReadOrWriteCallback readCallback;
    /**
     * Null while disconnected. It is only replaced or cleared inside synchronized blocks.
     */
    private FT_Device ftDevice;
    private ReadThread readThread;

    /**
     * onReadMessage is called on the reader thread for received frames, and on the sender's thread
     * for failed writes.
     */
    OTGManager(Context context, BleConnectionCallback connectionCallback, BleReadOrWriteCallback readCallback) {
        this.context = context;
        this.connectionCallback = connectionCallback;
        this.readCallback = readCallback;
    }

    public synchronized boolean isConnect() {
        return ftDevice != null && ftDevice.isOpen();
    }

    /**
     * 打开第一个 USB 设备并开始读数据；没有设备时回调 onFail(-1)
     */
    public void initUsbDevice() {
        // Holding the lock across the whole open stops two callers from each opening a device. The
        // callbacks below run after the lock is released.
        synchronized (this) {
            if (isConnect()) {
                return;
            }
            try {
                D2xxManager d2xx = D2xxManager.getInstance(context);
                d2xx.setVIDPID(0x0403, 0xADA1);
                // openByIndex is tried only when the filtered device list is non-empty; otherwise
                // ftDevice stays as it was.
                if (d2xx.createDeviceInfoList(context) > 0) {
                    ftDevice = d2xx.openByIndex(context, 0);
                }
            } catch (D2xxManager.D2xxException e) {
                Log.e(TAG, "initUsbDevice: " + e.getMessage());
            }
            if (ftDevice != null && ftDevice.isOpen()) {
                readThread = new ReadThread(ftDevice);
                readThread.start();
            } else {
                // A device that did not end up open is dropped, so isConnect, send and
                // closeSession treat it as absent.
                ftDevice = null;
            }
        }
        // With nothing opened this reports onFail(-1). Otherwise it reports a connected state with
        // status 0, the same callback shape as the Bluetooth path.
        if (ftDevice == null) {
            connectionCallback.onFail(-1);
        } else {
            connectionCallback.onConnectionStateChange(0, BluetoothProfile.STATE_CONNECTED);
        }
    }

    public void closeSession() {
        synchronized (this) {
            if (ftDevice == null) {
                return;
            }
            // Interrupting stops the reader at its next loop check or sleep. Closing the device
            // also ends its loop through the isOpen test.
            readThread.interrupt();
            ftDevice.close();
            ftDevice = null;
        }
        connectionCallback.onConnectionStateChange(0, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * 固件包：包标志(16 首包, 0 中间包, 1 末包)后接包数据
     */
    public void sendFimware(FirmwareUpdateMsg msg) {
        byte[] data = msg.getContentArray();
        // One extra leading byte holds the flag; for example, 100 data bytes become 101 content
        // bytes.
        byte[] content = new byte[1 + data.length];
        content[0] = msg.getFirmwareFlag();
        System.arraycopy(data, 0, content, 1, data.length);
        BlueMsg blueMsg = new BlueMsg();
        blueMsg.setMsgId(msg.getMsgId());
        blueMsg.setContent(content);
        send(blueMsg);
    }

    /**
     * 写一帧；写不出去时把消息(错误码 0)交回，等待应答的一方因此收到失败
     */
    public void send(BlueMsg msg) {
        byte[] bytes = msg.getProtocolBytes();
        boolean sent;
        synchronized (this) {
            // A short write counts as a failure, the same as having no device.
            sent = ftDevice != null && ftDevice.write(bytes, bytes.length) == bytes.length;
        }
        if (!sent) {
            readCallback.onReadMessage(msg);
        }
    }

    private class ReadThread extends Thread {
        private final FT_Device device;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        ReadThread(FT_Device device) {
            this.device = device;
            setDaemon(true);
        }

        @Override
        public void run() {
            // Each read is capped at 4096 bytes, so a larger queue is drained over several passes.
            byte[] buf = new byte[4096];
            while (!isInterrupted() && device.isOpen()) {
                int available = device.getQueueStatus();
                if (available <= 0) {
                    try {
                        // Polls every 2 ms while the queue is empty. An interrupt during the sleep
                        // ends the thread at once.
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                int read = device.read(buf, Math.min(available, buf.length), 50);
                if (read > 0) {
                    pending.write(buf, 0, read);
                    resolverData();
                }
            }
        }

        /**
         * 取出缓冲中的完整帧：4261 图像线(帧号 4 字节、状态 1 字节、数据)，其它为应答(状态 1 字节、保留 1 字节、数据)
         */
        private void resolverData() {
            byte[] data = pending.toByteArray();
            int off = 0;
            // Six bytes (marker, id, length) are needed before the length can be read.
            while (data.length - off >= 6) {
                if (((data[off] & 0xFF) << 8 | (data[off + 1] & 0xFF)) != HEADER) {
                    off++;
                    continue;
                }
                int msgId = (data[off + 2] & 0xFF) << 8 | (data[off + 3] & 0xFF);
                int length = (data[off + 4] & 0xFF) << 8 | (data[off + 5] & 0xFF);
                // Example: an image frame with length 100 has content at off+11..off+110. A reply
                // with length 5 has content at off+8 and a size of 3, because the length also
                // counts the status and reserved bytes.
                int start = off + (msgId == BravolorDeviceManager.MSG_IMAGE ? 11 : 8);
                int size = msgId == BravolorDeviceManager.MSG_IMAGE ? length : length - 2;
                // A reply whose length is below 2 cannot hold its status bytes. Only its 6 header
                // bytes are skipped.
                if (size < 0) {
                    off += 6;
                    continue;
                }
                // The frame is not complete yet, so parsing stops and bytes from off onward wait
                // for more input.
                if (data.length < start + size) {
                    break;
                }
                BlueMsg msg = new BlueMsg();
                msg.setMsgId(msgId);
                if (msgId == BravolorDeviceManager.MSG_IMAGE) {
                    msg.setFrameNum((data[off + 6] & 0xFF) << 24 | (data[off + 7] & 0xFF) << 16
                            | (data[off + 8] & 0xFF) << 8 | (data[off + 9] & 0xFF));
                    msg.setImageState(data[off + 10] & 0xFF);
                } else {
                    msg.setErrorCode(data[off + 6] == 0 ? (byte) 0xFE : data[off + 6]);
                }
                byte[] content = new byte[size];
                System.arraycopy(data, start, content, 0, size);
                msg.setContent(content);
                readCallback.onReadMessage(msg);
                off = start + size;
            }
            // Only the unconsumed tail is kept, for example a lone 3-byte partial header, so the
            // next read continues it.
            pending.reset();
            pending.write(data, off, data.length - off);
        }
    }
}
