/*
 * Builds and shows a message dialog from values set before showDialog(). The constructor stores
 * the texts and creates the Dialog, and the setters change button orientation, cancel behaviour
 * and the listener. showDialog() inflates a fresh view from these fields each time it runs, so
 * setters only take effect on the next call. Both button handlers call the listener first and then
 * dismissDialog(), so the listener still sees the dialog showing.
 */
package com.bravolor.fat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravolor.fat.R;

/**
 * Message dialog with a title, a message (links in it are clickable) and either a right and a left
 * button or a single one. A button calls the listener, then the dialog is dismissed.
 */
public class DialogManager {

    private Context mContext;
    private String title;
    private CharSequence message;
    private String rightBtn;
    private String leftBtn;
    private boolean verticalScreen;
    private boolean clickOutIsCancle;
    /**
     * Optional; while it is null the buttons only dismiss the dialog.
     */
    private OnDialogListener listener;
    private Dialog dialog;

    public interface OnDialogListener {
        void dialogBtnRightOrSingleListener(View view, DialogInterface dialog, int which);

        void dialogBtnLeftListener(View view, DialogInterface dialog, int which);
    }

    public DialogManager(Context context, String title, CharSequence message, String rightBtn, String leftBtn) {
        this.mContext = context;
        this.title = title;
        this.message = message;
        this.rightBtn = rightBtn;
        this.leftBtn = leftBtn;
        // Created here rather than in showDialog(), so getDialog() returns a usable Dialog before
        // the first show.
        this.dialog = new Dialog(context, R.style.Dialog);
    }

    public DialogManager(Context context, String title, String message, String singleBtn) {
        // leftBtn is null here, so showDialog() hides the left button, and the single button uses
        // the right slot and the right-or-single callback.
        this(context, title, message, singleBtn, null);
    }

    // 垂直显示: buttons one above the other
    public void setVerticalScreen(boolean verticalScreen) {
        this.verticalScreen = verticalScreen;
    }

    public void setClickOutIsCancle(boolean clickOutIsCancle) {
        // Used for both back-key cancel and touch outside; it defaults to false, and then the
        // dialog closes only through its buttons or dismissDialog().
        this.clickOutIsCancle = clickOutIsCancle;
    }

    public void setOnDiaLogListener(OnDialogListener listener) {
        this.listener = listener;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void showDialog() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.app_dialog_manager, null);
        TextView tvTitle = view.findViewById(R.id.dialog_title);
        TextView tvMessage = view.findViewById(R.id.dialog_message);
        TextView tvRight = view.findViewById(R.id.dialog_btn_right);
        TextView tvLeft = view.findViewById(R.id.dialog_btn_left);
        LinearLayout llBtn = view.findViewById(R.id.dialog_btn_layout);
        // An empty or null title hides the title view instead of leaving a blank line.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        tvMessage.setText(message);
        // Without LinkMovementMethod, link spans in a CharSequence message would be drawn but
        // would not react to taps.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        llBtn.setOrientation(verticalScreen ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        tvRight.setText(rightBtn);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.dialogBtnRightOrSingleListener(v, dialog, DialogInterface.BUTTON_POSITIVE);
                }
                dismissDialog();
            }
        });
        // Only null hides the left button; an empty string still shows it, with no text but with
        // its click handler.
        if (leftBtn == null) {
            tvLeft.setVisibility(View.GONE);
        } else {
            tvLeft.setText(leftBtn);
            tvLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.dialogBtnLeftListener(v, dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dismissDialog();
                }
            });
        }
        // Width is 80% of the screen width in pixels, e.g. a 1080 px wide screen gives (int) 864.0
        // = 864 px; height follows the content.
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(clickOutIsCancle);
        dialog.setCanceledOnTouchOutside(clickOutIsCancle);
        dialog.show();
    }

    public void dismissDialog() {
        // The guard makes repeated calls harmless, e.g. a button click after the dialog was
        // already dismissed.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
