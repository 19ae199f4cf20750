/*
 * Lets the logged-in user bind an email address, resend its verification, check whether it has
 * been activated, or unbind it. On start the cached user drives initView at once, while
 * findEmaelState fetches the server copy, re-caches it and calls initView again. initView picks
 * one of three panels and sets the right title button's text, and onClick reads that text back to
 * decide between binding and the unbind confirmation popup. bingEmail and relieveBound each show a
 * progress dialog, call the cloud manager, then update the cached user through FatConfigManager
 * and finish the activity on success.
 */
package com.bravolor.fat.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bravolor.fat.R;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.FormatUtils;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.manager.BravolorOssManager;

/**
 * 修改邮箱
 */
public class BindEmailActivity extends BaseActivity implements View.OnClickListener {
    private EditText edit_email;
    private LinearLayout bind_active;
    private TextView active_account;
    private TextView active_notice;
    private TextView active_btn;
    /**
     * At most one confirmation popup at a time; onClick checks isShowing before building another,
     * and onDestroy dismisses it.
     */
    private PopupWindow popupWindow;
    /**
     * Same view as title_right; its text, set by initView to either the submit or the eliminate
     * string, is the mode that onClick tests.
     */
    private TextView right_submit;
    private TextView notice;
    private Context context = BindEmailActivity.this;
    /**
     * Starts as the cached login user and is replaced by the server copy once findEmaelState
     * succeeds, so later clicks use the refreshed ids and email.
     */
    private User users;
    private LinearLayout bind_ing;
    private LinearLayout bind_verfiy;
    private TextView verfiy_email;
    private TextView verfiy_fasong;
    private TextView verfiy_check;
    private LinearLayout bind_layout;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_bind_email;
    }

    @Override
    protected void initGetData() {
        // Read before any view setup because initView and both network calls dereference it.
        users = FatConfigManager.getInstance().getCurLoginUser();
        ImageView back_icon = findViewById(R.id.back_icon);
        right_submit = findViewById(R.id.title_right);
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bind_ing = findViewById(R.id.bind_ing);
        TextView title = findViewById(R.id.title);
        TextView title_right = findViewById(R.id.title_right);
        notice = findViewById(R.id.bind_notice);
        title_right.setText(getResources().getString(R.string.submit));
        edit_email = findViewById(R.id.edit_email);
        bind_active = findViewById(R.id.bind_active);
        active_account = findViewById(R.id.active_account);
        active_notice = findViewById(R.id.active_notice);
        active_btn = findViewById(R.id.acative_unbind);
        bind_verfiy = findViewById(R.id.bind_verify);
        verfiy_email = findViewById(R.id.verfiy_email);
        verfiy_fasong = findViewById(R.id.verfiy_fasong);
        verfiy_check = findViewById(R.id.verfiy_check);
        verfiy_check.setOnClickListener(this);
        verfiy_fasong.setOnClickListener(this);
        bind_layout = findViewById(R.id.bind_layout);
        title.setText(getResources().getString(R.string.Bind_Email));
        title_right.setOnClickListener(this);
        active_btn.setOnClickListener(this);
        right_submit.setOnClickListener(this);
        // Asynchronous: the screen is first drawn from the cached user on the next line, then
        // redrawn when the query returns.
        findEmaelState(users.getUserId());
        initView(users);
    }

    /**
     * Shows exactly one of three panels: entry form when email is empty, verify panel when an
     * email exists but isEmail is not "1", active panel when it is "1".
     */
    private void initView(User users) {
        if (!TextUtils.isEmpty(users.getEmail())) {
            // Concatenating with "" turns a null isEmail into the string "null", so a user whose
            // flag was cleared to null falls into the verify branch rather than throwing.
            if ("1".equals("" + users.getIsEmail())) {
                bind_ing.setVisibility(View.GONE);
                bind_verfiy.setVisibility(View.GONE);
                bind_active.setVisibility(View.VISIBLE);
                active_account.setText(users.getEmail());
                active_notice.setText(getResources().getString(R.string.Bind_email_active));
                // An activated email only offers unbinding through active_btn, so the title button
                // is hidden.
                right_submit.setVisibility(View.GONE);
            } else {
                bind_ing.setVisibility(View.GONE);
                bind_verfiy.setVisibility(View.VISIBLE);
                bind_active.setVisibility(View.GONE);
                right_submit.setVisibility(View.VISIBLE);
                // This text switches the title button into unbind mode in onClick.
                right_submit.setText(getResources().getString(R.string.eliminate));
                verfiy_email.setText(users.getEmail());
            }
        } else {
            bind_ing.setVisibility(View.VISIBLE);
            bind_verfiy.setVisibility(View.GONE);
            bind_active.setVisibility(View.GONE);
            right_submit.setVisibility(View.VISIBLE);
            edit_email.setHint(getResources().getString(R.string.Bind_Email_hint));
            notice.setText(getResources().getString(R.string.Bind_Email_notic));
            // Restores the submit text so a click validates and binds the typed email.
            right_submit.setText(getResources().getString(R.string.submit));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing popup from outliving the activity's window.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verfiy_fasong:
                // Resends by binding again with the email already shown in the verify panel.
                bingEmail(verfiy_email.getText().toString());
                break;
            case R.id.verfiy_check:
                //查看是否激活
                findEmaelState(users.getUserId());
                break;
            case R.id.acative_unbind:
                // A second tap while the popup is open does nothing.
                if (popupWindow != null && popupWindow.isShowing()) {
                    break;
                } else {
                    // Shades the page behind the popup; both popup buttons restore the white
                    // background.
                    bind_layout.setBackgroundColor(getResources().getColor(R.color.popwindow_shadow));
                    View layout1 = LayoutInflater.from(BindEmailActivity.this).inflate(R.layout.item_pop_mobile, null);
                    TextView yes = layout1.findViewById(R.id.service_yes);
                    TextView no = layout1.findViewById(R.id.service_no);
                    TextView title = layout1.findViewById(R.id.pop_title);
                    title.setText(getResources().getString(R.string.service_bound));
                    popupWindow = new PopupWindow(layout1, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Not focusable and not dismissed by outside touches, so the popup closes only
                    // through its yes or no button.
                    popupWindow.setFocusable(false);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.setTouchable(true);
                    popupWindow.showAtLocation(layout1, Gravity.CENTER, 0, 0);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            bind_layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                            // Only the yes button unbinds; no just closes the popup.
                            relieveBound();
                        }
                    });
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            bind_layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        }
                    });
                    break;
                }
            case R.id.title_right:
                // Compares against the localized submit string, so the mode depends on initView
                // having set exactly that text.
                if (right_submit.getText().toString().equals(getString(R.string.submit))) {
                    //绑定邮箱
                    String email = edit_email.getText().toString();
                    // Invalid input such as "abc@" only shows a toast; no request is sent.
                    boolean emailbool = FormatUtils.isEmail(email);
                    if (emailbool) {
                        bingEmail(email);
                    } else {
                        Toast.makeText(this, getString(R.string.email_erro), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Eliminate mode builds the same confirmation popup as the active_btn case.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        break;
                    } else {
                        bind_layout.setBackgroundColor(getResources().getColor(R.color.popwindow_shadow));
                        View layout = LayoutInflater.from(BindEmailActivity.this).inflate(R.layout.item_pop_mobile, null);
                        TextView yes = layout.findViewById(R.id.service_yes);
                        TextView no = layout.findViewById(R.id.service_no);
                        TextView title = layout.findViewById(R.id.pop_title);
                        title.setText(getResources().getString(R.string.service_bound));
                        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        popupWindow.setFocusable(false);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.setOutsideTouchable(false);
                        popupWindow.setTouchable(true);
                        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                                bind_layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                                //解除当前绑定
                                relieveBound();
                            }
                        });
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                                bind_layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                            }
                        });
                        break;
                    }
                }
        }
    }

    /**
     * Sends the bind request for the given address with type 0, the email channel per
     * relieveBound.
     */
    private void bingEmail(final String email) {
        // Without a network only the error toast is shown and no dialog is opened.
        if (NetUtil.isNetworks(BindEmailActivity.this)) {
            showDialog(getString(R.string.toast_shuju));
            BravolorCloudManager.getInstance().boundUserInfo(users.getUserId(), email, 0, new RequestResultInterface() {
                @Override
                public void onSuccess(RespMsg resp) {
                    // Closed first in both callbacks so the progress dialog never stays up
                    // whatever the result.
                    closeDialog();
                    int resultCode = resp.getErrorcode();
                    if (resultCode == 0) {
                        Toast.makeText(BindEmailActivity.this, getString(R.string.bind_email_submit), Toast.LENGTH_SHORT).show();
                        // Clearing isEmail marks the new address as unverified, so the next
                        // initView shows the verify panel.
                        users.setIsEmail(null);
                        users.setEmail(email);
                        // Cached before finish so screens reading the current login user see the
                        // new email.
                        FatConfigManager.getInstance().setCurLoginUser(users);
                        finish();
                    } else if (resultCode == -1) {
                        //系统异常
                        Toast.makeText(BindEmailActivity.this, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                    } else if (resultCode == -2) {
                        //Token过期
                        Toast.makeText(BindEmailActivity.this, getString(R.string.app_login_error_2), Toast.LENGTH_SHORT).show();
                    } else if (resultCode == -3) {
                        Toast.makeText(BindEmailActivity.this, getString(R.string.email_bind_hiht1), Toast.LENGTH_SHORT).show();
                    }else if (resultCode==-4){
                        //此邮箱以绑定
                        Toast.makeText(BindEmailActivity.this, getString(R.string.email_bind_hiht2), Toast.LENGTH_SHORT).show();
                    }else if (resultCode==-5){
                        // Any code other than 0 to -5 leaves the screen unchanged with no message.
                        Toast.makeText(BindEmailActivity.this, getString(R.string.register_email_verficated_sended), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(String error) {
                    closeDialog();
                    //"登陆失败，请检查网络后重新缓存！"
                    Toast.makeText(BindEmailActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            //"登陆失败，请检查网络后重新缓存！"
            Toast.makeText(BindEmailActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queries the user record and refreshes both the cache and the displayed panel.
     */
    private void findEmaelState(String user_uid) {
        if (NetUtil.isNetworks(this)) {
            showDialog(getString(R.string.toast_shuju));
            // The request uses the field's user id, not the parameter.
            BravolorCloudManager.getInstance().queryUserById(users.getUserId(), new RequestResultInterface() {
                @Override
                public void onSuccess(final RespMsg resp) {
                    closeDialog();
                    final int resultCode = resp.getErrorcode();
                    if (resultCode == 0) {
                        String data = resp.getData();
                        // Replaces the field with the parsed server user, so users now holds the
                        // server's isEmail flag.
                        users = JSONObject.parseObject(data, User.class);
                        // The head image lookup runs on a worker thread, and the user is cached
                        // only after its head image name has been converted to a URL.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String headUrl = BravolorOssManager.getInstance().getUrlByObjectName(users.getHeadImageUrl());
                                users.setHeadImageUrl(headUrl);
                                FatConfigManager.getInstance().setCurLoginUser(users);
                                // Views may only be changed on the UI thread, so initView is
                                // posted back there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initView(users);
                                    }
                                });
                            }
                        }).start();
                    } else if (resultCode == -1) {
                        //系统异常
                        Toast.makeText(BindEmailActivity.this, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                    } else if (resultCode == -2) {
                        //Token过期
                        Toast.makeText(BindEmailActivity.this, getString(R.string.app_login_error_2), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(String error) {
                    closeDialog();
                    //"登陆失败，请检查网络后重新缓存！"
                    Toast.makeText(BindEmailActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            //"登陆失败，请检查网络后重新缓存！"
            Toast.makeText(BindEmailActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to unbind the email, type 0, and on success clears it locally and closes
     * with a result.
     */
    private void relieveBound() {
        if (NetUtil.isNetworks(BindEmailActivity.this)) {
            showDialog(getString(R.string.toast_shuju));
            BravolorCloudManager.getInstance().unboundUserInfo(users.getUserId(), 0/*0邮箱,1手机*/, new RequestResultInterface() {
                @Override
                public void onSuccess(RespMsg resp) {
                    closeDialog();
                    int resultCode = resp.getErrorcode();
                    if (resultCode == 0) {
                        // Re-reads the cached user into a local that shadows the field, so the
                        // field itself is not cleared.
                        User users = FatConfigManager.getInstance().getCurLoginUser();
                        users.setEmail("");
                        // An empty email sends a later initView to the entry form.
                        users.setIsEmail(null);
                        FatConfigManager.getInstance().setCurLoginUser(users);
                        Intent mIntent = new Intent();
                        mIntent.putExtra("type", 2);
                        // The caller receives result code 40 with extra "type" set to 2.
                        setResult(40, mIntent);
                        finish();
                    } else if (resultCode == -3) {
                        // Only codes 0 and -3 give feedback; other codes leave the screen
                        // unchanged.
                        ToastUtil.showToast(BindEmailActivity.this, getString(R.string.bind_email_cannot_binder), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onFailure(String error) {
                    closeDialog();
                    //"登陆失败，请检查网络后重新缓存！"
                    Toast.makeText(BindEmailActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            //"登陆失败，请检查网络后重新缓存！"
            Toast.makeText(BindEmailActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
        }
    }
}
