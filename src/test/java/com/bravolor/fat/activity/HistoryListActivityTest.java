/*
 * Tests HistoryListActivity for body position "0" against TestServer, mixing records uploaded
 * through MainCurveFragmentTest.upload with records stored only on the phone by keptOnPhone. setUp
 * starts the server and logs in a user with a unique id, so each test sees only its own records.
 * open builds the screen with the body key, and rows reads the adapter's list, which tests poll
 * with waitFor since pages load asynchronously. pull drags the refresh view: a negative dy at the
 * list's end loads the next page, a positive one at its top reloads page one. confirm presses the
 * right button of the newest dialog after an upload or delete.
 */
package com.bravolor.fat.activity;

import static com.bravolor.TestServer.answer;
import static com.bravolor.TestServer.waitFor;
import static com.bravolor.fat.fragment.MainCurveFragmentTest.offline;
import static com.bravolor.fat.fragment.MainCurveFragmentTest.record;
import static com.bravolor.fat.fragment.MainCurveFragmentTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.adapt.HistoryListAdapter;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.sdk.entity.FatRecord;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The record list of one body part: pages from the replacement server with the records kept only
 * on the phone, the type filter, uploading, deleting and opening a record.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {

    private String userId;

    @Before
    public void setUp() {
        TestServer.start();
        userId = "history-" + System.nanoTime();
        User user = new User();
        user.setUserId(userId);
        FatConfigManager.getInstance().setCurLoginUser(user);
    }

    /**
     * An 8.0mm FAT record marked as kept on the phone, with an image file holding four bytes that
     * begin a PNG signature, stored only locally.
     */
    private FatRecord keptOnPhone(int daysAgo) throws Exception {
        FatRecord kept = record(userId, daysAgo, "8.0mm", FatRecord.TYPE.FAT);
        File image = File.createTempFile("record", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        kept.setRecordImage(image.getPath());
        kept.setLocalCache(true);
        FatCloudManager.getInstance().addLocalFatRecord(kept);
        return kept;
    }

    private HistoryListActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryListActivity.class);
        // The body key "0" matches the body position of every record created here.
        intent.putExtra(HistoryListActivity.SELECT_BODY_KEY, "0");
        return Robolectric.buildActivity(HistoryListActivity.class, intent).setup().get();
    }

    private static List<FatRecord> rows(HistoryListActivity activity) {
        // Reads the rows from the adapter's list, not from the views on screen.
        return ((HistoryListAdapter) ((ListView) activity.findViewById(R.id.lv_hstory)).getAdapter()).getList();
    }

    /** Drags the list's content by dy (down > 0) and lets go. */
    static void pull(View refresh, int dy) {
        // Ten moves 10 ms apart each add a tenth of dy, e.g. dy 600 moves to 360, 420, ... 900
        // from 300; the up follows at 200 ms.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        for (int i = 1; i <= 10; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 300 + dy * i / 10f, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 300 + dy, 0));
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_btn_right).performClick();
    }

    private static View row(HistoryListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_hstory);
        // A null convertView makes the adapter build a fresh row with its click handlers, separate
        // from the row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void pagesOfFifteenWithTheRecordsKeptOnThePhoneLoadMoreRefreshAndFilter() throws Exception {
        // 17 FAT records and one MUSCLE record on the server: page one holds 15 of them, plus the
        // phone's record gives 16; the next page adds the last 3 for 19.
        for (int day = 1; day <= 17; day++) {
            upload(record(userId, day, day + ".0mm", FatRecord.TYPE.FAT));
        }
        upload(record(userId, 30, "4.0mm", FatRecord.TYPE.MUSCLE));
        keptOnPhone(0);
        HistoryListActivity activity = open();
        waitFor(() -> rows(activity).size() == 16);
        // newest first: the record kept on the phone (today), then the server's from yesterday on
        assertTrue(rows(activity).get(0).isLocalCache());
        assertEquals("1.0mm", rows(activity).get(1).getRecordValue());

        ListView list = activity.findViewById(R.id.lv_hstory);
        View refresh = activity.findViewById(R.id.refresh);
        // Scrolling to the last row and idling 100 ms puts the list at its end, so pulling up
        // loads more instead of refreshing.
        list.setSelection(15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pull(refresh, -600);
        waitFor(() -> rows(activity).size() == 19);
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At the top, pulling down reloads page one, dropping back to 16 rows.
        pull(refresh, 600);
        waitFor(() -> rows(activity).size() == 16);

        // The type filter dialog's muscle option leaves only the single MUSCLE record.
        activity.findViewById(R.id.iv_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_condition_muscle).performClick();
        waitFor(() -> rows(activity).size() == 1);
        assertEquals("4.0mm", rows(activity).get(0).getRecordValue());
    }

    @Test
    public void aRecordKeptOnThePhoneIsUploadedAndARecordIsDeleted() throws Exception {
        upload(record(userId, 2, "12.0mm", FatRecord.TYPE.FAT));
        FatRecord kept = keptOnPhone(1);
        HistoryListActivity activity = open();
        // Row 0 is the phone's record (one day old), row 1 the server's (two days).
        waitFor(() -> rows(activity).size() == 2);

        View upload = row(activity, 0).findViewById(R.id.tv_upload);
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        confirm();
        // After confirming, the upload view turns INVISIBLE and the local copy is no longer marked
        // as kept on the phone.
        waitFor(() -> upload.getVisibility() == View.INVISIBLE);
        assertFalse(FatCloudManager.getInstance().getLocalFatRecordListByUserId(userId, "0", null, null, null).get(0).isLocalCache());

        row(activity, 1).findViewById(R.id.tv_delete).performClick();
        confirm();
        waitFor(() -> rows(activity).size() == 1);
        // the server keeps only the uploaded record
        String left = answer(cb -> FatCloudManager.getInstance().queryFatRecord(userId, "0", null, null, 1, 15, null, cb)).getData();
        assertTrue(left.contains(kept.getRecordDate()));
        assertFalse(left.contains("12.0mm"));
    }

    @Test
    public void afterADeleteTheRecordThatMovedIntoPageOneShows() throws Exception {
        for (int day = 1; day <= 16; day++) {
            upload(record(userId, day, day + ".0mm", FatRecord.TYPE.FAT));
        }
        HistoryListActivity activity = open();
        waitFor(() -> rows(activity).size() == 15);
        row(activity, 0).findViewById(R.id.tv_delete).performClick();
        confirm();
        // Of 16 records page one shows 15; deleting the newest, 1.0mm, pulls 16.0mm into the last
        // row and makes 2.0mm the first.
        waitFor(() -> rows(activity).size() == 15 && "16.0mm".equals(rows(activity).get(14).getRecordValue()));
        assertEquals("2.0mm", rows(activity).get(0).getRecordValue());
    }

    @Test
    public void withoutRecordsOnTheServerTheRecordsOnThePhoneShow() throws Exception {
        keptOnPhone(1);
        HistoryListActivity activity = open();
        waitFor(() -> rows(activity).size() == 1);
        assertTrue(rows(activity).get(0).isLocalCache());
        // With nothing on the server the page counter stays at 1.
        assertEquals(1, activity.curPage);
    }

    @Test
    public void aRecordOpensInTheRecordScreen() throws Exception {
        upload(record(userId, 2, "12.0mm", FatRecord.TYPE.FAT));
        upload(record(userId, 1, "5.0mm", FatRecord.TYPE.MUSCLE));
        HistoryListActivity activity = open();
        waitFor(() -> rows(activity).size() == 2);
        ListView list = activity.findViewById(R.id.lv_hstory);
        list.performItemClick(row(activity, 1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryRecordActivity.class.getName(), intent.getComponent().getClassName());

        HistoryRecordActivity record = Robolectric.buildActivity(HistoryRecordActivity.class, intent).setup().get();
        TextView value = record.findViewById(R.id.record_desc).findViewById(R.id.tv_value);
        assertEquals("12.0mm", value.getText().toString());
        androidx.viewpager.widget.ViewPager pager = record.findViewById(R.id.vp_record);
        pager.setCurrentItem(0);
        assertEquals("5.0mm", value.getText().toString());
    }

    @Test
    public void offlineTheRecordsOnThePhoneShow() throws Exception {
        upload(record(userId, 2, "12.0mm", FatRecord.TYPE.FAT));
        keptOnPhone(1);
        offline();
        HistoryListActivity activity = open();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Offline, the screen shows the network error toast and only the phone's 8.0mm record.
        assertEquals(activity.getString(R.string.app_login_error_4), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(activity).size());
        assertEquals("8.0mm", rows(activity).get(0).getRecordValue());
    }

    @Test
    public void withoutRecordsTheEmptyHintShows() throws Exception {
        HistoryListActivity activity = open();
        TextView hint = activity.findViewById(R.id.tv_empty_hint);
        // With no records at all the empty hint shows the no-data text and the refresh view is
        // gone.
        waitFor(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.app_main_empty_no_data), hint.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.refresh).getVisibility());
    }
}
