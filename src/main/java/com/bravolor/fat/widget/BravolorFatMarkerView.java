/*
 * Marker shown above a highlighted chart point. The chart sets the index and label, then
 * refreshContent shows the value with its unit and the date from the fragment's record for that
 * index and label. draw places the marker centred above the point and saves its top-left corner,
 * which the chart uses to hit-test touches. onTouchEvent turns a short press into a
 * MarkerViewClick callback carrying the same index and label.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.bravolor.fat.R;
import com.bravolor.fat.entity.BodyParts;
import com.bravolor.fat.fragment.MainCurveFragment;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.DateUtil;
import com.bravolor.fat.utils.MetricInchUnitUtil;
import com.bravolor.sdk.entity.FatRecord;

import java.util.Calendar;

public class BravolorFatMarkerView extends MarkerView {

    private final TextView tvContent;
    private final TextView tvDate;
    private RelativeLayout mRl;
    private MainCurveFragment fragment;
    /**
     * Entry index within its data set, set by the chart before each refresh and reused by the
     * click callback.
     */
    int index;
    private String label;
    private MarkerViewClick markerViewClick;
    private long startClickTime;
    /**
     * A press shorter than this many milliseconds between down and up counts as a click.
     */
    private static final int MAX_CLICK_DURATION = 500;
    /**
     * Top-left of the marker as last drawn, in chart coordinates. It stays 0 until the first draw.
     */
    protected float drawingPosX;
    protected float drawingPosY;

    public void setMarkerViewClick(MarkerViewClick markerViewClick) {
        this.markerViewClick = markerViewClick;
    }

    public BravolorFatMarkerView(Context context, int layoutResource, MainCurveFragment fragment) {
        super(context, layoutResource);
        mRl = findViewById(R.id.rl_marker);
        mRl.setClickable(true);
        tvContent = findViewById(R.id.tvContent);
        tvDate = findViewById(R.id.tvDate);
        this.fragment = fragment;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // Candle entries show only the rounded high value, and their date text is left as it was.
        if (e instanceof CandleEntry) {

            CandleEntry ce = (CandleEntry) e;

            tvContent.setText(Utils.formatNumber(ce.getHigh(), 0, true));
        } else {

            // The float value is concatenated directly, so 12.5 becomes "12.5" followed by the
            // unit string.
            tvContent.setText(e.getY() + MetricInchUnitUtil.getUnitStr());
            FatRecord fatRecord = fragment.findFatRecordByIndexAndType(index, label);
            if (fatRecord != null) {
                // Dates that already contain a slash are shown unchanged. Any other date is parsed
                // as yyyy-MM-dd and rewritten as yyyy/MM/dd.
                if (fatRecord.getRecordDate().indexOf("/") >= 0) {
                    tvDate.setText(fatRecord.getRecordDate());
                } else {
                    tvDate.setText(
                            DateUtil.formatDate(fatRecord.getRecordDate(),
                                    "yyyy-MM-dd", "yyyy/MM/dd"));
                }

            } else {
                // Cleared so a date from the previously highlighted point does not linger.
                tvDate.setText("");
            }
        }

        super.refreshContent(e, highlight);
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        super.draw(canvas, posX, posY);
        // Uses the same offset computation the library applies when drawing, so the saved corner
        // matches the painted position.
        MPPointF offsetForDrawingAtPoint = getOffsetForDrawingAtPoint(posX, posY);
        drawingPosX = posX + offsetForDrawingAtPoint.x;
        drawingPosY = posY + offsetForDrawingAtPoint.y;
    }

    @Override
    public MPPointF getOffset() {
        // Centres the marker horizontally and puts its bottom on the point. A 120x60 marker gets
        // an offset of (-60,-60).
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startClickTime = Calendar.getInstance().getTimeInMillis();
                break;
            case MotionEvent.ACTION_UP:
                // A down at time t and an up at t+300ms fires the callback, while an up at t+600ms
                // does not. No movement check is made.
                if (Calendar.getInstance().getTimeInMillis() - startClickTime < MAX_CLICK_DURATION) {
                    if (markerViewClick != null) {
                        markerViewClick.onMarkerViewClick(index, label);
                    }
                }
        }
        // The event still reaches the normal view handling after the timing check.
        return super.onTouchEvent(event);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Integer.parseInt throws on a null or non-numeric string. The parsed number selects the body
     * part whose curve-marker icon becomes the background.
     */
    public void setBodyPosition(String bodypostion) {
        BodyParts curBodyParts = FatConfigManager.getInstance()
                .getCurBodyParts(Integer.parseInt(bodypostion));
        mRl.setBackgroundResource(curBodyParts.getCurveMarkeIcon());
    }

    public interface MarkerViewClick {
        void onMarkerViewClick(int index, String label);
    }
}
