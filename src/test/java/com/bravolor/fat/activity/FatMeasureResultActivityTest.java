/*
 * Tests FatMeasureResultActivity and MuscleMeasureResultActivity against a FatDeviceStandIn that
 * setUp installs and connects before each test. sweep sets the boundary depth, starts a run and
 * streams a number of lines; shown polls the MeasureView until its position is above zero, so it
 * returns only after a first measurement. A later sendStart without frames is what the tests use
 * to have the screen save the result, and localRecords reads records stored on the phone for body
 * position "0" and one record type so saves and non-saves can be counted.
 */
package com.bravolor.fat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.device.FatDeviceStandIn;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.widget.MeasureView;
import com.bravolor.sdk.entity.FatRecord;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The measuring screens fed by the device stand-in, which streams lines with the echo boundary at
 * a chosen depth; the thickness shown is what the app computes from them.
 */
@RunWith(RobolectricTestRunner.class)
public class FatMeasureResultActivityTest {

    /**
     * Replaced before every test by setUp, so no test sees another's device.
     */
    private FatDeviceStandIn device;

    @Before
    public void setUp() {
        device = FatDeviceStandIn.install();
        device.connect();
    }

    /**
     * The depth is set before the run starts, so every streamed line has its boundary at mm.
     */
    private void sweep(float mm, int lines) {
        device.setBoundaryDepth(mm);
        device.sendStart();
        device.sendFrames(lines);
    }

    private static float shown(FatMeasureResultActivity screen) {
        MeasureView line = screen.findViewById(R.id.view_measure);
        // Position 0 means nothing measured yet; the assertion fails after 20 s.
        assertTrue(FatDeviceStandIn.idleUntil(() -> line.getPosition() > 0, 20000));
        return line.getPosition();
    }

    private static String text(FatMeasureResultActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Body position "0" is the one the screens record here; the remaining filters are left null
     * and the type is chosen by the caller.
     */
    private static List<FatRecord> localRecords(String userId, int type) {
        return FatCloudManager.getInstance().getLocalFatRecordListByUserId(userId, "0", null, null, type);
    }

    @Test
    public void measuresFatThicknessFromTheDeviceImage() {
        ProfileTestSupport.loginNewUser("+8613900000801");
        FatMeasureResultActivity screen = Robolectric.buildActivity(FatMeasureResultActivity.class).setup().get();
        sweep(10f, 150);
        assertEquals(10f, shown(screen), 0.1f);
        // A single run at 10 mm makes both extremes 10.0.
        assertEquals("Max 10.0mm", text(screen, R.id.max_tv));
        assertEquals("Min 10.0mm", text(screen, R.id.min_tv));
        // waist of a man: 10 mm lies in the standard band
        assertEquals(screen.getString(R.string.measure_suggest_standard), text(screen, R.id.show_suggest));
        // the measure-line guide shows once
        Dialog guide = ShadowDialog.getLatestDialog();
        assertNotNull(guide.findViewById(R.id.video_view));
        guide.findViewById(R.id.close).performClick();
        sweep(14f, 150);
        assertTrue(FatDeviceStandIn.idleUntil(() -> text(screen, R.id.max_tv).equals("Max 14.0mm"), 20000));
        assertEquals(guide, ShadowDialog.getLatestDialog());
    }

    @Test
    public void savesTheResultAsDraggedWithItsImage() {
        final User user = ProfileTestSupport.loginNewUser("+8613900000802");
        ActivityController<FatMeasureResultActivity> controller = Robolectric.buildActivity(FatMeasureResultActivity.class).setup();
        FatMeasureResultActivity screen = controller.get();
        sweep(10f, 150);
        float measured = shown(screen);
        // drag the measure line down: every row of the boundary moves with it
        MeasureView line = screen.findViewById(R.id.view_measure);
        // Dragging by an eighth of the view's height moves the line by an eighth of the algorithm
        // depth, e.g. with a 40 mm depth and 10 mm measured the line moves to 15 mm.
        float dy = line.getHeight() / 8f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up at the same x, 50 ms apart, form one drag of dy.
        line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100 + dy, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100 + dy, 0));
        // The depth depends on the current OCXO setting, so it is read from the manager rather
        // than fixed.
        float depth = FatConfigManager.getInstance().getAlgoDepth(BravolorDeviceManager.getInstance().getOcxo());
        float dragged = measured + depth / 8;
        assertEquals(dragged, line.getPosition(), 0.1f);
        // Locale.US keeps a dot as the decimal separator, matching the screen's text.
        assertEquals(String.format(java.util.Locale.US, "Max %.1fmm", dragged), text(screen, R.id.max_tv));

        // the next sweep saves it: image file, local record, object store, server record
        device.sendStart();
        // Saving runs in the background, so the local record count is polled until it reaches 1.
        assertTrue(FatDeviceStandIn.idleUntil(() -> localRecords(user.getUserId(), FatRecord.TYPE.FAT.value()).size() == 1, 20000));
        FatRecord local = localRecords(user.getUserId(), FatRecord.TYPE.FAT.value()).get(0);
        assertEquals(dragged, Float.parseFloat(local.getRecordValue().replace("mm", "")), 0.1f);
        // The image name ends with "_0_mm_" and the value without its unit, e.g. "_0_mm_11.3.png".
        assertTrue(new File(local.getRecordImage()).getName().endsWith("_0_mm_" + local.getRecordValue().replace("mm", "") + ".png"));
        assertTrue(new File(local.getRecordImage()).length() > 0);
        RespMsg answer = null;
        // Up to 50 queries, stopping at the first with errorcode 0, since the upload finishes
        // after the local save.
        for (int i = 0; i < 50 && (answer == null || answer.getErrorcode() != 0); i++) {
            answer = TestServer.answer(cb -> FatCloudManager.getInstance().queryRecentlyPositionFatRecord(user.getUserId(), "0", null, FatRecord.TYPE.FAT.value(), cb));
        }
        FatRecord remote = JSON.parseObject(answer.getData(), FatRecord.class);
        assertEquals(local.getRecordValue(), remote.getRecordValue());
        // The server stores the image as an object key under the Fat prefix rather than the
        // phone's file path.
        assertTrue(remote.getRecordImage().startsWith("Fat/"));
        // saved once only, also when the screen closes
        controller.pause().stop().destroy();
        FatDeviceStandIn.idleUntil(() -> false, 500);
        assertEquals(1, localRecords(user.getUserId(), FatRecord.TYPE.FAT.value()).size());
        assertFalse(screen.anrWatchDog.isAlive()); // the closed screen's watchdog has stopped
    }

    @Test
    public void musclesAreMeasuredAndRecordedAsMuscle() {
        final User user = ProfileTestSupport.loginNewUser("+8613900000803");
        FatMeasureResultActivity screen = Robolectric.buildActivity(MuscleMeasureResultActivity.class).setup().get();
        // The muscle screen shows its own comparison heading.
        assertTrue(text(screen, R.id.comparison).startsWith("Muscle thickness"));
        sweep(8f, 150);
        assertEquals(8f, shown(screen), 0.1f);
        device.sendStart();
        assertTrue(FatDeviceStandIn.idleUntil(() -> localRecords(user.getUserId(), FatRecord.TYPE.MUSCLE.value()).size() == 1, 20000));
        // The result is stored as MUSCLE only; no FAT record appears.
        assertEquals(0, localRecords(user.getUserId(), FatRecord.TYPE.FAT.value()).size());
    }

    @Test
    public void errorTextAndTipsWhenNoBoundaryIsFound() {
        final User user = ProfileTestSupport.loginNewUser("+8613900000804");
        FatMeasureResultActivity screen = Robolectric.buildActivity(FatMeasureResultActivity.class).setup().get();
        // the echo right under the probe, nothing below: no layer boundary (-2)
        sweep(0f, 150);
        // No boundary yields the error2 text, shown while the suggestion block stays hidden.
        assertTrue(FatDeviceStandIn.idleUntil(() -> text(screen, R.id.tv_value).equals(screen.getString(R.string.app_measure_resule_error2)), 20000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_value).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.suggest_lin).getVisibility());
        // each further 81 lines try again; the fourth failure in a row shows a tip
        assertEquals(View.GONE, screen.findViewById(R.id.show_operation_rl).getVisibility());
        // The first failure came from the 150-line sweep; three more tries of 81 lines each make
        // the fourth failure in a row.
        device.sendFrames(3 * 81);
        assertTrue(FatDeviceStandIn.idleUntil(() -> screen.findViewById(R.id.show_operation_rl).getVisibility() == View.VISIBLE, 20000));
        assertFalse(text(screen, R.id.operation_tip).isEmpty());
        // a failed measurement is not saved
        device.sendStart();
        // An idle wait rather than a poll, since the expected outcome is that nothing is saved.
        FatDeviceStandIn.idleUntil(() -> false, 500);
        assertEquals(0, localRecords(user.getUserId(), FatRecord.TYPE.FAT.value()).size());
    }

    @Test
    public void unusualResultCanBeIgnoredAndGuestsKeepNothing() {
        final User user = ProfileTestSupport.loginNewUser("+8613900000805");
        // Three earlier records average 20 mm: (20 + 21 + 19) / 3.
        for (String value : new String[]{"20.0mm", "21.0mm", "19.0mm"}) {
            FatRecord record = new FatRecord();
            record.setUserId(user.getUserId());
            record.setBodyPosition("0");
            record.setRecordType(FatRecord.TYPE.FAT.value());
            record.setRecordValue(value);
            record.setRecordDate("2024-01-01 10:00:00");
            FatCloudManager.getInstance().addLocalFatRecord(record);
        }
        FatMeasureResultActivity screen = Robolectric.buildActivity(FatMeasureResultActivity.class).setup().get();
        sweep(10f, 150);
        shown(screen);
        // 10 mm against an average of 20 mm: the warning; "ignore" drops the result
        Dialog warning = null;
        // Keeps the last shown dialog that has a left button, which leaves out dialogs without one
        // such as the guide.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.dialog_btn_left) != null) {
                warning = d;
            }
        }
        assertNotNull(warning);
        TextView ignore = warning.findViewById(R.id.dialog_btn_left);
        assertEquals(screen.getString(R.string.ignore), ignore.getText().toString());
        ignore.performClick();
        device.sendStart();
        FatDeviceStandIn.idleUntil(() -> false, 500);
        // Still three records: the ignored result was not saved.
        assertEquals(3, localRecords(user.getUserId(), FatRecord.TYPE.FAT.value()).size());

        // a guest measures but keeps nothing
        FatConfigManager.getInstance().setCurLoginUser(null);
        FatConfigManager.getInstance().setFangkeMode(true);
        String[] files = new File(Constant.APP_DIR_PATH + "/data").list();
        device.sendFrames(150);
        // The max view becomes visible only once a measurement is shown, proving the guest still
        // measures.
        assertTrue(FatDeviceStandIn.idleUntil(() -> screen.findViewById(R.id.max_tv).getVisibility() == View.VISIBLE, 20000));
        device.sendStart();
        FatDeviceStandIn.idleUntil(() -> false, 500);
        assertEquals(files == null ? 0 : files.length, new File(Constant.APP_DIR_PATH + "/data").list() == null ? 0
                : new File(Constant.APP_DIR_PATH + "/data").list().length);
    }

    @Test
    public void sharesTheResultScreen() {
        // Guest mode needs no logged-in user for this screen.
        FatConfigManager.getInstance().setFangkeMode(true);
        FatMeasureResultActivity screen = Robolectric.buildActivity(FatMeasureResultActivity.class).setup().get();
        sweep(10f, 150);
        shown(screen);
        // Registering this package with the shadow package manager makes one share target count as
        // installed while the other does not.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(screen.getPackageManager()).installPackage(facebook);
        screen.findViewById(R.id.share_measure).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        // not installed: stays open
        share.findViewById(R.id.share_twitter).performClick();
        assertEquals(screen.getString(R.string.app_common_no_install), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isShowing());
        share.findViewById(R.id.share_facebook).performClick();
        assertFalse(share.isShowing());
        assertTrue(FatDeviceStandIn.idleUntil(() -> screen.getString(R.string.ssdk_oks_share_completed).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
