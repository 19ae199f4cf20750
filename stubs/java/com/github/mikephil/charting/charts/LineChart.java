// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting), which is not served here:
// draws its line data sets (line, fill, circles), the x axis with grid and labels, the y axes'
// labels and limit lines, and the marker at the selected value. A tap selects the nearest value,
// a drag pans and a pinch zooms along x. Sizes given to its parts are in dp.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View implements LineDataProvider {

    protected LineData mData;
    protected IMarker mMarker;
    protected Highlight[] mIndicesToHighlight;
    protected ChartAnimator mAnimator = new ChartAnimator();
    protected ViewPortHandler mViewPortHandler = new ViewPortHandler();

    /**
     * The description and the legend are only kept for the app to set up: onDraw draws neither,
     * whereas MPAndroidChart draws both by default.
     */
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private boolean mTouchEnabled = true, mDragEnabled = true, mScaleXEnabled = true;
    // Zoom is along x only, so the y and pinch switches are kept without effect.
    private boolean mScaleYEnabled = true, mPinchZoom;
    private boolean mDrawGridBackground, mDrawMarkers = true;
    /** Fixed content offsets in px (left, top, right, bottom), or null for the default ones. */
    private float[] mOffsets;
    private float mExtraBottomOffset;
    private String mNoDataText = "No chart data available.";
    /**
     * Defaults to black, while MPAndroidChart's no-data text is orange by default.
     */
    private int mNoDataTextColor = Color.BLACK;
    /** Zoom along x (1 = the whole x range in view) and the x value at the content's left edge. */
    private float mScaleX = 1f, mLowestVisibleX = Float.NaN;
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private MotionEvent mCurrentEvent;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mLastGesture = ChartGesture.SINGLE_TAP;
                if (mGestureListener != null) mGestureListener.onChartSingleTapped(e);
                performHighlight(getHighlightByTouchPoint(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Only the listener hears of a double tap; MPAndroidChart by default also zooms in
                // around the tapped point.
                mLastGesture = ChartGesture.DOUBLE_TAP;
                if (mGestureListener != null) mGestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mLastGesture = ChartGesture.LONG_PRESS;
                if (mGestureListener != null) mGestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling only reaches the listener: the view does not coast on as
                // MPAndroidChart's drag deceleration does by default.
                mLastGesture = ChartGesture.FLING;
                if (mGestureListener != null) mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                RectF c = mViewPortHandler.getContentRect();
                if (!mDragEnabled || c.width() <= 0) return false;
                mLastGesture = ChartGesture.DRAG;
                mLowestVisibleX += distanceX / c.width() * visibleRange();
                clampView();
                // keep a parent pager from taking the drag while there is more to see
                if (mScaleX > 1f && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (mGestureListener != null) mGestureListener.onChartTranslate(e2, -distanceX, -distanceY);
                invalidate();
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mLastGesture = ChartGesture.PINCH_ZOOM;
                zoom(detector.getScaleFactor(), 1f, detector.getFocusX(), detector.getFocusY());
                if (mGestureListener != null)
                    mGestureListener.onChartScale(mCurrentEvent, detector.getScaleFactor(), 1f);
                return true;
            }
        });
    }

    // ---- parts and settings ----

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public boolean isDrawMarkersEnabled() {
        return mDrawMarkers;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    /** Fixed offsets (px) of the content area from the view's edges. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mOffsets = new float[]{left, top, right, bottom};
        invalidate();
    }

    /** More room (dp) below the content; used only without fixed view port offsets. */
    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
        if (marker instanceof MarkerView) ((MarkerView) marker).setChartView(this);
    }

    public IMarker getMarker() {
        return mMarker;
    }

    // ---- data ----

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    /** Drops the data (the no-data text shows) and the selection. */
    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    // ---- selection ----

    public boolean valuesToHighlight() {
        return mIndicesToHighlight != null && mIndicesToHighlight.length > 0 && mIndicesToHighlight[0] != null;
    }

    /** Selects the value (null: none) without telling the listener. */
    public void highlightValue(Highlight highlight) {
        mIndicesToHighlight = highlight == null ? null : new Highlight[]{highlight};
        invalidate();
    }

    /** A tap: selects the value, or undoes the selection when it is tapped again or none is near. */
    private void performHighlight(Highlight h) {
        if (h == null || (valuesToHighlight() && h.equalTo(mIndicesToHighlight[0]))) {
            mIndicesToHighlight = null;
            if (mSelectionListener != null) mSelectionListener.onNothingSelected();
        } else {
            mIndicesToHighlight = new Highlight[]{h};
            if (mSelectionListener != null) mSelectionListener.onValueSelected(mData.getEntryForHighlight(h), h);
        }
        invalidate();
    }

    /** The value nearest in x to the touch; among those at that x, the nearest in y. */
    private Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) return null;
        Highlight best = null;
        float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSets().size(); s++) {
            ILineDataSet set = mData.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                // Distances in y, as everywhere values are placed here, use the left axis for
                // every data set; MPAndroidChart places each set by the axis it depends on.
                float dx = Math.abs(xToPx(e.getX()) - x), dy = Math.abs(yToPx(e.getY(), mAxisLeft) - y);
                if (dx < bestDx - 0.5f || (dx <= bestDx + 0.5f && dy < bestDy)) {
                    best = new Highlight(e.getX(), e.getY(), s);
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        return best;
    }

    /** Where (px) the marker of this selection is drawn. */
    public float[] getMarkerPosition(Highlight high) {
        prepare();
        return new float[]{xToPx(high.getX()), yToPx(high.getY(), mAxisLeft)};
    }

    // ---- view port ----

    /** Zooms along x by scaleX around the pixel x (0 resets to the whole range). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        // scaleY and y are ignored, whereas MPAndroidChart zooms along y around y as well.
        prepare();
        RectF c = mViewPortHandler.getContentRect();
        float fraction = c.width() > 0 ? (x - c.left) / c.width() : 0;
        float value = mLowestVisibleX + fraction * visibleRange();
        // The zoom is held between 1 and 1000 times, while MPAndroidChart sets no upper bound
        // unless the app gives one.
        mScaleX = Math.min(Math.max(1f, mScaleX * scaleX), 1000f);
        mLowestVisibleX = value - fraction * visibleRange();
        clampView();
        invalidate();
    }

    /** Scrolls so that the x value is at the left edge (as far as the data goes). */
    public void moveViewToX(float xValue) {
        prepare();
        mLowestVisibleX = xValue;
        clampView();
        invalidate();
    }

    private void prepare() {
        calcMinMax();
        RectF c = mViewPortHandler.getContentRect();
        if (mOffsets != null) {
            c.set(mOffsets[0], mOffsets[1], getWidth() - mOffsets[2], getHeight() - mOffsets[3]);
        } else {
            // Without fixed offsets the content keeps 15 dp from each edge plus one row of x
            // labels (1.5 times their text size); MPAndroidChart instead measures the y labels,
            // legend and description to size the offsets.
            float o = 15 * mDensity, label = mXAxis.getTextSize() * mDensity * 1.5f;
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            c.set(o, o + (bottom ? 0 : label), getWidth() - o,
                    getHeight() - o - mExtraBottomOffset * mDensity - (bottom ? label : 0));
        }
        clampView();
    }

    private void calcMinMax() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        if (mData != null) {
            for (ILineDataSet set : mData.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (xMin > xMax) {
            xMin = xMax = yMin = yMax = 0;
        }
        mXAxis.calculate(xMin, xMax);
        // 10 % room above and below the values
        float space = yMax > yMin ? (yMax - yMin) * 0.1f : 1f;
        mAxisLeft.calculate(yMin - space, yMax + space);
        mAxisRight.calculate(yMin - space, yMax + space);
    }

    private float visibleRange() {
        return (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum()) / mScaleX;
    }

    private void clampView() {
        float max = mXAxis.getAxisMaximum() - visibleRange();
        if (Float.isNaN(mLowestVisibleX) || mLowestVisibleX < mXAxis.getAxisMinimum())
            mLowestVisibleX = mXAxis.getAxisMinimum();
        if (mLowestVisibleX > max) mLowestVisibleX = max;
    }

    private float xToPx(float x) {
        RectF c = mViewPortHandler.getContentRect();
        return c.left + (x - mLowestVisibleX) / visibleRange() * c.width();
    }

    private float yToPx(float y, YAxis axis) {
        RectF c = mViewPortHandler.getContentRect();
        return c.bottom - (y - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * c.height();
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return false;
        prepare();
        mCurrentEvent = event;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastGesture = ChartGesture.NONE;
            if (mGestureListener != null) mGestureListener.onChartGestureStart(event, mLastGesture);
        }
        if (mScaleXEnabled) mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mGestureListener != null) mGestureListener.onChartGestureEnd(event, mLastGesture);
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        // Data with no entries also shows the no-data text here, whereas MPAndroidChart shows it
        // only for null data and otherwise draws the empty axes.
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mNoDataTextColor);
            mPaint.setTextSize(12 * mDensity);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        prepare();
        RectF c = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, mPaint);
        }
        drawXAxis(canvas, c);
        int saved = canvas.save();
        canvas.clipRect(c);
        for (ILineDataSet set : mData.getDataSets()) {
            drawDataSet(canvas, (LineDataSet) set, c);
        }
        drawLimitLines(canvas, mAxisLeft, c);
        drawLimitLines(canvas, mAxisRight, c);
        drawHighlightLines(canvas, c);
        canvas.restoreToCount(saved);
        drawYAxis(canvas, mAxisLeft, false, c);
        drawYAxis(canvas, mAxisRight, true, c);
        if (mMarker != null && isDrawMarkersEnabled() && valuesToHighlight()) drawMarkers(canvas);
    }

    /** Draws the marker at each selected value that is in view. */
    protected void drawMarkers(Canvas canvas) {
        for (Highlight highlight : mIndicesToHighlight) {
            Entry e = mData.getEntryForHighlight(highlight);
            if (e == null) continue;
            float[] pos = getMarkerPosition(highlight);
            if (!mViewPortHandler.isInBounds(pos[0], pos[1])) continue;
            mMarker.refreshContent(e, highlight);
            mMarker.draw(canvas, pos[0], pos[1]);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, RectF c) {
        int count = set.getEntryCount();
        if (count == 0) return;
        Path line = new Path();
        float prevX = 0, prevY = 0;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = xToPx(e.getX()), y = yToPx(e.getY(), mAxisLeft);
            if (i == 0) {
                line.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float midX = prevX + (x - prevX) / 2;
                line.cubicTo(midX, prevY, midX, y, x, y);
            } else {
                line.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }
        if (set.isDrawFilledEnabled()) {
            float fillValue = set.getFillFormatter() != null
                    ? set.getFillFormatter().getFillLinePosition(set, this) : mAxisLeft.getAxisMinimum();
            float fillY = yToPx(fillValue, mAxisLeft);
            Path fill = new Path(line);
            fill.lineTo(prevX, fillY);
            fill.lineTo(xToPx(set.getEntryForIndex(0).getX()), fillY);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getFillColor());
            mPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        mPaint.setPathEffect(set.getDashPathEffect());
        canvas.drawPath(line, mPaint);
        mPaint.setPathEffect(null);
        if (!set.isDrawCirclesEnabled()) return;
        float r = set.getCircleRadius() * mDensity;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = xToPx(e.getX()), y = yToPx(e.getY(), mAxisLeft);
            mPaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, r, mPaint);
            // The hole is always white and half the circle's radius; MPAndroidChart takes the
            // set's own circle hole color and radius.
            if (set.isDrawCircleHoleEnabled()) {
                mPaint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, r / 2, mPaint);
            }
        }
    }

    private void drawHighlightLines(Canvas canvas, RectF c) {
        if (!valuesToHighlight()) return;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        for (Highlight h : mIndicesToHighlight) {
            LineDataSet set = (LineDataSet) mData.getDataSetByIndex(h.getDataSetIndex());
            if (set == null) continue;
            float x = xToPx(h.getX()), y = yToPx(h.getY(), mAxisLeft);
            // Indicator lines take the set's line color at 1 dp; MPAndroidChart uses the set's
            // highlight color and highlight line width.
            mPaint.setColor(set.getColor());
            if (set.isVerticalHighlightIndicatorEnabled()) canvas.drawLine(x, c.top, x, c.bottom, mPaint);
            if (set.isHorizontalHighlightIndicatorEnabled()) canvas.drawLine(c.left, y, c.right, y, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF c) {
        if (!mXAxis.isEnabled()) return;
        float textSize = mXAxis.getTextSize() * mDensity;
        // room for a label of about four characters each
        int maxLabels = Math.max(2, (int) (c.width() / (textSize * 4)));
        float[] values = axisValues(mLowestVisibleX, mLowestVisibleX + visibleRange(), maxLabels, mXAxis.getGranularity());
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        for (float v : values) {
            float x = xToPx(v);
            if (mXAxis.isDrawGridLinesEnabled()) {
                Path grid = new Path();
                grid.moveTo(x, c.top);
                grid.lineTo(x, c.bottom);
                setLinePaint(mXAxis.getGridColor(), mDensity, mXAxis.getGridDashPathEffect());
                canvas.drawPath(grid, mPaint);
                mPaint.setPathEffect(null);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                String label = mXAxis.getValueFormatter() != null
                        ? mXAxis.getValueFormatter().getFormattedValue(v) : Utils.formatNumber(v, 0, false);
                setTextPaint(mXAxis.getTextColor(), textSize, Paint.Align.CENTER);
                canvas.drawText(label, x, bottom ? c.bottom + textSize * 1.2f : c.top - textSize * 0.4f, mPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            setLinePaint(mXAxis.getGridColor(), mDensity, null);
            float y = bottom ? c.bottom : c.top;
            canvas.drawLine(c.left, y, c.right, y, mPaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean right, RectF c) {
        if (!axis.isEnabled()) return;
        float[] values = axisValues(axis.getAxisMinimum(), axis.getAxisMaximum(), 6, axis.getGranularity());
        int digits = values.length > 1 && values[1] - values[0] < 1
                ? (int) Math.ceil(-Math.log10(values[1] - values[0])) : 0;
        boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
        float textSize = axis.getTextSize() * mDensity, pad = 4 * mDensity;
        for (int i = 0; i < values.length; i++) {
            float y = yToPx(values[i], axis);
            if (axis.isDrawGridLinesEnabled()) {
                Path grid = new Path();
                grid.moveTo(c.left, y);
                grid.lineTo(c.right, y);
                setLinePaint(axis.getGridColor(), mDensity, axis.getGridDashPathEffect());
                canvas.drawPath(grid, mPaint);
                mPaint.setPathEffect(null);
            }
            if (!axis.isDrawLabelsEnabled() || (i == values.length - 1 && !axis.isDrawTopYLabelEntryEnabled()))
                continue;
            String label = axis.getValueFormatter() != null
                    ? axis.getValueFormatter().getFormattedValue(values[i]) : Utils.formatNumber(values[i], digits, false);
            // inside: just within the content edge; outside: just beyond it
            boolean alignLeft = inside != right;
            float x = (right ? c.right : c.left) + (alignLeft ? pad : -pad);
            setTextPaint(axis.getTextColor(), textSize, alignLeft ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(label, x, inside ? y - pad : y + textSize / 3, mPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            setLinePaint(axis.getGridColor(), mDensity, null);
            float x = right ? c.right : c.left;
            canvas.drawLine(x, c.top, x, c.bottom, mPaint);
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis, RectF c) {
        if (!axis.isEnabled()) return;
        for (LimitLine l : axis.getLimitLines()) {
            float y = yToPx(l.getLimit(), axis);
            Path path = new Path();
            path.moveTo(c.left, y);
            path.lineTo(c.right, y);
            setLinePaint(l.getLineColor(), l.getLineWidth() * mDensity, l.getDashPathEffect());
            canvas.drawPath(path, mPaint);
            mPaint.setPathEffect(null);
            if (l.getLabel() == null || l.getLabel().isEmpty()) continue;
            float textSize = l.getTextSize() * mDensity, offset = l.getYOffset() * mDensity;
            setTextPaint(l.getTextColor(), textSize, Paint.Align.RIGHT);
            // Any position other than RIGHT_TOP puts the label below the line at the right;
            // MPAndroidChart places LEFT_TOP and LEFT_BOTTOM labels at the left edge.
            boolean top = l.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
            canvas.drawText(l.getLabel(), c.right - 4 * mDensity, top ? y - offset - mDensity : y + offset + textSize, mPaint);
        }
    }

    private void setLinePaint(int color, float width, android.graphics.PathEffect effect) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        mPaint.setPathEffect(effect);
    }

    private void setTextPaint(int color, float size, Paint.Align align) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        mPaint.setTextSize(size);
        mPaint.setTextAlign(align);
    }

    /** Label values from min to max: a step of 1, 2 or 5 times a power of ten, at least the granularity. */
    private static float[] axisValues(float min, float max, int maxCount, float granularity) {
        double range = max - min;
        if (range <= 0 || maxCount <= 0) return new float[0];
        double raw = range / maxCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        double step = (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * magnitude;
        if (step < granularity) step = granularity;
        double first = Math.ceil(min / step) * step;
        int count = Math.max(0, (int) Math.floor((max - first) / step + 1e-6) + 1);
        float[] values = new float[count];
        for (int i = 0; i < count; i++) values[i] = (float) (first + i * step);
        return values;
    }
}
