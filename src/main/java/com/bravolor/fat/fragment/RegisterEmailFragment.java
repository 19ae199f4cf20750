/*
 * Runs the email sign-up screen: it wires an email field, a password field, an agreement checkbox
 * and a register button, and shows agreement text whose second part opens a localized agreement
 * page. A shared text watcher enables the button only while the email passes
 * DataValidatorUtil.isEmail and the password is non-empty. Clicking the button checks the password
 * format and the checkbox, shows a progress dialog and calls BravolorCloudManager.registerEmail.
 * The callback closes that dialog and turns the result code into a toast, or, on success, stores
 * the session and shows a dialog whose confirm button finishes the host activity.
 */
package com.bravolor.fat.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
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
import com.bravolor.fat.activity.WebActivity;
import com.bravolor.fat.dialog.DialogManager;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.DataValidatorUtil;
import com.bravolor.fat.utils.Preferences;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import org.xutils.common.util.LogUtil;

import java.io.IOException;
import java.util.Locale;

/**
 * Views are looked up in initGetData from view_Parent, so the other methods rely on it having run
 * first.
 */
public class RegisterEmailFragment extends BaseFragment {

    private EditText mEtEmail,mEtPassword;
    private Button mBtnRegister;
    private TextView mTvAgreeeMent;
    private CheckBox mCheckBox;
    /**
     * Starts false, so registration is refused until the user ticks the checkbox at least once.
     */
    private boolean isAgreementChecked = false;

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_register_email;
    }

    @Override
    protected void initGetData() {
        mEtEmail = view_Parent.findViewById(R.id.register_email);
        mEtPassword = view_Parent.findViewById(R.id.register_password);
        mBtnRegister = view_Parent.findViewById(R.id.btn_register_email);
        mTvAgreeeMent = view_Parent.findViewById(R.id.tv_agreement);
        // A ClickableSpan only receives taps when the TextView has LinkMovementMethod, and the
        // transparent highlight hides the press background on the link.
        mTvAgreeeMent.setMovementMethod(LinkMovementMethod.getInstance());
        mTvAgreeeMent.setHighlightColor(Color.TRANSPARENT);
        mTvAgreeeMent.setText(getAgreementText());
        mCheckBox = view_Parent.findViewById(R.id.check);
        // isAgreementChecked is a field, so the checkbox state is restored from it when the view is
        // rebuilt while the fragment instance lives.
        mCheckBox.setChecked(isAgreementChecked);

        // One watcher class serves both fields; each instance remembers which field it watches so
        // it can test the other field's current text.
        mEtEmail.addTextChangedListener(new EditTextWatcher(mEtEmail));
        mEtPassword.addTextChangedListener(new EditTextWatcher(mEtPassword));

        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAgreementChecked = isChecked;
            }
        });
    }

    /**
     * 校验输入并注册邮箱账号
     */
    private void register() {
        // Only the password format and the checkbox are checked here; the email is not
        // re-validated because the watcher already keeps the button disabled until isEmail passes.
        String pwd = mEtPassword.getText().toString();
        if (!DataValidatorUtil.isPassword(pwd)) {
            String errorMessage = getString(R.string.app_login_error_8);
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isAgreementChecked) {
            String errorMessage = getString(R.string.app_login_error_7);
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        showDialog(getString(R.string.sending_email));
        // The email is sent trimmed, while the password is sent exactly as typed.
        BravolorCloudManager.getInstance().registerEmail(mEtEmail.getText().toString().trim(), mEtPassword.getText().toString(), new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                int code = respMsg.getErrorcode();
                // The progress dialog is closed before any branch, so codes outside 0 to -5 just
                // close it and show no message.
                closeDialog();
                /**
                 * 0注册成功，-1，邮箱错误
                 -2，账号已被注册
                 -3，账号已被注册未激活，已重新发送一封验证邮件
                 -4，注册失败
                 *
                 */
                if (code == 0) {
                    // The clear must come before savaemail, or the email just saved would be
                    // wiped.
                    Preferences.clearAll();
                    Preferences.savaemail(mEtEmail.getText().toString());
                    // The response data is parsed into a User and becomes the current login user
                    // in FatConfigManager.
                    User user = JSONObject.parseObject(respMsg.getData(), User.class);
                    FatConfigManager.getInstance().setCurLoginUser(user);
                    // This no-argument overload builds the success dialog defined below, unlike
                    // the progress dialog shown with a message string.
                    showDialog();
                } else if (code == -1) {
                    String errorMessage = getString(R.string.app_login_error_3);
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                } else if (code == -2) {
                    String errorMessage = getString(R.string.register_email_registered);
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                } else if (code == -3) {
                    String errorMessage = getString(R.string.register_email_verficated_sended);
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                } else if (code == -4) {
                    String errorMessage = getString(R.string.register_fail);
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                } else if (code == -5) {
                    String errorMessage = getString(R.string.app_login_error_17);
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String s) {
                // Network or request failures close the progress dialog and show one generic
                // error, whatever the message s says.
                closeDialog();
                String errorMessage = getString(R.string.app_login_error_4);
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    class EditTextWatcher implements TextWatcher {

        private EditText mEditText;

        public EditTextWatcher(EditText editText) {
            this.mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field always disables the button, whichever of the two fields it is.
            if (s.length() > 0) {
                if (R.id.register_email == mEditText.getId()) {
                    if (DataValidatorUtil.isEmail(s.toString()) && mEtPassword.getText().toString().length() > 0) {
                        registerBtnIsClick(true);
                    } else {
                        registerBtnIsClick(false);
                    }
                } else if (R.id.register_password == mEditText.getId()) {
                    if (DataValidatorUtil.isEmail(mEtEmail.getText().toString()) && s.toString().length() > 0) {
                        registerBtnIsClick(true);
                    } else {
                        registerBtnIsClick(false);
                    }
                }
            } else {  //为空禁止点击
                registerBtnIsClick(false);
            }
        }
    }

    /**
     * 获取SpannableString邮箱
     */
    private SpannableString getAgreementText() {
        // The two strings are joined, and span offsets come from their lengths.
        String agreeText = mContext.getString(R.string.app_login_read_agree);
        String protocolAndPrivacy = mContext.getString(R.string.app_login_protocol_and_privacy);
        SpannableString ss = new SpannableString(agreeText + protocolAndPrivacy);//定义需要spannable的文本

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_login_read_agree));
        // For example, with a 10-character agreeText and an 8-character protocolAndPrivacy,
        // offsets 0 to 10 get the plain colour and 10 to 18 become the clickable link.
        ss.setSpan(foregroundColorSpan, 0, agreeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The link colour is set after the superclass draw state, which overrides its
                // default link colour, and the underline is removed.
                ds.setColor(getResources().getColor(R.color.app_login_protocol_and_privacy));
                ds.setUnderlineText(false); //去掉下划线
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, WebActivity.class);
                String country = Locale.getDefault().getCountry();
                String language = Locale.getDefault().getLanguage();
                // The asset folder is named language_country, so a zh/CN locale looks in
                // html/zh_CN.
                String path = "html/" + language + "_" + country;
                try {
                    String[] list = mContext.getAssets().list(path);
                    // An empty listing means there is no folder for this locale, so the English US
                    // page is used instead.
                    if (list.length == 0) {
                        path = "html/en_US/user_agreement.html";
                    } else {
                        path = path + "/user_agreement.html";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                LogUtil.i("=========country=" + country + " language=" + language);
                intent.putExtra("web_url", "file:///android_asset/" + path);
                intent.putExtra("web_title", getString(R.string.privacy_and_service_agreement));
                startActivity(intent);
            }
        }, agreeText.length(), agreeText.length() + protocolAndPrivacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * 注册按钮是否可以点击
     *
     * @param isClick
     */
    private void registerBtnIsClick(boolean isClick) {
        // The enabled flag and the background drawable are always changed together, so the
        // button's look matches whether it accepts clicks.
        if (isClick) {
            mBtnRegister.setEnabled(true);
            mBtnRegister.setBackgroundResource(R.drawable.app_login_btn_shape);
        } else {
            mBtnRegister.setEnabled(false);
            mBtnRegister.setBackgroundResource(R.drawable.app_login_btn_unclick_shape);
        }
    }

    private void showDialog() {
        String title = getString(R.string.app_login_register_email_success_title);
        String cancleTitle = getString(R.string.app_login_register_email_success);
        String submitTitle = getString(R.string.app_dialog_ensure);
        // cancleTitle serves as the dialog's message text; title and submitTitle are the heading
        // and the confirm label.
        DialogManager dialogManager = new DialogManager(mContext, title, cancleTitle, submitTitle);
        dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
            // The cast assumes mContext is an Activity; any other Context would throw
            // ClassCastException when the confirm button is pressed.
            @Override
            public void dialogBtnRightOrSingleListener(View view, DialogInterface dialog, int which) {
                ((Activity) mContext).finish();
            }

            // The left button has no action, and tapping outside cancels the dialog without
            // finishing the activity.
            @Override
            public void dialogBtnLeftListener(View view, DialogInterface dialog, int which) {

            }
        });
        dialogManager.setVerticalScreen(true);
        dialogManager.setClickOutIsCancle(true);
        dialogManager.showDialog();
    }
}
