package com.bravolor.sdk.base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * A screen that sets the layout it names and then fills it in initData.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getContentViewLayoutID());
        initData();
    }

    protected abstract int getContentViewLayoutID();

    protected abstract void initData();
}
