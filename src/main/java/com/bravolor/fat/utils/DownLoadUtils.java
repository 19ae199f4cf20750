/*
 * Keeps an application-context singleton that checks the system download provider and opens its
 * settings. The static downloadApk queues the file and records its id under DOWNLOAD_ID_KEY in
 * SPUtil. DownloadReceiver compares that stored id with each completed download, so only the most
 * recently queued APK starts the installer, because each new call overwrites the previous id.
 */
package com.bravolor.fat.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

/**
 * APK download through the system DownloadManager; DownloadReceiver installs it when it completes.
 */
public class DownLoadUtils {

    public static final String DOWNLOAD_ID_KEY = "download_apk_id";
    private static final String DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads";

    private static DownLoadUtils instance;
    private final Context context;

    private DownLoadUtils(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so concurrent first calls create one instance; the context passed to later
     * calls is ignored.
     */
    public static synchronized DownLoadUtils getInstance(Context context) {
        if (instance == null) {
            instance = new DownLoadUtils(context);
        }
        return instance;
    }

    // 下载管理器是否可用 (it can be disabled by the user)
    public boolean canDownload() {
        try {
            // The call throws IllegalArgumentException when the package is not installed, and that
            // case counts as unavailable.
            int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE);
            // The DEFAULT and ENABLED states pass; each of the three disabled states fails.
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // 打开下载管理器的设置, 让用户启用它
    public void skipToDownloadManager() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + DOWNLOAD_MANAGER_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static long downloadApk(Context context, String url, String title, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription(name);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name + ".apk");
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(request);
        // DownloadReceiver accepts a completion only for this stored id.
        SPUtil.saveLong(context, DOWNLOAD_ID_KEY, id);
        return id;
    }
}
