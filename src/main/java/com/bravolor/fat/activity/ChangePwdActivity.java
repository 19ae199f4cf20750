/*
 * Changes the logged-in user's password from three fields: old, new and confirmation. The complete
 * button checks the network, then the new password's length, its match with the confirmation, its
 * allowed characters and that it differs from the old one, stopping at the first failure with a
 * toast. On server success it resets saved login preferences and sends the user to LoginActivity
 * through readyGoThenKillAllActivity.
 */
package com.bravolor.fat.activity;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.fat.R;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;

/**
 * 修改密码
 */
public class ChangePwdActivity extends BaseActivity {
    private EditText old_pass;
    private EditText password;
    private EditText password2;
    private Context context = ChangePwdActivity.this;
    private User users;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_change_pwd;
    }

    @Override
    protected void initGetData() {
        // The cached login user supplies the user id sent with the request.
        users = FatConfigManager.getInstance().getCurLoginUser();
        InitView();
    }

    private void InitView() {
        ImageView back_icon = findViewById(R.id.back_icon);
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = findViewById(R.id.title);
        title.setText(getResources().getString(R.string.setting_pwd));
        TextView right_tv = findViewById(R.id.title_right);
        right_tv.setText(getResources().getString(R.string.app_perfect_info_complete));
        old_pass = findViewById(R.id.old_pass);
        password = findViewById(R.id.password);
        password2 = findViewById(R.id.password2);
        // Both new-password fields show the set_pass rule hint while focused and their label hint
        // otherwise.
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //此处为得到焦点时的处理内容
                if (hasFocus) {
                    password.setHint(getString(R.string.set_pass));
                } else {
                    password.setHint(getString(R.string.new_password));//此处为失去焦点时的处理内容
                }
            }
        });
        password2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //此处为得到焦点时的处理内容
                if (hasFocus) {
                    password2.setHint(getString(R.string.set_pass));
                } else {
                    password2.setHint(getString(R.string.new_password_again));//此处为失去焦点时的处理内容
                }
            }
        });
        right_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked before any validation, so with no network even invalid input only gets
                // the network toast.
                if (!NetUtil.isNetworks(ChangePwdActivity.this)) {
                    //"登陆失败，请检查网络后重新缓存！"
                    Toast.makeText(ChangePwdActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Shorter input skips the other checks; for example "abc12" gets pwd_erro1 at
                // once.
                if (password.getText().toString().length() >= 6) {
                    // The mismatch toast comes before the character check, so "abc 123" typed
                    // twice reaches the regex check, but typed differently gets tat_mimafail.
                    if (password.getText().toString().equals(password2.getText().toString())) {

                        // Allows only 6 to 12 ASCII letters or digits: "abc12345" passes, while
                        // "abcdefghijklm" (13) or "abc 123" (space) fail.
                        if (!password.getText().toString().matches("^[0-9a-zA-Z]{6,12}$")) {
                            Toast.makeText(context, getString(R.string.pwd_erro1), Toast.LENGTH_SHORT).show();
                            return;
                        }else if (old_pass.getText().toString().equals(password.getText().toString())) {
                            Toast.makeText(context, getString(R.string.pwd_erro3), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The dialog is opened only after every local check passes and is closed
                        // in both callbacks.
                        showDialog(getString(R.string.toast_shuju));
                        String user_id = users.getUserId();
                        BravolorCloudManager.getInstance().modifyPassWord(user_id, old_pass.getText().toString(),
                                password.getText().toString(), new RequestResultInterface() {
                                    @Override
                                    public void onSuccess(RespMsg resp) {
                                        closeDialog();
                                        int resultCode = resp.getErrorcode();
                                        if (resultCode == 0) {
                                            Toast.makeText(ChangePwdActivity.this, getString(R.string.modify_sucess), Toast.LENGTH_SHORT).show();
                                            // Resets stored login preferences so LoginActivity
                                            // does not reuse the old password.
                                            SPUtil.saveBoolean(mContext, "is_remember_password", false);
                                            SPUtil.saveBoolean(mContext, "is_refresh", true);
                                            SPUtil.saveBoolean(mContext, "is_first", false);
                                            // Leaves this screen for LoginActivity through the
                                            // base helper so the user logs in with the new
                                            // password.
                                            readyGoThenKillAllActivity(LoginActivity.class);
                                        } else if (resultCode == -1) {
                                            //系统异常
                                            Toast.makeText(ChangePwdActivity.this, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                                        } else if (resultCode == -2) {
                                            //Token过期
                                            Toast.makeText(ChangePwdActivity.this, getString(R.string.app_login_error_2), Toast.LENGTH_SHORT).show();
                                        } else if (resultCode == -3) {
                                            // Code -3 is shown as a wrong old password; codes not
                                            // handled here produce no message.
                                            Toast.makeText(ChangePwdActivity.this, getString(R.string.old_pwd_error), Toast.LENGTH_SHORT).show();
                                        } else if (resp.getErrorcode() == -8) {
                                            Toast.makeText(mContext, R.string.app_login_error_18, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        closeDialog();
                                        Toast.makeText(ChangePwdActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        ToastUtil.showToast(ChangePwdActivity.this, getString(R.string.tat_mimafail), Toast.LENGTH_SHORT);
                        return;
                    }
                } else {
                    //密码位数不足
                    ToastUtil.showToast(ChangePwdActivity.this, getString(R.string.pwd_erro1), Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
