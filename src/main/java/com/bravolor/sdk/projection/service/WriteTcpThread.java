/*
 * Serves one accepted TCP connection that pushes byte payloads to a projection client. The
 * constructor reads the client's greeting on the calling thread and registers this thread with the
 * ProjectionManager only for a valid id 23 message carrying the device name. run then takes each
 * payload from projectionManager.writeBytes(), or from its own queue when that returns null. It
 * sends an id 24 message with the payload's MD5, then an id 22 header and the raw payload. close
 * releases the socket and removes this thread from the manager.
 */
package com.bravolor.sdk.projection.service;

import com.bravolor.sdk.entity.DeviceTcpMsg;
import com.bravolor.sdk.manager.BravolorDeviceManager;
import com.bravolor.sdk.projection.manager.ProjectionManager;
import com.bravolor.sdk.util.ByteUtil;
import com.bravolor.sdk.util.MD5Utils;
import org.xutils.common.util.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.LinkedBlockingDeque;

public class WriteTcpThread extends Thread {
    private Socket socket;
    private OutputStream outputStream;
    private DataInputStream is = null;
    private ProjectionManager projectionManager;
    private boolean isRunning = true;
    private String deviceName = null;
    /**
     * Fallback source of payloads, filled through getBytesQueue() and drained only when
     * writeBytes() returns null.
     */
    private LinkedBlockingDeque<byte[]> bytesQueue = new LinkedBlockingDeque<>();

    public LinkedBlockingDeque<byte[]> getBytesQueue() {
        return bytesQueue;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public WriteTcpThread(ProjectionManager projectionManager, Socket socket) {
        this.projectionManager = projectionManager;
        this.socket = socket;

        try {
            outputStream = socket.getOutputStream();
            is = new DataInputStream(this.socket.getInputStream());

            byte[] readHeadBytes = new byte[2048];
            // A single blocking read of up to 2048 bytes; the length check below keeps the name
            // inside the buffer, so msgLength can be at most 2040.
            is.read(readHeadBytes);
            int headContent = ByteUtil.getIntByShort(readHeadBytes, 0);
            if (headContent == 9188) {
                int msgId = ByteUtil.getIntByShort(readHeadBytes, 2);
                int msgLength = ByteUtil.getInt(readHeadBytes, 4);
                if (msgId == 23 && msgLength >= 0 && msgLength <= readHeadBytes.length - 8) {
                    String name = new String(readHeadBytes, 8, msgLength, "UTF-8");
                    setDeviceName(name);
                    // Any other greeting leaves the thread unregistered, and the constructor still
                    // returns normally.
                    projectionManager.registerRequest(this);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            while (isRunning && BravolorDeviceManager.getInstance().isConnected()) {
                byte[] bytes = projectionManager.writeBytes();

                if (bytes == null) {
                    try {
                        sleep(20);
                        // Waiting 20 ms before checking the queue keeps an empty source from
                        // spinning, and take() follows a non-zero size() check.
                        if (bytesQueue.size() > 0) {
                            bytes = bytesQueue.take();
                        } else {
                            continue;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt from close lands here; continue returns to the loop
                        // condition, which then sees isRunning false.
                        continue;
                    }
                }
                try {
                    String md5 = MD5Utils.getMd5(bytes);
                    DeviceTcpMsg deviceTcpMsg = new DeviceTcpMsg();
                    deviceTcpMsg.setContent(md5);
                    deviceTcpMsg.setMsgId(24);
                    outputStream.write(deviceTcpMsg.getTcpProtocolBytes());
                    LogUtil.i("=========WriteTcpThread=bytes.length=" + bytes.length + " == md5:" + md5);
                } catch (NoSuchAlgorithmException e) {
                    // Without MD5 the digest message is skipped, but the payload below is still
                    // sent.
                    e.printStackTrace();
                }

                // Example: a 1000-byte payload gives "23E4" + "0016" + "000003e8", eight header
                // bytes with id 22 at offset 2 and the length at offset 4, the layout the reading
                // side parses.
                byte[] headBytes = ByteUtil.hexStringToByteArray("23E4" + String.format("%04x", 22) + String.format("%08x", bytes.length));
                outputStream.write(headBytes);
                outputStream.write(bytes);
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after an IOException and after a normal loop exit alike, so the manager drops
            // this thread either way.
            close();
        }
    }

    public void close() {
        isRunning = false;
        if (socket != null) {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        projectionManager.removeWriteTcpThreadQueue(this);
        LogUtil.i("=========WriteTcpThread=close");
        this.interrupt();
    }

}
