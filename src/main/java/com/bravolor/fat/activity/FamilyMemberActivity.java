/*
 * Runs the screen that adds a new family member or edits an existing one: avatar, name, sex,
 * birthday, height and weight. The intent extra sets the mode for the whole screen. In edit mode
 * the member is fetched from the cloud, and each changed field is saved at once through
 * updateData. In add mode changes stay in the local copy and are only redrawn, and the delOrSave
 * button uploads any chosen avatar and saves everything in one request. The avatar passes from the
 * camera or gallery pick, through a system crop that writes Constant.ICON, to updateUserImage.
 * Height and weight display in metric for zh or ja and in imperial for other languages.
 */
package com.bravolor.fat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravolor.fat.R;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.dialog.BirthdayDialog;
import com.bravolor.fat.dialog.DialogManager;
import com.bravolor.fat.dialog.DialogMode;
import com.bravolor.fat.dialog.HeightWeightDialog;
import com.bravolor.fat.dialog.SexSelectDialog;
import com.bravolor.fat.inter.OnChooseListener;
import com.bravolor.fat.interfaces.NoDoubleClickListener;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.manager.PermissionManager;
import com.bravolor.fat.utils.DateUtil;
import com.bravolor.fat.utils.FileUtil;
import com.bravolor.fat.utils.MetricInchUnitUtil;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.fat.widget.CircleImageView;
import com.bravolor.fat.widget.GlideCircleTransform;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.FamilyMember;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;
import com.bravolor.sdk.manager.BravolorOssManager;
import com.bravolor.sdk.util.NumberUtil;

import java.io.File;

/**
 * Serves as the click listener for the avatar and the field rows, and as the OnChooseListener that
 * the sex, birthday and height/weight dialogs call back through getChooseData.
 */
public class FamilyMemberActivity extends BaseActivity implements View.OnClickListener, OnChooseListener {
    private TextView mTvTitle, mTvOperation, mTvRight;
    private ImageView mIvBack;
    private CircleImageView mCiHead;
    private RelativeLayout mRlNickname, mRlSex, mRlBirthday, mRlHeight, mRlWeight;
    private TextView mTvNickname, mTvSexValue, mTvBirthday, mTvHeight, mTvWeight;
    private ImageView mTvSex;
    /**
     * Working copy of the member being edited. Every dialog result is written here first. It is
     * replaced wholesale by the parsed server data after the edit-mode fetch and after an add-mode
     * save.
     */
    private FamilyMember mFamilyMember = new FamilyMember();
    /**
     * True only when the intent carried a member id. It picks the title, the label and action of
     * the operation button, whether avatar uploads happen immediately, and whether field changes
     * reach the server right away.
     */
    private boolean isUpdate = false;
    /**
     * Member id as a string from the intent. init parses it with Integer.parseInt, so a
     * non-numeric value there throws.
     */
    private String id = null;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_person_center;
    }

    /**
     * Sets id and isUpdate, which init reads, so it must run before init.
     */
    @Override
    protected void initGetData() {
        Intent intent = getIntent();
        // The extra holds the member id, and its mere presence switches the screen to edit mode.
        id = intent.getStringExtra("is_member_update");
        isUpdate = id != null;
        mTvTitle = findViewById(R.id.title);
        mTvTitle.setText(getString(isUpdate ? R.string.app_member_info_setting : R.string.app_member_add_setting));
        mIvBack = findViewById(R.id.back_icon);
        mIvBack.setVisibility(View.VISIBLE);
        mTvRight = findViewById(R.id.title_right);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvOperation = findViewById(R.id.operation_btn);
        mTvOperation.setVisibility(View.VISIBLE);
        // The same button deletes in edit mode and saves in add mode. delOrSave picks the action
        // from isUpdate.
        mTvOperation.setText(isUpdate ? R.string.app_member_del_setting : R.string.save);
        mCiHead = findViewById(R.id.iv_head);
        mRlNickname = findViewById(R.id.rl_nickname);
        mRlSex = findViewById(R.id.rl_sex);
        mRlBirthday = findViewById(R.id.rl_birthday);
        mRlHeight = findViewById(R.id.rl_height);
        mRlWeight = findViewById(R.id.rl_weight);

        mTvNickname = findViewById(R.id.tv_nickname);
        mTvSex = findViewById(R.id.tv_sex);
        mTvSexValue = findViewById(R.id.tv_sex_value);
        mTvBirthday = findViewById(R.id.tv_birthday);
        mTvHeight = findViewById(R.id.tv_height);
        mTvWeight = findViewById(R.id.tv_weight);


        mCiHead.setOnClickListener(this);
        mRlNickname.setOnClickListener(this);
        mRlSex.setOnClickListener(this);
        mRlBirthday.setOnClickListener(this);
        mRlHeight.setOnClickListener(this);
        mRlWeight.setOnClickListener(this);
        mTvRight.setOnClickListener(this);
        mTvOperation.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                delOrSave();
            }
        });
        // Needs a logged-in user, because getUserId is called on the result without a null check.
        // The user id ties a newly added member to its owner.
        User user = FatConfigManager.getInstance().getCurLoginUser();
        mFamilyMember.setUserId(user.getUserId());
        // Default sex 1 matches the boy icon that initView shows and the boy preselection in the
        // sex dialog.
        mFamilyMember.setSex(1);
    }

    @Override
    protected void init() {
        super.init();
        if (isUpdate) {
            // Sets the id on the local copy before the fetch, so the request can use it.
            mFamilyMember.setId(Integer.parseInt(id));
            FatCloudManager.getInstance().findFamilyMemberById(mFamilyMember.getId(), new RequestResultInterface() {
                @Override
                public void onSuccess(RespMsg resp) {
                    int errorcode = resp.getErrorcode();
                    if (errorcode == 0) {
                        // The whole object is replaced, so userId and the default sex from
                        // initGetData survive only if the server returns them. A non-zero code or
                        // a failure leaves the view without any initView pass.
                        mFamilyMember = JSONObject.parseObject(resp.getData(), FamilyMember.class);
                        initView(mFamilyMember);
                    }
                }

                @Override
                public void onFailure(String exceptionMessage) {

                }
            });
        } else {
            initView(mFamilyMember);
        }

    }


    /**
     * Draws a member into the rows. The height, weight and birthday texts it writes are later
     * handed back to the dialogs as their starting values, so their format must stay parseable by
     * those dialogs.
     */
    private void initView(FamilyMember member) {
        if (member != null) {
            // Caching is turned off in memory and on disk, so loading the same path again after a
            // new crop shows the new image rather than a cached copy. In add mode this path is the
            // local Constant.ICON file.
            if (member.getHttpHeadImage() != null) {
                Glide.with(this)
                        .load(member.getHttpHeadImage())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.app_person_head_icon)
                        .error(R.drawable.app_person_head_icon)
                        .centerCrop()
                        .transform(new GlideCircleTransform(this)).dontAnimate().into(mCiHead);
            }
            if (!TextUtils.isEmpty(member.getName())) {
                mTvNickname.setText(member.getName());
            } else {
                mTvNickname.setText(getText(R.string.bind_set));
            }

            // A missing sex is shown as boy and written back as 1, so a later save sends 1. The
            // text value view stays hidden in both branches.
            if (member.getSex() == null) {
                mTvSex.setVisibility(View.VISIBLE);
                mTvSexValue.setVisibility(View.GONE);
                mTvSex.setBackgroundResource(R.drawable.app_perfect_info_boy_select);
                member.setSex(1);
            } else {
                mTvSex.setVisibility(View.VISIBLE);
                mTvSexValue.setVisibility(View.GONE);
                // Only 1 shows the boy icon. Any other value, including 0 from getChooseData,
                // shows the girl icon.
                if (member.getSex() == 1) {
                    mTvSex.setBackgroundResource(R.drawable.app_perfect_info_boy_select);
                } else {
                    mTvSex.setBackgroundResource(R.drawable.app_perfect_info_girl_select);
                }
            }
            if (!TextUtils.isEmpty(member.getBirthday())) {
                // Both the parse and the output pattern are yyyy/MM/dd, so the birthday dialog
                // later receives that same form back from this text.
                mTvBirthday.setText(DateUtil.formatDate(member.getBirthday(), "yyyy/MM/dd", "yyyy/MM/dd"));
            } else {
                mTvBirthday.setText(getText(R.string.bind_set));
            }
            if (!TextUtils.isEmpty(member.getHeight())) {
                String height = member.getHeight();
                // Without a cm suffix the height is taken as imperial text. For zh or ja, "5ft8in"
                // parses to ft 5 and in 8, so inToCm receives 68 and the rounded result is shown
                // with cm. Other languages, or text without ft, are shown unchanged.
                if (height.indexOf("cm") == -1) {
                    if (height.indexOf("ft") >= 0 && ("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage()))) {
                        double ft = Double.parseDouble(height.substring(0, height.indexOf("ft")));
                        double in = Double.parseDouble(height.substring(height.indexOf("ft") + 2, height.indexOf("in")));
                        double cm = MetricInchUnitUtil.inToCm(ft * 12 + in);
                        mTvHeight.setText(Math.round(cm) + "cm");
                    } else {
                        mTvHeight.setText(height);
                    }

                } else {
                    // A stored "172.72cm" gives f = 172.72. For zh or ja that shows "173cm", and
                    // for other languages cmToFtAndIn(172.72) is shown.
                    double f = Double.parseDouble(height.substring(0, height.indexOf("cm")));
                    if ("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage())) {
                        mTvHeight.setText(Math.round(f) + "cm");
                    } else {
                        mTvHeight.setText(MetricInchUnitUtil.cmToFtAndIn(f));
                    }
                }
            } else {
                mTvHeight.setText(getString(R.string.bind_set));
            }
            if (!TextUtils.isEmpty(member.getWeight())) {
                String weight = member.getWeight();
                // A weight without kg must contain lbs for the zh or ja branch, because the
                // substring ends at the lbs index. Other languages show the text as stored.
                if (weight.indexOf("kg") == -1) {
                    if ("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage())) {
                        double lb = Double.parseDouble(weight.substring(0, weight.indexOf("lbs")));
                        double kg = MetricInchUnitUtil.libTokg(lb);
                        mTvWeight.setText(Math.round(kg) + "kg");
                    } else {
                        mTvWeight.setText(weight);
                    }
                } else {
                    // A stored "60kg" shows "60kg" for zh or ja. Other languages get kgToLib(60)
                    // rounded to a whole number with an lbs suffix.
                    double kg = Double.parseDouble(weight.substring(0, weight.indexOf("kg")));
                    if ("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage())) {
                        mTvWeight.setText(Math.round(kg) + "kg");
                    } else {
                        mTvWeight.setText(Math.round(MetricInchUnitUtil.kgToLib(kg)) + "lbs");
                    }
                }
            } else {
                mTvWeight.setText(getString(R.string.bind_set));
            }
        }
    }

    /**
     * In edit mode, asks for confirmation and then deletes. In add mode, uploads a chosen avatar
     * and saves the new member.
     */
    private void delOrSave() {
        if (isUpdate) {
            // No title. The right button, labelled delete, runs the deletion, and the left button,
            // cancel, does nothing.
            DialogManager dialogManager = new DialogManager(mContext, null
                    , getString(R.string.del_member_tip), getString(R.string.app_device_list_dialog_delete_btn_right),
                    getString(R.string.cancel));
            dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
                @Override
                public void dialogBtnRightOrSingleListener(View v, DialogInterface f, int what) {
                    FatCloudManager.getInstance().delFamilyMember(mFamilyMember.getId(), new RequestResultInterface() {
                        @Override
                        public void onSuccess(RespMsg resp) {
                            int errorcode = resp.getErrorcode();
                            if (errorcode == 0) {
                                ToastUtil.showToast(FamilyMemberActivity.this, R.string.app_del_success, Toast.LENGTH_LONG);
                                Integer curMeasureMemberId = FatConfigManager.getInstance().getCurMeasureMemberId();
                                // Compares int values, not Integer references. Clearing the
                                // current measuring member keeps the config from pointing at the
                                // deleted id.
                                if (curMeasureMemberId != null && mFamilyMember.getId().intValue() == curMeasureMemberId.intValue()){
                                    FatConfigManager.getInstance().setCurMeasureMember(null);
                                }
                                // Both the delete and the save paths finish with RESULT_CANCELED,
                                // so the caller gets the same result code either way.
                                setResult(RESULT_CANCELED);
                                finish();
                            } else if (errorcode == -1) {
                                ToastUtil.showToast(FamilyMemberActivity.this, R.string.app_login_error_3, Toast.LENGTH_LONG);
                            }
                        }

                        @Override
                        public void onFailure(String exceptionMessage) {
                            ToastUtil.showToast(FamilyMemberActivity.this, R.string.app_delete_fail, Toast.LENGTH_LONG);
                        }
                    });

                }

                @Override
                public void dialogBtnLeftListener(View v, DialogInterface f, int what) {

                }
            });
            dialogManager.setVerticalScreen(true);
            dialogManager.showDialog();
        } else {
            // The progress dialog is closed in both callbacks of the save request below.
            showDialog(getString(R.string.process));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An avatar chosen in add mode still holds the local file path. It is uploaded only
                    // now, on a worker thread as in edit mode, just before the member is first saved.
                    if(mFamilyMember.getHttpHeadImage() != null){
                        // The value addFile returns replaces the icon field, which updateUserImage
                        // had set to the local Constant.ICON path in add mode. Without an avatar,
                        // both icon fields stay null.
                        String iconObjectName=BravolorOssManager.getInstance().addFile(Constant.ICON);
                        mFamilyMember.setIcon(iconObjectName);
                    }
                    FatCloudManager.getInstance().saveOrUpdateFamilyMember(mFamilyMember, new RequestResultInterface() {
                        @Override
                        public void onSuccess(RespMsg resp) {
                            int errorcode = resp.getErrorcode();
                            if (errorcode == 0) {
                                // The saved member, as the server returned it, becomes the current
                                // measuring member, so the new member is selected right away.
                                mFamilyMember = JSONObject.parseObject(resp.getData(), FamilyMember.class);
                                FatConfigManager.getInstance().setCurMeasureMember(mFamilyMember);
                                ToastUtil.showToast(FamilyMemberActivity.this, R.string.app_save_success, Toast.LENGTH_LONG);
                                setResult(RESULT_CANCELED);
                                finish();
                            } else if (errorcode == -1) {
                                ToastUtil.showToast(FamilyMemberActivity.this, R.string.app_login_error_3, Toast.LENGTH_LONG);
                            }
                            // Runs on every onSuccess path, including non-zero codes other than
                            // -1, which show no message.
                            closeDialog();
                        }

                        @Override
                        public void onFailure(String exceptionMessage) {
                            ToastUtil.showToast(FamilyMemberActivity.this, R.string.app_login_error_4, Toast.LENGTH_LONG);
                            closeDialog();
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.iv_head:
                ShowPhotoSelect("avatar");
                break;
            case R.id.rl_nickname:
                i = new Intent(this, EditNickNameActivity.class);
                String nickName = mFamilyMember.getName();
                i.putExtra("user_nick_name", nickName);
                // Request code 10086 is matched in onActivityResult, which reads the new name from
                // the name extra.
                startActivityForResult(i, 10086);
                break;
            case R.id.rl_sex:
                SexSelectDialog mSexDialog = new SexSelectDialog(this, R.style.dialog_style);
                mSexDialog.show();
                // Preselection in the sex dialog: null or 1 selects boy, and any other value
                // selects girl.
                if (mFamilyMember.getSex() == null) {
                    mSexDialog.setOnChooseListener(getString(R.string.app_person_sex), DialogMode.MODE.SEX, this, getString(R.string.boy));
                } else {
                    mSexDialog.setOnChooseListener(getString(R.string.app_person_sex), DialogMode.MODE.SEX, this, mFamilyMember.getSex() ==1 ? getString(R.string.boy) : getString(R.string.girl));
                }
                break;
            case R.id.rl_birthday:
                BirthdayDialog mBirthdayDialog = new BirthdayDialog(this, R.style.dialog_style);
                mBirthdayDialog.show();
                // The bind_set placeholder marks an unset birthday, and 1990/06/15 is offered
                // instead. Otherwise the yyyy/MM/dd text from initView is passed.
                if (getString(R.string.bind_set).equals(mTvBirthday.getText().toString())) {
                    mBirthdayDialog.setOnBirthdayListener(getString(R.string.app_person_birdday), DialogMode.MODE.BIRTHDAY, this, "1990/06/15");
                } else {
                    mBirthdayDialog.setOnBirthdayListener(getString(R.string.app_person_birdday), DialogMode.MODE.BIRTHDAY, this, mTvBirthday.getText().toString());
                }
                break;
            case R.id.rl_height:
                HeightWeightDialog mMeasureDialog = new HeightWeightDialog(this, R.style.dialog_style);
                mMeasureDialog.show();
                // An unset height opens at 170cm for zh or ja and at 5ft8in otherwise. A set one
                // passes the shown text, which initView has already put in the unit for the
                // language.
                if (getString(R.string.bind_set).equals(mTvHeight.getText().toString())) {
                    if ("zh".equals(getLanguage()) || "ja".equals(getLanguage())) {
                        mMeasureDialog.setOnChooseListener(getString(R.string.app_person_height), DialogMode.MODE.HEIGHT, this, "170cm");
                    } else {
                        mMeasureDialog.setOnChooseListener(getString(R.string.app_person_height), DialogMode.MODE.HEIGHT, this, "5ft8in");
                    }

                } else {
                    mMeasureDialog.setOnChooseListener(getString(R.string.app_person_height), DialogMode.MODE.HEIGHT, this, mTvHeight.getText().toString());
                }
                break;
            case R.id.rl_weight:
                HeightWeightDialog mMeasureDialog1 = new HeightWeightDialog(mContext, R.style.dialog_style);
                mMeasureDialog1.show();
                // Same scheme for weight: 60kg or 120lbs when unset, otherwise the displayed text.
                if (getString(R.string.bind_set).equals(mTvWeight.getText().toString())) {
                    if ("zh".equals(getLanguage()) || "ja".equals(getLanguage())) {
                        mMeasureDialog1.setOnChooseListener(getString(R.string.app_person_weight), DialogMode.MODE.WEIGHT, this, "60kg");
                    } else {
                        mMeasureDialog1.setOnChooseListener(getString(R.string.app_person_weight), DialogMode.MODE.WEIGHT, this, "120lbs");
                    }
                } else {
                    mMeasureDialog1.setOnChooseListener(getString(R.string.app_person_weight), DialogMode.MODE.WEIGHT, this, mTvWeight.getText().toString());
                }
                break;
            case R.id.title_right:
                readyGoThenKillAllActivity(HostActivity.class);
                break;
        }
    }

    /**
     * Builds a bottom dialog in code with camera, gallery and cancel rows. The type picks the
     * request code: avatar uses 201 and 204, verify 202 and 205, idcard 203 and 206. This class
     * only passes avatar.
     */
    public void ShowPhotoSelect(final String type) {
        AlertDialog.Builder build = new AlertDialog.Builder(mContext, R.style.quick_option_dialog);
        LinearLayout mLinearLayout = new LinearLayout(mContext);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setPadding(5, 5, 5, 5);
        final TextView fromSdcard = new TextView(mContext);
        fromSdcard.setPadding(10, 15, 10, 15);
        fromSdcard.setText(getResources().getString(R.string.from_sdcard));
        fromSdcard.setClickable(true);
        fromSdcard.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        fromSdcard.setBackgroundResource(R.drawable.blue_bg);
        fromSdcard.setTextSize(20);
        fromSdcard.setTextColor(getResources().getColor(R.color.colorPrimary));

        final TextView fromCamera = new TextView(mContext);
        fromCamera.setPadding(10, 15, 10, 15);
        fromCamera.setText(getResources().getString(R.string.from_camera));
        fromCamera.setClickable(true);
        fromCamera.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        fromCamera.setBackgroundResource(R.drawable.blue_bg);
        fromCamera.setTextSize(20);
        fromCamera.setTextColor(getResources().getColor(R.color.colorPrimary));

        final TextView cancel = new TextView(mContext);
        cancel.setPadding(10, 15, 10, 15);
        cancel.setText(getResources().getString(R.string.cancel));
        cancel.setClickable(true);
        cancel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        cancel.setBackgroundResource(R.drawable.blue_bg);
        cancel.setTextSize(20);
        cancel.setTextColor(getResources().getColor(R.color.grey));

        mLinearLayout.addView(fromCamera);
        mLinearLayout.addView(fromSdcard);
        mLinearLayout.addView(cancel);

        // The shared params, with weight 1, go on the gallery and camera rows only. The cancel row
        // keeps its default params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        fromSdcard.setLayoutParams(params);
        fromCamera.setLayoutParams(params);

        build.create();
        // The content view is set after show, replacing the builder's empty content. The window is
        // then pinned to the bottom and widened to getWidth.
        final AlertDialog alert = build.show();
        alert.setContentView(mLinearLayout);
        Window window = alert.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = getWidth(mContext);
        window.setAttributes(lp);

        fromSdcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FileUtil.createOrExistsDir(Constant.APP_DIR_PATH);
                FileUtil.createOrExistsDir(Constant.CACH_PHONE_MIDIR);
                Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
                intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // An unknown type starts no picker, but the dialog is still dismissed.
                if ("avatar".equals(type)) {
                    startActivityForResult(intentFromGallery, 201);
                } else if ("verify".equals(type)) {
                    startActivityForResult(intentFromGallery, 202);
                } else if ("idcard".equals(type)) {
                    startActivityForResult(intentFromGallery, 203);
                }
                alert.dismiss();
            }
        });

        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Both permissions are requested when either is missing. In that branch the
                // dialog stays open, since dismiss runs only after launching the camera.
                if (!PermissionManager.hasCameraPermissions(mContext) || !PermissionManager.haStoragePermissions(mContext)) {//如果没有权限
                    //动态申请用户权限
                    PermissionManager.requestCameraPermissions(mContext);
                    PermissionManager.requestStoragePermissions(mContext);
                } else {
                    FileUtil.createOrExistsDir(Constant.APP_DIR_PATH);
                    FileUtil.createOrExistsDir(Constant.CACH_PHONE_MIDIR);
                    // The old temp photo is removed first, so onActivityResult's exists check is
                    // true only after a new capture. A cancelled camera therefore leaves nothing
                    // to crop.
                    File pictureFile = new File(Constant.ICON_TEMP);
                    if (pictureFile.exists()) {
                        pictureFile.delete();
                    }
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(mContext.getApplicationContext(), "com.bravolor.fat.fileprovider", pictureFile);
                    } else {
                        uri = Uri.fromFile(pictureFile);
                    }
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    if ("avatar".equals(type)) {
                        startActivityForResult(intentFromCapture, 204);
                    } else if ("verify".equals(type)) {
                        startActivityForResult(intentFromCapture, 205);
                    } else if ("idcard".equals(type)) {
                        startActivityForResult(intentFromCapture, 206);
                    }
                    alert.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alert.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results (204-206) crop the temp file, gallery results (201-203) crop the picked
        // Uri, and a completed crop (2) starts the upload. 10086 is the nickname editor.
        if (requestCode == 204
                || requestCode == 205 || requestCode == 206) {
            // Camera results ignore resultCode and rely on the temp file existing. Without
            // external storage only a toast is shown.
            if (FileUtil.hasSdcard()) {
                File f = new File(Constant.ICON_TEMP);
                if (!f.exists()) {
                    return;
                }
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(mContext.getApplicationContext(), "com.bravolor.fat.fileprovider", f);
                } else {
                    uri = Uri.fromFile(f);
                }
                startPhotoZoom(uri);
            } else {
                Toast.makeText(mContext, getString(R.string.no_storage), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            updateUserImage();
        } else if (requestCode == 201
                || requestCode == 202 || requestCode == 203) {
            // A cancelled gallery pick returns no data and is ignored.
            if (data != null && data.getData() != null) {
                startPhotoZoom(data.getData());
            }
        } else if (requestCode == 10086) {
            // A null name extra still goes through setName, and initView then shows the bind_set
            // placeholder. A null intent, as when the editor is backed out of, changes nothing.
            if (data != null) {
                mFamilyMember.setName(data.getStringExtra("name"));
                updateData(mFamilyMember,isUpdate);
            }
        }
    }

    /**
     * Does nothing without a network connection. In edit mode, Constant.ICON is uploaded on a
     * worker thread and the returned value is used. In add mode, the local path is kept, and
     * delOrSave uploads it later. The model and view are updated on the UI thread.
     */
    private void updateUserImage() {
        if (NetUtil.isNetworks(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path=Constant.ICON;
                    if(isUpdate){
                         path = BravolorOssManager.getInstance().addFile(Constant.ICON);
                    }
                    final String finalPath = path;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty upload result leaves the member unchanged and shows an
                            // error.
                            if (TextUtils.isEmpty(finalPath)) {
                                Toast.makeText(mContext, getString(R.string.modify_user_error), Toast.LENGTH_SHORT).show();
                            } else {
                                // Both fields get the same value. In edit mode, updateData then
                                // rebuilds the display URL from the icon the server returns.
                                mFamilyMember.setHttpHeadImage(finalPath);
                                mFamilyMember.setIcon(finalPath);
                                updateData(mFamilyMember,isUpdate);
                            }
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * Asks a system crop activity for a 1:1 crop scaled to 320 by 320, written as JPEG to
     * Constant.ICON. Request code 2 routes the result to updateUserImage.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constant.ICON)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        File file = new File(Constant.ICON);
        // mkdir creates only the immediate parent, so a missing higher directory makes it fail.
        // The shown pickers call createOrExistsDir on the app directories first.
        if (!file.getParentFile().exists())
            file.getParentFile().mkdir();
        startActivityForResult(intent, 2);
    }

    @Override
    public void getChooseData(DialogMode.MODE mode, String result, int status) {
        // The status argument is never read, and only the mode and the result text matter.
        if (mFamilyMember == null) {
            return;
        }
        double value;
        switch (mode) {
            case WEIGHT:
                Log.i("good", "getChooseData: " + result);
                // For zh or ja the dialog text is stored as given. Other languages convert lbs to
                // kg, so "120lbs" stores libTokg(120), formatted by decimalPointStr with 2, plus
                // "kg". This gives initView's kg branch the metric form it parses.
                if ("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage())) {
                    mFamilyMember.setWeight(result);
                    updateData(mFamilyMember,isUpdate);
                } else {
                    double lb = Double.parseDouble(result.substring(0, result.indexOf("lbs")));
                    value = MetricInchUnitUtil.libTokg(lb);
                    String b = NumberUtil.decimalPointStr(value, 2);
                    mFamilyMember.setWeight(b + "kg");
                    updateData(mFamilyMember,isUpdate);
                }
                break;
            case HEIGHT:
                if ("zh".equals(getLanguage()) || "ja".equalsIgnoreCase(getLanguage())) {
                    mFamilyMember.setHeight(result);
                    updateData(mFamilyMember,isUpdate);
                } else {
                    // "5ft8in" gives ft 5 and in 8, so inToCm gets 68. The unrounded double is
                    // stored with a cm suffix, and initView rounds it for display.
                    double ft = Double.parseDouble(result.substring(0, result.indexOf("ft")));
                    double in = Double.parseDouble(result.substring(result.indexOf("ft") + 2, result.indexOf("in")));
                    value = MetricInchUnitUtil.inToCm(ft * 12 + in);
                    String b = "" + value;
                    mFamilyMember.setHeight(b + "cm");
                    updateData(mFamilyMember,isUpdate);
                }
                break;
            case BIRTHDAY:
                mFamilyMember.setBirthday(result);
                updateData(mFamilyMember,isUpdate);
                break;
            case SEX:
                // The result is matched against the localized boy string, and anything else is
                // stored as 0.
                if (result.equalsIgnoreCase(getString(R.string.boy))) {
                    mFamilyMember.setSex(1);
                } else {
                    mFamilyMember.setSex(0);
                }
                updateData(mFamilyMember,isUpdate);
                break;
        }
    }

    public void updateData(FamilyMember member, boolean isUpdateMode) {
        // isUpdateMode is always passed the current isUpdate, so in add mode this returns after only
        // refreshing the screen. Nothing reaches the server until the save button in delOrSave.
        if(!isUpdate && !isUpdateMode){
          initView(mFamilyMember);
            return;
        }
        // In edit mode the whole member is sent. Without a network only a toast appears. The model
        // already holds the new value, but the screen is not redrawn, so the screen and the model
        // disagree until the next initView.
        if (NetUtil.isNetworks(this)) {
            showDialog(getString(R.string.modifying_user));
            FatCloudManager.getInstance().saveOrUpdateFamilyMember(member, new RequestResultInterface() {
                @Override
                public void onSuccess(RespMsg resp) {
                    closeDialog();
                    int errorcode = resp.getErrorcode();
                    if (errorcode == 0) {
                        FamilyMember tempFamily = JSONObject.parseObject(resp.getData(), FamilyMember.class);
                        // Only non-null fields from the response overwrite the local copy. A
                        // response without a weight, for example, keeps the weight just chosen.
                        mFamilyMember.setName(tempFamily.getName()!=null?tempFamily.getName():mFamilyMember.getName());
                        mFamilyMember.setSex(tempFamily.getSex()!=null?tempFamily.getSex():mFamilyMember.getSex());
                        mFamilyMember.setBirthday(tempFamily.getBirthday()!=null? tempFamily.getBirthday():mFamilyMember.getBirthday());
                        mFamilyMember.setHeight(tempFamily.getHeight()!=null?tempFamily.getHeight():mFamilyMember.getHeight());
                        mFamilyMember.setWeight(tempFamily.getWeight()!=null?tempFamily.getWeight():mFamilyMember.getWeight());
                        // When the local copy has an icon, the display URL is rebuilt from the
                        // icon in the response with getUrlByObjectName.
                        if (mFamilyMember.getIcon() != null) {
                            String headImage = BravolorOssManager.getInstance().getUrlByObjectName(tempFamily.getIcon());
                            mFamilyMember.setHttpHeadImage(headImage);
                        }
                        // Equals compares Integer values. When the edited member is the current
                        // measuring member, the stored copy is refreshed with the new data.
                        if (FatConfigManager.getInstance().getCurMeasureMemberId()!=null&&FatConfigManager.getInstance().getCurMeasureMemberId().equals(mFamilyMember.getId())){
                            FatConfigManager.getInstance().setCurMeasureMember(mFamilyMember);
                        }
                        initView(mFamilyMember);
                    }else if (errorcode == -1) {
                        Toast.makeText(mContext, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                    }else if (errorcode == -2) {
                        // Code -2 shows the modify error. Other non-zero codes only close the
                        // progress dialog.
                        Toast.makeText(mContext, getString(R.string.modify_user_error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(String exceptionMessage) {
                    closeDialog();
                    Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
        }
    }


}
