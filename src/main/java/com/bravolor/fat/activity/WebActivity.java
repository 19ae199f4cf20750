/*
 * Shows a web page in a WebView, with the title and address read from the launching intent's
 * extras under ACTION_WEB_TITLE and ACTION_WEB_URL. initGetData wires the back icon, configures
 * the WebView and starts the load. A WebChromeClient then drives the shared mProgressDialog field
 * from load progress. While progress is below 100 it creates or re-shows the dialog through
 * loadingDialog, and at 100 it dismisses the dialog and clears the field.
 */
package com.bravolor.fat.activity;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.utils.SoftInputUtil;
import org.xutils.common.util.LogUtil;

public class WebActivity extends BaseActivity {

    public static final String ACTION_WEB_TITLE = "web_title";
    public static final String ACTION_WEB_URL = "web_url";

    public ProgressDialog mProgressDialog;

    @Override
    protected void initGetData() {
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The soft keyboard is hidden before the activity finishes, so the back icon never
                // leaves it open.
                SoftInputUtil.hideSoftInput(WebActivity.this);

                finish();
            }
        });

        TextView tv_title = findViewById(R.id.title);
        tv_title.setText(getIntent().getStringExtra(ACTION_WEB_TITLE));

        WebView webView = findViewById(R.id.web);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Wide viewport together with overview mode lays the page out at its own width, then zooms
        // out so the whole page fits the screen at first.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        webView.loadUrl(getIntent().getStringExtra(ACTION_WEB_URL));

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Once the activity is finishing, the callback makes no dialog changes, so no
                // dialog is created over a closing window.
                if (((WebActivity) mContext).isFinishing()) {
                    return;
                }
                LogUtil.i("onProgressChanged: " + newProgress);
                // At 100 the dialog is dismissed and the field is set to null, so the next load
                // builds a fresh dialog. Below 100, for example at 40, a dialog is created if none
                // exists, or replaced by a new one if it is not showing.
                if (newProgress == 100) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }else{
                    if (mProgressDialog == null) {
                        loadingDialog(getString(R.string.toast_shuju));
                    }
                    if (!mProgressDialog.isShowing()) {
                        loadingDialog(getString(R.string.toast_shuju));
                    }
                }

            }
        });

    }

    /**
     * Replaces mProgressDialog with a new dialog showing the given message; a dialog that is
     * already showing is dismissed first, so only one is on screen. Touching outside does not
     * close it, but the back key cancels it. It is only shown while the activity is not finishing.
     */
    public void loadingDialog(String string) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(string);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(true);
        if (!isFinishing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only KEYCODE_UNKNOWN hides the soft keyboard; every key, that one included, still goes
        // to the base handler.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            SoftInputUtil.hideSoftInput(mContext);
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected int getContentViewId() {
        return R.layout.web_activity;
    }
}
