/*
 * Lets the logged-in user bind a phone number, or change the one already bound. It shows one of
 * two panels, depending on whether the cached login user has a user name. Requesting a code
 * prefixes the chosen country code to the typed number and calls sendVerificationCode. A success
 * then starts a 60-second countdown on the code button. Submitting sends the user id, the prefixed
 * number and the code to changeUserMobile. On success it copies the returned user name into the
 * cached login user and hands it back with result code 30. The country code comes back from
 * CountryPhoneListActivity under request code 100.
 */
package com.bravolor.fat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bravolor.fat.R;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.Preferences;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;

public class PhoneAlterActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvCountryCode;//国家码
    private AutoCompleteTextView mEdtPhone;
    private EditText mEdtCode;
    /**
     * Re-read from the box on every click, then overwritten with the country-code-prefixed number
     * sent to the server.
     */
    private String phonenum = null;
    private String codenum;
    private TextView alterCodeBtn;
    private TextView alterSubmit;
    private LinearLayout line_unbind, line_bind;
    private TextView mobile;
    private TextView btn_change;

    /**
     * Read once in initGetData and assumed non-null there and at submit.
     */
    private User users;
    /**
     * Null until the first accepted code request. Each later success builds a new timer, and
     * onDestroy cancels only the latest one.
     */
    private TimeCount time;
    //判断是否是国外手机号
    private boolean isForeign = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initGetData() {
        users = FatConfigManager.getInstance().getCurLoginUser();
        ImageView back_icon = findViewById(R.id.back_icon);
        TextView title = findViewById(R.id.title);
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEdtPhone = findViewById(R.id.alter_new_phone);
        alterSubmit = findViewById(R.id.alter_submit);
        mTvCountryCode = findViewById(R.id.alter_phone);
        alterCodeBtn = findViewById(R.id.alter_code_btn);
        mEdtCode = findViewById(R.id.alter_code);
        mobile = findViewById(R.id.mobile);
        btn_change = findViewById(R.id.mobile_change);

        line_unbind = findViewById(R.id.bind_mobile_active);
        line_bind = findViewById(R.id.bind_mobile);

        // Falls back to "+86" when no country number is saved.
        mTvCountryCode.setText(Preferences.getCountryNum() == null ? "+86" : Preferences.getCountryNum());

        // A non-null user name counts as a bound number. The number is shown with a change button
        // and the change title. Otherwise the entry panel and the bind title appear.
        if (users.getUserName() != null) {
            line_unbind.setVisibility(View.GONE);
            line_bind.setVisibility(View.VISIBLE);
            mobile.setText(users.getUserName());
            title.setText(getResources().getString(R.string.alter_title));
        } else {
            line_bind.setVisibility(View.GONE);
            line_unbind.setVisibility(View.VISIBLE);
            title.setText(getResources().getString(R.string.bind_mobile));
        }

        // The code and phone fields are also routed here, but onClick has no case for their ids,
        // so tapping them does nothing extra.
        mEdtCode.setOnClickListener(this);
        alterCodeBtn.setOnClickListener(this);
        mTvCountryCode.setOnClickListener(this);
        alterSubmit.setOnClickListener(this);
        mEdtPhone.setOnClickListener(this);
        btn_change.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alter_code_btn://验证码按钮
                phonenum = mEdtPhone.getText().toString();
                // Checked before the network, so an empty number reports the empty-field error
                // even when offline.
                if (TextUtils.isEmpty(phonenum)) {
                    ToastUtil.showToast(this, getString(R.string.app_login_error_13), Toast.LENGTH_SHORT);
                    return;
                }
                if (!NetUtil.isNetworks(this)) {
                    Toast.makeText(this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any code other than exactly "+86" counts as foreign, so "+1" gives isForeign
                // true. The flag is sent along with the code request.
                if ("+86".equals(mTvCountryCode.getText().toString().trim())) {
                    isForeign = false;
                } else {
                    isForeign = true;
                }
                // For example, "+86" plus a typed "123" sends "+86123". The text in the box itself
                // stays unprefixed.
                phonenum = mTvCountryCode.getText().toString().trim() + phonenum;
                // Both callbacks close this dialog before they handle the reply.
                showDialog(getString(R.string.toast_shuju));
                //获取修改手机验证码
                BravolorCloudManager.getInstance().sendVerificationCode(phonenum, "user_change_phone",isForeign, new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg msg) {
                        // 计时时间60秒，每1000毫秒刷新一次
                        closeDialog();
                        int errorcode = msg.getErrorcode();
                        if (errorcode == 0) {
                            // Only errorcode 0 starts the countdown. The other listed codes show a
                            // message and leave the button clickable, and unlisted codes show
                            // nothing. An answer that comes after the screen is gone starts none.
                            if (!isDestroyed()) {
                                // A total of 60000 ms with a tick every 1000 ms. TimeCount
                                // disables the button on each tick and enables it again at the
                                // end.
                                time = new TimeCount(60000, 1000);
                                time.start();
                            }
                        } else if (errorcode == -1) {
                            Toast.makeText(PhoneAlterActivity.this, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                        } else if (errorcode == -2) {
                            Toast.makeText(PhoneAlterActivity.this, getString(R.string.app_login_error_10), Toast.LENGTH_SHORT).show();
                        } else if (errorcode == -3) {
                            Toast.makeText(PhoneAlterActivity.this, getString(R.string.app_login_error_12), Toast.LENGTH_SHORT).show();
                        } else if (msg.getErrorcode() == -8) {
                            Toast.makeText(mContext, R.string.app_login_error_18, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        closeDialog();
                        Toast.makeText(PhoneAlterActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.alter_phone: //选择国家码
                Intent intent = new Intent(this, CountryPhoneListActivity.class);
                startActivityForResult(intent, 100);
                break;
            case R.id.alter_submit: //提交修改
                // The keyboard is hidden before validation, so it is already gone when an error
                // toast appears.
                hideSoftKeyboard();
                phonenum = mEdtPhone.getText().toString();
                codenum = mEdtCode.getText().toString();
                // Here the network is checked first, then the number, then the code, which is the
                // reverse of the code button's order.
                if (!NetUtil.isNetworks(this)) {
                    Toast.makeText(this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(phonenum)) {
                    ToastUtil.showToast(this, getString(R.string.app_login_error_13), Toast.LENGTH_SHORT);
                    return;
                }
                if (TextUtils.isEmpty(codenum)) {
                    Toast.makeText(this, getString(R.string.app_login_cade_erro_hint), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The same prefixing as for the code request, so the server sees the same full
                // number for both calls.
                phonenum = mTvCountryCode.getText().toString().trim() + phonenum;
                showDialog(getString(R.string.toast_shuju));
                //修改手机请求
                BravolorCloudManager.getInstance().changeUserMobile(users.getUserId(), phonenum, codenum, new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg msg) {
                        closeDialog();
                        int errorcode = msg.getErrorcode();
                        if (errorcode == 0) {
                            // Only the user name of the parsed reply is used. It is written into a
                            // freshly fetched current login user, which is then stored back.
                            User user = JSONObject.parseObject(msg.getData(), User.class);
                            User curLoginUser = FatConfigManager.getInstance().getCurLoginUser();
                            curLoginUser.setUserName(user.getUserName());
                            FatConfigManager.getInstance().setCurLoginUser(curLoginUser);
                            Intent intent = new Intent();
                            intent.putExtra("phone",user.getUserName());
                            // Callers must look for result code 30, not RESULT_OK. The new number
                            // travels in the "phone" extra.
                            setResult(30, intent);
                            finish();
                        } else if (errorcode == -1) {
                            Toast.makeText(PhoneAlterActivity.this, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                        } else if (errorcode == -2) {
                            Toast.makeText(PhoneAlterActivity.this, getString(R.string.app_login_error_10), Toast.LENGTH_SHORT).show();
                        } else if (errorcode == -3) {
                            // For -3, submit shows a different message than the code request does
                            // for the same code.
                            Toast.makeText(mContext, getString(R.string.app_login_error_9), Toast.LENGTH_SHORT).show();
                        } else if (msg.getErrorcode() == -8) {
                            Toast.makeText(mContext, R.string.app_login_error_18, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        closeDialog();
                        Toast.makeText(PhoneAlterActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            // Shows the entry panel but leaves the title as it was.
            case R.id.mobile_change:
                line_unbind.setVisibility(View.VISIBLE);
                line_bind.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_phone_alter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from updating the code button after the screen is destroyed.
        if (time != null) {
            time.cancel();
        }
    }

    /**
     * 设置国家码
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The extra is read only for request 100 with RESULT_OK. A cancelled pick leaves the
        // current code in place.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            mTvCountryCode.setText(data.getStringExtra("countryNumber"));
        }
    }

    /**
     * Uses the submit button's window token to hide the keyboard for this window.
     */
    void hideSoftKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(alterSubmit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Inner timer that changes alterCodeBtn directly, so it must not outlive the views; onDestroy
     * cancels it.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            // 参数millisInFuture表示倒计时的总时间，countDownInterval表示时间间隔
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // 计时完毕时触发
            alterCodeBtn.setText(getString(R.string.app_login_resend));
            // Re-enables the button and relabels it for a resend once 60 seconds have passed.
            alterCodeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 计时过程显示
            alterCodeBtn.setClickable(false);
            // Integer division drops the fraction, so 59400 ms remaining shows "59S". Clickable is
            // turned off again on every tick.
            alterCodeBtn.setText(millisUntilFinished / 1000 + "S");
        }
    }
}
