/*
 * Multicasts this device's model name once a second so receivers can find it, and starts itself as
 * soon as it is constructed. Sending continues while the network is connected, isRunning is set
 * and BravolorDeviceManager reports a connection, and stops at the first exception. The socket and
 * destination come from the caller, and close shuts that socket.
 */
package com.bravolor.sdk.projection.service;

import android.content.Context;
import android.util.Log;

import com.bravolor.sdk.manager.BravolorDeviceManager;
import com.bravolor.sdk.projection.manager.ProjectionManager;
import com.bravolor.sdk.screenimage.utils.NetWorkUtils;
import com.bravolor.sdk.util.SystemParamUtil;
import org.xutils.common.util.LogUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UDPBoardcastThread extends Thread {
    private MulticastSocket multicastSocket;
    private ProjectionManager.ProjectionMainScreenInterface projectionMainScreenInterface;
    private String ip;
    private InetAddress inetAddress;
    private Context context;
    private int broadcastPort;
    private boolean isRunning = true;

    public UDPBoardcastThread(Context context, String ip, InetAddress inetAddress, MulticastSocket multicastSocket, int broadcastPort, ProjectionManager.ProjectionMainScreenInterface projectionMainScreenInterface) {
        Log.e("123", "UDPBoardcastThread: zzz");
        this.context = context;
        this.ip = ip;
        this.inetAddress = inetAddress;
        this.broadcastPort = broadcastPort;
        this.multicastSocket = multicastSocket;
        this.projectionMainScreenInterface = projectionMainScreenInterface;

        // The thread starts itself here, so calling start() again would throw
        // IllegalThreadStateException.
        start();
    }

    @Override
    public void run() {
        byte data[] = SystemParamUtil.getModelName().getBytes();
        DatagramPacket datagramPacket = new DatagramPacket(data, data.length, inetAddress, broadcastPort);
        // udpSuccess fires once, before the first send, and only if the network is up at that
        // moment.
        if (NetWorkUtils.isNetWorkConnected(context) && isRunning) {
            if (projectionMainScreenInterface != null) {
                projectionMainScreenInterface.udpSuccess();
            }
        }

        while (NetWorkUtils.isNetWorkConnected(context) && isRunning && BravolorDeviceManager.getInstance().isConnected()) {
            try {
                multicastSocket.send(datagramPacket);
                // An interrupt from close wakes this sleep with InterruptedException, which the
                // catch turns into a break.
                Thread.sleep(1000);
                LogUtil.i("=====再次发送ip地址广播");
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public void close() {
        isRunning = false;
        if (multicastSocket != null) {
            multicastSocket.close();
        }
        interrupt();
    }
}
