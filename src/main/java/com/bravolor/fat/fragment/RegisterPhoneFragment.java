/*
 * Runs the phone-number sign-up screen: it collects a phone number, password and SMS code, asks
 * the cloud service for a code, then registers and opens the person center. initGetData binds the
 * views and wires every listener. Text watchers turn the register button and the code button on or
 * off as the fields change. Tapping the code label calls getVerifationCode, which starts a
 * 60-second TimeCount on success. The register button calls register, which checks the password
 * and the agreement flag before calling the cloud service. Both requests put the prefix in
 * mTvCountryNum in front of the phone, and setContry replaces that prefix.
 */
package com.bravolor.fat.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bravolor.fat.R;
import com.bravolor.fat.activity.CountryPhoneListActivity;
import com.bravolor.fat.activity.PersonCenterActivity;
import com.bravolor.fat.activity.WebActivity;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.DataValidatorUtil;
import com.bravolor.fat.utils.Preferences;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import org.xutils.common.util.LogUtil;

import java.io.IOException;
import java.util.Locale;

/**
 * 手机号注册
 */
public class RegisterPhoneFragment extends BaseFragment {

    private EditText mEtPhone;
    private EditText mEtPassword;
    private Button mBtnRegister;
    private TextView mTvAgreeeMent;
    private TextView mTvCountryNum;
    private CheckBox mCheckBox;
    /**
     * Mirrors the checkbox through its change listener; register reads this flag instead of asking
     * the checkbox.
     */
    private boolean isAgreementChecked = false;
    /**
     * Holds the countdown from the latest successful code request; register's success path and
     * onDestroy cancel it when it is not null.
     */
    private TimeCount time;
    private TextView mTvVerificationCode;
    private EditText mEtVerificationCode;

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_register_phone;
    }

    @Override
    protected void initGetData() {
        // Every view is looked up in view_Parent, so this must run after the layout from
        // setLayoutResouceId is inflated.
        mEtPhone = view_Parent.findViewById(R.id.register_phone);
        mEtPassword = view_Parent.findViewById(R.id.register_password);
        mBtnRegister = view_Parent.findViewById(R.id.btn_register_phone);
        mTvAgreeeMent = view_Parent.findViewById(R.id.tv_agreement);
        // ClickableSpan only receives taps when the TextView has LinkMovementMethod, and the
        // transparent highlight stops the tapped link from being tinted.
        mTvAgreeeMent.setMovementMethod(LinkMovementMethod.getInstance());
        mTvAgreeeMent.setHighlightColor(Color.TRANSPARENT);
        mTvAgreeeMent.setText(getAgreementText());
        mTvCountryNum = view_Parent.findViewById(R.id.country_num);
        mCheckBox = view_Parent.findViewById(R.id.check);
        // The box starts unchecked because isAgreementChecked starts false, so registration is refused
        // until the user checks it.
        mCheckBox.setChecked(isAgreementChecked);
        mTvVerificationCode = view_Parent.findViewById(R.id.tv_verification_code);
        mEtVerificationCode = view_Parent.findViewById(R.id.register_verification_code);

        // Each field gets its own watcher that holds the field, so afterTextChanged can tell by
        // view id which input changed.
        mEtPhone.addTextChangedListener(new EditTextWatcher(mEtPhone));
        mEtPassword.addTextChangedListener(new EditTextWatcher(mEtPassword));
        mEtVerificationCode.addTextChangedListener(new EditTextWatcher(mEtVerificationCode));

        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        mTvCountryNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity starts the picker, so the result comes back to that activity's
                // onActivityResult with request code 99 rather than to this fragment.
                Intent intent = new Intent(getContext(), CountryPhoneListActivity.class);
                ((Activity) getContext()).startActivityForResult(intent, 99);
            }
        });

        mEtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint shows the number-and-letter rule while the user types and returns
                    // to the plain prompt on blur.
                    mEtPassword.setHint(getResources().getString(R.string.app_login_register_input_number_and_letter));
                } else {
                    mEtPassword.setHint(getResources().getString(R.string.app_login_register_input_password));
                    // Leaving the password field only shows a toast for an invalid value.
                    // register checks the password again before sending.
                    if (!DataValidatorUtil.isPassword(mEtPassword.getText().toString().trim())) {
                        Toast.makeText(mContext, getString(R.string.app_login_error_8), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only this listener writes isAgreementChecked after setup.
                isAgreementChecked = isChecked;
            }
        });

        mTvVerificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifationCode();
            }
        });
    }

    /**
     * 获取验证码
     */
    private void getVerifationCode() {
        // The phone is taken untrimmed, while the country code below is trimmed.
        final String phone = mEtPhone.getText().toString();
        if (TextUtils.isEmpty(phone)) { // 输入的手机号为空
            ToastUtil.showToast(mContext, getString(R.string.app_login_error_13), Toast.LENGTH_SHORT);
            return;
        }
        String countryCode = mTvCountryNum.getText().toString().trim();
        // isInternal is true for every prefix except exactly "+86". For example, "+1" sends true
        // and "+86" sends false.
        boolean isInternal = true;
        if ("+86".equals(countryCode)) {
            isInternal = false;
        }
        // For example, "+86" plus "13800000000" gives the username "+8613800000000".
        String username = countryCode + phone;
        // Both callbacks close this dialog before they show any toast.
        showDialog(getString(R.string.send_code_ing));
        BravolorCloudManager.getInstance().sendVerificationCode(username, "user_register", isInternal,
                new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg respMsg) {
                        closeDialog();
                        int errorCode = respMsg.getErrorcode();
                        if (errorCode == 0) { // 请求验证码成功
                            // 60000 ms in total with ticks of 1000 ms, so the label counts down
                            // whole seconds until onFinish offers a resend.
                            time = new TimeCount(60000, 1000);
                            time.start();
                            String data = JSONObject.parseObject(respMsg.getData(), String.class);
                            Toast.makeText(mContext, getString(R.string.app_login_register_verfication_success), Toast.LENGTH_SHORT).show();
                        } else if (errorCode == -1) {
                            Toast.makeText(mContext, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                        } else if (errorCode == -2) {
                            Toast.makeText(mContext, getString(R.string.app_login_error_10), Toast.LENGTH_SHORT).show();
                        } else if (errorCode == -3) {
                            // For error code -3 the data field picks between two messages: "17"
                            // gives error 11, anything else gives error 12. Other nonzero codes
                            // show no toast.
                            if (respMsg.getData().equals("17")) {
                                Toast.makeText(mContext, getString(R.string.app_login_error_11), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, getString(R.string.app_login_error_12), Toast.LENGTH_SHORT).show();
                            }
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
     * 注册并跳转至PersonCenterActivity
     */
    private void register() {
        final String phone = mEtPhone.getText().toString();
        String password = mEtPassword.getText().toString();
        // Only the password format is checked here. An empty phone or code is kept out by the
        // watchers, which disable the button.
        boolean isPwd = DataValidatorUtil.isPassword(password);
        if (!isPwd) {
            Toast.makeText(mContext, getString(R.string.app_login_error_8), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isAgreementChecked) {
            Toast.makeText(mContext, getString(R.string.app_login_error_7), Toast.LENGTH_SHORT).show();
            return;
        }
        // The username is built the same way as in getVerifationCode, so the same number and
        // prefix give the same string.
        final String username = mTvCountryNum.getText().toString().trim() + phone;
        BravolorCloudManager.getInstance().register(username, mEtPassword.getText().toString(),
                mEtVerificationCode.getText().toString(),
                new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg respMsg) {
                        // Code 0 logs the user in locally; -1, -2 and -3 each map to their own
                        // message, and any other code is ignored without a toast.
                        int errorCode = respMsg.getErrorcode();
                        if (errorCode == 0) { // 注册成功
                            // The flags are saved before the user object is parsed and stored as
                            // the current login user in FatConfigManager.
                            SPUtil.saveBoolean(mContext, "is_remember_password", true);
                            // clearAll runs first, so the mobile number saved next is written
                            // after the stored preferences are wiped.
                            Preferences.clearAll();
                            Preferences.savemobile(mEtPhone.getText().toString());
                            User userInfo = JSONObject.parseObject(respMsg.getData(), User.class);
                            FatConfigManager.getInstance().setCurLoginUser(userInfo);
                            SPUtil.saveBoolean(mContext, "is_login_phone", true);
                            // The countdown is stopped before this screen finishes, so no tick
                            // reaches the label afterwards.
                            if (time != null) {
                                time.cancel();
                            }
                            Intent iPersonCenter = new Intent(mContext, PersonCenterActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes the current task's
                            // activities, so Back from the person center does not return to
                            // registration.
                            iPersonCenter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            iPersonCenter.putExtra("is_register_skip", true);
                            // The host activity is finished with a fade transition after the new
                            // activity starts.
                            startActivity(iPersonCenter);
                            ((Activity) mContext).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            ((Activity) mContext).finish();
                        } else if (errorCode == -1) {
                            Toast.makeText(mContext, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                        } else if (errorCode == -2) {
                            Toast.makeText(mContext, getString(R.string.app_login_error_9), Toast.LENGTH_SHORT).show();
                        } else if (errorCode == -3) {
                            Toast.makeText(mContext, getString(R.string.app_login_error_10), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 动态设置textview 阅读并同意协议及隐私政策
     */
    private SpannableString getAgreementText() {
        // Both parts come from string resources, so their lengths, and with them the span ranges,
        // change with the locale.
        String agreeText = mContext.getString(R.string.app_login_read_agree);
        String agreement = mContext.getString(R.string.app_login_protocol_and_privacy);

        // The plain prefix covers [0, agreeText.length()) and the clickable part the rest. E.g. a
        // 4-character prefix and a 6-character link give color 0..4 and click 4..10.
        SpannableString ss = new SpannableString(agreeText + agreement);
        ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_login_read_agree)), 0, agreeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The clickable span colors the link with its own color resource and removes the default
        // underline in updateDrawState.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.app_login_protocol_and_privacy));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, WebActivity.class);
                // The asset folder is chosen from the default locale. For example, language "fr"
                // and country "FR" give "html/fr_FR".
                String country = Locale.getDefault().getCountry();
                String language = Locale.getDefault().getLanguage();
                String pathPolicy = "html/" + language + "_" + country;
                try {
                    String[] files = mContext.getAssets().list(pathPolicy);
                    // An empty listing means no folder exists for that locale, so the English
                    // agreement is used. When a folder does exist, user_agreement.html is added to
                    // its path.
                    if (files.length == 0) {
                        pathPolicy = "html/en_US/user_agreement.html";
                    } else {
                        pathPolicy += "/user_agreement.html";
                    }
                } catch (IOException e) {
                    // On IOException, pathPolicy keeps the folder path with no file name.
                    e.printStackTrace();
                }
                LogUtil.i("=========country=" + country + " language=" + language);
                intent.putExtra("web_url", "file:///android_asset/" + pathPolicy);
                intent.putExtra("web_title", getString(R.string.privacy_and_service_agreement));
                startActivity(intent);
            }
        }, agreeText.length(), agreeText.length() + agreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    /**
     * Replaces the shown prefix; later code requests and registrations read it back with trim.
     */
    public void setContry(String country) {
        mTvCountryNum.setText(country);
    }

    /**
     * 注册按钮是否可用
     */
    private void registerBtnIsClick(boolean isResgister) {
        // Both the enabled state and the background drawable change, so the button looks disabled
        // whenever it is.
        if (isResgister) {
            mBtnRegister.setEnabled(true);
            mBtnRegister.setBackgroundResource(R.drawable.app_login_btn_shape);
        } else {
            mBtnRegister.setEnabled(false);
            mBtnRegister.setBackgroundResource(R.drawable.app_login_btn_unclick_shape);
        }

    }

    /**
     * 是否可以获取验证码
     */
    private void getCodeBtn(boolean isClick) {
        // Changes both the enabled state and the text color of the code label. TimeCount
        // separately sets clickable during the countdown.
        if (isClick) {
            mTvVerificationCode.setEnabled(true);
            mTvVerificationCode.setTextColor(getResources().getColor(R.color.app_login_verfication_code));
        } else {
            mTvVerificationCode.setEnabled(false);
            mTvVerificationCode.setTextColor(getResources().getColor(R.color.app_login_verfication_unclick_code));
        }
    }

    /**
     * 监听EditText输入状态
     */
    class EditTextWatcher implements TextWatcher {
        private EditText mEditText;

        /**
         * One instance per EditText; the field it holds is compared by id with the three layout
         * ids.
         */
        public EditTextWatcher(EditText mEditText) {
            this.mEditText = mEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty value in any watched field disables registration. A non-empty phone, code
            // or password re-checks that the other two fields are filled.
            if (s.length() > 0) {

                // The phone branch needs a trimmed code of at least 4 characters, while the other
                // two branches accept any non-empty code. For example, phone "1", code "12" and
                // password "a" leave the button disabled after typing in the phone, but enable it
                // after typing in the code field.
                if (R.id.register_phone == mEditText.getId()) {

                    if (s.length() > 0 && mEtVerificationCode.getText().toString().trim().length() >= 4 && mEtPassword.getText().toString().length() > 0) {
                        registerBtnIsClick(true);
                    } else {
                        registerBtnIsClick(false);
                    }
                } else if (R.id.register_verification_code == mEditText.getId()) {
                    if (mEtPhone.getText().toString().length() > 0 && s.toString().trim().length() > 0 && mEtPassword.getText().toString().length() > 0) {
                        registerBtnIsClick(true);
                    } else {
                        registerBtnIsClick(false);
                    }
                } else if (R.id.register_password == mEditText.getId()) {
                    if (mEtPhone.getText().toString().length() > 0 && mEtVerificationCode.getText().toString().trim().length() > 0 && s.toString().length() > 0) {
                        registerBtnIsClick(true);
                    } else {
                        registerBtnIsClick(false);
                    }
                }
            } else {
                // Clearing any of the three fields disables the register button whatever the other
                // fields hold.
                registerBtnIsClick(false);
            }

            // Only the phone field drives the code label: non-empty enables it, and empty disables
            // it.
            if (s.length() > 0) {
                if (R.id.register_phone == mEditText.getId()) {
                    getCodeBtn(true);
                }
            } else {
                if (R.id.register_phone == mEditText.getId()) {
                    getCodeBtn(false);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The countdown ends with the screen, so no tick reaches a detached fragment.
        if (time != null) {
            time.cancel();
        }
        // The timer is cancelled before the base class tears the fragment down.
        super.onDestroy();
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            // Total length and tick interval are passed straight to CountDownTimer.
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // The resend label and clickable state come back only when the full duration has run
            // out.
            mTvVerificationCode.setText(getString(R.string.app_login_resend));
            mTvVerificationCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Each tick blocks clicks again and shows whole seconds left, for example 59500 ms
            // shows "59s".
            mTvVerificationCode.setClickable(false);
            mTvVerificationCode.setText(millisUntilFinished / 1000 + "s");
        }
    }
}
