/*
 * Shows one tutorial post chosen by the id in the launching intent. initGetData binds the views
 * and configures the WebView, then asks the cloud manager for the post. When the reply's error
 * code is 0, it fills the title, date, read count, category heading and like count, and loads the
 * post's first content block as HTML. A WebChromeClient uses loadingDialog to show a progress
 * dialog while the page is below 100 percent and dismisses it at 100; both share the
 * mProgressDialog field. Tapping the like icon sends a type-2 comment for the logged-in user and
 * shows the count the server returns.
 */
package com.bravolor.fat.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bravolor.fat.R;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.Bbs;
import com.bravolor.sdk.entity.BbsComment;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.util.DateUtil;
import com.bravolor.sdk.util.SoftInputUtil;
import org.xutils.common.util.LogUtil;

public class TeachingActivity extends BaseActivity {

    /**
     * Intent extra key for the post id; TeachingListActivity puts it and initGetData reads it,
     * getting 0 when it is absent.
     */
    public static final String ACTION_WEB_ID = "web_id";

    /**
     * MIME type and charset passed to loadDataWithBaseURL when the post HTML is loaded.
     */
    final String mimeType = "text/html";
    final String encoding = "utf-8";

    private TextView mTvGeneralTitle;
    private TextView mTvTitle;
    private TextView mTvRead;
    private TextView mTvTime;
    private TextView mTvThumbsUp;

    private ImageView mIvThumbsUp;

    /**
     * Dialog shown while the page loads; loadingDialog replaces it and the progress callback
     * clears it to null once progress reaches 100.
     */
    public ProgressDialog mProgressDialog;

    @Override
    protected int getContentViewId() {
        return R.layout.teaching_activity;
    }

    @Override
    protected void initGetData() {
        setContentView(R.layout.teaching_activity);
        ImageView mIvBack = findViewById(R.id.back_icon);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeachingActivity.this.finish();
            }
        });
        mTvGeneralTitle = findViewById(R.id.title);
        mTvTitle = findViewById(R.id.tv_title);
        mTvRead = findViewById(R.id.tv_read);
        mTvTime = findViewById(R.id.tv_time);
        mTvThumbsUp = findViewById(R.id.tv_thumbs_up);
        mIvThumbsUp = findViewById(R.id.iv_thumbs_up);
        // The settings below turn JavaScript on and file access off, skip the cache so every open
        // fetches the page again, and use a wide viewport with overview mode so the page fits the
        // screen width, with zooming disabled.
        WebView webview = findViewById(R.id.web);
        webview.setWebViewClient(new WebViewClient());
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = webview.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false);//网页状态下是否支持缩放
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        // setMediaPlaybackRequiresUserGesture exists from API 17; turning it off lets embedded
        // media start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Mixed content mode exists from API 21; allowing all of it lets http resources load
        // inside the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Kept final so the like listener further down can reuse the same post id for its new
        // comment.
        final Integer id = getIntent().getIntExtra(ACTION_WEB_ID, 0);
        BravolorCloudManager.getInstance().queryBbsById(id, new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                // Only error code 0 updates the screen; another code, or a failure, leaves the
                // views as the layout set them.
                if(respMsg.getErrorcode() == 0) {
                    Bbs bbs = JSONObject.parseObject(respMsg.getData(), Bbs.class);
                    mTvTitle.setText(bbs.getTitle());
                    mTvTime.setText(DateUtil.date2Str(bbs.getCreateTime(), "yyyy/MM/dd"));
                    // For example, a pageview of 42 shows the read label followed by " 42".
                    mTvRead.setText(mContext.getString(R.string.app_teaching_read) + " " + bbs.getPageview());
                    // The tag picks the heading text; any other tag leaves the heading unchanged.
                    if ("video".equals(bbs.getTag())) {
                        mTvGeneralTitle.setText(R.string.app_teaching_video_tutorial);
                    } else if ("classroom".equals(bbs.getTag())) {
                        mTvGeneralTitle.setText(R.string.app_teaching_image_recognition);
                    } else if ("advance".equals(bbs.getTag())) {
                        mTvGeneralTitle.setText(R.string.app_teaching_advance);
                    }else if ("use_guide".equals(bbs.getTag())) {
                        mTvGeneralTitle.setText(R.string.app_teaching_title);
                    }
                    User user = FatConfigManager.getInstance().getCurLoginUser();
                    // Each comment of type 2 counts as one like, so comments of types 2, 1, 2 give
                    // a count of 2. If any type-2 comment belongs to the current user, the icon
                    // switches to the liked drawable.
                    int count = 0;
                    for(BbsComment bbsComment : bbs.getComments()) {
                        if(bbsComment.getType() == 2) {
                            count += 1;
                        }
                        if(bbsComment.getType() == 2 && bbsComment.getUserId().equals(user.getUserId())) {
                            mIvThumbsUp.setBackgroundResource(R.drawable.app_teaching_thumbs_ups);
                        }
                    }
                    mTvThumbsUp.setText(count+"");
                    // Only the first content block's HTML is shown; it is loaded with the MIME
                    // type and charset fields and an empty history URL.
                    webview.loadDataWithBaseURL("about：blank", bbs.getContents().get(0).getContent(), mimeType, encoding, "");
                }
            }
            @Override
            public void onFailure(String msg) {

            }
        });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Returns early once the activity is finishing, so no dialog is created or
                // dismissed while it closes.
                if (((TeachingActivity) mContext).isFinishing()) {
                    return;
                }
                LogUtil.i("onProgressChanged: " + newProgress);
                // At 100 the dialog is dismissed and the reference cleared. Below 100 a dialog is
                // created when none exists or the current one is hidden, so repeated progress
                // values keep the one already showing.
                if (newProgress == 100) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                } else {
                    if (mProgressDialog == null) {
                        loadingDialog(getString(R.string.toast_shuju));
                    }
                    if (!mProgressDialog.isShowing()) {
                        loadingDialog(getString(R.string.toast_shuju));
                    }
                }
            }
        });
        // Each tap sends a new type-2 comment for this post and the current user. On error code 0
        // the icon turns to the liked drawable and the count text is replaced by the reply's data
        // string.
        mIvThumbsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = FatConfigManager.getInstance().getCurLoginUser();
                BbsComment bbsComment = new BbsComment();
                bbsComment.setBbsId(id);
                bbsComment.setType(2);
                bbsComment.setUserId(user.getUserId());
                BravolorCloudManager.getInstance().addBbsComment(bbsComment, new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg respMsg) {
                        if(respMsg.getErrorcode() == 0) {
                            mIvThumbsUp.setBackgroundResource(R.drawable.app_teaching_thumbs_ups);
                            Toast.makeText(mContext, "点赞成功", Toast.LENGTH_SHORT).show();
                            mTvThumbsUp.setText(respMsg.getData());
                        }
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                });
            }
        });
    }

    /**
     * Dismisses any showing dialog before replacing the reference, so this method leaves at most
     * one of its dialogs visible. The new dialog can be cancelled with back but not by touching
     * outside, and it is not shown once the activity is finishing.
     */
    public void loadingDialog(String message) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(true);
        if (!isFinishing()) {
            mProgressDialog.show();
        }
    }

    /**
     * 以下为隐藏软件盘的方式
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // KEYCODE_UNKNOWN hides the soft keyboard, and every key, including that one, still goes
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            SoftInputUtil.hideSoftInput(mContext);
        }
        return super.onKeyDown(keyCode, event);
    }

}
