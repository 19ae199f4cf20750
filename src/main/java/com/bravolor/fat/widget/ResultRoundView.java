/*
 * Draws a grey ring and, over it, one of two arcs. While measuring, a 60° arc turns by redrawing
 * itself every 40 ms. Otherwise an arc runs from the top, sweeping the result's share of the
 * configured depth, with the value as unit text in the centre. startMeasure clears the result, and
 * setFatness ends measuring.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.MetricInchUnitUtil;

/**
 * Round gauge of the result: the arc is the thickness over the scanned depth, the value in the
 * middle. While measuring, a short arc turns round.
 */
public class ResultRoundView extends View {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mFatness;
    private boolean isMeasuring;
    private float mSweepStart;

    public ResultRoundView(Context context) {
        this(context, null);
    }

    public ResultRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(0xFFE0E0E0);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(0xFFFDB70E);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setFatness(float fatness) {
        mFatness = fatness;
        isMeasuring = false;
        invalidate();
    }

    public void startMeasure() {
        mFatness = 0;
        isMeasuring = true;
        invalidate();
    }

    public void stopMeasure() {
        isMeasuring = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        mTrackPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeWidth(stroke);
        mRect.set(stroke, stroke, size - stroke, size - stroke);
        // Centres a square of the smaller side, inset by one stroke: a 300 by 240 view gives a 20
        // px stroke and a ring from x 50 to 250.
        mRect.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        canvas.drawArc(mRect, 0, 360, false, mTrackPaint);
        if (isMeasuring) {
            canvas.drawArc(mRect, mSweepStart, 60, false, mArcPaint);
            mSweepStart = (mSweepStart + 12) % 360;
            // 12° every 40 ms is one turn in 1.2 s; only this branch posts, so the loop ends by
            // itself once isMeasuring is false.
            postInvalidateDelayed(40);
            return;
        }
        float depth = FatConfigManager.getInstance().getAlgoDepth();
        if (mFatness > 0 && depth > 0) {
            // Capped at a full turn: a result of 15 over a depth of 60 sweeps 90°, and a result of
            // 0 shows only the ring.
            canvas.drawArc(mRect, -90, 360 * Math.min(1f, mFatness / depth), false, mArcPaint);
            mTextPaint.setTextSize(size / 6);
            canvas.drawText(MetricInchUnitUtil.getUnitStr(mFatness), mRect.centerX(),
                    mRect.centerY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
        }
    }
}
