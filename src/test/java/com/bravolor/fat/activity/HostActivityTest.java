/*
 * Drives HostActivity under Robolectric against TestServer and a FatDeviceStandIn device that
 * setUp installs fresh before each test. Each test builds the activity with startHost and then
 * runs the main looper so posted work, scans and timers happen before it checks views, dialogs,
 * toasts and started intents. The looper is run with idle, with idleFor, or with
 * FatDeviceStandIn.idleUntil, which polls a condition. Dialogs are found among ShadowDialog's
 * shown dialogs, either by a view id they contain or by the text of their dialog_message view.
 * Tests that rewrite JSON files in TestServer.dataDir() restore the saved bytes in a finally
 * block, so later tests see the published data again.
 */
package com.bravolor.fat.activity;

import static com.bravolor.fat.activity.LaunchAndLoginTest.assertExits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.device.FatDeviceStandIn;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.module.settings.ui.SettingActivity;
import com.bravolor.fat.utils.DownLoadUtils;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.widget.MeasureView;
import com.bravolor.sdk.entity.FatRecord;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubdevice.MeasuringDevice;

/**
 * The main screen, with the device stand-in and the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {

    /**
     * Replaced in setUp before every test; tests use it to advertise, connect, disconnect and send
     * START or measuring frames.
     */
    private FatDeviceStandIn device;

    @Before
    public void setUp() {
        // The server is started before the device is installed and before any activity is built,
        // so requests made at start-up reach it.
        TestServer.start();
        device = FatDeviceStandIn.install();
    }

    /**
     * Runs only main-looper tasks that are due now; delayed tasks need idleFor to move the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start and resume; the idle that follows runs
     * whatever those steps posted, such as the first scan.
     */
    private static HostActivity startHost() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        idle();
        return host;
    }

    private static User logIn() {
        User user = new User();
        user.setUserId("host-user");
        user.setUserName("13900000042");
        FatConfigManager.getInstance().setCurLoginUser(user);
        return user;
    }

    /**
     * Returns the first dialog that is showing and holds viewId, or null. The shown list can keep
     * dialogs that were shown earlier and have since closed, which is why isShowing is checked.
     */
    private static Dialog shownDialog(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Matches the whole dialog_message text exactly; a null result lets callers assert that a
     * prompt is absent.
     */
    private static Dialog messageDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.dialog_message);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so successive calls see successive
     * starts; null means nothing was started or the intent named no component.
     */
    private static String startedClass(HostActivity host) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void guestIsAskedToLogInOnCurveAndMyTabsAndBackTwiceLeaves() throws InterruptedException {
        HostActivity host = startHost();
        ViewPager pager = host.findViewById(R.id.fragment_vp);

        // As a guest, the curve tab does not open its page; it shows the login_disable prompt
        // instead.
        host.findViewById(R.id.tab_curve).performClick();
        idle();
        Dialog login = messageDialog(host.getString(R.string.login_disable));
        assertNotNull(login);
        login.findViewById(R.id.dialog_btn_left).performClick(); // later: back to measuring
        // The left button closes the prompt and the pager stays on page 0, the measuring page.
        assertEquals(0, pager.getCurrentItem());

        host.findViewById(R.id.tab_my).performClick();
        idle();
        // On the my tab, the right button of the same prompt starts LoginActivity.
        messageDialog(host.getString(R.string.login_disable)).findViewById(R.id.dialog_btn_right).performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(host));

        // back: a toast; a second press after 2 s: the toast again; within 2 s: the app ends
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A fresh host, so the back-press window starts with no earlier press.
        host = startHost();
        host.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(host.getString(R.string.app_main_double_click_out), ShadowToast.getTextOfLatestToast());
        // This is real time, not looper time. 2.1 s is past the 2 s window, so the next press
        // counts as a first press again.
        Thread.sleep(2100);
        // Clears the first toast, so the next assertion cannot pass on it.
        ShadowToast.reset();
        host.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(host.getString(R.string.app_main_double_click_out), ShadowToast.getTextOfLatestToast());
        assertFalse(host.isFinishing());
        // host was reassigned above, so the lambda needs this effectively final copy.
        HostActivity last = host;
        // The third press comes at once, within 2 s of the second, so it must reach
        // System.exit(0).
        assertExits("the second back press ends the app", () -> last.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(host.isFinishing());
    }

    @Test
    public void pickerConnectsTheFoundDeviceAndTheMeasureTabFollowsTheLink() {
        HostActivity host = startHost();
        TextView state = host.findViewById(R.id.tv_device_state);
        assertEquals(host.getString(R.string.host_measure_disconnected), state.getText().toString());

        // the measure tab scans; 3 s after the last find the picker lists the device
        device.advertise();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog picker = shownDialog(R.id.device_list);
        ListView list = picker.findViewById(R.id.device_list);
        // One advertised device gives exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        // Pressing connect closes the picker before the link is made.
        picker.findViewById(R.id.connect_blue).performClick();
        assertFalse(picker.isShowing());

        // Two seconds of looper time let delayed connection work run; idleUntil then polls up to
        // 3000 ms for the manager to report a link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(FatDeviceStandIn.idleUntil(BravolorDeviceManager.getInstance()::isConnect, 3000));
        assertEquals(host.getString(R.string.host_measure_connected), state.getText().toString());
        // Checked over every dialog ever shown: no ProgressDialog may still be showing once the
        // link is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing()); // "connecting" closed
        }

        // the device is switched off
        device.disconnect();
        // After the device drops the link, the state label must return to the disconnected text.
        assertTrue(FatDeviceStandIn.idleUntil(() -> !BravolorDeviceManager.getInstance().isConnect(), 3000));
        assertEquals(host.getString(R.string.host_measure_disconnected), state.getText().toString());
    }

    @Test
    public void bluetoothSwitchedOffWhileScanningScansAgainWhenBackOn() {
        HostActivity host = startHost();
        BravolorBlueManager blue = BravolorBlueManager.getInstance();
        // The activity starts a Bluetooth scan while it is being built.
        assertTrue(blue.isBlueScanning());
        // Bluetooth off, and no BLE scanning kept on without it: the phone offers no scanner
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        // The broadcast is delivered on the main looper, so idle must run before the scan state
        // changes.
        host.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertFalse(blue.isBlueScanning());

        // The adapter is enabled before STATE_ON is sent, so scanning can start again.
        shadowOf(adapter).setEnabled(true);
        host.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(blue.isBlueScanning());
        device.advertise();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Scanning works again: an advertised device reaches the picker after the 3 s quiet
        // period.
        assertEquals(1, ((ListView) shownDialog(R.id.device_list).findViewById(R.id.device_list)).getAdapter().getCount());
    }

    @Test
    public void usbDeviceConnectsWhenPluggedIn() {
        // Set before the activity is built, so its creation already sees this device code; with
        // it, btn_connect links the device plugged in through plugUsb.
        BravolorDeviceManager.getInstance().setCurDeviceCode(0);
        HostActivity host = startHost();
        TextView state = host.findViewById(R.id.tv_device_state);
        // nothing plugged in
        assertEquals(host.getString(R.string.host_measure_disconnected), state.getText().toString());

        FatDeviceStandIn.plugUsb();
        host.findViewById(R.id.btn_connect).performClick();
        assertTrue(FatDeviceStandIn.idleUntil(BravolorDeviceManager.getInstance()::isConnect, 3000));
        assertEquals(host.getString(R.string.host_measure_connected), state.getText().toString());
        // Drops the link so the shared manager does not stay connected into later tests.
        BravolorDeviceManager.getInstance().disConnectDevice();
    }

    @Test
    public void startOffersUpdateOtgAndVideoAndReportsUsageWithoutLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        logIn();
        BravolorDeviceManager.getInstance().setCurDeviceCode(0);
        // a vivo phone with USB host, its settings app has an OTG screen
        ShadowBuild.setManufacturer("vivo");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // The settings package is given an OtgSettingsActivity entry; the OTG prompt must be able
        // to start that exact component.
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        ActivityInfo otg = new ActivityInfo();
        otg.packageName = settings.packageName;
        otg.name = "com.android.settings.OtgSettingsActivity";
        settings.activities = new ActivityInfo[]{otg};
        shadowOf(app.getPackageManager()).installPackage(settings);
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);
        // Clears DownLoadUtils' static instance, so the download code builds a new one in this
        // test rather than reusing one from an earlier test.
        ReflectionHelpers.setStaticField(DownLoadUtils.class, "instance", null);
        // the server publishes a newer app
        File apps = new File(TestServer.dataDir(), "apps.json");
        // The published bytes are kept so the finally block can put them back.
        byte[] published = Files.readAllBytes(apps.toPath());
        Files.write(apps.toPath(), ("[{\"packageName\": \"com.bravolor.fat\", \"appType\": \"android\", \"versionCode\": 2,"
                + " \"appVersion\": \"2.0\", \"upgradeLog\": \"Faster.\", \"downAppUrl\": \"app/fat-1.0.apk\"}]").getBytes(StandardCharsets.UTF_8));
        try {
            HostActivity host = startHost();

            // The OTG prompt comes first; its right button starts the settings OTG screen.
            messageDialog(host.getString(R.string.otg_setting_tip)).findViewById(R.id.dialog_btn_right).performClick();
            assertEquals("com.android.settings.OtgSettingsActivity", startedClass(host));

            Dialog video = shownDialog(R.id.now_open);
            video.findViewById(R.id.now_open).performClick();
            Intent view = shadowOf(host).getNextStartedActivity();
            assertEquals("video/*", view.getType());
            assertFalse(SPUtil.getBoolean(host, "is_first_open_box", true));

            // The app update prompt is found by its upgradeLog text, "Faster.". It comes after a
            // server answer, so it is polled for up to 5 s.
            assertTrue(FatDeviceStandIn.idleUntil(() -> messageDialog("Faster.") != null, 5000));
            messageDialog("Faster.").findViewById(R.id.dialog_btn_right).performClick();
            DownloadManager downloads1 = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
            // Accepting the update queues exactly one DownloadManager request.
            assertEquals(1, shadowOf(downloads1).getRequestCount());

            // no location fix: the statistics go without one
            assertTrue(FatDeviceStandIn.idleUntil(() -> SPUtil.getLong(host, "login_time", 0) > 0, 5000));
            // This string is what the app stores under "location" when no fix is available.
            assertEquals("定位失败", SPUtil.getString(host, "location", null));
            String report = new String(Files.readAllBytes(new File(TestServer.dataDir(), "add_statistics.log").toPath()), StandardCharsets.UTF_8);
            // Takes the last line of the log. trim drops the trailing newline, and
            // lastIndexOf('\n') + 1 points to the start of the last line; with only one line, -1 +
            // 1 gives 0. For "a\nb\n", the trimmed text is "a\nb", the index is 1, and the
            // substring starts at 2.
            String line = report.substring(report.trim().lastIndexOf('\n') + 1);
            assertTrue(line.contains("host-user"));
            // The usage report must carry the user id but no loginLocation field.
            assertFalse(line.contains("loginLocation"));
            // the device report goes with it
            assertTrue(FatDeviceStandIn.idleUntil(() -> new File(TestServer.dataDir(), "add_device.log").isFile(), 3000));
            assertTrue(new String(Files.readAllBytes(new File(TestServer.dataDir(), "add_device.log").toPath()), StandardCharsets.UTF_8).contains("host-user"));
        } finally {
            // Restored even when an assertion fails, because other tests read apps.json.
            Files.write(apps.toPath(), published);
        }
    }

    @Test
    public void deviceIdentityBringsTheFirmwarePrompt() {
        HostActivity host = startHost();
        device.connect();
        // version 12 on the device, 20 on the server: the prompt leads to the upgrade
        assertTrue(FatDeviceStandIn.idleUntil(() -> messageDialog(host.getString(R.string.app_main_dialog_fimware_update_message)) != null, 5000));
        // The right button of the firmware prompt starts UpgradeActivity.
        messageDialog(host.getString(R.string.app_main_dialog_fimware_update_message)).findViewById(R.id.dialog_btn_right).performClick();
        assertEquals(UpgradeActivity.class.getName(), startedClass(host));
        // a lost link takes the prompt away
        FatDeviceStandIn.idleUntil(() -> messageDialog(host.getString(R.string.app_main_dialog_fimware_update_message)) != null, 3000);
        device.disconnect();
        assertTrue(FatDeviceStandIn.idleUntil(() -> messageDialog(host.getString(R.string.app_main_dialog_fimware_update_message)) == null, 3000));
    }

    @Test
    public void aDeviceWithThePublishedFirmwareGetsNoPrompt() throws Exception {
        File firmware = new File(TestServer.dataDir(), "firmware.json");
        byte[] published = Files.readAllBytes(firmware.toPath());
        // replace only matches the exact text "\"versionCode\": 20"; if the spacing differs, the
        // file is written back unchanged.
        Files.write(firmware.toPath(), new String(published, StandardCharsets.UTF_8)
                .replace("\"versionCode\": 20", "\"versionCode\": " + MeasuringDevice.VERSION).getBytes(StandardCharsets.UTF_8));
        try {
            HostActivity host = startHost();
            device.connect();
            // Waits until both the version and the mode have been read from the device, which is
            // when a prompt would be decided.
            assertTrue(FatDeviceStandIn.idleUntil(() -> BravolorDeviceManager.getInstance().getDeviceVersion() == MeasuringDevice.VERSION
                    && BravolorDeviceManager.getInstance().getDeviceMode() != null, 3000));
            // A condition that never holds makes idleUntil simply run the looper for about 1 s,
            // giving a late prompt time to appear.
            FatDeviceStandIn.idleUntil(() -> false, 1000);
            assertNull(messageDialog(host.getString(R.string.app_main_dialog_fimware_update_message)));
        } finally {
            Files.write(firmware.toPath(), published);
        }
    }

    @Test
    public void myTabLeadsToTheUsersScreens() {
        // Logging in before the host is built keeps the login_disable prompt away from the my tab.
        User user = logIn();
        HostActivity host = startHost();
        host.findViewById(R.id.tab_my).performClick();
        idle();
        assertNull(messageDialog(host.getString(R.string.login_disable)));
        // no nickname: the account name stands for the user
        assertEquals(user.getUserName(), ((TextView) host.findViewById(R.id.tv_name)).getText().toString());
        // rows and screens are parallel arrays: the row at index i must start the screen at index
        // i.
        int[] rows = {R.id.rl_person, R.id.rl_member, R.id.rl_teaching, R.id.rl_feedback, R.id.rl_device, R.id.rl_setting};
        Class<?>[] screens = {PersonCenterActivity.class, MemberManagerActivity.class, TeachingListActivity.class,
                FeedBackActivity.class, DeviceInfoActivity.class, SettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            host.findViewById(rows[i]).performClick();
            // startedClass removes each intent from the queue, so each click is checked only
            // against its own start.
            assertEquals(screens[i].getName(), startedClass(host));
        }
    }

    @Test
    public void startFromTheDeviceOpensTheResultScreenOfTheMode() {
        HostActivity host = startHost();
        device.connect();
        // Drops intents queued during start-up, so the null check below sees only what the frames
        // caused.
        shadowOf(host).clearNextStartedActivities();
        // lines without a START open nothing
        device.sendFrames(3);
        idle();
        // A non-null bitmap message shows that the frames arrived and were handled, which makes
        // the later null check meaningful.
        assertTrue(FatDeviceStandIn.idleUntil(() -> BravolorDeviceManager.getInstance().getBitmapMsg() != null, 2000));
        assertNull(startedClass(host));

        device.sendStart();
        // peek leaves the intent in the queue, so startedClass can then take it and read its
        // class.
        assertTrue(FatDeviceStandIn.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null, 2000));
        assertEquals(FatMeasureResultActivity.class.getName(), startedClass(host));

        // muscle chosen on the measure tab, on the arm
        host.findViewById(R.id.rb_muscle).performClick();
        RadioGroup parts = host.findViewById(R.id.rg_body_part);
        // The third radio button (index 2) sets the body position index to 2.
        parts.getChildAt(2).performClick();
        assertEquals(2, FatConfigManager.getInstance().getCurBodyPositionIndex());
        device.sendStart();
        assertTrue(FatDeviceStandIn.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null, 2000));
        assertEquals(MuscleMeasureResultActivity.class.getName(), startedClass(host));
    }

    @Test
    public void aSecondSweepShowsOnTheOpenResultScreenAndBothAreSaved() {
        User user = ProfileTestSupport.loginNewUser("+8613900000806");
        HostActivity host = startHost();
        device.connect();
        shadowOf(host).clearNextStartedActivities();
        // Null until the first sweep; after that it holds the result screen that is on top.
        ActivityController<FatMeasureResultActivity> visible = null;
        // Two sweeps with boundaries at 10 and 12 mm; each must show on the result screen and be
        // saved.
        for (float mm : new float[]{10f, 12f}) {
            device.setBoundaryDepth(mm);
            device.sendStart();
            assertTrue(FatDeviceStandIn.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null, 2000));
            Intent intent = shadowOf(host).getNextStartedActivity();
            // as Android starts it: a singleTop screen on top takes the intent, else a new one opens on top
            if (visible != null && host.getPackageManager().resolveActivity(intent, 0).activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                visible.newIntent(intent);
            } else {
                visible = Robolectric.buildActivity(FatMeasureResultActivity.class, intent).setup();
            }
            // 150 frames are sent; the marker must settle within 0.1 mm of the boundary depth,
            // polled for up to 20 s.
            device.sendFrames(150);
            MeasureView line = visible.get().findViewById(R.id.view_measure);
            assertTrue(FatDeviceStandIn.idleUntil(() -> Math.abs(line.getPosition() - mm) < 0.1f, 20000));
        }
        // The screen is taken through pause, stop and destroy before the saved records are
        // awaited.
        visible.pause().stop().destroy();
        assertTrue(FatDeviceStandIn.idleUntil(() -> FatCloudManager.getInstance().getLocalFatRecordListByUserId(user.getUserId(), "0", null, null, FatRecord.TYPE.FAT.value()).size() == 2, 20000));
        assertEquals(Arrays.asList(10, 12), millimetres(FatCloudManager.getInstance().getLocalFatRecordListByUserId(user.getUserId(), "0", null, null, FatRecord.TYPE.FAT.value())));
        // A one-element array lets the lambda keep the last answer for the assertion below.
        String[] uploaded = new String[1];
        // The query is repeated until the server returns data holding two records.
        TestServer.waitFor(() -> (uploaded[0] = TestServer.answer(cb -> FatCloudManager.getInstance().queryFatRecord(user.getUserId(), "0", null, null, 1, 15, FatRecord.TYPE.FAT.value(), cb)).getData()) != null
                && JSON.parseArray(uploaded[0]).size() == 2);
        assertEquals(Arrays.asList(10, 12), millimetres(JSON.parseArray(uploaded[0], FatRecord.class)));
    }

    /** The records' values ("10.01mm") rounded to whole millimetres, in order. */
    private static List<Integer> millimetres(List<FatRecord> records) {
        List<Integer> values = new ArrayList<>();
        for (FatRecord record : records) {
            // For example, "10.01mm" becomes "10.01", then 10.01f, then 10.
            values.add(Math.round(Float.parseFloat(record.getRecordValue().replace("mm", ""))));
        }
        // Sorting makes the result ascending, whatever order the records came in, so the lists can
        // be compared directly.
        Collections.sort(values);
        return values;
    }
}
