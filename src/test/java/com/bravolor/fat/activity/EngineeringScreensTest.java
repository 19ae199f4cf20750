/*
 * Drives MainActivity, TestActivity and MeasureResultActivity through Robolectric against
 * FatDeviceStandIn and checks toasts, text views and the messages the device manager delivers.
 * usbDevice installs FatDeviceStandIn, optionally plugs USB, selects device code 0 and registers a
 * listener that appends each DeviceMsg to the shared messages list, which hasMessage scans later.
 * Device replies arrive asynchronously, so most checks poll with FatDeviceStandIn.idleUntil and a
 * timeout instead of asserting right after a click. click finds buttons by their visible text
 * through FeedBackTest.withText, and toast turns a missing toast into an empty string so
 * predicates never see null.
 */
package com.bravolor.fat.activity;

import static com.bravolor.fat.activity.FeedBackTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.device.FatDeviceStandIn;
import com.bravolor.fat.entity.DeviceMsg;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.test.TestActivity;
import com.bravolor.fat.utils.BitmapUtil;
import com.bravolor.fat.widget.MeasureView;
import com.bravolor.sdk.entity.FatRecord;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubdevice.MeasuringDevice;

/**
 * The engineering screens and the older result screen, against the device stand-ins: the Z1 over
 * USB (FTDI stand-in) and the Z2 over BLE (GATT stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineeringScreensTest {

    /**
     * Copy-on-write, so hasMessage iterates over a snapshot and cannot fail with
     * ConcurrentModificationException if the listener appends during a scan.
     */
    private final List<DeviceMsg> messages = new CopyOnWriteArrayList<>();

    /**
     * FatDeviceStandIn is installed before the optional USB plug. Only onMessage records anything;
     * connect and disconnect callbacks are ignored. The manager is returned unconnected, and each
     * test connects it through a screen or connectDevice.
     */
    private BravolorDeviceManager usbDevice(boolean plugged) {
        FatDeviceStandIn.install();
        if (plugged) {
            FatDeviceStandIn.plugUsb();
        }
        BravolorDeviceManager manager = BravolorDeviceManager.getInstance();
        // Code 0 is the USB path: the spinner check below switches to 0 for Z1 over USB, and
        // testScreenOverBle uses 1 for BLE.
        manager.setCurDeviceCode(0);
        manager.registerDeviceInterface(new BravolorDeviceManager.DeviceInterface() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected(int code, String msg) {
            }

            @Override
            public void onMessage(DeviceMsg msg) {
                messages.add(msg);
            }
        });
        return manager;
    }

    @Test
    public void mainScreenDrivesTheDeviceOverUsb() {
        BravolorDeviceManager manager = usbDevice(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Connecting over USB completes within the click, so isConnect is asserted at once without
        // polling.
        click(activity, "Start");
        assertTrue(manager.isConnect());
        assertEquals("已经连接", ShadowToast.getTextOfLatestToast());
        click(activity, "c0 depth");
        // Command answers come back asynchronously; startsWith accepts whatever ResultMsg text
        // follows the prefix.
        assertTrue(FatDeviceStandIn.idleUntil(() -> toast().startsWith("设置成功ResultMsg"), 3000));
        click(activity, "Version");
        // The version reply must carry MeasuringDevice.VERSION, which ties the answer to the
        // device FatDeviceStandIn installed.
        assertTrue(FatDeviceStandIn.idleUntil(() -> toast().contains("version=" + MeasuringDevice.VERSION), 3000));

        // every 150 lines the screen measures the collected image: the boundary lies 10 mm deep
        TextView tv = activity.findViewById(R.id.tv);
        // thickness gives 0 until the text holds a value, so waiting for more than 1 waits for the
        // first real measurement, with 20 s for the lines to stream.
        assertTrue(FatDeviceStandIn.idleUntil(() -> thickness(tv) > 1, 20000));
        assertEquals(FT_Device.BOUNDARY_MM, thickness(tv), 0.5f);

        // the FPGA image goes out in 256-byte packets; the device reports success (2)
        click(activity, "FPGA 1");
        // Success here means a stored DeviceMsg with id 4277 and error 2, as the comment above
        // states.
        assertTrue(FatDeviceStandIn.idleUntil(() -> hasMessage(4277, 2), 3000));
        click(activity, "Save");
        // The expected text is built from the buffered line count at assertion time, followed by
        // "===".
        assertEquals(BitmapUtil.getmLinkedList().size() + "===", toast());

        // The OCXO button toggles: after one click its label reads 16M and the manager reports 16.
        click(activity, "32M");
        assertEquals("16M", ((Button) activity.findViewById(R.id.btn_ocxo)).getText().toString());
        assertEquals(16, manager.getOcxo());

        // After Stop the manager is disconnected, yet switching FIFO still reports true.
        click(activity, "Stop");
        assertFalse(manager.isConnect());
        click(activity, "FIFO");
        assertEquals("切换成功------true", toast());
    }

    @Test
    public void mainScreenWithoutUsbDevice() {
        BravolorDeviceManager manager = usbDevice(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With nothing plugged, Start leaves the manager disconnected and a command fails without
        // a device.
        click(activity, "Start");
        assertFalse(manager.isConnect());
        assertEquals("已经断开", toast());
        click(activity, "c0 depth");
        assertEquals("设置失败", toast());
    }

    @Test
    public void testScreenOverBleWithTheFurtherCommands() {
        FatDeviceStandIn device = FatDeviceStandIn.install();
        BravolorDeviceManager manager = BravolorDeviceManager.getInstance();
        // Code 1 selects BLE; TestActivity connects as soon as it is created.
        manager.setCurDeviceCode(1);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        // the screen connects at once: no device known yet, so it scans and lists what it finds
        device.advertise();
        assertTrue(FatDeviceStandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        // The picker lists scan results; item 0 is the device just advertised.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(0);
        assertTrue(FatDeviceStandIn.idleUntil(manager::isConnect, 3000));
        assertTrue(FatDeviceStandIn.idleUntil(() -> (FatDeviceStandIn.NAME + "设备连接成功").equals(toast()), 3000));

        TextView tv = activity.findViewById(R.id.tv);
        click(activity, "c6 TGC");
        assertTrue(FatDeviceStandIn.idleUntil(() -> toast().startsWith("设置成功ResultMsg"), 3000));
        // an empty number field fails before anything is sent
        click(activity, "c9 tx wave");
        assertEquals("设置失败", toast());
        // Clearing the latest toast makes the next equality check pass only on a toast raised by
        // the ce click, not on the one left over from c9.
        ShadowToast.reset();
        click(activity, "ce sample length");
        assertEquals("设置失败", toast());
        // d1 sends its 8 ADC words one after the other, each on the answer to the one before
        int before = device.received.size();
        click(activity, "d1 ADC");
        assertTrue(FatDeviceStandIn.idleUntil(() -> device.received.size() - before == 8, 10000));
        assertTrue(tv.getText().toString().startsWith("DeviceMsg"));

        device.sendStart();
        device.sendFrames(3);
        // The speed view gets a size ending in " KB" once the three frames are counted.
        assertTrue(FatDeviceStandIn.idleUntil(() -> ((TextView) activity.findViewById(R.id.speed)).getText().toString().endsWith(" KB"), 3000));

        // the type spinner: Z1 (USB) with no USB device attached, a command fails
        Spinner type = activity.findViewById(R.id.switch_device);
        type.setSelection(0);
        // The device switch from the spinner is applied asynchronously, so the code is polled.
        assertTrue(FatDeviceStandIn.idleUntil(() -> manager.getCurDeviceCode() == 0, 3000));
        click(activity, "c6 TGC");
        assertTrue(FatDeviceStandIn.idleUntil(() -> "设置失败".equals(toast()), 3000));
    }

    @Test
    public void mainScreenEndsFirmwareOfWholePacketsAndSaysWhenTheDeviceWontOpen() throws Exception {
        usbDevice(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Start");
        // two full packets, the second one the last: the device reports success (2)
        activity.sendFirmwareAsset(firmware(activity, 512), "fpga-512.bin");
        assertTrue(FatDeviceStandIn.idleUntil(() -> hasMessage(4277, 2), 3000));

        // Revoking the permission after the firmware was sent makes the next open of the device
        // fail on FIFO.
        withoutUsbPermission(activity);
        click(activity, "FIFO");
        assertEquals("设备未获取到，请重新开打", toast());
    }

    @Test
    public void testScreenEndsFirmwareOfWholePacketsAndSaysWhenTheDeviceWontOpen() throws Exception {
        usbDevice(true);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // With code 0 and USB plugged, TestActivity connects on creation without a Start click.
        assertTrue(BravolorDeviceManager.getInstance().isConnect());
        activity.sendFirmwareAsset(firmware(activity, 512), "fpga-512.bin");
        assertTrue(FatDeviceStandIn.idleUntil(() -> hasMessage(4277, 2), 3000));

        withoutUsbPermission(activity);
        click(activity, "FIFO");
        assertEquals("设备未获取到，请重新开打", toast());
    }

    @Test
    public void packedLinesAtAFasterBleRateArriveWhole() {
        FatDeviceStandIn device = FatDeviceStandIn.install();
        device.connect();
        BravolorDeviceManager manager = BravolorDeviceManager.getInstance();
        // The level changes only after the device answers, so getBlueSpeedRateLeve is polled for
        // 1.
        manager.setDeviceTxDataRate(1, null);
        assertTrue(FatDeviceStandIn.idleUntil(() -> manager.getBlueSpeedRateLeve() == 1, 3000));
        // the line's 480 bytes (three notifications) are read as 960 samples of 4 bits; each
        // byte of the stand-in's lines is 25 or more, so every first sample of a pair is too
        device.sendStart();
        assertTrue(FatDeviceStandIn.idleUntil(() -> BitmapUtil.getmLinkedList().size() == 1, 3000));
        byte[] line = BitmapUtil.getmLinkedList().get(0);
        // Each packed byte is unpacked into two samples, so a line holds twice
        // MeasuringDevice.LINE values.
        assertEquals(2 * MeasuringDevice.LINE, line.length);
        for (int i = 0; i < line.length; i += 2) {
            assertTrue("sample " + i, line[i] != 0);
        }
    }

    /** The context's assets with fpga-&lt;size&gt;.bin added: bytes 1, 2, 3, ... */
    private static Context firmware(Context context, int size) throws Exception {
        // A temporary zip with one entry, assets/fpga-<size>.bin; zip.write(int) keeps the low 8
        // bits, so content wraps after 255 (the 256th byte is 0). Adding its path to the context's
        // AssetManager makes the entry readable as an asset named fpga-<size>.bin, and the same
        // context is returned for passing to sendFirmwareAsset.
        File apk = File.createTempFile("firmware", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/fpga-" + size + ".bin"));
            for (int i = 1; i <= size; i++) {
                zip.write(i);
            }
        }
        context.getAssets().addAssetPath(apk.getPath());
        return context;
    }

    private static void withoutUsbPermission(Context context) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // iterator().next() throws NoSuchElementException when no USB device is listed, so a
        // device must be plugged before this is called.
        shadowOf(usb).revokePermission(usb.getDeviceList().values().iterator().next(), context.getPackageName());
    }

    @Test
    public void olderResultScreenMeasuresAndKeepsTheRecord() {
        TestServer.start();
        User user = new User();
        // A unique user id keeps records left by other tests out of the lookups below.
        String userId = "engineering-" + System.nanoTime();
        user.setUserId(userId);
        FatConfigManager.getInstance().setCurLoginUser(user);
        BravolorDeviceManager manager = usbDevice(true);
        manager.connectDevice();
        assertTrue(manager.isConnect());
        String[] stored = new File(TestServer.dataDir(), "objects/Fat").list();
        // list() returns null when the directory does not exist yet; that counts as 0 so the later
        // check only sees new images.
        int imagesBefore = stored == null ? 0 : stored.length;
        MeasureResultActivity activity = Robolectric.buildActivity(MeasureResultActivity.class).setup().get();

        // after 200 lines the screen measures; a result ends the run and is kept, its image uploaded
        MeasureView line = activity.findViewById(R.id.view_measure);
        // Position stays 0 until the first measurement; polling for more than 1 waits for it.
        assertTrue(FatDeviceStandIn.idleUntil(() -> line.getPosition() > 1, 30000));
        assertEquals(FT_Device.BOUNDARY_MM, line.getPosition(), 0.5f);
        // the record is kept once its image is in the store
        File images = new File(TestServer.dataDir(), "objects/Fat");
        assertTrue(FatDeviceStandIn.idleUntil(() -> images.list() != null && images.list().length > imagesBefore, 10000));
        List<FatRecord> records = new ArrayList<>();
        // The list stays empty until the call that first returns records, so when polling stops it
        // holds exactly that call's results.
        assertTrue(FatDeviceStandIn.idleUntil(() -> {
            records.addAll(FatCloudManager.getInstance().getLocalFatRecordListByUserId(userId, "0", null, null, null));
            return !records.isEmpty();
        }, 30000));
        String value = records.get(0).getRecordValue();
        // The value ends in a two-character unit, so "10.0mm" parses as 10.0; isLocalCache false
        // means it reached the server.
        assertEquals(FT_Device.BOUNDARY_MM, Float.parseFloat(value.substring(0, value.length() - 2)), 0.5f);
        assertFalse(records.get(0).isLocalCache());

        // the device goes away
        manager.disConnectDevice();
        // Disconnecting reaches the still-open screen, which replaces its value with the
        // disconnect text.
        assertEquals(activity.getString(R.string.app_measure_resule_device_disconnect),
                ((TextView) activity.findViewById(R.id.tv_value)).getText().toString());

        // a sweep with no layer boundary (the echo right under the probe) shows its error
        FatDeviceStandIn ble = FatDeviceStandIn.install();
        ble.connect();
        ble.setBoundaryDepth(0f);
        ble.sendStart();
        ble.sendFrames(200);
        // One second of main looper time lets the 15 ms line check run many times over the 200
        // frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen looks at the lines every 15 ms
        TextView error = activity.findViewById(R.id.tv_value);
        assertTrue(FatDeviceStandIn.idleUntil(() -> activity.getString(R.string.app_measure_resule_error2).equals(error.getText().toString()), 20000));
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    /**
     * Linear scan over every DeviceMsg the listener stored; both id and error must match.
     */
    private boolean hasMessage(int id, int error) {
        for (DeviceMsg m : messages) {
            if (m.getMsgId() == id && m.getError() == error) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps no toast yet to "" so callers can use startsWith and contains.
     */
    private static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text;
    }

    /** The value of "当前测量的值为：X mm", 0 before any. */
    private static float thickness(TextView tv) {
        String text = tv.getText().toString();
        int start = text.indexOf('：');
        return start < 0 ? 0 : Float.parseFloat(text.substring(start + 1, text.indexOf(" mm")));
    }

    /**
     * The label is the assertion message, so a missing button fails naming its text.
     */
    private static void click(Activity activity, String text) {
        View button = withText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
    }
}
