/*
 * Splash screen that fades the root layout from half to full opacity over two seconds, and the
 * fade's start and end drive startup. At the start, if a user is cached, it refreshes that user
 * from the cloud and resolves head-image URLs on a separate thread. It clears the
 * remember-password flag on a server error or when the saved login time is five or more days old.
 * At the end, that flag and a first-launch flag decide between the privacy dialog, HostActivity
 * and WelcomeLoginActivity. The dialog's highlighted text opens a local, locale-matched user
 * agreement page in WebActivity.
 */
package com.bravolor.fat.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.bravolor.fat.R;
import com.bravolor.fat.dialog.DialogManager;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.module.welcome.ui.WelcomeLoginActivity;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.utils.StatusBarUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.FamilyMember;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.manager.BravolorOssManager;
import org.xutils.common.util.LogUtil;

import java.io.IOException;
import java.util.Locale;

public class StartUpActivity extends BaseActivity {

    private RelativeLayout mRelativeLayout;
    private ImageView iv_welcome;
    String url;

    @Override
    protected void initGetData() {
        //状态栏设为白色
        StatusBarUtil.setColor((Activity) mContext, Color.WHITE, 5);
        //设置状态栏黑色字体
        StatusBarUtil.StatusBarLightMode((Activity) mContext);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRelativeLayout = findViewById(R.id.startview);
        iv_welcome = findViewById(R.id.iv_welcome);
        // Opacity goes from 0.5 to 1.0 over 2000 ms, and the routing waits for its end.
        AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
        aa.setDuration(2000);
        aa.setAnimationListener(new Animation.AnimationListener() {

            /**
             * 启动动画
             */
            @Override
            public void onAnimationStart(Animation arg0) {
                LogUtil.i("onAnimationStart: ");
                User curLoginUser = FatConfigManager.getInstance().getCurLoginUser();
                // With no cached user, both the cloud refresh and the five-day expiry check below
                // are skipped.
                if (curLoginUser == null) {
                    return;
                }
                BravolorCloudManager.getInstance().queryUserById(curLoginUser.getUserId(), new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg msg) {
                        if (msg.getErrorcode() == 0) {
                            final User userinfo = JSONObject.parseObject(msg.getData(), User.class);
                            // The two URL lookups run on a new thread. The refreshed user is
                            // stored only after its head image URL has been replaced with the
                            // resolved one.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String urlByObjectName = BravolorOssManager.getInstance().getUrlByObjectName(userinfo.getHeadImageUrl());
                                    userinfo.setHeadImageUrl(urlByObjectName);
                                    FatConfigManager.getInstance().setCurLoginUser(userinfo);
                                    FamilyMember curMeasureMember = FatConfigManager.getInstance().getCurMeasureMember();
                                    // The measured member's image is resolved only when the member
                                    // and its icon are both non-null.
                                    if (null != curMeasureMember && null != curMeasureMember.getIcon()) {
                                        curMeasureMember.setHttpHeadImage(BravolorOssManager.getInstance().getUrlByObjectName(curMeasureMember.getIcon()));
                                        FatConfigManager.getInstance().setCurMeasureMember(curMeasureMember);
                                    }
                                }
                            }).start();
                        } else {
                            // Any non-zero error code makes the next routing treat the password as
                            // not remembered. A reply that lands after the fade has ended affects
                            // only later reads of the flag.
                            SPUtil.saveBoolean(mContext, "is_remember_password", false);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                });

                // The current time is the default, so a missing login_time gives an age near zero
                // and never expires.
                long loginTime = SPUtil.getLong(mContext, "login_time", System.currentTimeMillis());
                long outTime = System.currentTimeMillis() - loginTime;
                //5天失效
                if (outTime >= 5 * 24 * 60 * 60 * 1000) {
                    SPUtil.saveBoolean(mContext, "is_remember_password", false);
                }
                LogUtil.i("==启动成功！！");

            }
            /**
             * 重复动画时
             */
            @Override
            public void onAnimationRepeat(Animation arg0) {
                LogUtil.i("onAnimationRepeat: ");
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                LogUtil.i("onAnimationEnd: ");
                boolean isFirst = SPUtil.getBoolean(mContext, "is_first", true);
                boolean is_remember_password = SPUtil.getBoolean(mContext, "is_remember_password", false);
                // is_first defaults to true. First launch without a remembered password shows the
                // privacy dialog. A remembered password goes to HostActivity, and everything else
                // goes to WelcomeLoginActivity.
                if (isFirst && !is_remember_password) {
                    showUserPrivacyDialog();
                } else {
                    if (is_remember_password) {
                        readyGoThenKillAllActivity(HostActivity.class);
                    } else {
                        Intent intent = new Intent(mContext, WelcomeLoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
        mRelativeLayout.setAnimation(aa);
        // startNow runs the fade at once, so onAnimationStart and the refresh begin immediately.
        aa.startNow();

    }

    /**
     * Agreeing clears is_first and opens WelcomeLoginActivity. Declining finishes the activity and
     * ends the process.
     */
    private void showUserPrivacyDialog() {
        DialogManager mUserPrivacyDiaLogHelper = new DialogManager(mContext,
                getString(R.string.protocol_and_privacy),
                getSpannableString(), getString(R.string.agree_user), getString(R.string.not_to_user));

        mUserPrivacyDiaLogHelper.setVerticalScreen(true);
        mUserPrivacyDiaLogHelper.setOnDiaLogListener(new DialogManager.OnDialogListener() {
            //同意
            @Override
            public void dialogBtnRightOrSingleListener(View view, DialogInterface dialog, int which) {
                dialog.dismiss();
                // With is_first false, later launches skip this dialog and route on the
                // remember-password flag.
                SPUtil.saveBoolean(StartUpActivity.this, "is_first", false);
                Intent intent = new Intent(mContext, WelcomeLoginActivity.class);
                startActivity(intent);
                finish();
            }

            //不同意
            @Override
            public void dialogBtnLeftListener(View view, DialogInterface dialog, int which) {
                finish();
                // The process exits outright, not just the activity.
                System.exit(0);
            }
        });
        mUserPrivacyDiaLogHelper.showDialog();
    }

    //获取span内容
    private SpannableString getSpannableString() {

        String tipTop = getString(R.string.protocol_and_privacy_tip_top);
        String agrrPolicy = getString(R.string.app_login_protocol_and_privacy);
        String tipBottom = getString(R.string.protocol_and_privacy_tip_bottom);
        // The clickable part is only the middle string. If tipTop has 10 characters and agrrPolicy
        // 8, both spans cover offsets 10 to 18.
        SpannableString ss = new SpannableString(tipTop + agrrPolicy + tipBottom);
        ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_login_read_agree)), tipTop.length(), tipTop.length() + agrrPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //文字点击事件
        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Sets the link color and removes the default underline that ClickableSpan draws.
                ds.setColor(getResources().getColor(R.color.app_login_protocol_and_privacy));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, WebActivity.class);
                String coun = Locale.getDefault().getCountry();
                String lang = Locale.getDefault().getLanguage();
                String userAgree;
                // Built from the default locale; language "en" and country "US" give "html/en_US".
                String baseUA = "html/"+lang+"_"+coun;
                try {
                    String[] languages = mContext.getAssets().list(baseUA);
                    // Any entry under the locale folder selects that folder's user_agreement.html.
                    // An empty listing falls back to the en_US page. If listing throws, baseUA
                    // stays the bare folder path.
                    if(languages.length!=0){
                        baseUA= baseUA+"/user_agreement.html";

                    }else{
                        baseUA = "html/en_US/user_agreement.html";

                    }
                } catch (IOException ex) {
                    ex.printStackTrace();

                }
                LogUtil.i("=========country="+coun+" language="+lang);
                // Prefixes the asset path so WebActivity receives a file URL into the app's
                // assets.
                userAgree = "file:///android_asset/" + baseUA;
                intent.putExtra("web_url", userAgree);
                intent.putExtra("web_title", getString(R.string.privacy_and_service_agreement));
                startActivity(intent);
            }

        }, tipTop.length(), tipTop.length() + agrrPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_startup;
    }
}
