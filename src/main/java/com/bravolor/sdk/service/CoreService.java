/*
 * Android service that asks the shared BravolorDeviceManager to reconnect the device each time a
 * start command arrives, and on API 26 and above keeps itself in the foreground with an empty
 * notification. It returns no binder, so clients start it rather than bind to it.
 */
package com.bravolor.sdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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
        // Foreground state is requested only on API 26 and above, with a notification on a
        // channel of its own.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("core_service", "CoreService", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            startForeground(1, new Notification.Builder(this, channel.getId()).build());
        }
        LogUtil.i("==================onCreate");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogUtil.i("==================onStartCommand");
        // Repeated start requests each trigger another reconnect attempt through the singleton
        // manager.
        BravolorDeviceManager.getInstance().reconnectDevice();
        // The restart policy is left to the base Service.
        return super.onStartCommand(intent, flags, startId);
    }
}
