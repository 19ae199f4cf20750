/*
 * Shows a fixed title and the app's version, read through SystemParamUtil and set into the
 * about_version string; the back icon only closes the screen.
 */
package com.bravolor.fat.activity;

import android.view.View;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.utils.SystemParamUtil;

/**
 * 关于我们: the app's name and version.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected int getContentViewId() {
        return R.layout.activity_about_us;
    }

    /**
     * Runs once from BaseActivity.onCreate after the layout is set, so every view looked up here
     * already exists.
     */
    @Override
    protected void initGetData() {
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title)).setText(R.string.about_us);
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version, SystemParamUtil.getVersionName(mContext)));
    }
}
