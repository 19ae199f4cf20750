/*
 * Builds the measure screen: a connection status row with a connect button, a fat/muscle mode
 * switch and one radio button per body part, each change written straight to FatConfigManager.
 * initGetData restores the saved choices before it attaches the change listeners, then starts a
 * connect attempt when BravolorDeviceManager reports no link. connectView refreshes the status row
 * from the link state and does nothing once onDestroyView has cleared mTvState. mHandler shows the
 * device picker on message 1, and a pending message 1 is dropped when the view is destroyed.
 */
package com.bravolor.fat.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.activity.HostActivity;
import com.bravolor.fat.entity.BLEDevice;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.FatConfigManager;

import java.util.List;

/**
 * 测量页：设备连接状态和连接，测量模式(脂肪/肌肉)和测量部位。测量由设备开始，结果界面由 HostActivity 打开。
 */
public class MainMeasureFragment extends BaseFragment {

    /**
     * The body parts that have curves, in the order of the curve tabs.
     */
    private static final int[] BODY_POSITIONS = {0, 6, 2, 3, 5};

    /**
     * Null once the view is destroyed; connectView uses it as the sign that the views are gone.
     */
    private TextView mTvState;
    private TextView mTvDevice;
    private View mBtnConnect;

    /**
     * Message 1: the BLE scan has found no new device for 3 s, the picker shows the found ones.
     */
    public Handler mHandler = new Handler() {
        // Shows the picker only while hosted by HostActivity, some devices were found and no
        // device is connected, so a late message after a connection opens nothing.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && getActivity() instanceof HostActivity) {
                List<BLEDevice> devices = BravolorDeviceManager.getInstance().getBLEDevices();
                if (!devices.isEmpty() && !BravolorDeviceManager.getInstance().isConnect()) {
                    ((HostActivity) getActivity()).showDeviceListDialog(devices);
                }
            }
        }
    };

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_main_measure;
    }

    @Override
    protected void initGetData() {
        mTvState = view_Parent.findViewById(R.id.tv_device_state);
        mTvDevice = view_Parent.findViewById(R.id.tv_device_name);
        mBtnConnect = view_Parent.findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BravolorDeviceManager.getInstance().connectDevice();
            }
        });

        RadioGroup modeGroup = view_Parent.findViewById(R.id.rg_mode);
        // Checked before the listener is set, so restoring the saved mode does not write it back.
        modeGroup.check(FatConfigManager.getInstance().isFatMeasureMode() ? R.id.rb_fat : R.id.rb_muscle);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FatConfigManager.getInstance().setFatMeasureMode(checkedId == R.id.rb_fat);
            }
        });

        RadioGroup partGroup = view_Parent.findViewById(R.id.rg_body_part);
        int curPosition = FatConfigManager.getInstance().getCurBodyPositionIndex();
        // Each button carries its body position as its tag and the listener reads it back, so this
        // order only sets the on-screen order; e.g. position 6 becomes the second button, and
        // selecting it stores 6.
        for (int position : BODY_POSITIONS) {
            RadioButton button = new RadioButton(mContext);
            // Buttons made in code need a unique id for RadioGroup.check and for the listener's
            // findViewById to find them.
            button.setId(View.generateViewId());
            button.setTag(position);
            button.setText(FatConfigManager.getInstance().getCurBodyParts(position).getName());
            partGroup.addView(button);
            if (position == curPosition) {
                partGroup.check(button.getId());
            }
        }
        // Set after the saved part is checked, so building the buttons does not flag the curves
        // for reloading.
        partGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FatConfigManager.getInstance().setCurBodyPositionIndex((Integer) group.findViewById(checkedId).getTag());
                // Tells the curve page that its data no longer matches the chosen part.
                MainCurveFragment.isReLoadData = true;
            }
        });

        // The status row is filled first; an automatic connect attempt follows only when there is
        // no link.
        connectView(BravolorDeviceManager.getInstance().isConnect());
        if (!BravolorDeviceManager.getInstance().isConnect()) {
            BravolorDeviceManager.getInstance().connectDevice();
        }
        ((HostActivity) getActivity()).initFirstDialog();
    }

    /**
     * 连接状态：已连接时显示设备名，未连接时显示连接按钮
     */
    public void connectView(boolean connected) {
        // Called by other code with the link state, possibly before initGetData or after the view
        // is destroyed; both cases leave mTvState null and return here.
        if (mTvState == null) {
            return;
        }
        mTvState.setText(connected ? R.string.host_measure_connected : R.string.host_measure_disconnected);
        mTvState.setSelected(connected);
        mBtnConnect.setVisibility(connected ? View.GONE : View.VISIBLE);
        // Only a connected Bluetooth device has a name to show; otherwise the text names the
        // current transport, e.g. code 0 shows switch_device_usb whether connected or not.
        if (connected && BravolorDeviceManager.getInstance().getCurDeviceCode() == 1) {
            mTvDevice.setText(BravolorBlueManager.getInstance().getCurrDevice().getName());
        } else {
            mTvDevice.setText(BravolorDeviceManager.getInstance().getCurDeviceCode() == 1 ? R.string.switch_device_blue : R.string.switch_device_usb);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops a pending picker request so it cannot fire after the view is gone.
        mHandler.removeMessages(1);
        mTvState = null;
        super.onDestroyView();
    }
}
