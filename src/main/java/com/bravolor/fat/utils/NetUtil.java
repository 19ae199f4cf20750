/*
 * isNetwork passes straight to the inherited check, so both names give the same answer.
 */
package com.bravolor.fat.utils;

import android.content.Context;

// 是否有可用网络: the SDK's isNetworks
public class NetUtil extends com.bravolor.sdk.util.NetUtil {

    public static boolean isNetwork(Context context) {
        return isNetworks(context);
    }
}
