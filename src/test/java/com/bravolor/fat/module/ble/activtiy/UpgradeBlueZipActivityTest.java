/*
 * Drives the BLE module upgrade screen end to end. setUp starts TestServer, connects
 * FatDeviceStandIn's device, waits for the device mode and BLE version, asks
 * BravolorBleFimwareManager for the online version until an upgrade is needed, and waits for a
 * battery reading. Each test then opens UpgradeBlueZipActivity, clicks the upgrade button and
 * waits for the DfuService start intent. dfuBroadcast then feeds DFU progress or error intents
 * through LocalBroadcastManager and runs the main looper so the screen reacts.
 */
package com.bravolor.fat.module.ble.activtiy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.device.FatDeviceStandIn;
import com.bravolor.fat.manager.BravolorBleFimwareManager;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.module.ble.service.DfuService;
import com.bravolor.sdk.util.MD5Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The BLE module upgrade: the module firmware from the replacement server, downloaded and checked,
 * then handed to the Nordic DFU service for the device. The library's transfer itself needs a
 * DFU-capable radio, so its progress and error reports are sent here as its service sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeBlueZipActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FatDeviceStandIn device;

    @Before
    public void setUp() {
        TestServer.start();
        device = FatDeviceStandIn.install();
        device.connect();
        // Polls for up to 3000 ms until the connection has reported both the device mode and the
        // BLE software version.
        assertTrue(FatDeviceStandIn.idleUntil(() -> BravolorDeviceManager.getInstance().getDeviceMode() != null
                && BravolorBlueManager.getInstance().getBleSoftVersion() != null, 3000));
        BravolorBleFimwareManager firmware = BravolorBleFimwareManager.getInstance(app);
        firmware.checkOnlineVersionInfo(null);
        // The check answers asynchronously; isNeedUpgrade turning true shows the server's version
        // was fetched and compared.
        assertTrue(FatDeviceStandIn.idleUntil(firmware::isNeedUpgrade, 3000));
        // the battery is read once the link has been quiet for a while
        assertTrue(FatDeviceStandIn.idleUntil(() -> {
            // Each poll advances the main looper clock by two seconds, so the quiet period before
            // the battery read passes without real waiting.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            return BravolorBlueManager.getInstance().getCurBleBatteryValue() != null;
        }, 3000));
    }

    @Test
    public void downloadsChecksAndStartsTheDfuServiceThenShowsItsProgressAndSuccess() {
        Activity activity = Robolectric.buildActivity(UpgradeBlueZipActivity.class).setup().get();
        assertEquals(activity.getString(R.string.cur_ble_firmware_version, FatDeviceStandIn.BLE_VERSION), text(activity, R.id.cur_version));
        assertEquals(activity.getString(R.string.new_ble_firmware_version, "1.0.4"), text(activity, R.id.new_version));
        assertEquals("Steadier Bluetooth link.", text(activity, R.id.log_content));

        // Clicking upgrade downloads the zip before the service is started, which can take a
        // while, hence the 10000 ms limit.
        activity.findViewById(R.id.fua2_shengji).performClick();
        // A one-element array lets the lambda hand the started intent out, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        assertTrue(FatDeviceStandIn.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 10000));
        assertEquals(DfuService.class.getName(), started[0].getComponent().getClassName());
        assertEquals(FatDeviceStandIn.ADDRESS, started[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File zip = new File(started[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The file passed to the DFU service must match the server's zip byte for byte, compared
        // by the digest from getFileSHA1.
        assertEquals(MD5Utils.getFileSHA1(new File(TestServer.dataDir(), "objects/firmware/fat-4-ble-1.0.4.zip")), MD5Utils.getFileSHA1(zip));

        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, 40);
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.upgrade_seek)).getProgress());
        // Back is ignored while a transfer is in progress, so the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // the transfer is done: the module restarts with the new version and the app connects again
        device.setBleVersion("1.0.4");
        // PROGRESS_COMPLETED as the progress value marks the transfer done and brings up the
        // success result.
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_rl).getVisibility());
        assertEquals(activity.getString(R.string.upgrade_success_tip), text(activity, R.id.result_note));
        // After success the app reconnects and reads 1.0.4, so no further upgrade is needed.
        assertTrue(FatDeviceStandIn.idleUntil(() -> BravolorDeviceManager.getInstance().isConnect()
                && !BravolorBleFimwareManager.getInstance(app).isNeedUpgrade(), 3000));
        assertEquals("1.0.4", BravolorBlueManager.getInstance().getBleSoftVersion());
    }

    @Test
    public void theDeviceSwitchedOffFailsTheUpgradeAndANewOneIsRefused() {
        Activity activity = Robolectric.buildActivity(UpgradeBlueZipActivity.class).setup().get();
        activity.findViewById(R.id.fua2_shengji).performClick();
        assertTrue(FatDeviceStandIn.idleUntil(() -> shadowOf(app).getNextStartedService() != null, 10000));

        // The device drops off before the error arrives, as when it is switched off mid transfer.
        device.disconnect();
        // Error value 4096 with the communication-state error type is shown as failure reason 3.
        dfuBroadcast(DfuBaseService.BROADCAST_ERROR, 4096);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_rl).getVisibility());
        assertEquals(activity.getString(R.string.upgrade_fail_tip), text(activity, R.id.result_note));
        assertEquals(activity.getString(R.string.upgrade_fail_reeson_3), text(activity, R.id.result_tip));

        // A second attempt only tests the refusal once the manager itself reports the link down.
        assertTrue(FatDeviceStandIn.idleUntil(() -> !BravolorBlueManager.getInstance().isConnected(), 3000));
        Activity again = Robolectric.buildActivity(UpgradeBlueZipActivity.class).setup().get();
        again.findViewById(R.id.fua2_shengji).performClick();
        // With no connection the click shows the disconnected toast instead of starting anything.
        assertEquals(again.getString(R.string.app_main_measure_title_disconnect), ShadowToast.getTextOfLatestToast());
        // A condition that is never true just runs the looper for 200 ms, giving any late service
        // start the chance to show up before the null check.
        FatDeviceStandIn.idleUntil(() -> false, 200);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** What the DFU service broadcasts about the device's transfer; the screen updates 100-200 ms later. */
    private void dfuBroadcast(String action, int data) {
        // Carries the device address, the value in EXTRA_DATA and an error type, the extras the
        // screen reads from DFU broadcasts.
        Intent intent = new Intent(action);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, FatDeviceStandIn.ADDRESS);
        intent.putExtra(DfuBaseService.EXTRA_DATA, data);
        intent.putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // idle runs the receiver, and idleFor 300 ms then covers the screen's delayed update.
        shadowOf(getMainLooper()).idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
