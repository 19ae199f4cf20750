package com.bravolor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftInputUtil {

    /**
     * Hides the keyboard that the window of the given view shows.
     */
    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of the activity's focused view; other contexts have no window to ask.
     */
    public static void hideSoftInput(Context context) {
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            hideSoftInput(context, view != null ? view : ((Activity) context).getWindow().getDecorView());
        }
    }
}
