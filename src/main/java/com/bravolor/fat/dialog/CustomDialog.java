package com.bravolor.fat.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Plain dialog with a theme; callers add their own content view.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }
}
