/*
 * Stand-in for the umeng analytics SDK (com.umeng.umsdk:analytics): the served 8.0.0 does not load
 * under Robolectric with either served common package. Only the members the app calls; the page
 * sessions are written to the log instead of being reported.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "session resume: " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "session pause: " + context.getClass().getSimpleName());
    }

    public static void onKillProcess(Context context) {
        Log.i(TAG, "process end: " + context.getClass().getSimpleName());
    }
}
