/*
 * Reacts to the system's download-complete broadcast. It acts only for the id that
 * DownLoadUtils.downloadApk stored in SPUtil, asks DownloadManager for a content Uri of the
 * finished file, and starts a package installer on that Uri.
 */
package com.bravolor.fat.receiver;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bravolor.fat.utils.DownLoadUtils;
import com.bravolor.fat.utils.SPUtil;

/**
 * When the APK that DownLoadUtils.downloadApk queued is complete, opens the installer on it.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // -1 is both the default for a missing extra and the default for a missing stored id, so
        // it is rejected first; the id comparison ignores other downloads finishing in the system.
        if (id == -1 || id != SPUtil.getLong(context, DownLoadUtils.DOWNLOAD_ID_KEY, -1)) {
            return;
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = dm.getUriForDownloadedFile(id);
        // DownloadManager gives null when the download did not succeed.
        if (uri == null) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because a receiver's context is not an activity; the read grant lets
        // the installer open the content Uri.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(install);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
