package com.bravolor.fat.module.welcome.adapt;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravolor.fat.adapt.MainTabAdapt;

import java.util.List;

/**
 * 引导页适配器: one page per fragment of the list, in list order.
 */
public class WelcomAdapt extends MainTabAdapt {

    public WelcomAdapt(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments);
    }
}
