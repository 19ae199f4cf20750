/*
 * Email login screen. initGetData wires the fields: one shared TextWatcher enables the login
 * button only for a valid email and a non-empty password, and the links open password reset, email
 * registration or guest mode. login() checks the password format, shows the progress dialog and
 * sends the request through BravolorCloudManager with type 2. On success it clears the stored
 * preferences, saves the email and hands over to LoginPhoneFragment.loginSuccess.
 */
package com.bravolor.fat.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravolor.fat.R;
import com.bravolor.fat.activity.FindPassWordActivity;
import com.bravolor.fat.activity.RegisterActivity;
import com.bravolor.fat.utils.DataValidatorUtil;
import com.bravolor.fat.utils.Preferences;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.manager.BravolorCloudManager;

/**
 * 邮箱登录
 */
public class LoginEmailFragment extends BaseFragment {

    private EditText mEtEmail, mEtPassword;
    private Button mBtnLogin;

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_login_email;
    }

    @Override
    protected void initGetData() {
        mEtEmail = view_Parent.findViewById(R.id.login_email);
        mEtPassword = view_Parent.findViewById(R.id.login_password);
        mBtnLogin = view_Parent.findViewById(R.id.btn_login_email);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 邮箱格式正确且密码不为空才可点击
                boolean isClick = DataValidatorUtil.isEmail(mEtEmail.getText().toString().trim()) && mEtPassword.getText().length() > 0;
                mBtnLogin.setEnabled(isClick);
                mBtnLogin.setBackgroundResource(isClick ? R.drawable.app_login_btn_shape : R.drawable.app_login_btn_unclick_shape);
            }
        };
        // Both fields share one watcher, so editing either one re-evaluates the button.
        mEtEmail.addTextChangedListener(watcher);
        mEtPassword.addTextChangedListener(watcher);

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        view_Parent.findViewById(R.id.tv_forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the isEmail extra to true; the phone fragment opens the same screen without
                // it.
                startActivity(new Intent(mContext, FindPassWordActivity.class).putExtra("isEmail", true));
            }
        });
        view_Parent.findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets RegisterActivity.sREGISTER_EMAIL, whereas the phone fragment starts
                // RegisterActivity with no extras.
                startActivity(new Intent(mContext, RegisterActivity.class).putExtra(RegisterActivity.sREGISTER_EMAIL, true));
            }
        });
        view_Parent.findViewById(R.id.tv_guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the phone fragment's static guest path, so both login screens enter guest
                // mode the same way.
                LoginPhoneFragment.guestLogin((Activity) mContext);
            }
        });
    }

    private void login() {
        final String email = mEtEmail.getText().toString().trim();
        String password = mEtPassword.getText().toString();
        // The watcher only requires a non-empty password; the format rule is checked here at click
        // time, and a failure shows a toast without contacting the server.
        if (!DataValidatorUtil.isPassword(password)) {
            Toast.makeText(mContext, getString(R.string.app_login_error_8), Toast.LENGTH_SHORT).show();
            return;
        }
        showDialog(getString(R.string.toast_shuju));
        // The country code is null because email login has none; the phone login passes one
        // together with type 1.
        BravolorCloudManager.getInstance().login(null, email, password, 2, new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                closeDialog();
                // Codes 0 to -4 are handled; any other code only closes the progress dialog and
                // shows nothing.
                int errorCode = respMsg.getErrorcode();
                if (errorCode == 0) {
                    // Preferences are cleared before the email is saved, so values from a previous
                    // account do not remain.
                    Preferences.clearAll();
                    Preferences.savaemail(email);
                    LoginPhoneFragment.loginSuccess((Activity) mContext, respMsg, false);
                } else if (errorCode == -1) {
                    Toast.makeText(mContext, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                } else if (errorCode == -2) {
                    Toast.makeText(mContext, getString(R.string.app_login_error_2), Toast.LENGTH_SHORT).show();
                } else if (errorCode == -3) {
                    Toast.makeText(mContext, getString(R.string.app_login_error_5), Toast.LENGTH_SHORT).show();
                } else if (errorCode == -4) {
                    Toast.makeText(mContext, getString(R.string.app_login_error_6), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                closeDialog();
                // Any request failure shows the same generic message, and errorMsg is not
                // displayed.
                Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
