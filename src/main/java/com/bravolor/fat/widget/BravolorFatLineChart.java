/*
 * Draws a line chart whose highlighted points each get one custom marker and a vertical guide line
 * down to the bottom of the content area, and routes touches that land on that marker to the
 * marker. The marker used for drawing is held weakly and must be set through
 * setBravolorFatMarkerViewWeakReference before drawMarkers or isMarkerAllNull run, since the
 * reference field starts null. onTouchEvent instead asks getMarker() for the library's marker and
 * hit-tests it against the rectangle the marker recorded on its last draw. setVerticalColor and
 * setBodyPosition store state and invalidate, so the next drawMarkers pass applies them.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.bravolor.fat.utils.DensityUtil;

import java.lang.ref.WeakReference;

public class BravolorFatLineChart extends LineChart {

    private static final String TAG = "BravolorFatLineChart";

    /**
     * Once the marker is garbage-collected, get() returns null and drawMarkers draws nothing.
     */
    private WeakReference<BravolorFatMarkerView> mBravolorFatMarkerViewWeakReference;
    /**
     * Paint for the vertical guide line. Its colour comes from setVerticalColor, and its stroke
     * width is reset to 2dp on every drawMarkers call.
     */
    Paint mPaint = new Paint();

    /**
     * Passed to the marker on every draw, which parses it as an integer, so it must hold a numeric
     * string before any highlight is drawn.
     */
    private String mBodyPosition;

    public BravolorFatLineChart(Context context) {
        super(context);
    }

    public BravolorFatLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BravolorFatLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isMarkerAllNull() {
        return mBravolorFatMarkerViewWeakReference.get() == null;
    }

    public void setBravolorFatMarkerViewWeakReference(BravolorFatMarkerView bravolorFatMarkerView) {
        this.mBravolorFatMarkerViewWeakReference = new WeakReference<>(bravolorFatMarkerView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        // The marker rectangle uses drawingPosX/Y saved by the marker's last draw. For example, a
        // marker drawn at (100,50) with size 80x40 gives (100,50)-(180,90). A touch at (120,60)
        // goes to the marker and is reported as consumed, and the chart never sees it.
        if (isShowingMarker() && getMarker() instanceof BravolorFatMarkerView) {
            BravolorFatMarkerView bravolorFatMarkerView = (BravolorFatMarkerView) getMarker();
            Rect rect = new Rect(
                    (int) bravolorFatMarkerView.drawingPosX,
                    (int) bravolorFatMarkerView.drawingPosY,
                    (int) bravolorFatMarkerView.drawingPosX + bravolorFatMarkerView.getWidth(),
                    (int) bravolorFatMarkerView.drawingPosY + bravolorFatMarkerView.getHeight());
            if (rect.contains((int) event.getX(), (int) event.getY())) {
                bravolorFatMarkerView.dispatchTouchEvent(event);
                result = true;
            } else {
                result = super.onTouchEvent(event);
            }
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    private boolean isShowingMarker() {
        // The library's own marker field must be set and marker drawing enabled, with something
        // highlighted.
        return mMarker != null && isDrawMarkersEnabled() && valuesToHighlight();
    }

    @Override
    protected void drawMarkers(Canvas c) {
        BravolorFatMarkerView bravolorFatMarkerView = mBravolorFatMarkerViewWeakReference.get();
        // Runs before the early return, so the stroke width is refreshed even when nothing is
        // drawn.
        mPaint.setStrokeWidth(DensityUtil.dip2px(getContext(), 2));
        if (bravolorFatMarkerView == null || !isDrawMarkersEnabled() || !valuesToHighlight())
            return;

        for (int i = 0; i < mIndicesToHighlight.length; i++) {

            Highlight highlight = mIndicesToHighlight[i];

            IDataSet dataSetByIndex = mData.getDataSetByIndex(highlight.getDataSetIndex());
            Entry entryForHighlight = mData.getEntryForHighlight(mIndicesToHighlight[i]);

            // A missing data set returns here, which ends the pass for any later highlights too.
            if (dataSetByIndex == null)
                return;

            int index = dataSetByIndex.getEntryIndex(entryForHighlight);

            // Hides points not yet revealed by the X animation. With 10 entries and phaseX 0.5,
            // index 6 is greater than 5 and is skipped.
            if (entryForHighlight == null || index > dataSetByIndex.getEntryCount() * mAnimator.getPhaseX())
                continue;

            float[] pos = getMarkerPosition(highlight);
            LineDataSet lineDataSet = (LineDataSet) getLineData().getDataSetByIndex(highlight.getDataSetIndex());
            // Highlights whose position lies outside the viewport are skipped, with no marker and
            // no line.
            if (!mViewPortHandler.isInBounds(pos[0], pos[1]))
                continue;

            lineDataSet.getCircleRadius();
            // Index and label must be set before refreshContent, because the marker uses them to
            // look up its record.
            bravolorFatMarkerView.setIndex(index);
            bravolorFatMarkerView.setLabel(lineDataSet.getLabel());
            bravolorFatMarkerView.refreshContent(entryForHighlight, highlight);
            bravolorFatMarkerView.setBodyPosition(mBodyPosition);
            // Lifted 3dp so the marker's bottom edge sits just above the point. This draw also
            // updates the marker's drawingPosX/Y, which onTouchEvent reads.
            bravolorFatMarkerView.draw(c, pos[0],
                    pos[1] - DensityUtil.dip2px(getContext(), 3));
            // vertical guide line from the marker down to the bottom of the content area
            c.drawLine(pos[0], pos[1] + 4, pos[0], mViewPortHandler.contentBottom(), mPaint);
        }

    }

    /**
     * Only affects the guide line, on the next draw.
     */
    public void setVerticalColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Expected to be an integer string, because the marker parses it on each draw.
     */
    public void setBodyPosition(String bodyPosition) {
        this.mBodyPosition = bodyPosition;
        invalidate();
    }
}
