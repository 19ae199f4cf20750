package com.bravolor.fat;

import android.app.Application;

import com.bravolor.sdk.SdkManager;

public class FatDetectorApp extends Application {

    // 测量中: set while a measuring screen is in front
    public static boolean isMeasure = false;

    @Override
    public void onCreate() {
        super.onCreate();
        SdkManager.init(this);
    }
}
