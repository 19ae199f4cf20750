/*
 * Bottom-anchored confirmation dialog whose single button area dismisses the dialog and then
 * notifies an onDeleteDialogListerner. The view is inflated and attached in the constructor, so
 * setMessage can update the text at any time after construction.
 */
package com.bravolor.fat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.utils.DensityUtil;

public class DeleteDialog extends Dialog {


    private Context mContext;

    public DeleteDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        initView();
    }

    private View layout;
    private onDeleteDialogListerner mListerner;

    public void setOnDeleteDialogListerner(onDeleteDialogListerner listerner) {
        mListerner = listerner;
    }


    private String message;

    public void setMessage(String msg) {
        message = msg;
        // the view already exists at this point, so show the new text directly
        if (layout != null && !TextUtils.isEmpty(message)) {
            ((TextView) layout.findViewById(R.id.tv_message)).setText(message);
        }
    }

    /**
     * Called only from the constructor, before setMessage can run, so the message text in practice
     * comes from setMessage.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.app_dialog_delete, null);
        addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.FILL_PARENT;
        // Height is 13.8% of the screen width, e.g. 149 px on a 1080 px-wide screen (1080 × 0.138
        // = 149.04, truncated by the int cast).
        lp.height = (int) (DensityUtil.getScreenWidth() * 0.138f);
        // Zero decor padding lets the content reach the screen edges.
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(lp);

        RelativeLayout rlBtn = layout.findViewById(R.id.rl_btn);
        TextView tvMessage = layout.findViewById(R.id.tv_message);
        if (!TextUtils.isEmpty(message)) {
            tvMessage.setText(message);
        }

        rlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then the callback runs; with no listener set a click only
                // closes the dialog.
                dismiss();
                if (mListerner != null) {
                    mListerner.onClick();
                }
            }
        });
    }

    public interface onDeleteDialogListerner {
        void onClick();
    }


}
