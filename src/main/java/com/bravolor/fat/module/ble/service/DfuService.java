/*
 * Nordic DFU service subclass whose only override sends taps on the service's notification to
 * NotificationActivity, logging under the upgrade screen's tag.
 */
package com.bravolor.fat.module.ble.service;

import android.app.Activity;
import android.util.Log;

import com.bravolor.fat.module.ble.activtiy.NotificationActivity;
import com.bravolor.fat.module.ble.activtiy.UpgradeBlueZipActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    // 设置DfuService通知栏点击指定跳转界面
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        Log.i(UpgradeBlueZipActivity.TAG, "getNotificationTarget =");
        return NotificationActivity.class;
    }
}
