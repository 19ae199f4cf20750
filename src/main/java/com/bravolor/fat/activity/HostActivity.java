/*
 * Hosts a three-page tab pager (measure, curve, my) and receives device and Bluetooth callbacks
 * from BravolorDeviceManager, routing them to the measure fragment, to the result activities or to
 * dialogs. Startup work in initGetData reads the logged-in user once, builds the pages, registers
 * the download and network receivers, requests missing permissions and starts a one-shot location
 * request; its callback triggers the statistics report. The user field gates the login-only pages,
 * the statistics report and the open-box dialog. The shared dialogManager field holds whichever
 * app-update or firmware prompt was built last, and it is dismissed on disconnect and on
 * configuration change. The device listener and the receivers registered at startup are released
 * in onDestroy.
 */
package com.bravolor.fat.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bravolor.fat.FatDetectorApp;
import com.bravolor.fat.R;
import com.bravolor.fat.adapt.BlueDeviceListAdapter;
import com.bravolor.fat.adapt.MainTabAdapt;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.dialog.CustomDialog;
import com.bravolor.fat.dialog.DialogManager;
import com.bravolor.fat.entity.BLEDevice;
import com.bravolor.fat.entity.BitmapMsg;
import com.bravolor.fat.entity.DeviceMsg;
import com.bravolor.fat.fragment.MainCurveFragment;
import com.bravolor.fat.fragment.MainMeasureFragment;
import com.bravolor.fat.fragment.MainMyFragment;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.BravolorFatFimwareManager;
import com.bravolor.fat.receiver.DownloadReceiver;
import com.bravolor.fat.receiver.NetStateReceiver;
import com.bravolor.fat.utils.DownLoadUtils;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.utils.StatusBarUtil;
import com.bravolor.fat.utils.SystemParamUtil;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.fat.widget.NoScrollViewPager;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.AppInfo;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.StatisticsInfo;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.manager.BravolorOssManager;
import org.xutils.common.util.DensityUtil;
import org.xutils.common.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HostActivity extends BaseActivity implements BravolorDeviceManager.DeviceInterface, BravolorDeviceManager.DisCoverBleInterface {

    private static final String TAG = "HostActivity";
    /**
     * The what value for Handler messages that carry a BLEDevice to connect; handleMessage acts on
     * no other what value.
     */
    private static final int REQUEST_CONNECT_WHAT = 0;
    private NoScrollViewPager   mViewPager;
    private RadioGroup          mRadioGroup;
    private RadioButton         mRbMeasure;
    /**
     * Page order comes from the insertion order in initView: index 0 is measure, 1 is curve and 2
     * is my. The tab listener and onPageSelected depend on these indices.
     */
    private ArrayList<Fragment> mList = new ArrayList<>();
    private MainMeasureFragment mMainMeasureFragment;
    private MainCurveFragment   mMainCurveFragment;
    private MainMyFragment      mMainMyFragment;
    private MainTabAdapt        mMainTabAdapt;
    private RadioButton         mRbMy;
    /**
     * Time in ms of the last back press that showed the exit hint. Its starting value of 0 makes
     * the first press always show the hint.
     */
    private long                exitTime = 0;
    /**
     * Read once in initGetData. A null value blocks the curve and my pages, the statistics report
     * and the open-box dialog.
     */
    private User                user     = null;
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption option;

    CustomDialog showOpenBoxDialog;
    CustomDialog switchDeviceDialog;
    /**
     * Runtime permissions checked at startup. Only those not yet granted are requested, in this
     * array's order.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.BLUETOOTH
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_host;
    }

    /**
     * user is read before initLocation, which captures that value for the later statistics report.
     * The discovery listener is set last, after initView has registered the device listener.
     */
    @Override
    protected void initGetData() {
        Log.i(TAG, "initGetData: ");
        StatusBarUtil.setColor((Activity) mContext, Color.WHITE, 5);
        StatusBarUtil.StatusBarLightMode((Activity) mContext);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        user = FatConfigManager.getInstance().getCurLoginUser();
        initView();
        setReceiver();
        // Request code 107 is passed on to onRequestPermissionsResult, which only logs. The
        // boolean result is not used here.
        isPermissionsAllGranted(107);

        initLocation(user);
        BravolorDeviceManager.getInstance().setDisCoverBleInterface(this);
    }

    /**
     * Its body runs once per activity instance, guarded by isFirst. The silent update check always
     * runs, and the OTG and open-box prompts run only when getCurDeviceCode() returns 0.
     */
    public void initFirstDialog() {
        if (isFirst) {
            initAppUpdate();
            isFirst = false;
            if (BravolorDeviceManager.getInstance().getCurDeviceCode() == 0) {
                showOtgSetting();
                showOpenBoxDialog();
            }
        }
    }

    /**
     * Offers a shortcut to a system OTG settings page. It proceeds only when the manufacturer name
     * contains the checked literal, the device reports USB host support and no device is
     * connected. otgSettingsPath is reset first, so a class name from an earlier call is not
     * reused.
     */
    public void showOtgSetting() {
        String model = SystemParamUtil.getManufacturerName();

        Log.i(TAG, "==MODEL=:" + model);

        if (model != null && model.contains("vivo") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            if (!BravolorDeviceManager.getInstance().isConnect()) {
                PackageManager packageMgr = getPackageManager();
                PackageInfo settingsPackage = null;
                otgSettingsPath = null;
                try {
                    // Lists the activities of the settings package and keeps the first class name
                    // that contains "Otg". If the package is not found, the exception is logged
                    // and otgSettingsPath stays null, so no dialog appears.
                    settingsPackage = packageMgr.getPackageInfo("com.android.settings", PackageManager.GET_ACTIVITIES);
                    ActivityInfo[] activityInfos = settingsPackage.activities;
                    for (ActivityInfo activityInfo : activityInfos) {
                        String className = activityInfo.name;
                        Log.i(TAG, "==className:" + className + "==" + SystemParamUtil.getManufacturerName() + " == " + SystemParamUtil.getModelName() + " ==" + Build.BRAND);
                        if (className.contains("Otg")) {
                            otgSettingsPath = className;
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (otgSettingsPath != null) {
                    DialogManager dialogManager = new DialogManager(mContext, getString(R.string.so_title), getString(R.string.otg_setting_tip),
                            getString(R.string.to_setting_user), getString(R.string.not_to_user));
                    dialogManager.setVerticalScreen(true);
                    dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
                        @Override
                        public void dialogBtnRightOrSingleListener(View view, DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // Builds an explicit component from the settings package and the class
                            // found by the scan.
                            intent.setComponent(new ComponentName("com.android.settings", otgSettingsPath));
                            mContext.startActivity(intent);
                            dialog.dismiss();
                        }

                        @Override
                        public void dialogBtnLeftListener(View view, DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialogManager.showDialog();
                }
            }
        }

    }


    /**
     * Startup variant of the version check. isInit set to true keeps every "already newest" and
     * error toast silent, so only an available update produces UI.
     */
    public void initAppUpdate() {
        queryAppInfo(SystemParamUtil.getPackageName(mContext), true);
    }

    /**
     * Asks the cloud service for the latest app record of packageName. On errorcode 0 the remote
     * versionCode is compared with the installed one: installed 12 against remote 13 leads to the
     * update prompt, while 13 against 13 shows the "newest" toast only when isInit is false. Codes
     * -1 and -2 and transport failures map to toasts, again only when isInit is false; any other
     * code shows nothing. closeDialog runs first in both callbacks.
     */
    private void queryAppInfo(final String packageName, final boolean isInit) {
        BravolorCloudManager.getInstance().queryAppInfo(packageName, new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                closeDialog();
                int errorcode = respMsg.getErrorcode();
                if (errorcode == 0) {
                    final AppInfo appInfo = JSON.parseObject(respMsg.getData(), AppInfo.class);
                    if (SystemParamUtil.getVersionCode(mContext) < appInfo.getVersionCode()) {
                        // The download URL is resolved from the object name on a worker thread.
                        // The prompt is posted back with runOnUiThread because dialogs must be
                        // shown on the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final String url = BravolorOssManager.getInstance().getUrlByObjectName(appInfo.getDownAppUrl());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showpop(url, appInfo.getAppVersion(), appInfo.getUpgradeLog());
                                    }
                                });
                            }
                        }).start();
                    } else {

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
            public void onFailure(String msg) {
                closeDialog();

                if (isInit) {
                    return;
                }
                Toast.makeText(mContext, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shared by the app-update and firmware prompts. Each new prompt replaces the reference, and
     * onDisconnected and onConfigurationChanged dismiss whatever it holds.
     */
    DialogManager dialogManager = null;

    /**
     * Shows the update prompt, titled with the version string and with the upgrade log as its
     * body. Confirming starts an APK download through DownLoadUtils when canDownload() is true,
     * and otherwise calls skipToDownloadManager(). The left button has no action of its own.
     */
    private void showpop(final String downAppUrl, String version, String appDesc) {

        dialogManager = new DialogManager(mContext, getString(R.string.new_version, version), appDesc,
                getString(R.string.update_now), getString(R.string.later_on));
        dialogManager.setVerticalScreen(true);
        dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
            @Override
            public void dialogBtnRightOrSingleListener(View view, DialogInterface dialog, int which) {

                if (DownLoadUtils.getInstance(mContext).canDownload()) {
                    DownLoadUtils.downloadApk(mContext, downAppUrl, getString(R.string.app_update), getString(R.string.app_name));
                    Toast.makeText(mContext, getString(R.string.update_download_hiht), Toast.LENGTH_SHORT).show();

                } else {
                    DownLoadUtils.getInstance(mContext).skipToDownloadManager();
                }
            }

            @Override
            public void dialogBtnLeftListener(View view, DialogInterface dialog, int which) {

            }
        });
        dialogManager.showDialog();

    }

    /**
     * Does nothing while no device is connected or its version is not known yet (-1). Prompts only
     * when isNeedUpgrade() is true, and a failed online check is ignored.
     */
    private void checkFimwareUpdate() {
        if (!BravolorDeviceManager.getInstance().isConnect() || BravolorDeviceManager.getInstance().getDeviceVersion() < 0) {
            return;
        }
        // The online version info is fetched first. isNeedUpgrade() is consulted only inside the
        // success callback, after that fetch completes.
        BravolorFatFimwareManager.getInstance(this).checkOnlineVersionInfo(new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                if (BravolorFatFimwareManager.getInstance(HostActivity.this).isNeedUpgrade()) {
                    // Any visible dialog in the shared field, including an app-update prompt,
                    // suppresses this one, so repeated version messages do not stack prompts.
                    if (dialogManager != null && dialogManager.getDialog().isShowing()) {
                        return;
                    }
                    // Single-button dialog with no title. Its button opens UpgradeActivity.
                    dialogManager = new DialogManager(HostActivity.this.mContext, null,
                            getString(R.string.app_main_dialog_fimware_update_message), getString(R.string.app_main_dialog_fimware_update_ok));
                    dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
                        @Override
                        public void dialogBtnRightOrSingleListener(View view, DialogInterface dialog, int which) {
                            Intent intent = new Intent(mContext, UpgradeActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void dialogBtnLeftListener(View view, DialogInterface dialog, int which) {

                        }
                    });
                    dialogManager.setVerticalScreen(true);
                    dialogManager.showDialog();
                }
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    /**
     * Starts a single high-accuracy location request. The callback stores a location string under
     * the "location" preference key, then reports statistics for the user passed in. The report
     * runs whether or not the location succeeded, so it always follows the location attempt.
     */
    private void initLocation(final User user) {

        //初始化client
        mLocationClient = new AMapLocationClient(this);
        // Once-location mode makes the listener deliver a single result per startLocation call
        // instead of continuous updates.
        option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        option.setOnceLocation(true);
        mLocationClient.setLocationOption(option);
        // 设置定位监听
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (null != location) {
                    if (location.getErrorCode() == 0) {
                        String countryName = location.getCountry();
                        String provinceName = location.getProvince();
                        String cityName = location.getCity();
                        String districtName = location.getDistrict();
                        // On success the four address parts are joined with no separator: country
                        // "A", province "B", city "C" and district "D" become "ABCD".
                        SPUtil.savaString(HostActivity.this, "location", countryName + provinceName + cityName + districtName);
                        LogUtil.i("定位成功：" + countryName + provinceName + cityName + districtName);
                    } else {
                        // A fixed failure marker is stored instead of an empty value.
                        // setStatistics compares against this same literal, so both places must
                        // stay in step.
                        SPUtil.savaString(HostActivity.this, "location", "定位失败");
                        LogUtil.i("-info--" + location.getErrorInfo() + "-code--" + location.getErrorCode());
                    }
                } else {
                    SPUtil.savaString(HostActivity.this, "location", "定位失败");
                    LogUtil.i("-定位失败--");
                }
                setStatistics(user);
            }
        });
        mLocationClient.startLocation();
    }

    /**
     * Builds the statistics record from app, device and user data and sends it to the cloud
     * service.
     */
    private void setStatistics(User user) {
        // Statistics are only reported for a logged-in user
        if (user == null) {
            return;
        }
        // Reads what the location callback just saved. The default "" covers the case where
        // nothing was saved.
        String loca = SPUtil.getString(this, "location", "");
        StatisticsInfo info = new StatisticsInfo();
        info.setAppType("Android");
        info.setUserId(user.getUserId());
        info.setPackageName(SystemParamUtil.getPackageName(mContext));
        info.setAppVersion(SystemParamUtil.getVersionName(mContext));
        info.setImei(SystemParamUtil.getAndroidId(mContext));
        info.setDeviceMode(SystemParamUtil.getManufacturerName() + " " + SystemParamUtil.getModelName());
        // An empty value and the failure marker both send a null login location rather than the
        // marker text.
        if (!TextUtils.isEmpty(loca) && !loca.equals("定位失败")) {
            info.setLoginLocation(loca);
        } else {
            info.setLoginLocation(null);
        }

        BravolorCloudManager.getInstance().reportStatisticsInfo(info, new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                if (respMsg.getErrorcode() == 0) {

                    LogUtil.i("上报成功");
                }
                // login_time is saved on any success response, even when errorcode is not 0. A
                // transport failure leaves it unchanged.
                SPUtil.saveLong(mContext, "login_time", System.currentTimeMillis());
            }

            @Override
            public void onFailure(String msg) {
                LogUtil.i("上报失败");
            }
        });

    }

    /**
     * Returns true when nothing needs requesting: below API 23, where runtime permissions do not
     * exist, when the array is null, or when every permission is already granted. Otherwise it
     * requests only the missing ones and returns false before the user answers. For example, if
     * camera and fine location are denied, the request holds just those two.
     */
    private boolean isPermissionsAllGranted(int requestCode) {
        //如果版本号小于23 不动态请求权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        //版本大于23 则动态请求权限
        List<String> lackPermissionList = new ArrayList();
        if (permissions != null) {
            int permissionLen = permissions.length;

            for (int i = 0; i < permissionLen; ++i) {
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    lackPermissionList.add(permissions[i]);
                }
            }

            // permissionLen is reused here as the count of missing permissions, and it sizes the
            // array passed to requestPermissions.
            permissionLen = lackPermissionList.size();
            if (permissionLen == 0) {
                return true;
            } else {
                requestPermissions(lackPermissionList.toArray(new String[permissionLen]), requestCode);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Settings activity class found by showOtgSetting. The dialog's confirm button reads it later.
     */
    String otgSettingsPath = null;

    /**
     * Creates the three fragments and the pager adapter, then wires tabs and pages both ways.
     * Checking a tab sets the page, and selecting a page checks the radio child at the same index,
     * so the radio group's child order must match the page order in mList.
     */
    private void initView() {
        mViewPager = findViewById(R.id.fragment_vp);
        mRadioGroup = findViewById(R.id.tabs_rg);

        mRbMeasure = findViewById(R.id.tab_messure);
        mRbMy = findViewById(R.id.tab_my);
        mMainMeasureFragment = new MainMeasureFragment();
        mMainCurveFragment = new MainCurveFragment();
        mMainMyFragment = new MainMyFragment();
        mList.add(mMainMeasureFragment);
        mList.add(mMainCurveFragment);
        mList.add(mMainMyFragment);
        mMainTabAdapt = new MainTabAdapt(getSupportFragmentManager(), mList);
        mViewPager.setAdapter(mMainTabAdapt);

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // This case is also reached when the pager moves to index 1, because
                    // onPageSelected checks the matching radio button. The curve data is therefore
                    // refreshed on every visit to that page.
                    case R.id.tab_curve:
                        mViewPager.setCurrentItem(1);
                        mMainCurveFragment.setReshDate();
                        break;

                    case R.id.tab_messure:
                        mViewPager.setCurrentItem(0);
                        break;

                    case R.id.tab_my:
                        mViewPager.setCurrentItem(2);
                        break;

                }
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Runs for swipes and for tab checks alike. Pages 1 and 2 need a logged-in user.
            // Without one, a prompt either calls readyGoThenKillAllActivity with LoginActivity or
            // returns the pager to page 0.
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) mRadioGroup.getChildAt(position)).setChecked(true);

                if ((position == 1 || position == 2) && user == null) {
                    DialogManager dialogManager = new DialogManager(mContext, getString(R.string.login_tip), getString(R.string.login_disable),
                            getString(R.string.login_now), getString(R.string.later_on));
                    dialogManager.setVerticalScreen(true);
                    dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
                        @Override
                        public void dialogBtnRightOrSingleListener(View view, DialogInterface dialog, int which) {
                            readyGoThenKillAllActivity(LoginActivity.class);
                        }

                        @Override
                        public void dialogBtnLeftListener(View view, DialogInterface dialog, int which) {
                            mViewPager.setCurrentItem(0);
                        }
                    });
                    dialogManager.showDialog();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Paired with unregisterDeviceInterface in onDestroy. From this point onConnected,
        // onMessage and onDisconnected can arrive.
        BravolorDeviceManager.getInstance().registerDeviceInterface(this);

    }

    /**
     * Switches the measure fragment to its connected view and closes the device picker if it is
     * still open.
     */
    @Override
    public void onConnected() {//在设备连接时调用
        LogUtil.i("onConnected: ");
        mMainMeasureFragment.connectView(true);

        if (switchDeviceDialog != null && switchDeviceDialog.isShowing()) {
            switchDeviceDialog.dismiss();
        }
    }

    /**
     * Delivers the delayed connect requests queued by the picker's connect button. msg.obj must be
     * the BLEDevice to connect.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REQUEST_CONNECT_WHAT) {
                BravolorDeviceManager.getInstance().connectBlueDevice((BLEDevice) msg.obj);
            }
        }
    };

    /**
     * MSG_IMAGE with state START opens the result screen for the current mode, fat or muscle, with
     * a fade transition. This happens only while the keyguard is not restricting input, so nothing
     * opens over a locked screen. Other image states are ignored here.
     */
    @Override
    public void onMessage(DeviceMsg deviceMsg) {
        switch (deviceMsg.getMsgId()) {

            case BravolorDeviceManager.MSG_IMAGE:
                BitmapMsg bitmapMsg = (BitmapMsg) deviceMsg;
                KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (!manager.inKeyguardRestrictedInputMode()){
                    if (bitmapMsg.getState() == BitmapMsg.State.START) {
                        if (FatConfigManager.getInstance().isFatMeasureMode()) {
                            Intent fatIntent = new Intent(mContext, FatMeasureResultActivity.class);
                            mContext.startActivity(fatIntent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            Intent muscleIntent = new Intent(mContext, MuscleMeasureResultActivity.class);
                            mContext.startActivity(muscleIntent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                }

                break;
            case BravolorDeviceManager.MSG_VERSION:
            // Handled the same way as MSG_VERSION: both trigger the firmware check.
            case 4512:
                checkFimwareUpdate();
                break;
        }
    }

    /**
     * Marks the measure fragment disconnected and dismisses any prompt held in the shared
     * dialogManager.
     */
    @Override
    public void onDisconnected(int code, String msg) {//在设备断开连接时调用
        LogUtil.i("onDisconnected: ");
        mMainMeasureFragment.connectView(false);
        if (dialogManager != null) {
            dialogManager.dismissDialog();
        }

        // The connect-failure toast appears only when getCurDeviceCode() returns 1 and a progress
        // dialog is showing, such as the one raised by the picker's connect button. That progress
        // dialog is closed first.
        if (BravolorDeviceManager.getInstance().getCurDeviceCode() == 1 && isShowDialog()) {
            closeDialog();
            showDisConnectReason();
        }
    }

    private void showDisConnectReason() {
        ToastUtil.showToast(this, getString(R.string.connect_fail_tip), Toast.LENGTH_LONG);
    }

    /**
     * Both receivers are registered through setReceiver and unregistered in onDestroy.
     */
    DownloadReceiver  receiver    = new DownloadReceiver();
    NetStateReceiver netReceiver = new NetStateReceiver();

    /**
     * Registers the download-complete receiver, then the network-state receiver. Both stay
     * registered until onDestroy.
     */
    private void setReceiver() {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(receiver, intentFilter);
        initNetStateReceiver();

    }


    /**
     * Unregisters the device listener and both receivers, destroys the location client and tells
     * the analytics agent the process is ending. netReceiver is set to null after unregistering,
     * so a second pass skips it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BravolorDeviceManager.getInstance().unregisterDeviceInterface(this);
        unregisterReceiver(receiver);
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
            netReceiver = null;
        }
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        MobclickAgent.onKillProcess(HostActivity.this);

    }

    /**
     * Forwards to the device manager's connectDevice(). The View parameter matches the
     * click-handler signature.
     */
    public void onStartBtn(View view) {
        BravolorDeviceManager.getInstance().connectDevice();
    }


    public void onStopBtn(View view) {
        BravolorDeviceManager.getInstance().disConnectDevice();
    }

    /**
     * When the activity receives a new intent while FatDetectorApp.isMeasure is set, it opens the
     * result screen for the current mode, using the same mode choice as onMessage.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (FatDetectorApp.isMeasure) {

            if (FatConfigManager.getInstance().isFatMeasureMode()) {
                Intent fatIntent = new Intent(mContext, FatMeasureResultActivity.class);
                mContext.startActivity(fatIntent);
            } else {
                Intent muscleIntent = new Intent(mContext, MuscleMeasureResultActivity.class);
                mContext.startActivity(muscleIntent);
            }

        }
    }

    /**
     * Cleared by initFirstDialog after its first run, so its prompts are not repeated for this
     * instance.
     */
    private boolean isFirst = true;

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i("onResume: ");
        // These analytics resume calls are paired with the pause call in onPause.
        MobclickAgent.onResume(this);
        // The OSS manager is initialised on each resume, but only when a network connection is
        // present.
        if (NetUtil.isNetwork(this)) {
            BravolorOssManager.getInstance().init();
        }
    }

    /**
     * Listens on one filter for ethernet, general connectivity and Wi-Fi state broadcasts.
     */
    private void initNetStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        intentFilter.addAction("android.net.ethernet.STATE_CHANGE");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(netReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.i("onPause: ");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
    }

    /**
     * Only logs the permission names in the result. Grant results are not acted on here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult: ");
        for (String str : permissions) {
            Log.i(TAG, "onRequestPermissionsResult: " + str);
        }
    }

    /**
     * A back press must be repeated within 2000 ms to exit. A press at t=10000 with exitTime 0
     * shows the hint and stores 10000. A second press at 11500 gives a gap of 1500, which is not
     * above 2000, so the activity tears down, finishes and the process exits. A second press at
     * 12500 would instead show the hint again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.app_main_double_click_out), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();

            } else {
                onDestroy();
                finish();
                System.exit(0);
            }
            return true;
        }
        // Any other key, and the back key on a non-down action, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Shows the unboxing-video dialog at most once while the stored flag persists. It needs a
     * logged-in user, and "is_first_open_box" is cleared before the dialog is built, so even a
     * dismissed dialog does not return.
     */
    private void showOpenBoxDialog() {
        if (user == null) return;

        boolean isFirstOpen = SPUtil.getBoolean(this, "is_first_open_box", true);

        if (!isFirstOpen) return;

        SPUtil.saveBoolean(this, "is_first_open_box", false);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showOpenBoxDialog = new CustomDialog(mContext, R.style.Dialog);
        View view = inflater.inflate(R.layout.show_openbox_dialog, null);
        showOpenBoxDialog.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.findViewById(R.id.now_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(Constant.URL_OPEN_BOX_EN);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setDataAndType(uri, "video/*");
                startActivity(intent);
            }
        });

        view.findViewById(R.id.video_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(Constant.URL_OPEN_BOX_EN);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setDataAndType(uri, "video/*");
                startActivity(intent);
            }
        });

        view.findViewById(R.id.not_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpenBoxDialog.dismiss();
            }
        });


        showOpenBoxDialog.setCanceledOnTouchOutside(true);
        showOpenBoxDialog.setCancelable(true);

        // Sets a 10 dp vertical offset and a fixed 350 dp width, converted to pixels for the
        // current density.
        WindowManager.LayoutParams params =
                showOpenBoxDialog.getWindow().getAttributes();
        params.y = DensityUtil.dip2px(10);
        params.width = DensityUtil.dip2px(350);
        showOpenBoxDialog.getWindow().setAttributes(params);
        showOpenBoxDialog.show();
    }

    //横竖屏切换
    @Override
    public void onConfigurationChanged(Configuration config) {
        // On any configuration change, a visible prompt held in the shared dialogManager is
        // dismissed.
        super.onConfigurationChanged(config);

        if (dialogManager != null && dialogManager.getDialog().isShowing()) {
            dialogManager.dismissDialog();
        }

    }

    /**
     * Bluetooth connect and disconnect both close the progress dialog, such as the one shown while
     * connecting from the picker.
     */
    @Override
    public void onBlueConnected(BLEDevice device) {
       closeDialog();
    }

    @Override
    public void disBlueConnected(BLEDevice device) {
        closeDialog();
    }

    /**
     * Debounces discovery. Each batch cancels the pending message 1 on the measure fragment's
     * handler and posts it again 3000 ms later, so the fragment receives it only after 3 s with no
     * further discoveries. For example, results at 0 s, 1 s and 2 s deliver one message at 5 s.
     */
    @Override
    public void onFindBlueDevice(List<BLEDevice> mBLEDevices) {
        if (mMainMeasureFragment != null) {
            mMainMeasureFragment.mHandler.removeMessages(1);
            mMainMeasureFragment.mHandler.sendEmptyMessageDelayed(1, 3000);
        }
    }


    /**
     * Builds a bottom-anchored device picker as wide as the screen. The list must be non-empty,
     * because the first device is preselected, and it must be an ArrayList, because of the cast
     * passed to setData.
     */
    public void showDeviceListDialog(final List<BLEDevice> mBLEDevices) {
        if (switchDeviceDialog != null && switchDeviceDialog.isShowing()) {
            switchDeviceDialog.dismiss();
        }
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switchDeviceDialog = new CustomDialog(mContext, R.style.Dialog);
        View view = inflater.inflate(R.layout.app_switch_blue_device_dialog, null);
        switchDeviceDialog.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ListView deviceList = view.findViewById(R.id.device_list);
        final BlueDeviceListAdapter blueDeviceListAdapter = new BlueDeviceListAdapter(this);
        blueDeviceListAdapter.setData(((ArrayList<BLEDevice>) mBLEDevices));
        deviceList.setAdapter(blueDeviceListAdapter);
        blueDeviceListAdapter.setCurSelDevice(mBLEDevices.get(0));

        // If the manager has a current device whose address matches a listed entry, ignoring case,
        // that current device object replaces the first entry as the selection.
        if (BravolorBlueManager.getInstance().getCurrDevice() != null) {
            for (BLEDevice bleDevice : mBLEDevices) {
                if (bleDevice != null && bleDevice.getAddress() != null && bleDevice.getAddress().equalsIgnoreCase(BravolorBlueManager.getInstance().getCurrDevice().getAddress())) {
                    blueDeviceListAdapter.setCurSelDevice(BravolorBlueManager.getInstance().getCurrDevice());
                }
            }
        }

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row only changes the selection; connecting waits for the connect
                // button.
                blueDeviceListAdapter.setCurSelDevice(mBLEDevices.get(position));
            }
        });

        view.findViewById(R.id.connect_blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connecting calls destroy() on the device manager, shows a progress dialog and
                // posts the chosen device to handler 2000 ms later instead of connecting at once.
                // closeDialog in the Bluetooth callbacks, or the failure path in onDisconnected,
                // later clears that progress dialog.
                if (blueDeviceListAdapter.getCurSelDevice() != null) {
                    BravolorDeviceManager.getInstance().destroy();
                    showDialog(getString(R.string.connecting));
                    Message message = Message.obtain();
                    message.obj = blueDeviceListAdapter.getCurSelDevice();
                    message.what = REQUEST_CONNECT_WHAT;
                    handler.sendMessageDelayed(message, 2000);
                    switchDeviceDialog.dismiss();
                }
            }
        });

        switchDeviceDialog.setCanceledOnTouchOutside(true);
        switchDeviceDialog.setCancelable(true);
        switchDeviceDialog.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params =
                switchDeviceDialog.getWindow().getAttributes();
        params.y = DensityUtil.dip2px(10);
        DisplayMetrics d = new DisplayMetrics();
        // Real metrics include the system-bar areas, so the width equals the full physical screen
        // width in pixels.
        getWindowManager().getDefaultDisplay().getRealMetrics(d);
        params.width = d.widthPixels;
        switchDeviceDialog.getWindow().setAttributes(params);
        switchDeviceDialog.show();

    }
}
