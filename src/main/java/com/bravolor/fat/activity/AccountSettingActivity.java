/*
 * Shows the login user's bound phone and email and opens the screens that change them, the phone,
 * the email or the password. Phone and email editing start for a result so their labels here can
 * be refreshed on return, while the password screen needs none. Logging out drops the
 * remember-password flag and restarts the task at the welcome screen, so no screen of the
 * logged-in session stays behind.
 */
package com.bravolor.fat.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.module.welcome.ui.WelcomeLoginActivity;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.sdk.entity.User;

/**
 * 账号管理: the bound phone and email, the password, and logging out.
 */
public class AccountSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes handed to startActivityForResult; only REQUEST_EMAIL is checked by name in
     * onActivityResult, the phone result is recognised by its result code.
     */
    private static final int REQUEST_PHONE = 30;
    private static final int REQUEST_EMAIL = 40;

    private TextView mTvPhone;
    private TextView mTvEmail;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_account_setting;
    }

    @Override
    protected void initGetData() {
        ((TextView) findViewById(R.id.title)).setText(R.string.account_management);
        mTvPhone = findViewById(R.id.tv_phone);
        mTvEmail = findViewById(R.id.tv_email);
        findViewById(R.id.back_icon).setOnClickListener(this);
        findViewById(R.id.rl_phone).setOnClickListener(this);
        findViewById(R.id.rl_email).setOnClickListener(this);
        findViewById(R.id.rl_password).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
        initView(FatConfigManager.getInstance().getCurLoginUser());
    }

    /**
     * Fills both labels from the cached User; an empty or null value shows the bind_set prompt
     * instead, e.g. a user with no email shows the prompt under email. Expects a non-null user.
     */
    private void initView(User user) {
        mTvPhone.setText(TextUtils.isEmpty(user.getUserName()) ? getString(R.string.bind_set) : user.getUserName());
        mTvEmail.setText(TextUtils.isEmpty(user.getEmail()) ? getString(R.string.bind_set) : user.getEmail());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon:
                finish();
                break;
            case R.id.rl_phone:
                startActivityForResult(new Intent(mContext, PhoneAlterActivity.class), REQUEST_PHONE);
                break;
            case R.id.rl_email:
                startActivityForResult(new Intent(mContext, BindEmailActivity.class), REQUEST_EMAIL);
                break;
            case R.id.rl_password:
                startActivity(new Intent(mContext, ChangePwdActivity.class));
                break;
            case R.id.tv_logout:
                // The welcome screen clears the login user, the measure member and guest mode.
                SPUtil.saveBoolean(mContext, "is_remember_password", false);
                // Clears the whole task so back cannot return to the logged-in screens;
                // BaseActivity's finish() closes this one as well.
                readyGoThenKillAllActivity(WelcomeLoginActivity.class);
                break;
        }
    }

    /**
     * Checks run in order: result code 30 carries the new number in the phone extra, 40 means the
     * email was unbound, and any other result from the email editor, a cancel included, reloads
     * both labels from the cached user. A cancelled phone edit matches none of these and changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 30) { // new phone number
            mTvPhone.setText(data.getStringExtra("phone"));
        } else if (resultCode == 40) { // email unbound
            mTvEmail.setText(R.string.bind_set);
        } else if (requestCode == REQUEST_EMAIL) {
            // a bind returns no result; the cached user holds the new address
            initView(FatConfigManager.getInstance().getCurLoginUser());
        }
    }
}
