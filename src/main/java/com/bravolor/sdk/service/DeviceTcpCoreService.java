/*
 * A thread that owns one TCP connection to a device. Its run method opens the socket, starts a
 * ReceiveTcpService reader, then loops on a 300 ms tick, writing queued messages and enqueuing
 * heartbeats. Other threads add messages through sendMsg into a concurrent queue that the loop
 * drains. Connection changes go to the manager through setRunning, and close releases the stream,
 * socket and reader once the loop ends.
 */
package com.bravolor.sdk.service;

import com.google.gson.Gson;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.entity.DeviceTcpMsg;
import com.bravolor.sdk.manager.BravolorDeviceManager;
import com.bravolor.sdk.util.ByteUtil;
import org.xutils.common.util.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeviceTcpCoreService extends Thread {

	private boolean isRunning = true;
	private String ip;
	private int port;
	public Socket socket;
	private DataOutputStream outputStream = null;
	private ReceiveTcpService receiveService = null;
	private Queue<DeviceTcpMsg> msgsQueue = new ConcurrentLinkedQueue<DeviceTcpMsg>();
	private Gson gson = new Gson();
	private BravolorDeviceManager deviceManager;
	/**
	 * Heartbeat period in 300 ms ticks: 12 ticks is about 3.6 s, or 6 ticks (about 1.8 s) when
	 * SdkManager.isSupportMedical is set at construction.
	 */
	private int hearbearFps = 12;
	private boolean isSpportHeartbeat = true;
	public DeviceTcpCoreService(String ip, int port,
			BravolorDeviceManager deviceManager, boolean isSpportHeartbeat) {
		this.ip = ip;
		this.port = port;
		this.deviceManager = deviceManager;
		this.isSpportHeartbeat = isSpportHeartbeat;
		if (SdkManager.isSupportMedical) {
			hearbearFps = 6;
		}
	}

	public boolean isSpportHeartbeat() {
		return isSpportHeartbeat;
	}

	@Override
	public void run() {
		// the device's own access point address, taken only when the given address doesn't answer
		if(!ByteUtil.pingIpAddress(ip) && ByteUtil.pingIpAddress("10.0.0.1")){
			deviceManager.setDeviceIp("10.0.0.1");
			this.ip = "10.0.0.1";
		}
		try {
			socket = new Socket(ip, port);
			outputStream = new DataOutputStream(socket.getOutputStream());
			receiveService = new ReceiveTcpService(this, deviceManager);
			receiveService.start();
			setRunning(true);
			// port 6767 delays its first heartbeat
			int fps = port == 6767 ? -5 : 0;
			while (isRunning) {

				// At most one message is written per tick, so a backlog of 10 takes about 3 s to
				// drain.
				if (!this.msgsQueue.isEmpty()) {
					DeviceTcpMsg msg = this.msgsQueue.poll();
					byte[] bytes = msg.getTcpProtocolBytes();
					outputStream.write(bytes);
					outputStream.flush();
					LogUtil.i("==tcp 发送到的设备信息ID为:"
							+ msg.getMsgId()+" port="+this.port+" msg number="+msgsQueue.size());
				}
				// Starting at -5 with a period of 12, port 6767 sends its first heartbeat after 17
				// ticks (about 5.1 s), other ports after 12.
				fps++;
				Thread.sleep(300);
				if ((fps >= hearbearFps) && isSpportHeartbeat) {
					fps = 0;
					if (port == 6767) {
						this.msgsQueue.add(new DeviceTcpMsg(
								4261, null));
					} else {
						this.msgsQueue.add(new DeviceTcpMsg(
								4261, null));
					}

				}
				if (!deviceManager.isConnected()) {
					LogUtil.i("连接已经断开，请重试");
					break;
				}
			}

		} catch (IOException e) {
			// Socket failures are only logged here, but the finally block still reports the stop.
			e.printStackTrace();
		} catch (Exception e) {
			this.deviceManager.onError(e);
		} finally {
			LogUtil.i("isRunning =============" + this.isRunning);
			setRunning(false);
			close();
		}
	}

	/**
	 * A message is dropped if one with the same id is already waiting, so duplicate commands
	 * collapse into one; while not running, messages are discarded.
	 */
	public void sendMsg(DeviceTcpMsg msg) {
		if(isRunning){
			for(DeviceTcpMsg msgTemp : msgsQueue){
				if(msgTemp.getMsgId() == msg.getMsgId()){
					LogUtil.i("==tcp 发送到的设备信息ID为:"
							+ msg.getMsgId()+" port="+this.port+" 已存在该命令，新的命令不被发送出去，msg number="+msgsQueue.size());
					return ;
				}
			}
			this.msgsQueue.add(msg);
		}
	}

	/**
	 * True only when this loop and the receiver thread are both running.
	 */
	public boolean isRunning() {
		if (isRunning && null != this.receiveService
				&& this.receiveService.isRunning()) {
			return true;
		} else {
			return false;
		}

	}

	private void setRunning(boolean isRunning) {
		LogUtil.i("连接状态为：" + isRunning);
		this.isRunning = isRunning;
		if (!isRunning) {
			try {
				// The 500 ms pause runs before the manager is told of the stop with code 3.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			deviceManager
					.onStopped(
							3,
							"tcp Connection break",
							BravolorDeviceManager.DeviceInterface.ConnType.TCP);
		}else{
			deviceManager.onTcpConnected(port);
		}
	}

	public void close() {
		LogUtil.i("==tcp 回收资源 port="+this.port);
		// Clearing the flag makes the send loop exit at its next check when close is called from
		// another thread.
		this.isRunning = false;
		if (null != outputStream) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (null != socket) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (null != this.receiveService && this.receiveService.isRunning()) {
			this.receiveService.close();
		}
	}

}
