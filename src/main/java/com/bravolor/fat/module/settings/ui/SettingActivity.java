/*
 * Settings screen that links to the person, account and about screens, edits the measurement unit,
 * switches the active device type and checks for app updates. The unit is kept in SPUtil under
 * "cur_unit_key" and labelled "cm", "inch" or "mm". The device type is an integer code in
 * BravolorDeviceManager, with 0 shown as the USB label and 1 as the Bluetooth one. Each onResume
 * silently queries BravolorCloudManager to show or hide the update icon. The check-update row runs
 * the same query with a loading dialog and feedback, then resolves a download URL through
 * BravolorOssManager before offering the APK download.
 */
package com.bravolor.fat.module.settings.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravolor.fat.R;
import com.bravolor.fat.activity.AboutUsActivity;
import com.bravolor.fat.activity.AccountSettingActivity;
import com.bravolor.fat.activity.BaseActivity;
import com.bravolor.fat.activity.PersonCenterActivity;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.dialog.CustomDialog;
import com.bravolor.fat.dialog.DialogManager;
import com.bravolor.fat.dialog.DialogMode;
import com.bravolor.fat.dialog.UnitSelectDialog;
import com.bravolor.fat.fragment.MainCurveFragment;
import com.bravolor.fat.inter.OnChooseListener;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.utils.DownLoadUtils;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.utils.SystemParamUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.AppInfo;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.manager.BravolorOssManager;
import org.xutils.common.util.DensityUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout mRlPerson;            //个人中心
    private RelativeLayout mSwitchDevice;     //设备切换
    private RelativeLayout mRlAccountManagement;            //账号管理
    private RelativeLayout mRlCheckUpdate;            //检查更新
    private RelativeLayout mRlAbout;            //关于我们
    private ImageView mIvUpdate;            //更新版本
    /**
     * Row labels rewritten directly when the unit or device type is changed in their dialogs.
     */
    TextView unitValueTv;
    TextView mCurDeviceTv;
    /**
     * Reloaded from FatConfigManager on every resume.
     */
    User users = null;

    @Override
    protected void initGetData() {
        ImageView mIvBack = findViewById(R.id.back_icon);
        mIvBack.setOnClickListener(new View.OnClickListener() {//返回
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView mTvTitle = findViewById(R.id.title);//标题
        mTvTitle.setText(getResources().getString(R.string.settings));

        mRlPerson = findViewById(R.id.rl_person);
        mSwitchDevice = findViewById(R.id.rl_switch_management);
        mRlAccountManagement = findViewById(R.id.rl_account_management);
        mRlCheckUpdate = findViewById(R.id.rl_check_update);
        mRlAbout = findViewById(R.id.rl_about);
        mIvUpdate = findViewById(R.id.iv_update_icon);
        mRlPerson.setOnClickListener(this);
        mRlAccountManagement.setOnClickListener(this);
        mRlCheckUpdate.setOnClickListener(this);
        mRlAbout.setOnClickListener(this);
        mSwitchDevice.setOnClickListener(this);
        findViewById(R.id.rl_unit_management).setOnClickListener(this);
        unitValueTv = findViewById(R.id.unit_value);
        int unit = SPUtil.getInt(SettingActivity.this, "cur_unit_key", FatConfigManager.defaultUnit.value());
        // Maps the stored unit to its label: the CM code gives "cm", the INCH code gives "inch",
        // and any other value, such as the MM code, gives "mm". The preference is read a second
        // time for the inch test.
        unitValueTv.setText(unit == FatConfigManager.Unit.CM.value() ? "cm" : (SPUtil.getInt(SettingActivity.this, "cur_unit_key", FatConfigManager.defaultUnit.value()) == FatConfigManager.Unit.INCH.value() ? "inch" : "mm"));
        mCurDeviceTv = findViewById(R.id.switch_value);
        // Code 0 shows the USB label; every other code shows the Bluetooth label, including codes
        // for which the switch dialog shows no tick.
        mCurDeviceTv.setText(BravolorDeviceManager.getInstance().getCurDeviceCode() == 0 ? R.string.switch_device_usb : R.string.switch_device_blue);
        // Any value of Constant.supportOnlyZ1OrZ2 other than -1 hides the device-switch row, so
        // the type cannot be changed from this screen.
        if (Constant.supportOnlyZ1OrZ2 != -1) {
            mSwitchDevice.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.settings_activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        users = FatConfigManager.getInstance().getCurLoginUser();
        // Runs the silent update check each time the screen returns to the foreground, so the icon
        // follows the latest server answer.
        checkAppUpdate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_person:// 个人中心
                Intent personIntent = new Intent(mContext, PersonCenterActivity.class);
                mContext.startActivity(personIntent);
                break;
            case R.id.rl_unit_management:// 单位设置
                // Set before the dialog returns, so the curve fragment's reload flag is raised
                // even if the user closes the dialog without choosing.
                MainCurveFragment.isReLoadData = true;
                UnitSelectDialog dialog = new UnitSelectDialog(this, R.style.dialog_style);
                dialog.show();
                // The saved unit selects the label passed as the dialog's current choice, using
                // the same mapping as the row label.
                int unit = SPUtil.getInt(SettingActivity.this, "cur_unit_key", FatConfigManager.defaultUnit.value());
                dialog.setOnChooseListener(getString(R.string.app_unit_setting), DialogMode.MODE.UNIT, new OnChooseListener() {
                    @Override
                    public void getChooseData(DialogMode.MODE mode, String unitName, int hour) {
                        // Only unit-mode results are handled. Names are compared ignoring case,
                        // and a name other than cm, mm or inch saves nothing but is still written
                        // to the row label.
                        if (mode == DialogMode.MODE.UNIT) {
                            if (unitName.equalsIgnoreCase("cm")) {
                                SPUtil.saveInt(SettingActivity.this, "cur_unit_key", FatConfigManager.Unit.CM.value());
                            } else if (unitName.equalsIgnoreCase("mm")) {
                                SPUtil.saveInt(SettingActivity.this, "cur_unit_key", FatConfigManager.Unit.MM.value());
                            } else if (unitName.equalsIgnoreCase("inch")) {
                                SPUtil.saveInt(SettingActivity.this, "cur_unit_key", FatConfigManager.Unit.INCH.value());
                            }
                            unitValueTv.setText(unitName);
                        }
                    }
                }, unit == FatConfigManager.Unit.CM.value() ? "cm" : unit == FatConfigManager.Unit.INCH.value() ? "inch" : "mm");
                break;
            case R.id.rl_about:// 关于我们

                startActivity(new Intent(mContext, AboutUsActivity.class));
                break;
            case R.id.rl_account_management://账号管理
                Intent intent = new Intent(mContext, AccountSettingActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.rl_check_update:
                // Without a network only an error toast is shown; otherwise a loading dialog
                // opens, and both callbacks of queryAppInfo close it.
                if (NetUtil.isNetworks(mContext)) {
                    String packageName = SystemParamUtil.getPackageName(mContext);
                    showDialog(getString(R.string.toast_shuju));
                    // Passing false means every outcome, including already being on the newest
                    // version, gives the user a toast or a prompt.
                    queryAppInfo(packageName, false);
                } else {
                    Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_switch_management:
                showSwitchDeviceDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a bottom dialog whose two tick icons act as a radio pair; the tick that is visible
     * when Save is tapped decides the new device code.
     */
    private void showSwitchDeviceDialog() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final CustomDialog customDialog = new CustomDialog(mContext, R.style.Dialog);
        View contentView = inflater.inflate(R.layout.app_switch_device_dialog, null);
        customDialog.addContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final ImageView sureOtgIv = contentView.findViewById(R.id.otg_sure_icon);
        final ImageView sureBlueIv = contentView.findViewById(R.id.blue_sure_icon);
        int curDeviceCode = BravolorDeviceManager.getInstance().getCurDeviceCode();
        // The ticks start by mirroring the current code; a code other than 0 or 1 shows neither
        // tick.
        if (curDeviceCode == 0) {
            sureOtgIv.setVisibility(View.VISIBLE);
            sureBlueIv.setVisibility(View.GONE);
        } else if (curDeviceCode == 1) {
            sureOtgIv.setVisibility(View.GONE);
            sureBlueIv.setVisibility(View.VISIBLE);
        } else {
            sureOtgIv.setVisibility(View.GONE);
            sureBlueIv.setVisibility(View.GONE);
        }

        contentView.findViewById(R.id.device_otg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sureOtgIv.setVisibility(View.VISIBLE);
                sureBlueIv.setVisibility(View.GONE);
            }
        });

        contentView.findViewById(R.id.device_blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sureOtgIv.setVisibility(View.GONE);
                sureBlueIv.setVisibility(View.VISIBLE);
            }
        });
        contentView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectCode;
                // Only a visible USB tick maps to 0; any other state, including no tick at all,
                // selects 1. Example: with current code 1, tapping the USB row and then Save gives
                // selectCode 0, which differs from 1, so the switch runs.
                if (sureOtgIv.getVisibility() == View.VISIBLE) {
                    selectCode = 0;
                } else {
                    selectCode = 1;
                }
                // Switching tears down the current connection and clears its data before the new
                // code is stored, then updates the label and connects with the new type. Choosing
                // the type already in use only closes the dialog.
                if (selectCode != BravolorDeviceManager.getInstance().getCurDeviceCode()) {
                    BravolorDeviceManager.getInstance().destroy();
                    BravolorDeviceManager.getInstance().clearData();
                    BravolorDeviceManager.getInstance().setCurDeviceCode(selectCode);
                    mCurDeviceTv.setText(BravolorDeviceManager.getInstance().getCurDeviceCode() == 0 ? R.string.switch_device_usb : R.string.switch_device_blue);
                    BravolorDeviceManager.getInstance().connectDevice();
                }
                customDialog.dismiss();
            }
        });

        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.getWindow().setGravity(Gravity.BOTTOM);
        // Anchors the dialog at the bottom, raised by 10 dp, and sizes it to the full real display
        // width, which getRealMetrics measures without subtracting system bar areas.
        WindowManager.LayoutParams params = customDialog.getWindow().getAttributes();
        params.y = DensityUtil.dip2px(10);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        params.width = displayMetrics.widthPixels;
        customDialog.getWindow().setAttributes(params);
        customDialog.show();
    }

    /**
     * 检查是否有新版本,有则显示更新图标
     */
    private void checkAppUpdate() {
        // A zero error code with a server versionCode above the installed one shows the icon, e.g.
        // installed 12 and server 13; an installed code that is equal or higher hides it.
        String packageName = SystemParamUtil.getPackageName(mContext);
        BravolorCloudManager.getInstance().queryAppInfo(packageName, new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                int errorcode = respMsg.getErrorcode();
                // Non-zero error codes leave the icon as it was; only a request failure hides it.
                if (errorcode == 0) {
                    AppInfo appInfo = JSON.parseObject(respMsg.getData(), AppInfo.class);
                    int currentVersionCode = SystemParamUtil.getVersionCode(mContext);
                    if (currentVersionCode < appInfo.getVersionCode()) {
                        mIvUpdate.setVisibility(View.VISIBLE);
                    } else {
                        mIvUpdate.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                mIvUpdate.setVisibility(View.GONE);
            }
        });
    }

    /**
     * With isInit true every result toast is suppressed and only a newer version still opens the
     * download prompt; this class calls it only with false.
     */
    private void queryAppInfo(String packageName, final boolean isInit) {
        BravolorCloudManager.getInstance().queryAppInfo(packageName, new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                // Closes the loading dialog opened by the check-update click before any branching,
                // as the failure callback also does.
                closeDialog();
                int errorcode = respMsg.getErrorcode();
                if (errorcode == 0) {
                    AppInfo appInfo = JSON.parseObject(respMsg.getData(), AppInfo.class);
                    int currentVersionCode = SystemParamUtil.getVersionCode(mContext);
                    if (currentVersionCode < appInfo.getVersionCode()) {//当前app版本低于服务器版本进行更新
                        // The OSS object name is resolved to a URL on a new thread, then showpop
                        // is posted back to the UI thread with that URL, the version name and the
                        // upgrade log.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //获取下载地址后显示更新提示
                                final String urlPath = BravolorOssManager.getInstance().getUrlByObjectName(appInfo.getDownAppUrl());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showpop(urlPath, appInfo.getAppVersion(), appInfo.getUpgradeLog());
                                    }
                                });
                            }
                        }).start();
                    } else {// 无新版本直接提示用户是最新版本即可
                        if (isInit) {
                            return;
                        }
                        Toast.makeText(mContext, getString(R.string.version_newest), Toast.LENGTH_SHORT).show();
                    }
                } else if (errorcode == -1) {
                    if (isInit) {
                        return;
                    }
                    Toast.makeText(mContext, getString(R.string.app_login_error_3), Toast.LENGTH_SHORT).show();
                } else if (errorcode == -2) {
                    if (isInit) {
                        return;
                    }
                    Toast.makeText(mContext, getString(R.string.data_not_exist), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String message) {
                closeDialog();
                if (isInit) {
                    return;
                }
                Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a vertically laid out two-button prompt with the new version in its title and the
     * upgrade log as its body.
     */
    private void showpop(final String downAppUrl, String newVersion, String log) {
        DialogManager dialogManager = new DialogManager(mContext,
                getString(R.string.new_version, newVersion), log,
                getString(R.string.update_now), getString(R.string.later_on));
        dialogManager.setVerticalScreen(true);//垂直显示
        dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
            @Override
            public void dialogBtnRightOrSingleListener(View dialogView, DialogInterface dialog, int which) {
                // When DownLoadUtils reports that a download is possible, the APK download starts
                // and a toast is shown; otherwise its skipToDownloadManager is called instead.
                if (DownLoadUtils.getInstance(mContext).canDownload()) {
                    DownLoadUtils.downloadApk(mContext, downAppUrl, getString(R.string.app_update), getString(R.string.app_name));
                    Toast.makeText(mContext, getString(R.string.update_download_hiht), Toast.LENGTH_SHORT).show();
                } else {
                    DownLoadUtils.getInstance(mContext).skipToDownloadManager();
                }
            }

            // The "later on" button performs no action of its own.
            @Override
            public void dialogBtnLeftListener(View dialogView, DialogInterface dialog, int which) {
            }
        });
        dialogManager.showDialog();
    }
}
