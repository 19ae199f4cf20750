/*
 * Shows a login screen with two tabs, phone login and email login, each a fragment in a ViewPager
 * driven by a SlidingTabLayout. initGetData builds the fragments and titles, connects the adapter,
 * tab layout and listeners, and asks for any runtime permissions not yet granted. If a stored
 * preference says the last login was not by phone, it switches to the email tab shortly afterwards
 * through mHandler. Changing tab or page hides the soft keyboard. A result with request code 99
 * passes a country number to the phone fragment.
 */
package com.bravolor.fat.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.bravolor.fat.R;
import com.bravolor.fat.adapt.PagerAdapter;
import com.bravolor.fat.fragment.LoginEmailFragment;
import com.bravolor.fat.fragment.LoginPhoneFragment;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.sdk.util.SoftInputUtil;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements OnTabSelectListener, ViewPager.OnPageChangeListener {
    private SlidingTabLayout mTabLayout;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private List<Fragment> fragments;
    /**
     * Index 0 is the phone title and index 1 the email title, matching the order of the fragments
     * list. The adapter and the tab layout both get this same array.
     */
    private String titles[] = new String[2];
    private LoginPhoneFragment mLoginPhoneFragment;
    private LoginEmailFragment mLoginEmailFragment;
    /**
     * Each entry is checked at start, and only the ones not yet granted go into a single request.
     */
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.BLUETOOTH
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initGetData() {
        mTabLayout = findViewById(R.id.tab_layout);
        mViewPager = findViewById(R.id.view_pager);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        fragments = new ArrayList<>();
        mLoginPhoneFragment = new LoginPhoneFragment();
        mLoginEmailFragment = new LoginEmailFragment();
        // The add order fixes the tab positions: phone is page 0 and email is page 1.
        fragments.add(mLoginPhoneFragment);
        fragments.add(mLoginEmailFragment);

        titles[0] = getString(R.string.app_login_phone);
        titles[1] = getString(R.string.app_login_email);

        mPagerAdapter.setTitles(titles);
        mPagerAdapter.setFragments(fragments);
        mViewPager.setAdapter(mPagerAdapter);

        // The pager's adapter is set first, so the tab layout can build its tabs from a pager that
        // already holds both pages.
        mTabLayout.setViewPager(mViewPager,titles);
        mTabLayout.setOnTabSelectListener(this);
        mViewPager.setOnPageChangeListener(this);
        // The boolean result is not used here. Request code 107 tags this permission request.
        isPermissionsAllGranted(107);
        // The key defaults to true, so when it is unset the phone tab stays selected. Only a
        // stored false selects the email tab.
        boolean ret = SPUtil.getBoolean(mContext, "is_login_phone", true);
        if (!ret) {
            // The switch is posted as message 0 with a 100 ms delay instead of being done directly
            // in this method.
            mHandler.sendEmptyMessageDelayed(0, 100);
        }
        SPUtil.saveBoolean(this, "is_first", false);
    }

    /**
     * Handles message 0 by selecting tab 1 (email) without a smooth scroll.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                mTabLayout.setCurrentTab(1, false);
            }
        }
    };
    private boolean isPermissionsAllGranted(int PERMISSION_REQUEST_CODE) {
        // Below API 23, runtime checks don't apply, so the method reports all granted without
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        List<String> permissionList = new ArrayList<>();
        int len = 0;
        if (permissions != null)
            len = permissions.length;
        for (int i = 0; i < len; i++) {
            // 单个permission检测
            if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(permissions[i]);
        }

        // Returns false once a request has been sent, and true when nothing was missing.
        if (permissionList.size() != 0) {
            // 执行permission申请
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), PERMISSION_REQUEST_CODE);
            return false;
        } else
            return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The country number is used only for request code 99 with RESULT_OK, and only while the
        // phone tab (index 0) is showing. Otherwise the extra is ignored.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            if (mViewPager.getCurrentItem() == 0) {
                mLoginPhoneFragment.setContry(data.getStringExtra("countryNumber"));
            }
        }
    }

    @Override
    public void onTabSelect(int position) {
        // Both tab selection here and page selection below hide the keyboard, using rl_parent as
        // the view.
        SoftInputUtil.hideSoftInput(mContext, findViewById(R.id.rl_parent));
    }

    @Override
    public void onTabReselect(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        SoftInputUtil.hideSoftInput(this, findViewById(R.id.rl_parent));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
