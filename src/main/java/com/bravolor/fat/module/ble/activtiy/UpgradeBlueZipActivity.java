/*
 * Screen that upgrades the firmware of the connected Bluetooth device. Setup shows the stored
 * current version from BravolorBlueManager. When BravolorBleFimwareManager reports that an upgrade
 * is needed, it also shows the online version name and its log; otherwise it hides the upgrade
 * controls. The upgrade button checks the connection and battery, then startUpgrade swaps the log
 * panel for the progress panel and passes a callback to the firmware manager, whose events come
 * back as delayed UI updates ending in the result panel. The isUpgrading flag blocks both back
 * paths, and onDestroy calls the manager's stopBleUpgrade.
 */
package com.bravolor.fat.module.ble.activtiy;

import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.fat.R;
import com.bravolor.fat.activity.BaseActivity;
import com.bravolor.fat.manager.BravolorBleFimwareManager;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.utils.ToastUtil;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class UpgradeBlueZipActivity extends BaseActivity implements View.OnClickListener {
    private TextView shengji;
    private ImageView mIvBack;
    private TextView mTvTitle;
    private TextView curVersion;
    private TextView newVersion;
    private TextView mTvTip;
    private TextView logContent;
    private SeekBar upgradeSeek;
    private RelativeLayout upgradeRl;
    private RelativeLayout logRl;
    private RelativeLayout resultRl;
    private TextView mTvResultNote;
    private TextView mTvResultNoteTip;
    private ImageView mIvResultIcon;
    private TextView mTvUpgradeIng;
    private DfuServiceInitiator starter;
    public static final String TAG = UpgradeBlueZipActivity.class.getSimpleName();
    /**
     * Raised by the first onUpgrading event rather than when the upgrade is started, so leaving
     * during the download phase is still allowed; it is cleared as soon as any result arrives.
     */
    boolean isUpgrading = false;



    @Override
    protected int getContentViewId() {
        return R.layout.activity_device_upgrade;
    }

    @Override
    protected void initGetData() {
        // Keeps the display awake while this screen is shown, so it does not sleep during a long
        // transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mTvTitle = findViewById(R.id.title);
        mTvTitle.setText(getString(R.string.blue_soft_upgrade));
        mIvBack = findViewById(R.id.back_icon);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpgrading) {
                    Toast.makeText(mContext, getString(R.string.upgrade_ing_back_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                finish();
            }
        });
        shengji = findViewById(R.id.fua2_shengji);
        mTvTip = findViewById(R.id.tip);
        shengji.setOnClickListener(this);
        logContent = findViewById(R.id.log_content);
        curVersion = findViewById(R.id.cur_version);
        newVersion = findViewById(R.id.new_version);
        // A null version is treated as no connected device: the tip, the current version and the
        // log list are hidden and a disconnected toast is shown. This branch leaves the upgrade
        // button in place, and its click handler checks the connection again.
        if (BravolorBlueManager.getInstance().getBleSoftVersion() != null) {
            curVersion.setText(getString(R.string.cur_ble_firmware_version, BravolorBlueManager.getInstance().getBleSoftVersion()));
        } else {
            mTvTip.setVisibility(View.GONE);
            curVersion.setVisibility(View.GONE);
            findViewById(R.id.log_list).setVisibility(View.GONE);
            Toast.makeText(mContext, getString(R.string.app_main_measure_title_disconnect), Toast.LENGTH_SHORT).show();
        }
        upgradeSeek = findViewById(R.id.upgrade_seek);
        upgradeRl = findViewById(R.id.upgrade_rl);
        logRl = findViewById(R.id.rl_log);
        upgradeSeek = findViewById(R.id.upgrade_seek);
        resultRl = findViewById(R.id.result_rl);
        mTvResultNote = findViewById(R.id.result_note);

        mIvResultIcon = findViewById(R.id.result_icon);
        mTvResultNoteTip = findViewById(R.id.result_tip);
        mTvUpgradeIng = findViewById(R.id.upgrade_ing);
        findViewById(R.id.ok).setOnClickListener(this);
        // This version text and the log text are replaced by the online values below when an
        // upgrade is needed, and hidden when it is not.
        newVersion.setText(getString(R.string.new_ble_firmware_version, "V1.0.3"));
        logContent.setText(R.string.blue_device_upgrade_log);
        mTvTip.setText(R.string.check_ble_firmware_upgrade_new);
        // With no upgrade needed, the button, notes, new version and log are hidden and the tip
        // switches to the newest-version message; otherwise the online firmware info supplies the
        // version name and the log text.
        if (!BravolorBleFimwareManager.getInstance(this).isNeedUpgrade()) {
            shengji.setVisibility(View.GONE);
            findViewById(R.id.log_list).setVisibility(View.GONE);
            findViewById(R.id.note).setVisibility(View.GONE);
            newVersion.setVisibility(View.GONE);
            logContent.setVisibility(View.GONE);
            mTvTip.setText(R.string.version_newest);
        } else {
            newVersion.setText(getString(R.string.new_ble_firmware_version, BravolorBleFimwareManager.getInstance(this).getOnlineFirmwareInfo().getVersionName()));
            logContent.setText(BravolorBleFimwareManager.getInstance(this).getOnlineFirmwareInfo().getLog());
        }
        // Progress values from onUpgrading go straight into this bar, so they are treated as 0 to
        // 100; the callback's max argument is not used.
        upgradeSeek.setMax(100);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Mirrors the back icon: while isUpgrading is true the system back key only shows a toast.
     */
    @Override
    public void onBackPressed() {
        if (isUpgrading) {
            Toast.makeText(mContext, getString(R.string.upgrade_ing_back_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the firmware manager to stop its BLE upgrade whenever the screen is destroyed,
        // whether or not one was started.
        BravolorBleFimwareManager.getInstance(this).stopBleUpgrade(this);

    }


    /**
     * Replaces the progress panel with the result panel showing the failure icon and a fixed
     * reason text.
     */
    private void tipUpgradeFail() {
        mIvResultIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.upgrade_fail));
        mTvResultNote.setText(R.string.upgrade_fail_tip);
        mTvResultNoteTip.setText(R.string.upgrade_fail_reeson_3);
        upgradeRl.setVisibility(View.GONE);
        resultRl.setVisibility(View.VISIBLE);
    }

    private void startUpgrade() {
        // Re-checks the manager's need-upgrade state; when it is false only a toast is shown and
        // nothing is started.
        if (BravolorBleFimwareManager.getInstance(this).isNeedUpgrade()) {
            logRl.setVisibility(View.GONE);
            upgradeRl.setVisibility(View.VISIBLE);
            ToastUtil.showToast(this, "正在升级", Toast.LENGTH_LONG);
            BravolorBleFimwareManager.getInstance(this).startUpgrading(new BravolorBleFimwareManager.FatFirmwareInterface() {
                @Override
                public void onUpgrading(final int progress, int max) {
                    isUpgrading = true;
                    // new Handler() binds to the looper of the thread delivering the callback, and
                    // each event posts its UI change 100 ms later with the progress value captured
                    // as final.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTvUpgradeIng.setText(R.string.upgrade_ing_tip);
                            upgradeSeek.setProgress(progress);
                        }
                    }, 100);
                }

                @Override
                public void onDownloading(int progress, long downloadBytes, long fileSize) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTvUpgradeIng.setText(R.string.upgrade_download_tip);
                        }
                    }, 100);
                }

                // The flag is cleared immediately, before the 200 ms delayed UI update, so back
                // navigation is allowed as soon as the result is delivered.
                @Override
                public void onFirmwareResult(boolean success, int result, String errorMessage) {
                    isUpgrading = false;
                    if (!success) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UpgradeBlueZipActivity.this, "升级出错", Toast.LENGTH_SHORT).show();
                                // 取消升级时的通知
                                NotificationManager mng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                // Both result branches remove the progress notification that the
                                // Nordic DFU service posts under its notification ID.
                                mng.cancel(DfuBaseService.NOTIFICATION_ID);
                                tipUpgradeFail();
                            }
                        }, 200);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                upgradeRl.setVisibility(View.GONE);
                                resultRl.setVisibility(View.VISIBLE);
                                // 取消升级时的通知
                                NotificationManager mng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                mng.cancel(DfuBaseService.NOTIFICATION_ID);
                                mIvResultIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.upgrade_success));
                                mTvResultNote.setText(getString(R.string.upgrade_success_tip));
                                mTvResultNoteTip.setText(R.string.upgrade_blue_note_tip);
                                // On success the stored BLE version becomes the online version
                                // name, so the current-version text shows the new value next time,
                                // and a new connection to the device is started.
                                BravolorBlueManager.getInstance().setBleSoftVersion(BravolorBleFimwareManager.getInstance(UpgradeBlueZipActivity.this).getOnlineFirmwareInfo().getVersionName());
                                BravolorDeviceManager.getInstance().connectDevice();
                            }
                        }, 200);
                    }
                }
            });
        } else {
            ToastUtil.showToast(this, "版本过低", Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fua2_shengji:
                if (BravolorBlueManager.getInstance().isConnected()) {
                    // The upgrade is refused while the manager's current battery value is below
                    // 32, for example 31, with only a low-battery toast.
                    if (BravolorBlueManager.getInstance().getCurBleBatteryValue().intValue() < 32) {
                        Toast.makeText(mContext, getString(R.string.low_battery_note), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startUpgrade();
                } else {
                    Toast.makeText(mContext, getString(R.string.app_main_measure_title_disconnect), Toast.LENGTH_SHORT).show();
                }
                break;
            // The OK button on the result panel closes the screen.
            case R.id.ok:
                finish();
                break;
        }
    }
}
