package com.bravolor.fat.module.ble.activtiy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * DFU 升级通知的跳转界面：打开蓝牙固件升级界面后关闭自己
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a running upgrade screen is brought to the front rather than started again
        Intent intent = new Intent(this, UpgradeBlueZipActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
