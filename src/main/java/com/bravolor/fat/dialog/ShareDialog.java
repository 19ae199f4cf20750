/*
 * Presents a sheet of share targets pinned to the bottom of the screen and passes the chosen
 * target to ShareUtil. The (Context, int) constructor inflates the layout, stretches the window
 * across the bottom and attaches a click handler to every button. Each target handler needs
 * network access and the target's app package on the device; if either is missing it shows a toast
 * and leaves the dialog open. On success it dismisses the dialog, writes the target type into the
 * shared ShareData and calls ShareUtil.share. setShareData can swap in the content to share before
 * a button is clicked.
 */
package com.bravolor.fat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.fat.R;
import com.bravolor.fat.entity.ShareData;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.ShareUtil;

public class ShareDialog extends Dialog {

	private View layout;
	private Context mContext;
	private TextView mTvWechat; // 微信
	private TextView mTvWechatMoment; // 朋友圈
	private TextView mTvQQ; // QQ
	private TextView mTvWeibo; // 微博
	private TextView mTvFaceBook;// facebook
	private TextView mTvTwitter;//twitter
	private TextView mTvWhatsApp;//WhatsApp
	private TextView mTvInstagram;//Instagram
	private TextView mTvCancle; //取消

	/**
	 * Content handed to ShareUtil. It starts as an empty ShareData built in initView and is
	 * replaced by setShareData. The click handlers write the chosen type into whichever object is
	 * current at click time.
	 */
	private ShareData shareData;

	private OnShareDialogListerner mListerner;

	public void setOnShareDialogListerner(OnShareDialogListerner listerner) {
		mListerner = listerner;
	}

	public ShareDialog(Context ctx) {
		super(ctx);
		mContext = ctx;
	}

	public ShareDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		// Only this constructor calls initView, so only a dialog built with a theme gets its
		// layout and button handlers.
		initView();
	}

	protected ShareDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 加载布局信息
		layout = inflater.inflate(R.layout.app_dialog_share, null);
		// The content fills the dialog's width and wraps the buttons' height. The window itself is
		// widened below.
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// 设置窗体信息
		Window window = getWindow();
		android.view.WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.BOTTOM;
		wl.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
		// Clearing the decor view's padding, together with the FILL_PARENT width and bottom
		// gravity, lets the sheet sit flush against the bottom and side edges of the screen.
		window.getDecorView().setPadding(0, 0, 0, 0);
		window.setAttributes(wl);

		// Default content, so a click made before setShareData still has an object to set the type
		// on.
		shareData = new ShareData();

		mTvWechat = findViewById(R.id.share_wechat); //微信
		mTvWechatMoment = findViewById(R.id.share_wechat_friend); // 微信朋友圈
		mTvQQ = findViewById(R.id.share_qq); // QQ
		mTvWeibo = findViewById(R.id.share_weibo); // 微博
		mTvFaceBook = findViewById(R.id.share_facebook); // faceBook
		mTvTwitter = findViewById(R.id.share_twitter); // twitter
		mTvWhatsApp = findViewById(R.id.share_whatsapp); // whatsapp
		mTvInstagram = findViewById(R.id.share_instagram); // instagram
		mTvCancle = findViewById(R.id.exit); // 取消

		mTvWechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The offline check runs first, so with no network only the short toast appears
				// and the install check is skipped. In both failure cases the dialog stays open,
				// so another target can be tried.
				if (!NetUtil.isNetwork(mContext)) {
					Toast.makeText(mContext,
							mContext.getString(R.string.app_login_error_4),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Package name of the target app. A false result from checkApkExist shows the
				// longer not-installed toast instead of sharing.
				if(!checkApkExist(mContext,"com.tencent.mm")){
					Toast.makeText(mContext,
							mContext.getString(R.string.app_common_no_install),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Dismiss before sharing so the sheet is gone when ShareUtil hands off to the
				// target. The type is set just before the call because one ShareData object serves
				// every button, and the last click decides the type.
				dismiss();
				shareData.type = ShareData.TYPE.weixin;
				ShareUtil.share(shareData, mContext);
			}
		});
		mTvWechatMoment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetUtil.isNetwork(mContext)) {
					Toast.makeText(mContext,
							mContext.getString(R.string.app_login_error_4),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if(!checkApkExist(mContext,"com.tencent.mm")){
					Toast.makeText(mContext,
							mContext.getString(R.string.app_common_no_install),
							Toast.LENGTH_LONG).show();
					return;
				}
				dismiss();
				shareData.type = ShareData.TYPE.pengyouquan;
				ShareUtil.share(shareData, mContext);
			}
		});
		mTvQQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetUtil.isNetwork(mContext)) {
					Toast.makeText(mContext,
							mContext.getString(R.string.app_login_error_4),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if(!checkApkExist(mContext,"com.tencent.mobileqq")){
					Toast.makeText(mContext,
							mContext.getString(R.string.app_common_no_install),
							Toast.LENGTH_LONG).show();
					return;
				}
				dismiss();
				shareData.type = ShareData.TYPE.qq;
				ShareUtil.share(shareData, mContext);
			}
		});
		mTvWeibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetUtil.isNetwork(mContext)) {
					Toast.makeText(mContext,
							mContext.getString(R.string.app_login_error_4),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if(!checkApkExist(mContext,"com.sina.weibo")){
					Toast.makeText(mContext,
							mContext.getString(R.string.app_common_no_install),
							Toast.LENGTH_LONG).show();
					return;
				}
				dismiss();
				shareData.type = ShareData.TYPE.weibo;
				ShareUtil.share(shareData, mContext);
			}
		});

		mTvFaceBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetUtil.isNetwork(mContext)) {
					Toast.makeText(mContext,
							mContext.getString(R.string.app_login_error_4),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if(!checkApkExist(mContext,"com.facebook.katana")){
					Toast.makeText(mContext,
							mContext.getString(R.string.app_common_no_install),
							Toast.LENGTH_LONG).show();
					return;
				}
				dismiss();
				shareData.type = ShareData.TYPE.facebook;
				ShareUtil.share(shareData, mContext);
			}
		});

		mTvTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetUtil.isNetwork(mContext)) {
					Toast.makeText(mContext,
							mContext.getString(R.string.app_login_error_4),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if(!checkApkExist(mContext,"com.twitter.android")){
					Toast.makeText(mContext,
							mContext.getString(R.string.app_common_no_install),
							Toast.LENGTH_LONG).show();
					return;
				}
				dismiss();
				shareData.type = ShareData.TYPE.twitter;
				ShareUtil.share(shareData, mContext);
			}
		});

		mTvWhatsApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetUtil.isNetwork(mContext)) {
					Toast.makeText(mContext,
							mContext.getString(R.string.app_login_error_4),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if(!checkApkExist(mContext,"com.whatsapp")){
					Toast.makeText(mContext,
							mContext.getString(R.string.app_common_no_install),
							Toast.LENGTH_LONG).show();
					return;
				}
				dismiss();
				shareData.type = ShareData.TYPE.whatsapp;
				ShareUtil.share(shareData, mContext);
			}
		});

		mTvInstagram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetUtil.isNetwork(mContext)) {
					Toast.makeText(mContext,
							mContext.getString(R.string.app_login_error_4),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if(!checkApkExist(mContext,"com.instagram.android")){
					Toast.makeText(mContext,
							mContext.getString(R.string.app_common_no_install),
							Toast.LENGTH_LONG).show();
					return;
				}
				dismiss();
				shareData.type = ShareData.TYPE.instagram;
				ShareUtil.share(shareData, mContext);
			}
		});

		// Cancel only closes the sheet and leaves shareData untouched.
		mTvCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Stores the caller's object itself, so the type written by a later click also shows up on the
	 * caller's ShareData.
	 */
	public void setShareData(ShareData shareData) {
		this.shareData = shareData;
	}

	/**
	 * Reports whether packageName is known to the package manager. A null or empty name returns
	 * false without a lookup, and NameNotFoundException from getApplicationInfo means the package
	 * is absent. The GET_UNINSTALLED_PACKAGES flag widens the lookup to packages uninstalled with
	 * their data kept, so those also count as present.
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Callback type for share events. setOnShareDialogListerner stores an implementation in
	 * mListerner.
	 */
	public interface OnShareDialogListerner{
		void onTwitter();
	}
}
