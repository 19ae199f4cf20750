/*
 * Drives a firmware upgrade of the connected device. initGetData shows the device's current
 * version and compile time and the online firmware's version and log, and hides the upgrade
 * controls when the firmware manager reports no upgrade is needed. Pressing upgrade checks the
 * connection and, for device code 1, the battery, then swaps the log panel for the progress panel
 * and calls startUpgrade. startUpgrade hands callbacks to the firmware manager: onUpgrading
 * updates the status text and seek bar, and onFirmwareResult shows the result panel. isUpgrading
 * blocks leaving while work runs, and upgradeCount limits the retry.
 */
package com.bravolor.fat.activity;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.fat.R;
import com.bravolor.fat.interfaces.DeviceResultInterface;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.BravolorFatFimwareManager;
import org.xutils.common.util.LogUtil;

public class UpgradeActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvTitle;
    private ImageView mIvBack;

    private TextView shengji;
    private TextView logContent;
    private TextView curVersion;
    private TextView newVersion;

    private TextView mTvTip, mTvUpgradeIng;

    private RelativeLayout upgradeRl, logRl;
    private RelativeLayout resultRl;

    private SeekBar upgradeSeek;

    private TextView mTvResultNote;
    private ImageView mIvResultIcon;

    private TextView mTvResultNoteTip;
    /**
     * True from startUpgrade until a final result arrives; while it is set, the back icon and the
     * back key show a toast instead of closing.
     */
    boolean isUpgrading = false;
    /**
     * Set after a success, so a failure result that arrives afterwards returns early and the
     * success screen stays.
     */
    boolean isUpgradSuccess = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_device_upgrade;
    }

    @Override
    protected void initGetData() {
        // Keeps the screen on for as long as this activity is shown, including through a long
        // upgrade.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mTvTitle = findViewById(R.id.title);
        mTvTitle.setText(getString(R.string.upgrade_title));
        mIvBack = findViewById(R.id.back_icon);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUpgrading) {
                    Toast.makeText(mContext, getString(R.string.upgrade_ing_back_tip), Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
            }
        });
        shengji = findViewById(R.id.fua2_shengji);
        mTvTip = findViewById(R.id.tip);
        shengji.setOnClickListener(this);
        logContent = findViewById(R.id.log_content);
        curVersion = findViewById(R.id.cur_version);
        newVersion = findViewById(R.id.new_version);
        // The version is divided by 10 as a double, so version 23 shows "V2.3". A negative version
        // is treated as no device: the tip, version and log list are hidden and a disconnect toast
        // appears.
        if (BravolorDeviceManager.getInstance().getDeviceVersion() >= 0) {
            if (BravolorDeviceManager.getInstance().getCompileTime() != null) {
                curVersion.setText(getString(R.string.cur_firmware_version,
                        "V" + BravolorDeviceManager.getInstance().getDeviceVersion() / 10d) +
                        " (" + BravolorDeviceManager.getInstance().getCompileTime() + ")");
            } else {
                curVersion.setText(getString(R.string.cur_firmware_version,
                        "V" + BravolorDeviceManager.getInstance().getDeviceVersion() / 10d));
            }
        } else {
            mTvTip.setVisibility(View.GONE);
            curVersion.setVisibility(View.GONE);
            findViewById(R.id.log_list).setVisibility(View.GONE);
            Toast.makeText(mContext, getString(R.string.app_main_measure_title_disconnect), Toast.LENGTH_SHORT).show();
        }
        // When no online firmware info exists, the new-version and log texts keep their layout
        // values.
        if(BravolorFatFimwareManager.getInstance(this).getOnlineFirmwareInfo() != null) {
            newVersion.setText(getString(R.string.new_firmware_version, BravolorFatFimwareManager.getInstance(this).getOnlineFirmwareInfo().getVersionName()));
            logContent.setText(BravolorFatFimwareManager.getInstance(this).getOnlineFirmwareInfo().getLog());
        }

        upgradeRl = findViewById(R.id.upgrade_rl);
        logRl = findViewById(R.id.rl_log);

        upgradeSeek = findViewById(R.id.upgrade_seek);

        resultRl = findViewById(R.id.result_rl);
        mTvResultNote = findViewById(R.id.result_note);
        mIvResultIcon = findViewById(R.id.result_icon);
        mTvResultNoteTip = findViewById(R.id.result_tip);
        mTvUpgradeIng = findViewById(R.id.upgrade_ing);
        findViewById(R.id.ok).setOnClickListener(this);
        // Resets the retry counter each time the screen is set up, so startUpgrade's first attempt
        // counts as 1.
        upgradeCount = 0;
        // With no upgrade needed, the button, log and new-version views are hidden and the tip
        // states the version is newest.
        if (!BravolorFatFimwareManager.getInstance(this).isNeedUpgrade()) {
            shengji.setVisibility(View.GONE);
            findViewById(R.id.log_list).setVisibility(View.GONE);
            findViewById(R.id.note).setVisibility(View.GONE);
            newVersion.setVisibility(View.GONE);
            logContent.setVisibility(View.GONE);
            mTvTip.setText(R.string.version_newest);
        }
    }

    @Override
    public void onBackPressed() {
        if (isUpgrading) {
            Toast.makeText(mContext, getString(R.string.upgrade_ing_back_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The ok button on the result panel closes the activity.
        switch (v.getId()) {
            case R.id.fua2_shengji:
                if (BravolorDeviceManager.getInstance().isConnect()) {
                    if(BravolorDeviceManager.getInstance().getCurDeviceCode() == 1) {
                        // Device code 1 with a battery value below 32 is refused with a toast
                        // before any panel changes.
                        if(BravolorBlueManager.getInstance().getCurBleBatteryValue() < 32) {
                            Toast.makeText(mContext, getString(R.string.low_battery_note), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    logRl.setVisibility(View.GONE);
                    upgradeRl.setVisibility(View.VISIBLE);
                    startUpgrade();
                } else {
                    Toast.makeText(mContext, getString(R.string.app_main_measure_title_disconnect), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ok:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Each call marks the upgrade as running, resets the seek bar and adds one to upgradeCount
     * before handing the callbacks to the firmware manager.
     */
    private void startUpgrade() {
        isUpgrading = true;
        upgradeSeek.setProgress(0);
        upgradeCount++;
        BravolorFatFimwareManager.getInstance(this).startUpgrading(new BravolorFatFimwareManager.FatFirmwareInterface() {
            @Override
            public void onFirmwareResult(final boolean isSuccess, final int errorCode, String firmwareAddress) {
                LogUtil.i("==errorCode=======================" + errorCode + " upgradeCount" + upgradeCount);
                // errorCode 3: retry once before reporting the failure
                if (!isSuccess && errorCode == 3 && upgradeCount <= 1) {
                    // The first attempt has upgradeCount 1, so error 3 restarts. The restart
                    // raises it to 2, so a second error 3 falls through to the failure screen with
                    // reason 3.
                    startUpgrade();
                    return;
                }
                // Any outcome that is not retried ends the running state, swaps the progress panel
                // for the result panel and lets back navigation close the screen again.
                isUpgrading = false;
                upgradeRl.setVisibility(View.GONE);
                resultRl.setVisibility(View.VISIBLE);
                if (isSuccess) {
                    isUpgradSuccess = true;
                    mIvResultIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.upgrade_success));
                    mTvResultNote.setText(getString(R.string.upgrade_success_tip));
                    // Device code 0 gets one note; any other code gets the other note.
                    mTvResultNoteTip.setText(BravolorDeviceManager.getInstance().getCurDeviceCode() == 0
                            ? R.string.upgrade_note_tip : R.string.upgrade_z2_note_tip);
                    // Records the online firmware's version code as the device version after a
                    // success.
                    BravolorDeviceManager.getInstance().setDeviceVersion(BravolorFatFimwareManager.getInstance(mContext).getOnlineFirmwareInfo().getVersionCode());
                    if(BravolorDeviceManager.getInstance().getCurDeviceCode() == 1) {
                        // Device code 1 is also asked to restart. The note becomes the restart
                        // message when the restart reports ok, and otherwise keeps the device-1
                        // note.
                        BravolorDeviceManager.getInstance().restartFirmware(new DeviceResultInterface() {
                            @Override
                            public void result(boolean isOk, Object msg) {
                                if(!isOk) {
                                    mTvResultNoteTip.setText(R.string.upgrade_z2_note_tip);
                                }else {
                                    mTvResultNoteTip.setText(R.string.upgrade_z2_restart_note_tip);
                                }
                            }
                        });
                    }
                } else {
                    if(isUpgradSuccess) {
                        return;
                    }
                    mIvResultIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.upgrade_fail));
                    mTvResultNote.setText(getString(R.string.upgrade_fail_tip));
                    // Error codes 1 to 4 each choose a reason text; any other code leaves the tip
                    // text as it was.
                    if (errorCode == 1) {
                        mTvResultNoteTip.setText(R.string.upgrade_fail_reeson_1);
                    } else if (errorCode == 2) {
                        mTvResultNoteTip.setText(R.string.upgrade_fail_reeson_2);
                    } else if (errorCode == 3) {
                        mTvResultNoteTip.setText(R.string.upgrade_fail_reeson_3);
                    } else if (errorCode == 4) {
                        mTvResultNoteTip.setText(R.string.upgrade_fail_reeson_4);
                    }
                }
            }

            @Override
            public void onUpgrading(final int progress, final int type) {
                // The view updates are posted to the UI thread. Type 1 sets the upgrading text and
                // moves the seek bar to progress, types 2 and 3 only change the status text, and
                // other types change nothing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (type == 1) {
                            mTvUpgradeIng.setText(R.string.upgrade_ing_tip);
                            upgradeSeek.setProgress(progress);
                        } else if (type == 2) {
                            mTvUpgradeIng.setText(R.string.upgrade_download_tip);
                        } else if (type == 3) {
                            mTvUpgradeIng.setText(R.string.upgrade_check_tip);
                        }
                    }
                });
            }

            @Override
            public void onDownloading(int i, long length, long current) {
                LogUtil.i("==Downloading=i="+i);
            }
        });
    }

    /**
     * Number of startUpgrade calls since the screen was set up; the retry check in
     * onFirmwareResult reads it.
     */
    private int upgradeCount = 0;


}
