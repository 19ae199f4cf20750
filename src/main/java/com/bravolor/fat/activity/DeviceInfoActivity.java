/*
 * Shows details of the connected device and links to firmware upgrades and the scanning-depth
 * setting. initGetData fills the fixed labels once and registers the activity with
 * BravolorDeviceManager for device messages; onDestroy unregisters it. The device code chooses the
 * layout: code 0 hides the Bluetooth rows, while any other code fills name, address and BLE
 * software version from BravolorBlueManager and makes that row clickable. Each onResume redraws
 * the upgrade badges and the type and version labels immediately. It redraws them again when
 * either online version check returns, whether it succeeds or fails.
 */
package com.bravolor.fat.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.fat.R;
import com.bravolor.fat.dialog.DepthSelectDialog;
import com.bravolor.fat.dialog.DialogMode;
import com.bravolor.fat.entity.DeviceMsg;
import com.bravolor.fat.inter.OnChooseListener;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.manager.BravolorBleFimwareManager;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.BravolorFatFimwareManager;
import com.bravolor.fat.module.ble.activtiy.UpgradeBlueZipActivity;
import com.bravolor.fat.utils.MetricInchUnitUtil;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener ,BravolorDeviceManager.DeviceInterface {
    private ImageView mIvBack;
    private TextView mTvTitle;
    private TextView mTvType;
    private TextView mTvBlueName;
    private TextView mTvBlueMac;
    private TextView mTvVersion;
    private TextView mTvBlueSoft;
    private TextView mTmDeviceName;
    private ImageView mIvIcon;
    private TextView mTvDepth;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_device_info;
    }

    @Override
    protected void initGetData() {
        mTvTitle = findViewById(R.id.title);
        mTvTitle.setText(getString(R.string.app_device_info_title));
        mIvBack = findViewById(R.id.back_icon);
        mIvIcon = findViewById(R.id.product_icon);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.rl_fimware_version).setOnClickListener(this);
        findViewById(R.id.rl_scanning_depth).setOnClickListener(this);
        mTvVersion =  findViewById(R.id.tv_fimware_version);
        mTvType =  findViewById(R.id.tv_type);

        mTvDepth = findViewById(R.id.tv_scanning_depth);
        // The current depth from FatConfigManager is shown as text formatted by
        // MetricInchUnitUtil; the same formatting supplies the dialog's current value later.
        mTvDepth.setText(MetricInchUnitUtil.getUnitStr(FatConfigManager.getInstance().getCurDeviceDepthMm()));
        mTvBlueName =  findViewById(R.id.blue_name);
        mTvBlueMac =  findViewById(R.id.blue_mac);
        mTvBlueSoft =  findViewById(R.id.blue_soft);
        mTmDeviceName =  findViewById(R.id.tv_device_name);

        // Paired with unregisterDeviceInterface in onDestroy; while registered, device messages
        // reach onMessage.
        BravolorDeviceManager.getInstance().registerDeviceInterface(this);

        // The serial-number row stays hidden unless the device manager reports a flash id.
        if(BravolorDeviceManager.getInstance().getFlashId() !=null){
            findViewById(R.id.rl_sn).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tv_sn)).setText(BravolorDeviceManager.getInstance().getFlashId());
        }

        // device code 0 is the USB device
        if(BravolorDeviceManager.getInstance().getCurDeviceCode() == 0 ){
            findViewById(R.id.blue_name_ll).setVisibility(View.GONE);
            findViewById(R.id.blue_soft_ll).setVisibility(View.GONE);
            findViewById(R.id.blue_mac_ll).setVisibility(View.GONE);
            mIvIcon.setImageResource(R.drawable.app_device_info_fat);
            mTmDeviceName.setText(R.string.switch_device_usb);
        }else{
            // Name and address stay unset when no Bluetooth device is current; the software
            // version is set either way.
            if (BravolorBlueManager.getInstance().getCurrDevice() !=null) {
                mTvBlueName.setText(BravolorBlueManager.getInstance().getCurrDevice().getName());
                mTvBlueMac.setText(BravolorBlueManager.getInstance().getCurrDevice().getAddress());
            }
            mTvBlueSoft.setText(BravolorBlueManager.getInstance().getBleSoftVersion());
            mIvIcon.setImageResource(R.drawable.z2_icon_large);
            // Only this branch gives blue_soft_ll a click listener, so the BLE upgrade screen
            // cannot be opened for device code 0.
            findViewById(R.id.blue_soft_ll).setOnClickListener(this);
            mTmDeviceName.setText(R.string.z2_device_desc);
        }
    }

    /**
     * No action is taken on connection changes on this screen.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected(int msgId, String content) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        //初始化界面
        checkUpgradeVersionUi();


        //	检查版本
        BravolorFatFimwareManager.getInstance(this)
                .checkOnlineVersionInfo(new RequestResultInterface() {
                    // Both outcomes call checkUpgradeVersionUi, so the badge matches the manager's
                    // state whether or not the request succeeded.
                    @Override
                    public void onSuccess(RespMsg msg) {
                        checkUpgradeVersionUi();
                    }

                    @Override
                    public void onFailure(String msg) {
                        checkUpgradeVersionUi();
                    }
                });


        //	检查版本
        BravolorBleFimwareManager.getInstance(this)
                .checkOnlineVersionInfo(new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg msg) {
                        checkUpgradeVersionUi();
                    }

                    @Override
                    public void onFailure(String msg) {
                        checkUpgradeVersionUi();
                    }
                });

    }

    /**
     * For each firmware, the update icon and the version text are shown alternately: when
     * isNeedUpgrade is true the icon appears and the text is hidden.
     */
    private void checkUpgradeVersionUi() {
        if (BravolorBleFimwareManager.getInstance(this).isNeedUpgrade()) {
            findViewById(R.id.iv_blue_update_icon).setVisibility(View.VISIBLE);
            mTvBlueSoft.setVisibility(View.GONE);
        } else {
            findViewById(R.id.iv_blue_update_icon).setVisibility(View.GONE);
            mTvBlueSoft.setVisibility(View.VISIBLE);
        }
        // The BLE version text is refreshed even while hidden, so it is current once the badge
        // goes away.
        mTvBlueSoft.setText(BravolorBlueManager.getInstance().getBleSoftVersion());

        if (BravolorFatFimwareManager.getInstance(this).isNeedUpgrade()) {
            findViewById(R.id.iv_update_icon).setVisibility(View.VISIBLE);
            mTvVersion.setVisibility(View.GONE);
        } else {
            findViewById(R.id.iv_update_icon).setVisibility(View.GONE);
            mTvVersion.setVisibility(View.VISIBLE);
        }

        // Type and version labels are written only when an identification is known; otherwise they
        // keep whatever text they already had.
        if(BravolorDeviceManager.getInstance().getDeviceIdentification()!=null){
            StringBuffer sb = new StringBuffer();
            // The prefix comes from the device code and the suffix from the identification string.
            // For example, code 1 with "128" gives "Z2-P1" and code 0 with "7" gives "Z1-E7",
            // while any code other than 0 or 1 gives no prefix.
            if(BravolorDeviceManager.getInstance().getCurDeviceCode() == 0){
                sb.append("Z1-");
            }else if (BravolorDeviceManager.getInstance().getCurDeviceCode() == 1){
                sb.append("Z2-");
            }
            if("4".equalsIgnoreCase(BravolorDeviceManager.getInstance().getDeviceIdentification())){
                sb.append("R1");
            }else if("128".equalsIgnoreCase(BravolorDeviceManager.getInstance().getDeviceIdentification())){
                sb.append("P1");
            }else if("129".equalsIgnoreCase(BravolorDeviceManager.getInstance().getDeviceIdentification())){
                sb.append("E1");
            }else{
               sb.append("E"+BravolorDeviceManager.getInstance().getDeviceIdentification());
            }
            mTvType.setText(sb.toString());
            // Dividing by 10.0 gives the label one decimal place, so a version value of 23 reads
            // "V2.3".
            mTvVersion.setText("V" +BravolorDeviceManager.getInstance().getDeviceVersion()/10.0);
        }


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_fimware_version:
                startActivity(new Intent(this, UpgradeActivity.class));
                break;
            case R.id.blue_soft_ll:
                startActivity(new Intent(this, UpgradeBlueZipActivity.class));
                break;
            case R.id.rl_scanning_depth:
                showScanningDepth();
                break;

        }
    }

    /**
     * The dialog is shown first, and then the chooser is attached with its title, DEPTH mode and
     * the current depth text.
     */
    private void showScanningDepth() {
        DepthSelectDialog dialog = new DepthSelectDialog(this, R.style.dialog_style);
        dialog.show();
        int curDepth = FatConfigManager.getInstance().getCurDeviceDepthMm();
        dialog.setOnChooseListener(getString(R.string.app_depth_setting),DialogMode.MODE.DEPTH , new OnChooseListener() {
            @Override
            public void getChooseData(DialogMode.MODE mode, String data, int pos) {
                // Only DEPTH choices are acted on. The chosen index pos is stored through
                // setCurDeviceDepthLeve, and the display text data replaces the label directly
                // without re-reading FatConfigManager.
                if (mode == DialogMode.MODE.DEPTH) {
                    FatConfigManager.getInstance().setCurDeviceDepthLeve(pos);
                    mTvDepth.setText(data);
                }
            }
        }, MetricInchUnitUtil.getUnitStr(curDepth));
    }


    /**
     * Any other message id is ignored.
     */
    @Override
    public void onMessage(DeviceMsg msg) {
        // 4289: the device confirmed a setting
        if(msg.getMsgId() == BravolorDeviceManager.MSG_SET_PARAM){
            ToastUtil.showToast(this, getString(R.string.app_common_setting_success),Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BravolorDeviceManager.getInstance().unregisterDeviceInterface(this);
    }
}
