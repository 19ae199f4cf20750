package com.bravolor.fat.common;

import android.os.Environment;

public class Constant {

    // 应用目录 (app-specific external storage: needs no storage permission)
    public static final String APP_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/com.bravolor.fat/files";
    public static final String CACH_PHONE_MIDIR = APP_DIR_PATH + "/cache";
    // 头像: the cropped picture that is uploaded, and the camera's picture before cropping
    public static final String ICON = CACH_PHONE_MIDIR + "/icon.jpg";
    public static final String ICON_TEMP = CACH_PHONE_MIDIR + "/icon_temp.jpg";
    // 反馈图片
    public static final String IMAGEPATH = APP_DIR_PATH + "/image";

    // 开箱视频 (the guide video shipped with the app)
    public static final String URL_OPEN_BOX_EN = "android.resource://com.bravolor.fat/raw/show_open_measure_line_guide";

    // 测量结果有网络时自动上传云端
    public static boolean isSupportAutoSynCloud = true;
    // 支持蓝牙设备
    public static boolean isSupportBlueFun = true;
    // -1: Z1 (USB) and Z2 (Bluetooth) both supported, the user can switch
    public static int supportOnlyZ1OrZ2 = -1;
}
