/*
 * Shows toasts through one shared Toast instance, so a new message replaces the text of the
 * existing toast instead of queuing another.
 */
package com.bravolor.fat.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Created with the context of the first call and then reused for all later calls.
     */
    private static Toast mTosat = null;
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    // 展示土丝
    public static void showToast(Context context, String text, int duration) {
        if (context == null) {
            return;
        }
        // The duration is used only when the toast is first created; later calls change only the
        // text, so their duration has no effect.
        if (mTosat == null) {
            if (duration == LENGTH_SHORT) {
                mTosat = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            } else if (duration == LENGTH_LONG) {
                mTosat = Toast.makeText(context, text, Toast.LENGTH_LONG);
            }
        } else {
            mTosat.setText(text);
        }
        mTosat.show();
    }

    public static void showToast(Context context, int resId, int duration) {
        if (context != null) {
            // The resource id is resolved to its string through the given context.
            showToast(context, context.getString(resId), duration);
        }
    }

    public static void cancelTosat() {
        if (mTosat != null) {
            mTosat.cancel();
        }
    }
}
