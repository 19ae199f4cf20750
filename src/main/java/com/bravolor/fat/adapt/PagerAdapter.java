/*
 * Serves a tab screen's pages and titles from two parallel sets given after construction.
 * setFragments must run before the pager asks for a count, and titles needs an entry for every
 * fragment.
 */
package com.bravolor.fat.adapt;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 滑动页面适配器: the pages of a tab screen with their titles; titles and fragments share indexes.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private String[] titles;
    private List<Fragment> fragments;

    /**
     * Only the current page's fragment is resumed; both setters must follow this constructor.
     */
    public PagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public void setFragments(List<Fragment> fragments) {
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

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
