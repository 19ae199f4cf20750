/*
 * Middle welcome-guide page: it shows its own layout and wires a skip button. The button moves to
 * LoginActivity through readyGoThenKillAllActivity and writes false under "is_first".
 */
package com.bravolor.fat.module.welcome.fragment;

import android.view.View;
import android.widget.Button;

import com.bravolor.fat.R;
import com.bravolor.fat.activity.LoginActivity;
import com.bravolor.fat.utils.SPUtil;

public class WelcomTwoFragment extends WelcomeBaseFragment {

    private Button mBtnSkip;

    @Override
    protected void doTrans() {

        // mBtnSkip comes from initData, so that call has to happen before doTrans; otherwise this
        // throws NullPointerException.
        mBtnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readyGoThenKillAllActivity(LoginActivity.class);
                SPUtil.saveBoolean(getActivity(),"is_first",false);
            }
        });
    }

    @Override
    protected void initData(View view) {
        mBtnSkip = view.findViewById(R.id.skip);
    }

    @Override
    public int getLayoutId() {
        return R.layout.app_fragment_welcome_two;
    }

    @Override
    protected void initMVP() {

    }
}
