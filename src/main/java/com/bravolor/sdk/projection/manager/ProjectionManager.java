/*
 * Singleton that coordinates screen projection between devices on the local network. On the
 * sending side it opens a multicast socket for discovery, runs a TCP server service, and keeps the
 * connected writer threads; JPEG frames from RtspManager are buffered in a byte deque only while a
 * writer exists. On the receiving side a UDP scanner learns a sender's IP and name, then a TCP
 * client service delivers bytes. Those bytes are decoded at most once per 50 ms and posted through
 * EventBus back to the main thread, where they reach the client-screen interface.
 */
package com.bravolor.sdk.projection.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravolor.sdk.VolAlg;
import com.bravolor.sdk.projection.inter.OnUdpConnectListener;
import com.bravolor.sdk.projection.service.ProjectionClientScreenService;
import com.bravolor.sdk.projection.service.ProjectionMainScreenService;
import com.bravolor.sdk.projection.service.UDPBoardcastThread;
import com.bravolor.sdk.projection.service.UDPClientThread;
import com.bravolor.sdk.projection.service.WriteTcpThread;
import com.bravolor.sdk.screenimage.utils.NetWorkUtils;
import com.bravolor.sdk.util.ThreadUtils;
import org.xutils.common.util.LogUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

public class ProjectionManager {
    private static ProjectionManager projectionManager;
    private static Object obj = new Object();
    private ProjectionMainScreenInterface projectionMainScreenInterface;
    private ProjectionClientScreenInterface projectionClientScreenInterface;
    private static String BROADCAST_IP = "224.0.0.1";// 广播地址
    private static int BROADCAST_PORT = 15000;//设置广播端口号
    private static int CLIENT_PORT = 11111;
    private String ip = null;
    private String devieName = null;
    private UDPBoardcastThread udpBoardcastThread = null;
    private UDPClientThread clientThread = null;
    /**
     * Connected writer threads; a non-empty queue is what isMainProjectionPort reports as acting
     * as the main projection port.
     */
    private Queue<WriteTcpThread> writeTcpThreadQueue = new LinkedBlockingQueue<>();
    /**
     * Outgoing frames; addBytesToQueue fills it and writeBytes drains it.
     */
    private LinkedBlockingDeque<byte[]> bytesQueue = new LinkedBlockingDeque<>();
    private ProjectionClientScreenService projectionClientScreenService;
    private ProjectionMainScreenService projectionMainScreenService;
    private byte[] bitmapBytes = null;
    /**
     * Registering with EventBus is what lets eventByteData receive the bitmaps posted by
     * onCallBackBytes.
     */
    public ProjectionManager(){
        EventBus.getDefault().register(this);
    }
    /**
     * Frames offered while no writer is connected are dropped, so the queue cannot grow without a
     * receiver.
     */
    public void addBytesToQueue(byte[] bytes){
        if(writeTcpThreadQueue.size() > 0){
            bytesQueue.add(bytes);
        }
    }

    public Queue<WriteTcpThread> getWriteTcpThreadQueue(){
        return writeTcpThreadQueue;
    }

    public void removeWriteTcpThreadQueue(WriteTcpThread writeTcpThread){
        writeTcpThreadQueue.remove(writeTcpThread);
    }

    public static ProjectionManager getInstance() {
        if (projectionManager == null) {
            synchronized (obj) {
                if (projectionManager == null) {
                    projectionManager = new ProjectionManager();
                }
            }
        }
        return projectionManager;
    }

    public void setProjectionMainScreenInterface(ProjectionMainScreenInterface projectionMainScreenInterface) {
        this.projectionMainScreenInterface = projectionMainScreenInterface;
    }

    public void setProjectionClientScreenInterface(ProjectionClientScreenInterface projectionClientScreenInterface) {
        this.projectionClientScreenInterface = projectionClientScreenInterface;
    }

    /**
     * Joins the multicast group on BROADCAST_PORT and hands the socket to a new broadcast thread;
     * an IOException is only printed and leaves udpBoardcastThread as it was.
     */
    public void dispatchProjectionScreen(Context context) {
        String localIp = NetWorkUtils.getLocalIpAddress();
        try {
            InetAddress group = InetAddress.getByName(BROADCAST_IP);
            MulticastSocket ds = new MulticastSocket(BROADCAST_PORT);
            ds.setTimeToLive(1);
            ds.joinGroup(group);
            udpBoardcastThread = new UDPBoardcastThread(context,localIp,group,ds,BROADCAST_PORT,projectionMainScreenInterface);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeMainProjectionScreen(){
        if(udpBoardcastThread != null) {
            udpBoardcastThread.close();
        }
        if(projectionMainScreenService != null && projectionMainScreenService.isRunning()){
            projectionMainScreenService.close();
        }
    }

    public interface ProjectionMainScreenInterface{
        void onRequestDevice(WriteTcpThread writeTcpThread);
        void udpSuccess();
        byte[] getWriteBytes();
    }

    /**
     * Creates a server only when none exists or the old one has stopped, so repeated calls keep a
     * single running service.
     */
    public void createProjectionMainService(){
        if(projectionMainScreenService == null || !projectionMainScreenService.isRunning()) {
            projectionMainScreenService = new ProjectionMainScreenService(CLIENT_PORT, this);
            ThreadUtils.execute(projectionMainScreenService);
        }
    }

    /**
     * Passes an incoming projection request to the app; projectionMainScreenInterface must be set
     * before any request arrives.
     */
    public void registerRequest(WriteTcpThread writeTcpThread){
        projectionMainScreenInterface.onRequestDevice(writeTcpThread);
    }

    /**
     * Clears stale frames, starts the writer, and registers it. It then queues a blank 640x480
     * JPEG on that writer's own queue as its first payload.
     */
    public void startProjectScreen(WriteTcpThread writeTcpThread){
        bytesQueue.clear();
        writeTcpThread.start();
        writeTcpThreadQueue.add(writeTcpThread);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_4444);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        writeTcpThread.getBytesQueue().add(baos.toByteArray());
    }

    public String getDevieName() {
        return devieName;
    }

    public String getIp() {
        return ip;
    }

    /**
     * The size check runs first, so take normally finds an element and returns at once; null means
     * nothing was queued or the wait was interrupted.
     */
    public byte[] writeBytes(){
        LogUtil.i("=========WriteTcpThread=bytesQueue.size()="+bytesQueue.size());
        if(bytesQueue.size() > 0){
            try {
                return bytesQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isMainProjectionPort(){
        return writeTcpThreadQueue.size() > 0;
    }

    /**
     * Both the client service and the scanner must exist. The link counts as alive if either the
     * TCP service ran or a UDP packet was seen within 3 s; e.g. TCP 5 s ago and UDP 1 s ago gives
     * true.
     */
    public boolean isMainServiceConnecte(){
        if(projectionClientScreenService != null && clientThread != null) {
            if(System.currentTimeMillis() - projectionClientScreenService.getCurRunTime() < 3000){
                return true;
            }else if (System.currentTimeMillis() - clientThread.getCurUdpTime() <= 3000){
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing without a network connection. A running scanner is reused, but its listener is
     * replaced on every call. The wrapper records the sender's IP and name before forwarding the
     * event.
     */
    public void scanMainScreenIp(Context context,final OnUdpConnectListener onUdpConnectListener){
        if(NetWorkUtils.isNetWorkConnected(context)) {
            if(clientThread == null || !clientThread.isRunning()) {
                 clientThread = new UDPClientThread();
                 ThreadUtils.execute(clientThread);
            }
            clientThread.setOnUdpListener(new OnUdpConnectListener() {
                @Override
                public void udpConnectSuccess(String ip,String devieName) {
                    ProjectionManager.this.ip = ip;
                    ProjectionManager.this.devieName = devieName;
                    onUdpConnectListener.udpConnectSuccess(ip,devieName);
                }

                @Override
                public void udpDisConnec(String ip) {
                    onUdpConnectListener.udpDisConnec(ip);
                }
            });
        }
    }

    public void closeScanUdpService(){
        if(clientThread != null && clientThread.isRunning()){
            clientThread.close();
        }
    }

    public void closeClientProjectionService(){
        if(projectionClientScreenService != null && projectionClientScreenService.isRunning()) {
            projectionClientScreenService.close();
        }
    }

    /**
     * Keeps one client service at a time; a call while one is running is ignored even if the IP
     * differs.
     */
    public void createProjectionClientService(String ip){
        if(projectionClientScreenService == null || !projectionClientScreenService.isRunning()) {
            projectionClientScreenService = new ProjectionClientScreenService(ip, CLIENT_PORT, this);
            ThreadUtils.execute(projectionClientScreenService);
        }
    }


    public boolean isProjectionScreenning(){
        return projectionClientScreenService != null && projectionClientScreenService.isRunning();
    }

    /**
     * Time of the last decoded frame, used to throttle onCallBackBytes.
     */
    long curSynTime =  System.currentTimeMillis();

    public void onCallBackBytes(byte[] tcpResult){
        LogUtil.i("==========onCallBackBytes="+tcpResult.length);
        // Example: chunks arriving 20 ms and 40 ms after the last decode are dropped and the one
        // at 60 ms is decoded, which caps decoding near 20 frames per second; bytes that fail to
        // decode are skipped.
        if(System.currentTimeMillis() - curSynTime >= 50) {
            curSynTime =  System.currentTimeMillis();
            Bitmap bitmap = BitmapFactory.decodeByteArray(tcpResult, 0, tcpResult.length);
            if (bitmap != null) {
                EventBus.getDefault().post(bitmap);
            }
        }
    }

    public interface ProjectionClientScreenInterface{
        void onReceiveBitmap(Bitmap bitmap);
        void onRequestResult(boolean result);
    }

    /**
     * The result is lost if no client-screen interface has been set.
     */
    public void projectionResult(boolean result){
        if(projectionClientScreenInterface != null) {
            projectionClientScreenInterface.onRequestResult(result);
        }
    }
    Bitmap grayBitmap = Bitmap.createBitmap(VolAlg.IMG_WIDTH, VolAlg.IMG_HEIGHT, Bitmap.Config.ARGB_8888);
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void eventByteData(Bitmap bitmap){
        if(projectionClientScreenInterface != null) {
            projectionClientScreenInterface.onReceiveBitmap(bitmap);
        }
        LogUtil.i("==========eventByteData=");
    }


}
