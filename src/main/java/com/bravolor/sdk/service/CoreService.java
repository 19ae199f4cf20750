package com.bravolor.sdk.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.bravolor.sdk.manager.BravolorDeviceManager;
import org.xutils.common.util.LogUtil;

public class CoreService extends Service
{
    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground state is requested only on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(1, new Notification());
        }
        LogUtil.i("==================onCreate");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogUtil.i("==================onStartCommand");
        // Every start request, including repeated ones, asks the device manager to reconnect.
        BravolorDeviceManager.getInstance().reconnectDevice();
        return super.onStartCommand(intent, flags, startId);
    }
}
