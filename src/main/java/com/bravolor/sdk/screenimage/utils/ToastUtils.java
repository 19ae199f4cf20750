package com.bravolor.sdk.screenimage.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 描述：Toast统一管理类
 */
public class ToastUtils {
    /**
     * When false, every show, showShort and showLong call does nothing. showToast ignores this
     * flag.
     */
    public static boolean isShow = true;
    private static Toast mToast;

    /**
     * Shows nothing for a null context or a null or empty message, whatever isShow is set to.
     */
    public static void showToast(Context context, String msg) {
        if (TextUtils.isEmpty(msg) || context == null)
            return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show the view for the specified duration.
     */
    public static void show(Context context, CharSequence text, int duration) {
        // Neither context nor text is checked here. duration goes straight to Toast, usually
        // LENGTH_SHORT or LENGTH_LONG.
        if (isShow)
            Toast.makeText(context, text, duration).show();
    }

    /**
     * Show the view for the specified duration.
     */
    public static void show(Context context, int resId, int duration) {
        // resId must name a string resource.
        if (isShow)
            Toast.makeText(context, resId, duration).show();
    }

    /**
     * Show the view for the specified duration.
     */
    public static void showShort(Context context, CharSequence text) {
        if (isShow)
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show the view for the specified duration.
     */
    public static void showShort(Context context, int resId) {
        if (isShow)
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show the view for the specified duration.
     */
    public static void showLong(Context context, CharSequence text) {
        if (isShow)
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Show the view for the specified duration.
     */
    public static void showLong(Context context, int resId) {
        if (isShow)
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
