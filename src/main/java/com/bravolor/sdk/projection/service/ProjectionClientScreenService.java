/*
 * Connects to a projection sender over TCP, sends the device model name as a message with id 23,
 * then reads framed messages until the stream ends or fails. Each frame starts with an 8-byte
 * header: a 2-byte marker at offset 0, a 2-byte message id at offset 2 and a 4-byte body length at
 * offset 4. Id 22 bodies are collected whole and passed to the ProjectionManager. The manager
 * hears true on the first id 22 frame and false from close, and curRunTime is refreshed on every
 * header.
 */
package com.bravolor.sdk.projection.service;

import com.bravolor.sdk.entity.DeviceTcpMsg;
import com.bravolor.sdk.projection.manager.ProjectionManager;
import com.bravolor.sdk.util.ByteUtil;
import com.bravolor.sdk.util.SystemParamUtil;
import org.xutils.common.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ProjectionClientScreenService extends Thread {
    private boolean isRunning = true;
    private DataInputStream is = null;
    private DataOutputStream out = null;
    private long curRunTime = System.currentTimeMillis();
    private ProjectionManager projectionManager;
    private int port;
    private String ip;
    public Socket socket;

    public boolean isRunning() {
        return isRunning;
    }

    public ProjectionClientScreenService(String ip, int port, ProjectionManager projectionManager) {
        this.port = port;
        this.ip = ip;
        this.projectionManager = projectionManager;

    }

    public long getCurRunTime() {
        return curRunTime;
    }

    @Override
    public void run() {
        try {
            socket = new Socket(ip, port);
            is = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());

            DeviceTcpMsg deviceTcpMsg = new DeviceTcpMsg();
            deviceTcpMsg.setMsgId(23);
            deviceTcpMsg.setContent(SystemParamUtil.getModelName());
            out.write(deviceTcpMsg.getTcpProtocolBytes());

            // Starts at 40 bytes but is replaced by an 8-byte buffer after a message is handled,
            // so later outer reads ask for one header only.
            byte[] buffer = new byte[40];
            int len;
            int headContent;
            int bodyLen = 0;
            int msgID;
            byte[] readByte = null;
            // Makes sure projectionResult(true) is reported once, on the first id 22 frame, not on
            // every frame.
            boolean isStart = true;
            LogUtil.i("=========ProjectionClientScreenService=start=");
            while ((len = is.read(buffer)) != -1) {
                // the 8-byte header may arrive over several reads
                if (len < 8) {
                    is.readFully(buffer, len, 8 - len);
                }
                headContent = ByteUtil.getIntByShort(buffer, 0);
                curRunTime = System.currentTimeMillis();

                if (headContent == 9188) {
                    msgID = ByteUtil.getIntByShort(buffer, 2);
                    bodyLen = ByteUtil.getInt(buffer, 4);

                    LogUtil.i("=========ProjectionClientScreenService=msgLength=" + bodyLen + " msgID:" + msgID + " len=" + len);
                    // For id 24 only the buffer is cut to header size; this branch consumes no
                    // body bytes.
                    if (msgID == 24) {
                        buffer = new byte[8];
                    } else if (msgID == 22) {
                        if (isStart) {
                            projectionManager.projectionResult(true);
                            isStart = false;
                        }
                        if (bodyLen > 0) {
                            buffer = new byte[4096];
                        } else {
                            continue;
                        }
                        // Initial capacity is capped at the chunk size, so a large declared length
                        // is not allocated up front.
                        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(bodyLen, buffer.length));
                        // Read the body in chunks, shrinking the buffer to the remaining length
                        while ((len = is.read(buffer)) != -1) {
                            body.write(buffer, 0, Math.min(len, bodyLen));

                            bodyLen -= len;
                            if (bodyLen <= 0) {
                                buffer = new byte[8];
                                readByte = body.toByteArray();
                                projectionManager.onCallBackBytes(readByte);
                                break;
                            }
                            // Shrinking the buffer to the remaining length keeps the last read
                            // from taking bytes past the body; for example bodyLen 10000 reads
                            // 4096 and 4096, leaving 1808, so the buffer becomes 1808 and the next
                            // full read brings it to zero.
                            if (bodyLen < buffer.length) {
                                buffer = new byte[bodyLen];
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            LogUtil.i("=========ProjectionClientScreenService=close=");
            // Runs on end of stream and on IOException alike, so the manager hears
            // projectionResult(false) on every exit from run.
            close();
        }
    }

    /**
     * Closing the socket unblocks a read pending in run with an exception. Because both a caller
     * and run's finally block may call this, the manager can get false twice.
     */
    public void close() {
        isRunning = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        projectionManager.projectionResult(false);
        this.interrupt();
    }

}
