/*
 * Shows and edits the logged-in user's profile: avatar, nickname, sex, birthday, height and
 * weight. initGetData binds the views and reads the "is_register_skip" extra, then init takes the
 * current user from FatConfigManager and initView renders it, converting units by display
 * language. Taps open dialogs or other activities, and their answers come back through
 * getChooseData or onActivityResult. Each answer is sent through updateUser as a User that holds
 * only the user id and the changed field. A success response is merged into the shared user field,
 * handed back to FatConfigManager and rendered again. The avatar path runs pick or capture, then a
 * crop into Constant.ICON, then an OSS upload, then updateUser with the uploaded object key.
 */
package com.bravolor.fat.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravolor.fat.R;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.dialog.BirthdayDialog;
import com.bravolor.fat.dialog.DialogMode;
import com.bravolor.fat.dialog.HeightWeightDialog;
import com.bravolor.fat.dialog.SexSelectDialog;
import com.bravolor.fat.inter.OnChooseListener;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.manager.PermissionManager;
import com.bravolor.fat.utils.DateUtil;
import com.bravolor.fat.utils.FileUtil;
import com.bravolor.fat.utils.MetricInchUnitUtil;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.widget.CircleImageView;
import com.bravolor.fat.widget.GlideCircleTransform;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.manager.BravolorOssManager;
import com.bravolor.sdk.util.NumberUtil;

import java.io.File;

public class PersonCenterActivity extends BaseActivity implements View.OnClickListener, OnChooseListener {

    private TextView mTvTitle;
    private ImageView mIvBack;
    private TextView mTvRight;

    private CircleImageView mCiHead;
    private RelativeLayout mRlNickname, mRlSex, mRlBirthday, mRlHeight, mRlWeight;
    private TextView mTvNickname, mTvSexValue, mTvBirthday, mTvHeight, mTvWeight;
    private ImageView mTvSex;
    /**
     * Working copy of the logged-in user. Click handlers and getChooseData read its id and current
     * values, and updateUser merges server responses into it. It can be null, in which case
     * initView draws nothing and getChooseData returns early.
     */
    private User user;
    /**
     * True when the screen is opened with "is_register_skip". It hides the back arrow and turns
     * the title-right view into a "complete" button.
     */
    private boolean isRegister = false;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_person_center;
    }

    @Override
    protected void initGetData() {
        isRegister = getIntent().getBooleanExtra("is_register_skip",false);
        mTvTitle = findViewById(R.id.title);
        mTvTitle.setText(getString(isRegister ? R.string.app_perfect_info_title: R.string.app_person_title));
        mIvBack = findViewById(R.id.back_icon);
        // In the registration flow there is no back arrow, so the only way out on screen is the
        // title-right button, which goes to HostActivity.
        if(isRegister){
            mIvBack.setVisibility(View.GONE);
        }else{
            mIvBack.setVisibility(View.VISIBLE);
        }
        mTvRight = findViewById(R.id.title_right);

        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        mCiHead = findViewById(R.id.iv_head);

        mRlNickname = findViewById(R.id.rl_nickname);
        mRlSex = findViewById(R.id.rl_sex);
        mRlBirthday = findViewById(R.id.rl_birthday);
        mRlHeight = findViewById(R.id.rl_height);
        mRlWeight = findViewById(R.id.rl_weight);

        mTvNickname = findViewById(R.id.tv_nickname);
        mTvSex = findViewById(R.id.tv_sex);
        mTvSexValue =  findViewById(R.id.tv_sex_value);

        mTvBirthday = findViewById(R.id.tv_birthday);
        mTvHeight = findViewById(R.id.tv_height);
        mTvWeight = findViewById(R.id.tv_weight);

        mCiHead.setOnClickListener(this);
        mRlNickname.setOnClickListener(this);
        mRlSex.setOnClickListener(this);
        mRlBirthday.setOnClickListener(this);
        mRlHeight.setOnClickListener(this);
        mRlWeight.setOnClickListener(this);
        // Only the click is wired here. The title-right view's text and visibility are set later
        // by updateTvRight, and only in registration mode.
        mTvRight.setOnClickListener(this);
    }

    @Override
    protected void init() {
        super.init();
        // initView is driven from this cached user. A null user leaves every field at its layout
        // default.
        user = FatConfigManager.getInstance().getCurLoginUser();
        initView(user);
    }

    /** 1、是否显示 2、显示内容 */
    private void updateTvRight() {
        // Outside registration mode the title-right view is left untouched. Inside it, the button
        // stays hidden while sex, nickname, birthday, weight and height are all null, and appears
        // once any one of them is set. The avatar is not part of this check.
        if(isRegister){
            mTvRight.setText(R.string.app_perfect_info_complete);
            if(user.getSex() == null && user.getNickName() == null && user.getBirthday() == null && user.getWeight() == null  && user.getHeight() == null){
                mTvRight.setVisibility(View.GONE);
            }else{
                mTvRight.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initView(final User user) {
            // Every field below writes the bind_set string when its value is missing. onClick
            // compares the displayed text with that string to decide whether a dialog gets a
            // default value or the current one.
            if (user != null) {
                if (user.getHeadImageUrl() != null) {
                    // When online, the remote URL is loaded, and the URL is saved to SP under
                    // "INFO_IMAGE_LOAD" only after a successful load. When offline, the last URL
                    // that loaded is read back instead, and it may be null if nothing was ever
                    // saved.
                    if (NetUtil.isNetworks(mContext)){
                        Glide
                                .with(this)
                                .load(user.getHeadImageUrl())
                                .placeholder(R.drawable.app_person_head_icon)
                                .error(R.drawable.app_person_head_icon)
                                .centerCrop()
                                .transform(new GlideCircleTransform(PersonCenterActivity.this))
                                .dontAnimate()
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false in both callbacks lets Glide go on to
                                        // set the loaded image or the error drawable on the target
                                        // itself.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        SPUtil.savaString(mContext,"INFO_IMAGE_LOAD",user.getHeadImageUrl());
                                        return false;
                                    }
                                })
                                .into(mCiHead);
                    }else{
                        String info = SPUtil.getString(mContext,"INFO_IMAGE_LOAD",null);
                        Glide.with(this).load(info)
                                .placeholder(R.drawable.app_person_head_icon)
                                .error(R.drawable.app_person_head_icon)
                                .centerCrop()
                                .transform(new GlideCircleTransform(PersonCenterActivity.this))
                                .dontAnimate()
                                .into(mCiHead);
                    }


                }

                if (!TextUtils.isEmpty(user.getNickName())) {
                    mTvNickname.setText(user.getNickName());
                } else {
                    mTvNickname.setText(getText(R.string.bind_set));
                }

                // A null sex shows the bind_set text and hides the icon. A value of 1 shows the
                // boy icon, and any other non-null value shows the girl icon.
                if (user.getSex() == null) {
                    mTvSexValue.setText(getText(R.string.bind_set));
                    mTvSex.setVisibility(View.GONE);
                    mTvSexValue.setVisibility(View.VISIBLE);
                } else {
                    mTvSex.setVisibility(View.VISIBLE);
                    mTvSexValue.setVisibility(View.GONE);
                    if (user.getSex() == 1) {// 男
                        mTvSex.setBackgroundResource(R.drawable.app_perfect_info_boy_select);
                    } else {
                        mTvSex.setBackgroundResource(R.drawable.app_perfect_info_girl_select);
                    }
                }

                if (!TextUtils.isEmpty(user.getBirthday())) {
                    // The date is written in "yyyy/MM/dd" because the birthday dialog is later
                    // given this displayed text as its starting value.
                    mTvBirthday.setText(DateUtil.formatDate(user.getBirthday(), "yyyy/MM/dd", "yyyy/MM/dd"));
                } else {
                    mTvBirthday.setText(getText(R.string.bind_set));
                }

                // Heights are stored with a unit suffix, either "cm" or in the form "NftMin". zh
                // and ja show centimetres and other languages show feet and inches, so a stored
                // value in the other unit is converted for display.
                if (!TextUtils.isEmpty(user.getHeight())) {
                    String userHeight = user.getHeight();
                    int cmIndex = userHeight.indexOf("cm");
                    if (cmIndex == -1) {// 英制
                        // An imperial value is converted only for zh or ja. Otherwise it is shown
                        // exactly as stored. Parsing expects both "ft" and "in" to be present.
                        if ((userHeight.indexOf("ft") >= 0)
                                && ("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage()))) {
                            double feet = Double.parseDouble(userHeight.substring(0, userHeight.indexOf("ft")));
                            double inches = Double.parseDouble(userHeight.substring(userHeight.indexOf("ft") + 2, userHeight.indexOf("in")));

                            // For example, "5ft8in" gives 5 * 12 + 8 = 68 inches, which inToCm
                            // converts; the result is rounded to a whole number and "cm" is
                            // appended.
                            mTvHeight.setText(Math.round(MetricInchUnitUtil.inToCm(feet * 12 + inches)) + "cm");
                        } else {
                            mTvHeight.setText(userHeight);
                        }
                    } else {
                        // A metric value such as "172.7cm" parses to 172.7. zh and ja show it
                        // rounded as "173cm", and other languages show the string that cmToFtAndIn
                        // builds.
                        double centimeters = Double.parseDouble(userHeight.substring(0, cmIndex));
                        if ("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage())) {
                            mTvHeight.setText(Math.round(centimeters) + "cm");
                        } else {
                            mTvHeight.setText(MetricInchUnitUtil.cmToFtAndIn(centimeters));
                        }
                    }
                } else {
                    mTvHeight.setText(getString(R.string.bind_set));
                }

                if (!TextUtils.isEmpty(user.getWeight())) {

                    String userWeight = user.getWeight();
                    int kgIndex = userWeight.indexOf("kg");
                    // A weight without "kg" is treated as pounds and must then contain "lbs". zh
                    // and ja convert it to rounded kilograms, and other languages show it as
                    // stored.
                    if (kgIndex == -1) {// 英制
                        if ("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage())) {
                            double pounds = Double.parseDouble(userWeight.substring(0, userWeight.indexOf("lbs")));
                            mTvWeight.setText(Math.round(MetricInchUnitUtil.libTokg(pounds)) + "kg");
                        } else {
                            mTvWeight.setText(userWeight);
                        }
                    } else {
                        double kilograms = Double.parseDouble(userWeight.substring(0, kgIndex));
                        if ("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage())) {
                            mTvWeight.setText(Math.round(kilograms) + "kg");
                        } else {
                            // For non-zh/ja languages a metric weight is shown in rounded pounds.
                            // For example, "60kg" goes through kgToLib(60), is rounded, and gets
                            // "lbs" appended.
                            mTvWeight.setText(Math.round(MetricInchUnitUtil.kgToLib(kilograms)) + "lbs");
                        }
                    }

                } else {
                    mTvWeight.setText(getString(R.string.bind_set));
                }

                // Runs on every render, including the one after each successful updateUser, so the
                // complete button appears as soon as the first field is saved.
                updateTvRight();
            }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_head:// 头像
                ShowPhotoSelect("avatar");
                break;
            case R.id.rl_nickname:// 昵称
                Intent intent = new Intent(this,EditNickNameActivity.class);
                // The new nickname comes back under request code 10086 as the "name" extra, which
                // onActivityResult turns into an update of type 6.
                intent.putExtra("userId",user.getUserId());
                intent.putExtra("user_nick_name",user.getNickName());
                startActivityForResult(intent,10086);
                break;
            case R.id.rl_sex:// 性别
                SexSelectDialog sexSelectDialog = new SexSelectDialog(this, R.style.dialog_style);
                // The dialog is shown first and then given its listener. When sex is unknown the
                // default choice is the boy string.
                sexSelectDialog.show();
                if(user.getSex() == null){
                    sexSelectDialog.setOnChooseListener(getString(R.string.app_person_sex), DialogMode.MODE.SEX, this,getString(R.string.boy));
                }else{
                    sexSelectDialog.setOnChooseListener(getString(R.string.app_person_sex), DialogMode.MODE.SEX, this,getString(user.getSex() == 1 ?R.string.boy : R.string.girl));
                }
                break;
            case R.id.rl_birthday:// 生日
                BirthdayDialog birthdayDialog = new BirthdayDialog(this, R.style.dialog_style);
                birthdayDialog.show();
                // Matching the bind_set text means no birthday is set, so the dialog starts at
                // "1990/06/15". Otherwise it gets the displayed "yyyy/MM/dd" text.
                if(getString(com.bravolor.fat.R.string.bind_set).equals(mTvBirthday.getText().toString())){
                    birthdayDialog.setOnBirthdayListener(getString(R.string.app_person_birdday), DialogMode.MODE.BIRTHDAY, this,"1990/06/15");
                }else{
                    birthdayDialog.setOnBirthdayListener(getString(R.string.app_person_birdday), DialogMode.MODE.BIRTHDAY, this,mTvBirthday.getText().toString());
                }



                break;
            case R.id.rl_height:// 身高
                HeightWeightDialog heightWeightDialog = new HeightWeightDialog(this, R.style.dialog_style);
                heightWeightDialog.show();
                if (getString(com.bravolor.fat.R.string.bind_set).equals(mTvHeight.getText().toString())) {
                    // The default is in the same unit that initView displays for this language:
                    // "170cm" for zh and ja, "5ft8in" otherwise. getChooseData then expects the
                    // dialog's result in that unit.
                    if ("zh".equals(getLanguage()) || "ja".equals(getLanguage())) {
                        heightWeightDialog.setOnChooseListener(getString(R.string.app_person_height), DialogMode.MODE.HEIGHT, this, "170cm");
                    } else {
                        heightWeightDialog.setOnChooseListener(getString(R.string.app_person_height), DialogMode.MODE.HEIGHT, this, "5ft8in");
                    }
                } else {
                    // The displayed text is already in the language's unit, so it can be passed
                    // straight to the dialog as the starting value.
                    heightWeightDialog.setOnChooseListener(getString(R.string.app_person_height), DialogMode.MODE.HEIGHT, this, mTvHeight.getText().toString());
                }

                break;
            case R.id.rl_weight:// 体重
                HeightWeightDialog weightDialog = new HeightWeightDialog(mContext, R.style.dialog_style);
                weightDialog.show();
                if (getString(com.bravolor.fat.R.string.bind_set).equals(mTvWeight.getText().toString())) {
                    if ("zh".equals(getLanguage()) || "ja".equals(getLanguage())) {
                        weightDialog.setOnChooseListener(getString(R.string.app_person_weight), DialogMode.MODE.WEIGHT, this,"60kg");
                    } else {
                        weightDialog.setOnChooseListener(getString(R.string.app_person_weight), DialogMode.MODE.WEIGHT, this,"120lbs");
                    }
                } else {
                    weightDialog.setOnChooseListener(getString(R.string.app_person_weight), DialogMode.MODE.WEIGHT, this,mTvWeight.getText().toString());
                }

                break;
            case R.id.title_right:
                // The "complete" action in registration mode. It leaves for HostActivity through
                // the base class helper.
                readyGoThenKillAllActivity(HostActivity.class);
                break;

            default:
                break;
        }
    }


    /**
     * Builds a chooser dialog in code with camera, gallery and cancel entries, pinned to the
     * bottom of the screen. type picks the request code: "avatar" uses 201 for gallery and 204 for
     * camera, "verify" uses 202 and 205, and "idcard" uses 203 and 206. This class only passes
     * "avatar".
     */
    public void ShowPhotoSelect(final String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.quick_option_dialog);
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(5, 5, 5, 5);
        final TextView SdcardTextView = new TextView(mContext);
        SdcardTextView.setPadding(10, 15, 10, 15);
        SdcardTextView.setText(getResources().getString(R.string.from_sdcard));
        SdcardTextView.setClickable(true);
        SdcardTextView.setGravity(Gravity.CENTER);
        SdcardTextView.setBackgroundResource(R.drawable.blue_bg);
        SdcardTextView.setTextSize(20);
        SdcardTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        final TextView CameraTextView = new TextView(mContext);
        CameraTextView.setPadding(10, 15, 10, 15);
        CameraTextView.setText(getResources().getString(R.string.from_camera));
        CameraTextView.setClickable(true);
        CameraTextView.setGravity(Gravity.CENTER);
        CameraTextView.setBackgroundResource(R.drawable.blue_bg);
        CameraTextView.setTextSize(20);
        CameraTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        final TextView CancelView = new TextView(mContext);
        CancelView.setPadding(10, 15, 10, 15);
        CancelView.setText(getResources().getString(R.string.cancel));
        CancelView.setClickable(true);
        CancelView.setGravity(Gravity.CENTER);
        CancelView.setBackgroundResource(R.drawable.blue_bg);

        CancelView.setTextSize(20);
        CancelView.setTextColor(getResources().getColor(R.color.grey));

        layout.addView(CameraTextView);
        layout.addView(SdcardTextView);
        layout.addView(CancelView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        SdcardTextView.setLayoutParams(params);
        CameraTextView.setLayoutParams(params);
        builder.create();
        // The dialog is shown first and its content replaced afterwards. The window gravity and
        // width are then set so it spans the width given by getWidth and sits at the bottom.
        final AlertDialog alert = builder.show();

        alert.setContentView(layout);
        Window window = alert.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = getWidth(mContext);
        window.setAttributes(attributes);

        SdcardTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The app directories are created up front so the later crop has somewhere to
                // write.
                FileUtil.createOrExistsDir(Constant.APP_DIR_PATH);
                FileUtil.createOrExistsDir(Constant.CACH_PHONE_MIDIR);

                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                // With an unknown type no picker starts, but the dialog is still dismissed.
                if ("avatar".equals(type)) {// 编辑个人资料
                    startActivityForResult(intent, 201);
                } else if ("verify".equals(type)) {
                    startActivityForResult(intent, 202);
                } else if ("idcard".equals(type)) {
                    startActivityForResult(intent, 203);
                }
                alert.dismiss();
            }

        });

        CameraTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // If either the camera or the storage permission is missing, both are requested
                // and the dialog stays open. The user has to tap the camera entry again after
                // granting.
                if (!PermissionManager.hasCameraPermissions(mContext) || !PermissionManager.haStoragePermissions(mContext)) {
                    PermissionManager.requestCameraPermissions(mContext);
                    PermissionManager.requestStoragePermissions(mContext);
                } else {
                    FileUtil.createOrExistsDir(Constant.APP_DIR_PATH);
                    FileUtil.createOrExistsDir(Constant.CACH_PHONE_MIDIR);
                    // Any old temp photo is deleted first. onActivityResult only checks whether
                    // this file exists, so a leftover from an earlier capture would otherwise be
                    // cropped as if it were new.
                    File f = new File(Constant.ICON_TEMP);
                    if (f.exists()) {
                        f.delete();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(mContext.getApplicationContext()
                                , "com.bravolor.fat.fileprovider"
                                , f);
                    } else {
                        uri = Uri.fromFile(f);
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    if ("avatar".equals(type)) {// 编辑个人资料
                        startActivityForResult(intent, 204);
                    } else if ("verify".equals(type)) {
                        startActivityForResult(intent, 205);
                    } else if ("idcard".equals(type)) {
                        startActivityForResult(intent, 206);
                    }
                    alert.dismiss();
                }
            }

        });
        CancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 如果是直接从相册获取
            case 203:
            case 202:
            case 201:
                // A cancelled pick gives null data or a null URI, and in that case no crop is
                // started. The result code is not checked here.
                if (data != null) {
                    if (data.getData() != null) {
                        Uri imageFileUri = data.getData();
                        startPhotoZoom(imageFileUri);
                    }
                }
                break;
            // 如果是调用相机拍照时
            case 206:
            case 205:
            case 204:
                if (FileUtil.hasSdcard()) {
                    Uri imageFileUri;
                    File picture = new File(Constant.ICON_TEMP);
                    // No photo was written, for example because the capture was cancelled, so
                    // nothing is cropped.
                    if (!picture.exists()) {
                        return;
                    }
                    // The URI is built again the same way as at capture time, because the camera
                    // result carries no data to reuse.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageFileUri = FileProvider.getUriForFile(mContext.getApplicationContext()
                                , "com.bravolor.fat.fileprovider"
                                , picture);
                    } else {
                        imageFileUri = Uri.fromFile(picture);
                    }
                     startPhotoZoom(imageFileUri);

                } else {
                    // Without storage the captured file cannot be read back, so the user is told
                    // instead of being sent to the crop.
                    Toast.makeText(mContext, getString(R.string.no_storage), Toast.LENGTH_LONG).show();
                }
                break;

            // The crop writes to Constant.ICON, the file uploaded here; a cancelled crop uploads nothing.
            case 2://裁剪后图片
                if (resultCode == RESULT_OK) {
                    updateUserImage();
                }
                break;
            case 10086:// 修改昵称
                if(data != null){
                    // Only the id and the new nickname are sent. updateUser keeps the other fields
                    // because it copies only non-null response fields over the cached user.
                    User vUser = new User();
                    vUser.setUserId(user.getUserId());
                    vUser.setNickName(data.getStringExtra("name"));
                    updateUser(vUser,6);
                }
                break;
        }
    }

    private void updateUserImage() {
        // Offline, the upload is skipped without any message, and the cropped file stays at
        // Constant.ICON.
        if(!NetUtil.isNetworks(PersonCenterActivity.this)){
            return;
        }
        BravolorOssManager.getInstance().asyncAddFile(Constant.ICON, new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {

            }
        }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            // OSS reports through these callbacks, and both hop to the UI thread before touching
            // views or dialogs.
            @Override
            public void onSuccess(final PutObjectRequest request, PutObjectResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        User user1 = new User();
                        user1.setUserId(user.getUserId());
                        // The OSS object key is sent rather than a URL. updateUser turns the key
                        // in the response into a URL through getUrlByObjectName before storing it.
                        user1.setHeadImageUrl(request.getObjectKey());
                        updateUser(user1,2);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, getString(R.string.modify_user_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }


    /**
     * Starts the system crop action on the chosen image. It asks for a square crop of 320 by 320
     * written as JPEG to Constant.ICON, and the result arrives under request code 2.
     */
    public void startPhotoZoom(Uri selectedImage) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(selectedImage, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);

        intent.putExtra("return-data", true);
        File picture = new File(Constant.ICON);
        // mkdir creates only the last directory level, so this relies on the app directory created
        // before the pick or capture.
        if (!picture.getParentFile().exists()) {
            picture.getParentFile().mkdir();
        }
        Uri tempUri = Uri.fromFile(picture);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 2);
    }


    @Override
    public void getChooseData(DialogMode.MODE type, String result, int gradePosition) {
        // There is no user id to attach without a user, so dialog results are dropped.
        if(user == null)return;
        switch (type)
        {
            case SEX://性别

                User user1 = new User();
                user1.setUserId(user.getUserId());
                // The result is compared, ignoring case, with the localized boy string and saved
                // as 1. Any other result is saved as 0, the same value initView shows with the
                // girl icon.
                if(result.equalsIgnoreCase(getString(R.string.boy))){
                    user1.setSex(1);
                }else{
                    user1.setSex(0);
                }
                updateUser(user1,5);
                break;

            case HEIGHT://身高
            {
                // zh and ja dialogs already return a "cm" string, which is stored as is. Other
                // languages return "NftMin", which is converted so the server always gets
                // centimetres.
                if("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage())){
                    User user2 = new User();
                    user2.setUserId(user.getUserId());
                    user2.setHeight(result);
                    updateUser(user2,4);
                }else{
                    User user2 = new User();
                    user2.setUserId(user.getUserId());
                    double tempFt = Double.parseDouble(result.substring(0, result.indexOf("ft")));
                    double tempInch = Double.parseDouble(result.substring(result.indexOf("ft") + 2, result.indexOf("in")));
                    // For example, "5ft8in" becomes 68 inches, and the value from inToCm is stored
                    // unrounded with "cm" appended. Rounding happens only on display.
                    String heigth = "" + MetricInchUnitUtil.inToCm(tempFt * 12 + tempInch) + "cm";
                    user2.setHeight(heigth);
                    updateUser(user2,4);
                }

            }
            break;
            case WEIGHT://体重
            {
                Log.i("good", "getChooseData: "+result);
                // zh and ja return kilograms, which are stored as is. Other languages return
                // "Nlbs", which is converted to kilograms.
                if("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage())){
                    User user2 = new User();
                    user2.setUserId(user.getUserId());
                    user2.setWeight(result);
                    updateUser(user2,3);
                }else{
                    User user2 = new User();
                    user2.setUserId(user.getUserId());
                    double lb = Double.parseDouble(result.substring(0, result.indexOf("lbs")));
                    // For example, "120lbs" goes through libTokg(120), is cut to two decimals by
                    // decimalPointStr, and gets "kg" appended.
                    String weight = NumberUtil.decimalPointStr(MetricInchUnitUtil.libTokg(lb),2) +"kg";
                    user2.setWeight(weight);
                    updateUser(user2,3);
                }

                break;
            }
            case BIRTHDAY:
            {
                User user3 = new User();
                user3.setUserId(user.getUserId());
                // The dialog's string is stored unchanged, in the format the dialog produces.
                user3.setBirthday(result);
                updateUser(user3,1);
            }
            break;
            default:
                break;
        }
    }
    /**
     * 更新用户信息 updateType 1 修改生日 2 修改头像 3 修改体重 4修改身高 5 修改性别 6 修改昵称
     */
    public void updateUser(final User user1, final int updateType) {
        // Offline, the user gets the network error toast and no progress dialog is opened.
        if(!NetUtil.isNetworks(this)){
            Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress dialog opened here is closed at the start of both the success and the
        // failure callback.
        showDialog(getString(com.bravolor.fat.R.string.modifying_user));
        BravolorCloudManager.getInstance().updateUser(user1, new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                closeDialog();
                int errorcode = respMsg.getErrorcode();
                if(errorcode == 0){// 成功
                    // Only fields the response actually carries replace cached ones. A partial
                    // update therefore never clears the nickname, sex, birthday, height or weight.
                    User user2 = JSONObject.parseObject(respMsg.getData(), User.class);
                    user.setNickName(user2.getNickName() != null ? user2.getNickName() : user.getNickName());
                    user.setSex(user2.getSex() != null ? user2.getSex() : user.getSex());
                    user.setBirthday(user2.getBirthday() != null ? user2.getBirthday() : user.getBirthday());
                    user.setHeight(user2.getHeight() != null ? user2.getHeight() : user.getHeight());
                    user.setWeight(user2.getWeight() != null ? user2.getWeight() : user.getWeight());
                    if(user2.getHeadImageUrl() !=null){
                        String info = BravolorOssManager.getInstance().getUrlByObjectName(user2.getHeadImageUrl());
                        user.setHeadImageUrl(info);
                    }
                    // The merged user goes back to FatConfigManager, the same source init reads
                    // from, and is then rendered again.
                    FatConfigManager.getInstance().setCurLoginUser(user);
                    initView(user);
                }else if(errorcode == -1){
                    Toast.makeText(mContext, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                }else if(errorcode == -2){
                    Toast.makeText(mContext, getString(R.string.modify_user_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String throwable) {
                closeDialog();
                Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
