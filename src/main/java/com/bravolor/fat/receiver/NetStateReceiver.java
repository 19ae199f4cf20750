/*
 * Starts an upload of local records to the cloud on each broadcast it receives, but only when a
 * network is available, automatic sync is on in Constant and a user is logged in.
 */
package com.bravolor.fat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravolor.fat.common.Constant;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.sdk.manager.FatCloudManager;

/**
 * When the network comes back, uploads the records that were saved only locally meanwhile.
 */
public class NetStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // All three conditions must hold; a broadcast with no network does nothing, and the next
        // broadcast checks again.
        if (NetUtil.isNetworks(context) && Constant.isSupportAutoSynCloud
                && FatConfigManager.getInstance().getCurLoginUser() != null) {
            FatCloudManager.getInstance().syncLocalFatRecordToCloud();
        }
    }
}
