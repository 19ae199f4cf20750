/*
 * Shows the three welcome pages full screen in portrait inside a ViewPager, with one dot image per
 * page. initGetData builds the fragment list and adapter, then binds the dots, then attaches the
 * adapter and a page listener. The dot setup reads the list's size, so that order matters. On each
 * page selection the listener repaints every dot.
 */
package com.bravolor.fat.module.welcome.ui;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bravolor.fat.R;
import com.bravolor.fat.activity.BaseActivity;
import com.bravolor.fat.module.welcome.adapt.WelcomAdapt;
import com.bravolor.fat.module.welcome.fragment.WelcomOneFragment;
import com.bravolor.fat.module.welcome.fragment.WelcomThreeFragment;
import com.bravolor.fat.module.welcome.fragment.WelcomTwoFragment;
import org.xutils.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

//处理引导页界面
public class WelcomeGuideActivity extends BaseActivity {
    /**
     * Page fragments in swipe order; the list's size sets how many dot views are looked up.
     */
    List<Fragment> fragments;
    private WelcomAdapt mWelcomAdapt;
    private ViewPager mViewPager;
    /**
     * Dot view ids by page index; it needs at least as many entries as fragments, or initDot goes
     * out of bounds.
     */
    private int[] ids = {R.id.dot1,R.id.dot2,R.id.dot3};
    private ImageView[] mImageViews;

    @Override
    protected void initGetData() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // initView has to come first, because initDot sizes its array from fragments, which stays
        // null until then.
        initView();
        initDot();
        initData();
    }

    private void initDot(){
        mImageViews = new ImageView[fragments.size()];
        for (int i = 0; i < mImageViews.length; i++){
            mImageViews[i] = findViewById(ids[i]);
        }
    }

    private void initView() {
        fragments = new ArrayList<>();
        fragments.add(new WelcomOneFragment());
        fragments.add(new WelcomTwoFragment());
        fragments.add(new WelcomThreeFragment());
        mWelcomAdapt = new WelcomAdapt(getSupportFragmentManager(),fragments);
    }

    /*
    * 设置viewpage工具
    * */
    private void initData(){
        getViewPager().setAdapter(mWelcomAdapt);
        getViewPager().setOverScrollMode(View.OVER_SCROLL_NEVER);
        getViewPager().setCurrentItem(0);
        getViewPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The loop runs over ids and assumes mImageViews has the same length. For example,
                // with page 1 selected, dot2 gets the selected shape and dot1 and dot3 the
                // unselected one.
                for(int j = 0; j < ids.length; j++){
                    if(i == j){
                        mImageViews[j].setImageResource(R.drawable.app_welcome_dot_shape);
                    }else{
                        mImageViews[j].setImageResource(R.drawable.app_welcome_dot_unselect_shape);
                    }
                }
                LogUtil.i("onPageSelected:" + i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Looks up the pager once and caches it, so the repeated calls in initData all use the same
     * view.
     */
    public ViewPager getViewPager() {
        if (mViewPager == null){
            mViewPager = findViewById(R.id.view_pager);
        }
        return mViewPager;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_welcome2;
    }
}
