/*
 * Sets a white status bar with dark status-bar text when the base activity calls initGetData, and
 * gives the base activity its layout id through getContentViewId.
 */
package com.bravolor.fat.activity;

import android.app.Activity;
import android.graphics.Color;

import com.bravolor.fat.R;
import com.bravolor.fat.utils.StatusBarUtil;

public class PerfectInformationNextActivity extends BaseActivity {

    @Override
    protected void initGetData() {
        //状态栏设为白色
        StatusBarUtil.setColor(((Activity) mContext), Color.WHITE, 5);
        //设置状态栏黑色字体
        StatusBarUtil.StatusBarLightMode(PerfectInformationNextActivity.this);
    }


    @Override
    protected int getContentViewId() {
        return R.layout.activity_perfect_information_next;
    }
}
