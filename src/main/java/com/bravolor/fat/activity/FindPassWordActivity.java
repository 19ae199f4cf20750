/*
 * Runs the password recovery screen. It either resets a password with a phone number, an SMS code
 * and a new password, or asks the server to send a reset e-mail. initGetData finds the views,
 * attaches listeners, reads the "isEmail" intent extra and calls changeMode to show the matching
 * layout. The EditTextWatcher instances and changeMode keep the submit and send-code buttons
 * enabled only when the needed fields are filled. onClick sends requests through
 * BravolorCloudManager and turns each numeric result code into a toast. The country prefix comes
 * back from CountryPhoneListActivity under request code 99, and a TimeCount countdown runs after a
 * code is sent until onDestroy cancels it.
 */
package com.bravolor.fat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.fat.R;
import com.bravolor.fat.utils.DataValidatorUtil;
import com.bravolor.fat.utils.Preferences;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.manager.BravolorCloudManager;
import org.xutils.common.util.LogUtil;

/**
 * Password recovery screen with two modes: a phone code plus a new password, or an e-mail request.
 * Which layout is shown and which checks apply both depend on isPhoneMode.
 */
public class FindPassWordActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Explicit activity reference for the anonymous focus listener, where a plain this would refer
     * to the listener rather than a Context.
     */
    private Context context = FindPassWordActivity.this;

    /**
     * Decides both which layout changeMode shows and which branch the submit button runs. It is
     * set from the intent in initGetData and flipped by the find_type link.
     */
    private boolean isPhoneMode = true;

    private LinearLayout find_by_phone, find_by_email;
    private EditText code;
    private EditText phone;
    private EditText email;
    private EditText newPass;
    private TextView btn_code;
    private TextView email_sign_in_button;
    private TextView country_name;
    private TextView find_type;

    int code_num = -75321;

    /**
     * Stays null until a code send succeeds, which is why onDestroy checks it before cancelling.
     */
    private TimeCount time;
    /**
     * Recomputed on every send-code click from the current prefix and passed to
     * sendVerificationCode.
     */
    private boolean isForeign = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_find_pwd;
    }

    @Override
    protected void initGetData() {
        ImageView back = findViewById(R.id.back_icon);
        back.setOnClickListener(this);

        TextView title = findViewById(R.id.title);
        title.setText(getResources().getString(R.string.app_login_find_pwd));

        btn_code = findViewById(R.id.btn_code_send);
        btn_code.setOnClickListener(this);
        code = findViewById(R.id.code);

        phone = findViewById(R.id.phone);

        email = findViewById(R.id.email);

        newPass = findViewById(R.id.new_password);

        country_name = findViewById(R.id.country_name);
        // Falls back to "+86" when no country number has been stored.
        String phoneCode = Preferences.getCountryNum();
        country_name.setText(phoneCode ==null?"+86":phoneCode);

        email_sign_in_button = findViewById(R.id.email_sign_in_button);
        email_sign_in_button.setOnClickListener(this);

        find_by_phone = findViewById(R.id.find_by_phone);
        find_by_email = findViewById(R.id.find_by_email);

        find_type = findViewById(R.id.find_type);
        // This text is replaced straight away by changeMode at the end of this method, which shows
        // the label of the other mode.
        find_type.setText(Html.fromHtml("<u>"+getResources().getString(R.string.app_login_forget_pwd)+"</u>"));
        find_type.setOnClickListener(this);
        country_name.setOnClickListener(this);

        // Gaining focus shows the format hint. Losing focus restores the plain hint and only warns
        // with a toast when DataValidatorUtil.isPassword rejects the text; it does not block
        // anything, because the submit branch checks again.
        newPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    newPass.setHint(getString(R.string.app_login_register_input_number_and_letter));
                } else {
                    newPass.setHint(getString(R.string.app_login_register_input_password));
                    boolean PasswordFlag = DataValidatorUtil.isPassword(newPass.getText().toString().trim());
                    if (!PasswordFlag) {
                        Toast.makeText(context, getString(R.string.app_login_error_8), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        // Each watcher keeps its own field so afterTextChanged can tell which field changed and
        // look at the others.
        code.addTextChangedListener(new EditTextWatcher(code));
        phone.addTextChangedListener(new EditTextWatcher(phone));
        newPass.addTextChangedListener(new EditTextWatcher(newPass));
        email.addTextChangedListener(new EditTextWatcher(email));

        // Phone mode unless the caller asked for e-mail recovery
        isPhoneMode = !getIntent().getBooleanExtra("isEmail", false);
        // Must run after every view above is found, because changeMode reads the phone, code,
        // password and e-mail fields and both buttons.
        changeMode();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon:
                finish();
                break;
            case R.id.country_name:
                // Request code 99 is the only code onActivityResult accepts.
                Intent intent = new Intent(this, CountryPhoneListActivity.class);
                startActivityForResult(intent,99);
                break;
            case R.id.btn_code_send:
                {
                    // The number is not trimmed here, so surrounding spaces are sent as part of
                    // it.
                    String phone_num = phone.getText().toString();
                    if (TextUtils.isEmpty(phone_num)) {
                        Toast.makeText(this, getString(R.string.app_login_error_13), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String country_num = country_name.getText().toString();
                    // The full number is the prefix text followed by the typed digits, e.g. "+44"
                    // and "12345" give "+4412345".
                    final String phoneNumber = country_num + phone_num;
                    // Any prefix other than exactly "+86" counts as foreign, so "+44" sets
                    // isForeign to true and "+86" sets it to false.
                    if (!"+86".equals(country_num)) {
                        isForeign = true;
                    }
                    else {
                        isForeign = false;
                    }
                    // The progress dialog is closed in both onSuccess and onFailure, so every
                    // reply dismisses it.
                    showDialog(getString(R.string.send_code_ing));
                    BravolorCloudManager.getInstance().sendVerificationCode(phoneNumber, "find_password_by_phone", isForeign, new RequestResultInterface() {
                        @Override
                        public void onSuccess(RespMsg msg) {
                            closeDialog();
                            switch (msg.getErrorcode()) {
                                case 0:
                                    // Starts a 60 000 ms countdown with 1 000 ms ticks. onTick
                                    // shows whole seconds by integer division, so 59 500 ms
                                    // remaining displays as "59s".
                                    time = new TimeCount(60000, 1000);
                                    time.start();
                                    Toast.makeText(mContext, getString(R.string.app_login_register_verfication_success), Toast.LENGTH_SHORT).show();
                                    break;
                                case -1:
                                    Toast.makeText(FindPassWordActivity.this, getString(R.string.app_login_error_1), Toast.LENGTH_SHORT).show();
                                    break;
                                case -3:
                                    // For result -3, the data string "17" selects a different
                                    // message from every other -3 reply.
                                    if(msg.getData().equals("17"))
                                    {
                                        Toast.makeText(mContext,getString(R.string.app_login_error_11),Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(mContext,getString(R.string.app_login_error_12),Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case -4:
                                    Toast.makeText(FindPassWordActivity.this, getString(R.string.app_login_error_2), Toast.LENGTH_SHORT).show();
                                    break;
                                case -8:
                                    Toast.makeText(mContext, R.string.app_login_error_18, Toast.LENGTH_SHORT).show();
                                    break;
                                // Result codes not listed here produce no message at all.
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            closeDialog();
                            LogUtil.i("onFailure");
                            Toast.makeText(FindPassWordActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            break;

        case R.id.email_sign_in_button:
            // The checks run in the order phone, code, password. The first one that fails shows
            // its toast and returns before any request is made.
            if (isPhoneMode) {
                String phone_num = phone.getText().toString();
                String country_num = country_name.getText().toString();

                if(TextUtils.isEmpty(phone_num)){
                    Toast.makeText(this,getString(R.string.app_login_error_13),Toast.LENGTH_SHORT).show();
                    return;
                }
                final String verifyCode = code.getText().toString().trim();
                if(TextUtils.isEmpty(verifyCode)){
                    Toast.makeText(context,getString(R.string.app_login_cade_erro_hint),Toast.LENGTH_SHORT).show();
                    return;
                }
                final String passwordStr = newPass.getText().toString().trim();
                // The password is checked again here because the focus listener only warns and
                // never stops submission.
                boolean PasswordFlag = DataValidatorUtil.isPassword(passwordStr);
                if (!PasswordFlag){
                    Toast.makeText(context, getString(R.string.app_login_error_8), Toast.LENGTH_SHORT).show();
                    return;
                }

                String phoneNumber = country_num + phone_num;
                // Unlike the other two requests, no progress dialog is shown here, so neither
                // callback closes one. Result codes mean different things for each call; for
                // example, -3 maps to error_2 here but to error_11 or error_12 for the code
                // request.
                BravolorCloudManager.getInstance().findPassWordByPhone(phoneNumber, passwordStr, verifyCode, new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg msg) {
                        switch (msg.getErrorcode()) {
                            case 0:
                                // The toast uses the activity context and is shown right after
                                // finish, so it still appears while the screen closes.
                                FindPassWordActivity.this.finish();
                                Toast.makeText(FindPassWordActivity.this, getString(R.string.app_login_pwd_success), Toast.LENGTH_LONG).show();
                                break;
                            case -1:
                                Toast.makeText(FindPassWordActivity.this, getString(R.string.app_login_error_1), Toast.LENGTH_LONG).show();
                                break;
                            case -2:
                                Toast.makeText(FindPassWordActivity.this, getString(R.string.app_login_error_9), Toast.LENGTH_SHORT).show();
                                break;
                            case -3:
                                Toast.makeText(FindPassWordActivity.this, getString(R.string.app_login_error_2), Toast.LENGTH_LONG).show();
                                break;
                            case -4:
                                Toast.makeText(FindPassWordActivity.this, getString(R.string.app_login_error_14), Toast.LENGTH_LONG).show();
                                break;
                            case -8:
                                Toast.makeText(mContext, R.string.app_login_error_18, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        Toast.makeText(FindPassWordActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // The address is not checked here. The button can only be enabled in e-mail mode
                // after DataValidatorUtil.isEmail accepts it, in the watcher or in changeMode.
                String email_str = email.getText().toString().trim();
                showDialog(getString(R.string.sending_email));
                BravolorCloudManager.getInstance().findPassWordByEmail(email_str, new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg msg) {
                        closeDialog();
                        switch (msg.getErrorcode()){
                            case 0:
                                FindPassWordActivity.this.finish();
                                Toast.makeText(FindPassWordActivity.this,getString(R.string.app_login_pwd_success1),Toast.LENGTH_LONG).show();
                                break;
                            case -1:
                                Toast.makeText(FindPassWordActivity.this,getString(R.string.app_login_error_3),Toast.LENGTH_LONG).show();
                                break;
                            case -2:
                                Toast.makeText(FindPassWordActivity.this,getString(R.string.app_login_error_2),Toast.LENGTH_LONG).show();
                                break;
                            case -3:
                                Toast.makeText(FindPassWordActivity.this,getString(R.string.app_login_error_14),Toast.LENGTH_SHORT).show();
                                break;
                            case -4:
                                Toast.makeText(FindPassWordActivity.this,getString(R.string.app_login_error_15),Toast.LENGTH_LONG).show();
                                break;
                            case -5:
                                Toast.makeText(FindPassWordActivity.this,getString(R.string.app_login_error_16),Toast.LENGTH_LONG).show();
                                // There is no default branch, so other result codes show nothing
                                // while the dialog is already closed.
                                break;
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        closeDialog();
                        Toast.makeText(FindPassWordActivity.this,getString(R.string.app_login_error_4),Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;
        case R.id.find_type:
            // Switches to the other mode. changeMode then swaps the layouts and recomputes both
            // buttons from the fields' current contents.
            isPhoneMode = !isPhoneMode;
            changeMode();
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or any other request code, leaves the current prefix unchanged.
        if(requestCode ==99 && resultCode == RESULT_OK){
            String strParam = data.getStringExtra("countryNumber");
            country_name.setText(strParam);
        }
    }

    /**
     * The link label always names the mode the user can switch to, so phone mode shows the "find
     * by e-mail" text. Button states are recomputed here because the watchers only react to edits;
     * without this, a switch would keep the submit state from the other mode. In phone mode,
     * submit needs the phone and code non-empty after trimming and the password non-empty without
     * trimming, and the send-code button follows the phone field alone. In e-mail mode, submit
     * needs a valid address.
     */
    private void changeMode() {
        String modeLabel = isPhoneMode ? getResources().getString(R.string.app_login_find_by_email) :
                getResources().getString(R.string.app_login_find_by_phone);
        find_type.setText(Html.fromHtml("<u>" + modeLabel + "</u>"));
        if (isPhoneMode) {
            find_by_phone.setVisibility(View.VISIBLE);
            find_by_email.setVisibility(View.GONE);
            findViewById(R.id.rl_code).setVisibility(View.VISIBLE);
            if (phone.getText().toString().trim().length() > 0 &&
                    code.getText().toString().trim().length() > 0 &&
                    newPass.getText().toString().length() > 0)
            {
                submitBtn(true);
            } else {
                submitBtn(false);
            }
            if (phone.getText().toString().trim().length() > 0)
            {
                getCodeBtn(true);
            } else {
                    getCodeBtn(false);
                }
        } else {
            find_by_phone.setVisibility(View.GONE);
            find_by_email.setVisibility(View.VISIBLE);
            findViewById(R.id.rl_code).setVisibility(View.GONE);
            if (DataValidatorUtil.isEmail(email.getText().toString().trim())){
                submitBtn(true);
            } else {
                submitBtn(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from writing to btn_code after the activity is gone.
        if(time!=null){
            time.cancel();
        }
    }

    /**
     * Keeps the enabled flag and the background drawable in step, so a disabled button always
     * looks disabled.
     */
    private void submitBtn(boolean type) {
        if (type) {
            email_sign_in_button.setEnabled(true);
            email_sign_in_button.setBackgroundResource(R.drawable.app_login_btn_shape);
        } else {
            email_sign_in_button.setEnabled(false);
            email_sign_in_button.setBackgroundResource(R.drawable.app_login_btn_unclick_shape);
        }
    }

    /**
     * Same pairing for the send-code button, using the text colour instead of a background.
     */
    private void getCodeBtn(boolean type) {
        if (type) {
            btn_code.setEnabled(true);
            btn_code.setTextColor(getResources().getColor(R.color.app_login_verfication_code));
        } else {
            btn_code.setEnabled(false);
            btn_code.setTextColor(getResources().getColor(R.color.app_login_verfication_unclick_code));
        }
    }

    /**
     * Counts down on btn_code. Each tick writes the remaining seconds and keeps the view
     * non-clickable, and onFinish shows the resend text and makes it clickable again. It only
     * changes the clickable flag, which is separate from the enabled flag that getCodeBtn sets.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            btn_code.setText(getString(R.string.app_login_resend));
            btn_code.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btn_code.setClickable(false);
            btn_code.setText(millisUntilFinished / 1000 + "s");
        }
    }

    /**
     * Recomputes button states after each edit of one field. It uses the field's view id to pick
     * which other fields to check.
     */
    class EditTextWatcher implements TextWatcher{

        private EditText mEditText;

        public EditTextWatcher(EditText editText){
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Emptying any watched field disables submit, whatever the current mode.
            if (editable.length() > 0) {
                if (R.id.phone == mEditText.getId()) {
                    if (editable.length() > 0
                            && code.getText().toString().trim().length() > 0
                            && newPass.getText().toString().length() > 0) {
                        submitBtn(true);
                    } else {
                        submitBtn(false);
                    }
                } else if (R.id.code == mEditText.getId()) {
                    // The phone length here is not trimmed, while the code is. For example, a code
                    // of "  " counts as empty, but a phone of " " counts as filled.
                    if (phone.getText().toString().length() > 0
                            && editable.toString().trim().length() > 0
                            && newPass.getText().toString().length() > 0) {
                        submitBtn(true);
                    } else {
                        submitBtn(false);
                    }
                } else if (R.id.new_password == mEditText.getId()) {
                    if (phone.getText().toString().length() > 0
                            && code.getText().toString().trim().length() > 0
                            && editable.toString().length() > 0) {
                        submitBtn(true);
                    } else {
                        submitBtn(false);
                    }
                } else if (R.id.email == mEditText.getId()) {
                    // The whole address is validated on every keystroke, so submit turns on only
                    // once the text forms a valid e-mail.
                    if (DataValidatorUtil.isEmail(email.getText().toString().trim())) {
                        submitBtn(true);
                    } else {
                        submitBtn(false);
                    }
                }
            } else {
                submitBtn(false);
            }
            // Only edits to the phone field change the send-code button. It is enabled whenever
            // the phone field has any characters and disabled when it is emptied.
            if (editable.length() > 0) {
                if (R.id.phone == mEditText.getId())
                    getCodeBtn(true);
            } else {
                if (R.id.phone == mEditText.getId()) {
                    getCodeBtn(false);
                }
            }
        }
    }
}
