/*
 * Robolectric tests of the curve tab on the main screen: records uploaded to TestServer, or kept
 * on the phone while offline, become fat and muscle line data sets and a card showing the latest
 * value. Each test gets a fresh user id with the nanosecond time in it, so records from other
 * tests never mix in. show logs that user in and host clicks the curve tab and finds the fragment;
 * the fragment's requestCount shows when both curve loads have been answered. The helpers record,
 * upload and offline are public static. Taps are sent as down and up events at one point.
 */
package com.bravolor.fat.fragment;

import static com.bravolor.TestServer.answer;
import static com.bravolor.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.activity.HistoryListActivity;
import com.bravolor.fat.activity.HostActivity;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.DateUtil;
import com.bravolor.fat.widget.BravolorFatLineChart;
import com.bravolor.fat.widget.BravolorFatMarkerView;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.entity.FatRecord;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;


/**
 * The curve tab: the latest record's card and the fat and muscle curves of the chosen body part,
 * from the replacement server or, offline, from the records kept on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class MainCurveFragmentTest {

    private String userId;

    @Before
    public void setUp() {
        TestServer.start();
        // The unique id keeps each test's record counts exact on the shared server.
        userId = "curve-" + System.nanoTime();
    }

    public static FatRecord record(String userId, int daysAgo, String value, FatRecord.TYPE type) {
        FatRecord r = new FatRecord();
        r.setUserId(userId);
        r.setBodyPosition("0");
        // getOldDate(-daysAgo) gives the date daysAgo days back; each record is set at 10:00 that
        // day for body position "0".
        r.setRecordDate(DateUtil.getOldDate(-daysAgo) + " 10:00:00");
        r.setRecordValue(value);
        r.setRecordType(type.value());
        return r;
    }

    /** Stores the record on the server as the measuring screen does. */
    public static void upload(FatRecord r) {
        // answer turns the callback into a returned result, and error code 0 means the server
        // accepted the record.
        assertEquals(0, answer(cb -> FatCloudManager.getInstance().addFatRecord(r, cb)).getErrorcode());
    }

    public static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Besides dropping the network, points the SDK at port 1 on localhost, so any request
        // still sent fails to connect instead of reaching TestServer.
        SdkManager.SERVER_URL = "http://127.0.0.1:1/CloudService/mobile/service";
    }

    private MainCurveFragment show() {
        User user = new User();
        user.setUserId(userId);
        FatConfigManager.getInstance().setCurLoginUser(user);
        return host();
    }

    /** The curve tab of the main screen. */
    private static MainCurveFragment host() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.findViewById(R.id.tab_curve).performClick();
        // Idling the main looper lets the tab switch commit its fragment before the list of
        // fragments is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainCurveFragment) return (MainCurveFragment) fragment;
        }
        throw new AssertionError("no curve tab");
    }

    private static ILineDataSet set(BravolorFatLineChart chart, FatRecord.TYPE type) {
        for (ILineDataSet set : chart.getLineData().getDataSets()) {
            // Curves are told apart by their label, which matches the enum's name.
            if (set.getLabel().equals(type.name())) return set;
        }
        throw new AssertionError("no " + type + " curve");
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, with nothing in between, so the chart
        // treats it as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void curvesAndCardComeFromTheServerAndTheMarkerOpensThatDaysHistory() throws Exception {
        upload(record(userId, 2, "12.0mm", FatRecord.TYPE.FAT));
        upload(record(userId, 1, "14.0mm", FatRecord.TYPE.FAT));
        upload(record(userId, 1, "5.0mm", FatRecord.TYPE.MUSCLE));
        View root = show().getView();
        BravolorFatLineChart chart = root.findViewById(R.id.chat);
        // Two data sets means both the fat and the muscle answers have arrived.
        waitFor(() -> chart.getLineData() != null && chart.getLineData().getDataSets().size() == 2);

        ILineDataSet fat = set(chart, FatRecord.TYPE.FAT), muscle = set(chart, FatRecord.TYPE.MUSCLE);
        assertEquals(2, fat.getEntryCount());
        // Entries follow date order: the two-days-ago 12.0 first, then yesterday's 14.0.
        assertEquals(12f, fat.getEntryForIndex(0).getY(), 0.01f);
        assertEquals(14f, fat.getEntryForIndex(1).getY(), 0.01f);
        assertEquals(1, muscle.getEntryCount());
        // both curves share one x per day: yesterday's muscle sits at yesterday's fat
        assertEquals(fat.getEntryForIndex(1).getX(), muscle.getEntryForIndex(0).getX(), 0f);
        // the card shows the latest record of the part
        View card = root.findViewById(R.id.curve_desc);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("14.0mm", ((TextView) card.findViewById(R.id.tv_value)).getText().toString());

        // a tap on yesterday's fat value shows its marker; a tap on the marker opens that day's history
        chart.layout(0, 0, 720, 520);
        Entry latest = fat.getEntryForIndex(1);
        // The highlight's data-set index is fat's position in the line data, so getMarkerPosition
        // returns that entry's screen point.
        float[] pos = chart.getMarkerPosition(new Highlight(latest.getX(), latest.getY(), chart.getLineData().getDataSets().indexOf(fat)));
        tap(chart, pos[0], pos[1]);
        // Drawing once lets the chart draw the marker chosen by the first tap, so its size and
        // offset can be read.
        chart.draw(new Canvas(Bitmap.createBitmap(720, 520, Bitmap.Config.ARGB_8888)));
        BravolorFatMarkerView marker = (BravolorFatMarkerView) chart.getMarker();
        // The marker is taken 6 px above the value's point; the second tap then aims at the centre
        // of the marker's box, from its drawing offset at that point.
        float markerY = pos[1] - 6;
        MPPointF offset = marker.getOffsetForDrawingAtPoint(pos[0], markerY);
        tap(chart, pos[0] + offset.x + marker.getWidth() / 2f, markerY + offset.y + marker.getHeight() / 2f);
        Intent history = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(history);
        assertEquals(HistoryListActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("0", history.getStringExtra(HistoryListActivity.SELECT_BODY_KEY));
        // The history screen is opened for the tapped entry's day, body part "0" and the fat type.
        assertEquals(DateUtil.getOldDate(-1), history.getStringExtra(HistoryListActivity.SELECT_DATE_KEY));
        assertEquals(FatRecord.TYPE.FAT.value(), history.getIntExtra(HistoryListActivity.SELECT_RECORD_TYPE_KEY, -1));

        // the year button loads monthly averages, labelled by month
        root.findViewById(R.id.year).performClick();
        // In year mode the x label is the first seven characters of the date, the year and month,
        // so the test polls until the label of the first muscle entry matches yesterday's month.
        waitFor(() -> chart.getLineData() != null && chart.getLineData().getDataSets().size() == 2
                && chart.getXAxis().getValueFormatter().getFormattedValue(set(chart, FatRecord.TYPE.MUSCLE).getEntryForIndex(0).getX())
                .equals(DateUtil.getOldDate(-1).substring(0, 7)));
    }

    @Test
    public void offlineTheCurvesAndCardComeFromTheRecordsOnThePhone() throws Exception {
        FatRecord kept = record(userId, 3, "9.0mm", FatRecord.TYPE.FAT);
        // Marks the record as kept locally, then stores it through the local store only, so just
        // the offline path can show it.
        kept.setLocalCache(true);
        FatCloudManager.getInstance().addLocalFatRecord(kept);
        offline();
        View root = show().getView();
        BravolorFatLineChart chart = root.findViewById(R.id.chat);
        // One entry in all means only the kept record made it onto the chart.
        waitFor(() -> chart.getLineData() != null && chart.getLineData().getEntryCount() == 1);
        assertEquals(9f, set(chart, FatRecord.TYPE.FAT).getEntryForIndex(0).getY(), 0.01f);
        assertEquals("9.0mm", ((TextView) root.findViewById(R.id.curve_desc).findViewById(R.id.tv_value)).getText().toString());
    }

    @Test
    public void withoutRecordsNoCurveAndNoCardShow() throws Exception {
        MainCurveFragment fragment = show();
        // both curves were asked for and answered
        waitFor(() -> fragment.requestCount == 2);
        View root = fragment.getView();
        BravolorFatLineChart chart = root.findViewById(R.id.chat);
        assertEquals(null, chart.getLineData());
        assertEquals(View.GONE, root.findViewById(R.id.curve_desc).getVisibility());
    }

    @Test
    public void anErrorAnswerEndsTheLoadSoTheNextOneCanRun() throws Exception {
        // Port 0 lets the system pick a free port; the server answers every path with error code
        // -1.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", x -> {
            byte[] body = "{\"errorcode\":-1}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        refusing.start();
        SdkManager.SERVER_URL = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";
        MainCurveFragment fragment = show();
        // Both loads must still be counted: an error answer has to end its load, or the second
        // would never run.
        waitFor(() -> fragment.requestCount == 2);
        refusing.stop(0);
    }

    @Test
    public void aGuestSeesTheGuestImageAndNoCurves() {
        // Guest mode is set without logging anyone in.
        FatConfigManager.getInstance().setFangkeMode(true);
        View root = host().getView();
        ImageView head = root.findViewById(R.id.ci_view);
        // The head image is checked by the resource its bitmap was made from, the guest drawable.
        assertEquals(R.drawable.fangke, shadowOf(((BitmapDrawable) head.getDrawable()).getBitmap()).getCreatedFromResId());
        assertEquals(null, ((BravolorFatLineChart) root.findViewById(R.id.chat)).getLineData());
    }
}
