package com.bravolor.fat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.device.FatDeviceStandIn;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.module.ble.activtiy.UpgradeBlueZipActivity;
import com.bravolor.fat.widget.MeasureView;
import com.bravolor.fat.widget.NumberPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device info screen: what the connected device stand-in tells, the update marks from the
 * replacement server's firmware, the upgrade screens and the scanning depth.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    @Test
    public void showsTheBleDeviceAndItsUpdatesAndSetsTheDepth() {
        FatDeviceStandIn device = FatDeviceStandIn.install();
        device.connect();
        BravolorDeviceManager manager = BravolorDeviceManager.getInstance();
        // Connecting is asynchronous: idleUntil runs for up to 3000 ms until the manager holds
        // version, flash id, mode and BLE software version, so the screen has them all when it
        // builds.
        assertTrue(FatDeviceStandIn.idleUntil(() -> manager.getDeviceVersion() >= 0 && manager.getFlashId() != null
                && manager.getDeviceMode() != null && BravolorBlueManager.getInstance().getBleSoftVersion() != null, 3000));

        Activity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        assertEquals(activity.getString(R.string.z2_device_desc), text(activity, R.id.tv_device_name));
        assertEquals(FatDeviceStandIn.NAME, text(activity, R.id.blue_name));
        assertEquals(FatDeviceStandIn.ADDRESS, text(activity, R.id.blue_mac));
        assertEquals(manager.getFlashId(), text(activity, R.id.tv_sn));
        assertEquals("Z2-R1", text(activity, R.id.tv_type));
        assertEquals("V1.2", text(activity, R.id.tv_fimware_version));
        assertEquals(FatDeviceStandIn.BLE_VERSION, text(activity, R.id.blue_soft));
        // the server has newer firmware for both: the marks replace the versions
        assertTrue(FatDeviceStandIn.idleUntil(() -> activity.findViewById(R.id.iv_update_icon).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.iv_blue_update_icon).getVisibility() == View.VISIBLE, 3000));
        // Once the marks show, the version texts they stand for are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_fimware_version).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.blue_soft).getVisibility());

        // Each row opens its own upgrade screen, read from the activity's next started intent.
        activity.findViewById(R.id.rl_fimware_version).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.blue_soft_ll).performClick();
        assertEquals(UpgradeBlueZipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.rl_scanning_depth).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPickerView picker = dialog.findViewById(R.id.npv_choose);
        // Choosing index 4 and confirming stores DEPTH_VALUES[4] as the current depth and shows
        // the picker's label for it.
        picker.setValue(4);
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals(FatConfigManager.DEPTH_VALUES[4], FatConfigManager.getInstance().getCurDeviceDepth());
        assertEquals(picker.getContentByCurrValue(), text(activity, R.id.tv_scanning_depth));
        // the device is set to it (parameter 0xC0) and confirms
        assertTrue(FatDeviceStandIn.idleUntil(() -> activity.getString(R.string.app_common_setting_success).equals(ShadowToast.getTextOfLatestToast()), 3000));
        byte[] set = device.received.get(device.received.size() - 1);
        assertEquals(4289, (set[2] & 0xFF) << 8 | (set[3] & 0xFF));
        assertEquals(0xC0, set[6] & 0xFF);
        assertEquals(FatConfigManager.DEPTH_VALUES[4], set[10]);
        // the device now scans that deep: a boundary at 20 mm reads 20 mm
        FatConfigManager.getInstance().setFangkeMode(true);
        FatMeasureResultActivity screen = Robolectric.buildActivity(FatMeasureResultActivity.class).setup().get();
        device.setBoundaryDepth(20f);
        device.sendStart();
        device.sendFrames(150);
        MeasureView line = screen.findViewById(R.id.view_measure);
        assertTrue(FatDeviceStandIn.idleUntil(() -> line.getPosition() > 0, 20000));
        assertEquals(20f, line.getPosition(), 0.1f);
    }

    @Test
    public void withNoDeviceTheUsbDeviceShowsNothingToUpdate() {
        FatDeviceStandIn.install();
        // With the device code set to 0 and nothing connected, the screen names the USB device.
        BravolorDeviceManager.getInstance().setCurDeviceCode(0);
        Activity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        // The condition never holds, so this idles for the full 300 ms to let pending work finish
        // before the views are read.
        FatDeviceStandIn.idleUntil(() -> false, 300);
        assertEquals(activity.getString(R.string.switch_device_usb), text(activity, R.id.tv_device_name));
        // The BLE name, address and software rows, the serial row and the firmware update mark are
        // all hidden.
        for (int id : new int[]{R.id.blue_name_ll, R.id.blue_mac_ll, R.id.blue_soft_ll, R.id.rl_sn, R.id.iv_update_icon}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals("", text(activity, R.id.tv_type));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_fimware_version).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
