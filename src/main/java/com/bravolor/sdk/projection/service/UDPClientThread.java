package com.bravolor.sdk.projection.service;

import android.util.Log;

import com.bravolor.sdk.projection.inter.OnUdpConnectListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UDPClientThread extends Thread {
    static final String BROADCAST_IP = "224.0.0.1";
    static final int BROADCAST_PORT = 15000;
    /**
     * Static, so the last sender address is shared by every instance of this class.
     */
    private static String ip;
    private InetAddress inetAddress = null;
    private boolean isRunning = true;
    MulticastSocket multicastSocket = null;
    private OnUdpConnectListener mListener;//自定义接口
    private long curUdpTime = System.currentTimeMillis();

    public boolean isRunning() {
        return isRunning;
    }

    public void setOnUdpListener(OnUdpConnectListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        try {
            multicastSocket = new MulticastSocket(BROADCAST_PORT);
            inetAddress = InetAddress.getByName(BROADCAST_IP);
            Log.e("UdpClientThread", "udp server start");
            multicastSocket.joinGroup(inetAddress);
            byte[] data = new byte[1024];
            // One 1024-byte buffer and packet are reused for every receive, and the text is taken
            // from the first getLength() bytes only.
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length);
            while (true) {
                isRunning = true;
                multicastSocket.receive(datagramPacket);
                Log.e("UdpClientThread", "receive a msg ip" + datagramPacket.getAddress().getHostAddress());
                ip = datagramPacket.getAddress().getHostAddress();
                String message = new String(data, 0, datagramPacket.getLength());
                if (mListener != null) {
                    // The listener is read on this thread, so one set after a packet arrives
                    // misses that packet.
                    mListener.udpConnectSuccess(ip, message);
                }
                curUdpTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            isRunning = false;
            if (mListener != null) {
                mListener.udpDisConnec(e.getMessage());
            }
        } finally {
            Log.e("UdpClientThread", "udp server close");
            close();
        }
    }

    public long getCurUdpTime() {
        return curUdpTime;
    }

    public void close() {
        isRunning = false;
        if (multicastSocket != null) {
            try {
                // If leaveGroup fails, for example on a second call after the socket is already
                // closed, the catch still closes the socket.
                multicastSocket.leaveGroup(inetAddress);
                multicastSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                multicastSocket.close();
            }
        }
        this.interrupt();
    }
}
