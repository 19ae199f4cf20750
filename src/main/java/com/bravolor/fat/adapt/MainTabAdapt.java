/*
 * Supplies the main screen's tabs from a fixed fragment list, page i showing fragments.get(i);
 * only the visible fragment is resumed, the others are held at STARTED.
 */
package com.bravolor.fat.adapt;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 主界面标签页适配器：每页一个 fragment，顺序同列表
 */
public class MainTabAdapt extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public MainTabAdapt(FragmentManager fm, List<Fragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
