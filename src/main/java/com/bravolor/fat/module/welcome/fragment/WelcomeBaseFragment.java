/*
 * Base for the guide-page fragments. onCreateView inflates the subclass's layout and then calls
 * the three hooks in a fixed order, so initMVP can set up collaborators before initData binds the
 * views and doTrans runs. readyGoThenKillAllActivity opens the next screen as the root of a fresh
 * task.
 */
package com.bravolor.fat.module.welcome.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the guide pages: inflates getLayoutId(), then initMVP(), initData(view), doTrans().
 */
public abstract class WelcomeBaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false because the fragment manager adds the returned view to the container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initMVP();
        initData(view);
        doTrans();
        return view;
    }

    public abstract int getLayoutId();

    protected abstract void initData(View view);

    protected abstract void doTrans();

    protected abstract void initMVP();

    protected void readyGoThenKillAllActivity(Class<?> cls) {
        Intent intent = new Intent(getActivity(), cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
