/*
 * Gives each screen the same start: onCreate keeps the context, sets the layout from
 * getContentViewId, then calls initGetData and the optional init hook in that order, so both hooks
 * can look up views. It also owns one progress dialog, created on first use, not cancelable,
 * reused by later showDialog calls and dismissed when the screen is destroyed.
 */
package com.bravolor.fat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of the app's screens: setContentView(getContentViewId()), then initGetData(), then init().
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any hook runs; subclasses use it to build intents and inflate views.
     */
    protected Context mContext;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getContentViewId());
        initGetData();
        init();
    }

    protected abstract int getContentViewId();

    protected abstract void initGetData();

    protected void init() {
    }

    // 跳转并关闭其他所有界面
    protected void readyGoThenKillAllActivity(Class<?> cls) {
        // NEW_TASK with CLEAR_TASK empties the current task, so the target becomes its only
        // screen.
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void showDialog(String message) {
        if (isFinishing()) {
            return;
        }
        // Created once; later calls only change the message and show the same dialog again.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    protected void closeDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected boolean isShowDialog() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    protected String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    protected int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onDestroy() {
        // Dismisses a showing dialog before the window goes, so it does not outlive the screen.
        closeDialog();
        super.onDestroy();
    }
}
