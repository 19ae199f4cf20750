/*
 * Phone login screen with two modes, password or SMS code, switched by the login-type link. The
 * country code shown in mTvCountryNum (the stored one, or +86) is prefixed to the phone number to
 * form the account name for both the code request and the login. A successful code request starts
 * a 60-second TimeCount that locks the get-code link. Both login modes share one callback that, on
 * success, cancels the timer, clears preferences, saves the phone and country code, and calls the
 * static loginSuccess. loginSuccess, guestLogin and goHost are static so that the email fragment
 * can reuse them.
 */
package com.bravolor.fat.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bravolor.fat.R;
import com.bravolor.fat.activity.CountryPhoneListActivity;
import com.bravolor.fat.activity.FindPassWordActivity;
import com.bravolor.fat.activity.HostActivity;
import com.bravolor.fat.activity.RegisterActivity;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.DataValidatorUtil;
import com.bravolor.fat.utils.Preferences;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;

/**
 * 手机号登录: by password or by SMS code; the user name is the country code joined to the phone.
 */
public class LoginPhoneFragment extends BaseFragment {

    private TextView mTvCountryNum;
    private EditText mEtPhone;
    private EditText mEtPassword;
    private View mRlCode;
    private EditText mEtVerificationCode;
    private TextView mTvVerificationCode;
    private Button mBtnLogin;
    private TextView mTvLoginType;
    /**
     * true: password login, false: SMS code login
     */
    private boolean isPasswordLogin = true;
    /**
     * A new one is created for each successful code request; it is null until the first one.
     */
    private TimeCount time;

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_login_phone;
    }

    @Override
    protected void initGetData() {
        mTvCountryNum = view_Parent.findViewById(R.id.country_num);
        mEtPhone = view_Parent.findViewById(R.id.login_phone);
        mEtPassword = view_Parent.findViewById(R.id.login_password);
        mRlCode = view_Parent.findViewById(R.id.rl_code);
        mEtVerificationCode = view_Parent.findViewById(R.id.login_verification_code);
        mTvVerificationCode = view_Parent.findViewById(R.id.tv_verification_code);
        mBtnLogin = view_Parent.findViewById(R.id.btn_login_phone);
        mTvLoginType = view_Parent.findViewById(R.id.tv_login_type);

        String countryNum = Preferences.getCountryNum();
        // Falls back to +86 when no country code was stored.
        mTvCountryNum.setText(countryNum == null ? "+86" : countryNum);
        // The activity receives the result (request code 99) and hands it to setContry.
        mTvCountryNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CountryPhoneListActivity.class);
                ((Activity) getContext()).startActivityForResult(intent, 99);
            }
        });
        mTvLoginType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only visibility changes. Text in the hidden field stays, and login() ignores it
                // in the other mode.
                isPasswordLogin = !isPasswordLogin;
                mEtPassword.setVisibility(isPasswordLogin ? View.VISIBLE : View.GONE);
                mRlCode.setVisibility(isPasswordLogin ? View.GONE : View.VISIBLE);
                // The link names the other mode, e.g. in password mode it offers login by code.
                mTvLoginType.setText(isPasswordLogin ? R.string.app_login_by_code : R.string.app_login_by_password);
            }
        });
        mTvVerificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifationCode();
            }
        });
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        view_Parent.findViewById(R.id.tv_forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, FindPassWordActivity.class));
            }
        });
        view_Parent.findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, RegisterActivity.class));
            }
        });
        view_Parent.findViewById(R.id.tv_guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guestLogin((Activity) mContext);
            }
        });
    }

    /**
     * 获取登录验证码
     */
    private void getVerifationCode() {
        String phone = mEtPhone.getText().toString().trim();
        // Only emptiness is checked; no number format is tested here.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(mContext, getString(R.string.app_login_error_13), Toast.LENGTH_SHORT).show();
            return;
        }
        String countryCode = mTvCountryNum.getText().toString().trim();
        showDialog(getString(R.string.send_code_ing));
        // The account name is the plain concatenation, e.g. "+86" and "13800000000" give
        // "+8613800000000". The third argument is true for every country code other than +86.
        BravolorCloudManager.getInstance().sendVerificationCode(countryCode + phone, "user_login_by_code", !"+86".equals(countryCode),
                new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg respMsg) {
                        closeDialog();
                        int errorCode = respMsg.getErrorcode();
                        if (errorCode == 0) {
                            // Counts down 60000 ms in 1000 ms ticks; onFinish makes the link
                            // clickable again.
                            time = new TimeCount(60000, 1000);
                            time.start();
                            Toast.makeText(mContext, getString(R.string.app_login_register_verfication_success), Toast.LENGTH_SHORT).show();
                        } else if (errorCode == -1) {
                            Toast.makeText(mContext, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        closeDialog();
                        Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 登录: checks the fields the chosen way needs, then logs in by password or by code.
     */
    private void login() {
        final String phone = mEtPhone.getText().toString().trim();
        final String countryCode = mTvCountryNum.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(mContext, getString(R.string.app_login_error_13), Toast.LENGTH_SHORT).show();
            return;
        }
        String password = mEtPassword.getText().toString();
        String code = mEtVerificationCode.getText().toString().trim();
        // The password rule applies only in password mode and the code check only in code mode, so
        // the unused field is never validated.
        if (isPasswordLogin && !DataValidatorUtil.isPassword(password)) {
            Toast.makeText(mContext, getString(R.string.app_login_error_8), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isPasswordLogin && TextUtils.isEmpty(code)) {
            Toast.makeText(mContext, getString(R.string.app_login_cade_erro_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        RequestResultInterface callBack = new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                closeDialog();
                int errorCode = respMsg.getErrorcode();
                if (errorCode == 0) {
                    // Stops the countdown so it no longer updates the link once the host screen
                    // replaces this one.
                    if (time != null) {
                        time.cancel();
                    }
                    // Clears first and then saves the phone and country code, so the next start
                    // shows the country code used for this login.
                    Preferences.clearAll();
                    Preferences.savemobile(phone);
                    Preferences.saveCountryNum(countryCode);
                    loginSuccess((Activity) mContext, respMsg, true);
                } else if (errorCode == -1) {
                    Toast.makeText(mContext, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                } else if (errorCode == -2) {
                    Toast.makeText(mContext, getString(R.string.app_login_error_2), Toast.LENGTH_SHORT).show();
                } else if (errorCode == -3) {
                    // -3 gets a different message per mode; the flag is read when the answer
                    // arrives.
                    Toast.makeText(mContext, getString(isPasswordLogin ? R.string.app_login_error_5 : R.string.app_login_error_9), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                closeDialog();
                Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
            }
        };
        showDialog(getString(R.string.toast_shuju));
        if (isPasswordLogin) {
            // Password login passes the country code on its own as well as inside the account
            // name, with type 1; email login uses type 2.
            BravolorCloudManager.getInstance().login(countryCode, countryCode + phone, password, 1, callBack);
        } else {
            // Code login sends only the full account name and the entered code.
            BravolorCloudManager.getInstance().loginBySmsCode(countryCode + phone, code, callBack);
        }
    }

    /**
     * The country code picked in CountryPhoneListActivity.
     */
    public void setContry(String country) {
        // Both the code request and the login read the country code from this view, so the text
        // set here is what they use next.
        mTvCountryNum.setText(country);
    }

    /**
     * 登录成功: keeps the user, remembers the login and opens the host screen alone.
     */
    static void loginSuccess(Activity activity, RespMsg respMsg, boolean isLoginPhone) {
        // respMsg.getData() is parsed with fastjson into a User, which is stored as the current
        // login user, and guest mode is switched off.
        User user = JSONObject.parseObject(respMsg.getData(), User.class);
        FatConfigManager.getInstance().setCurLoginUser(user);
        FatConfigManager.getInstance().setFangkeMode(false);
        // Stores remember-password as true, and whether this was a phone login; the email path
        // passes false.
        SPUtil.saveBoolean(activity, "is_remember_password", true);
        SPUtil.saveBoolean(activity, "is_login_phone", isLoginPhone);
        goHost(activity);
    }

    /**
     * 游客: no user; the host screen asks for a login before the pages that need one.
     */
    static void guestLogin(Activity activity) {
        FatConfigManager.getInstance().setCurLoginUser(null);
        FatConfigManager.getInstance().setFangkeMode(true);
        goHost(activity);
    }

    private static void goHost(Activity activity) {
        Intent intent = new Intent(activity, HostActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the task before HostActivity
        // starts, so back does not return to the login screens; finish() also ends the calling
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a running countdown so its ticks stop touching the views of a destroyed
        // fragment.
        if (time != null) {
            time.cancel();
        }
    }

    /**
     * Locks the get-code link for a minute after a code was sent.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the link shows the resend text and accepts clicks again.
            mTvVerificationCode.setText(getString(R.string.app_login_resend));
            mTvVerificationCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick keeps the link disabled and shows the seconds left by integer division,
            // e.g. 59500 ms left shows "59s".
            mTvVerificationCode.setClickable(false);
            mTvVerificationCode.setText(millisUntilFinished / 1000 + "s");
        }
    }
}
