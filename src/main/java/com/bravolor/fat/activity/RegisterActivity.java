/*
 * Hosts a two-page registration pager. The phone fragment sits at index 0 and the email fragment
 * at index 1. The same titles array labels both the adapter and the SlidingTabLayout. A boolean
 * intent extra opens the email page at start. Selecting a tab or changing page hides the keyboard.
 * A country code returned for request 99 goes to the phone fragment only while that page is
 * showing. The close icon and the existing-account text both just finish the activity.
 */
package com.bravolor.fat.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.bravolor.fat.R;
import com.bravolor.fat.adapt.PagerAdapter;
import com.bravolor.fat.fragment.RegisterEmailFragment;
import com.bravolor.fat.fragment.RegisterPhoneFragment;
import com.bravolor.sdk.util.SoftInputUtil;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends com.bravolor.sdk.base.BaseActivity implements OnTabSelectListener, ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Intent extra key; true opens the screen on the email page.
     */
    public static final String sREGISTER_EMAIL = "register_email";

    /**
     * 手机/邮箱
     */
    private SlidingTabLayout mTabLayout;
    private ViewPager mViewPager;
    private List<Fragment> fragments;
    /**
     * Index 0 is the phone title and index 1 the email title, matching the order of fragments.
     */
    private String[] titles = new String[2];
    /**
     * 滑动页面适配器
     */
    private PagerAdapter mPagerAdapter;

    private RegisterPhoneFragment mRegisterPhoneFragment;
    private RegisterEmailFragment mRegisterEmailFragment;
    private ImageView mIvClose;

    private TextView haved_account;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_register;
    }


    @Override
    protected void initData() {
        mTabLayout = findViewById(R.id.tab_layout);
        mViewPager = findViewById(R.id.view_pager);
        mIvClose = findViewById(R.id.iv_close);
        //页面滑动适配
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        fragments = new ArrayList<>();
        mRegisterPhoneFragment = new RegisterPhoneFragment();
        mRegisterEmailFragment = new RegisterEmailFragment();
        fragments.add(mRegisterPhoneFragment);
        fragments.add(mRegisterEmailFragment);
        titles[0] = getString(R.string.app_login_phone);
        titles[1] = getString(R.string.app_login_email);
        mPagerAdapter.setTitles(titles);
        mPagerAdapter.setFragments(fragments);
        mViewPager.setAdapter(mPagerAdapter);
        // Passing titles here makes the tab labels match the adapter's page titles.
        mTabLayout.setViewPager(mViewPager, titles);
        mTabLayout.setOnTabSelectListener(this);
        mViewPager.setOnPageChangeListener(this);
        // Page 1 is the email fragment; without the extra the pager stays on page 0, the phone
        // page.
        if (getIntent().getBooleanExtra(sREGISTER_EMAIL, false)) {
            mViewPager.setCurrentItem(1);
        }

        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        haved_account = findViewById(R.id.haved_account);
        haved_account.setOnClickListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A country pick that returns while the email page is current is dropped.
        if (requestCode == 99 && resultCode == RESULT_OK && mViewPager.getCurrentItem() == 0) {
            mRegisterPhoneFragment.setContry(data.getStringExtra("countryNumber"));
        }
    }

    @Override
    public void onTabSelect(int position) {
        // Both tab taps and swipes hide the keyboard, anchored on the rl_parent view.
        SoftInputUtil.hideSoftInput(mContext, findViewById(R.id.rl_parent));
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        SoftInputUtil.hideSoftInput(this, findViewById(R.id.rl_parent));
    }

    @Override
    public void onTabReselect(int position) {
    }

    @Override
    public void onClick(View v) {
        // Finishing returns to whichever screen opened registration.
        if(v.getId() == R.id.haved_account){
            finish();
        }
    }
}
