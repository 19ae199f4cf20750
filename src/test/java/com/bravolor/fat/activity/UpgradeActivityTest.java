/*
 * Robolectric tests of the firmware upgrade screen, driven against TestServer and a
 * FatDeviceStandIn device linked over BLE. setUp connects the device, waits for its version and
 * mode, fetches the online firmware info until an upgrade is needed, and idles until the battery
 * value has been read; only then is the screen opened. The tests then take apart the frames the
 * device received: msgId reads the big-endian id at bytes 2 and 3, and for id 4277 frames byte 6
 * is a flag and the bytes from 7 on are payload. One test corrupts the served zip and puts it back
 * in a finally block, and another has the device refuse to flash.
 */
package com.bravolor.fat.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.device.FatDeviceStandIn;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.BravolorFatFimwareManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubdevice.MeasuringDevice;

/**
 * The device firmware upgrade: the online firmware from the replacement server, downloaded,
 * checked and sent to the device stand-in in packets, then the device restarted.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private FatDeviceStandIn device;
    /**
     * The firmware zip TestServer serves; the tests read it to compare against what was sent, and
     * one test overwrites it for a while.
     */
    private final File served = new File(TestServer.dataDir(), "objects/firmware/fat-4-2.0.zip");

    @Before
    public void setUp() {
        TestServer.start();
        device = FatDeviceStandIn.install();
        device.connect();
        BravolorDeviceManager manager = BravolorDeviceManager.getInstance();
        // The firmware check compares against the device's version and mode, so both must be known
        // before it runs.
        assertTrue(FatDeviceStandIn.idleUntil(() -> manager.getDeviceVersion() >= 0 && manager.getDeviceMode() != null, 3000));
        // as the host does once the device has told its identity
        BravolorFatFimwareManager firmware = BravolorFatFimwareManager.getInstance(RuntimeEnvironment.getApplication());
        // Asks the server for the online firmware info, then polls isNeedUpgrade until the newer
        // version is recognised.
        firmware.checkOnlineVersionInfo(null);
        assertTrue(FatDeviceStandIn.idleUntil(firmware::isNeedUpgrade, 3000));
        // the battery is read once the link has been quiet for a while
        assertTrue(FatDeviceStandIn.idleUntil(() -> {
            // Each poll moves the main looper two seconds forward, so the quiet interval that
            // triggers the battery read passes without real waiting.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            return BravolorBlueManager.getInstance().getCurBleBatteryValue() != null;
        }, 3000));
    }

    @Test
    public void downloadsChecksSendsAndRestarts() throws Exception {
        Activity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // The current version line joins the formatted version string with the device's compile
        // time in brackets.
        assertEquals(activity.getString(R.string.cur_firmware_version, "V1.2") + " (" + MeasuringDevice.COMPILE_TIME + ")", text(activity, R.id.cur_version));
        assertEquals(activity.getString(R.string.new_firmware_version, "2.0"), text(activity, R.id.new_version));
        assertEquals("Steadier image at depth.", text(activity, R.id.log_content));

        // The upgrade button starts the download, the check, the sending and the restart, all
        // polled for up to ten seconds below.
        activity.findViewById(R.id.fua2_shengji).performClick();
        assertTrue(FatDeviceStandIn.idleUntil(() -> activity.findViewById(R.id.result_rl).getVisibility() == View.VISIBLE
                && text(activity, R.id.result_tip).equals(activity.getString(R.string.upgrade_z2_restart_note_tip)), 10000));
        assertEquals(activity.getString(R.string.upgrade_success_tip), text(activity, R.id.result_note));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.upgrade_seek)).getProgress());
        // After the restart the device reports version 20 to the manager.
        assertEquals(20, BravolorDeviceManager.getInstance().getDeviceVersion());

        // the device got the served zip: a first packet (16), then the short last one (1)
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        StringBuilder flags = new StringBuilder();
        // Only frames with message id 4277 carry firmware: the flag is collected from byte 6 and
        // the payload from byte 7 to the end is gathered.
        for (byte[] frame : device.received) {
            if (msgId(frame) == 4277) {
                flags.append(frame[6]).append(' ');
                sent.write(frame, 7, frame.length - 7);
            }
        }
        assertEquals("16 1 ", flags.toString());
        byte[] zip = Files.readAllBytes(served.toPath());
        // The zip is copied into a 512-byte zeroed buffer, since the sent payload is the served
        // bytes with the rest of those 512 bytes filled with zeros.
        byte[] padded = new byte[512];
        System.arraycopy(zip, 0, padded, 0, zip.length);
        assertArrayEquals(padded, sent.toByteArray());
        // The transfer must end with a message id 4278 frame as the last frame the device
        // received.
        assertEquals(4278, msgId(device.received.get(device.received.size() - 1)));
    }

    @Test
    public void aDownloadThatFailsItsChecksumIsNotSent() throws Exception {
        byte[] good = Files.readAllBytes(served.toPath());
        // Replacing the served zip with plain text makes the downloaded bytes fail their check.
        Files.write(served.toPath(), "not the firmware".getBytes());
        try {
            Activity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
            activity.findViewById(R.id.fua2_shengji).performClick();
            assertTrue(FatDeviceStandIn.idleUntil(() -> activity.findViewById(R.id.result_rl).getVisibility() == View.VISIBLE, 10000));
            assertEquals(activity.getString(R.string.upgrade_fail_tip), text(activity, R.id.result_note));
            assertEquals(activity.getString(R.string.upgrade_fail_reeson_4), text(activity, R.id.result_tip));
            for (byte[] frame : device.received) {
                // No firmware data frame may reach the device once the check has failed.
                assertTrue(msgId(frame) != 4277);
            }
        } finally {
            // Restores the real zip even when an assertion fails, so the other tests download
            // valid firmware.
            Files.write(served.toPath(), good);
        }
    }

    @Test
    public void aFlashTheDeviceRefusesIsTriedOnceMoreThenReported() {
        device.setFirmwareFails(true);
        Activity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        activity.findViewById(R.id.fua2_shengji).performClick();
        assertTrue(FatDeviceStandIn.idleUntil(() -> activity.findViewById(R.id.result_rl).getVisibility() == View.VISIBLE, 10000));
        assertEquals(activity.getString(R.string.upgrade_fail_reeson_3), text(activity, R.id.result_tip));
        int starts = 0;
        for (byte[] frame : device.received) {
            // A frame with id 4277 and flag 16 opens a transfer, so counting them counts attempts:
            // two means one retry after the refusal before the failure is shown.
            if (msgId(frame) == 4277 && frame[6] == 16) {
                starts++;
            }
        }
        assertEquals(2, starts);
    }

    /**
     * Example: bytes 0x01 and 0x02 give 258; the & 0xFF masks keep a negative byte such as -1 at
     * 255 instead of sign-extending it.
     */
    private static int msgId(byte[] frame) {
        return ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
