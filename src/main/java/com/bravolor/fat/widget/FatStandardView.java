/*
 * Each draw reads the current body part from FatConfigManager and splits the width into three
 * bands whose edges are 0, the part's thin limit, its normal limit and 1.5 times the normal limit,
 * with each band's label centred under it. setCurFatValue stores the value and redraws; values
 * past the end of the scale are pinned to the right edge.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravolor.fat.R;
import com.bravolor.fat.entity.BodyParts;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.DensityUtil;

/**
 * Standard bar of the current body part: thin, standard and thick bands (as FatThinessView
 * colours them) with a pointer at the current value; -1 hides the pointer.
 */
public class FatStandardView extends View {
    /**
     * One colour per band in the same order as mLabels.
     */
    private static final int[] COLORS = {0xFF6CCB67, 0xFFFDB70E, 0xFFE54506};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] mLabels;
    private float mCurFatValue = -1;

    public FatStandardView(Context context) {
        this(context, null);
    }

    public FatStandardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabels = new String[]{context.getString(R.string.app_measure_resule_distribution1),
                context.getString(R.string.app_measure_resule_distribution2),
                context.getString(R.string.app_measure_resule_distribution3)};
        mTextPaint.setColor(0xFF848383);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(DensityUtil.dip2px(context, 12));
    }

    public void setCurFatValue(float value) {
        mCurFatValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BodyParts parts = FatConfigManager.getInstance().getCurBodyParts();
        // Band edges in value units, e.g. thin 10 and normal 20 give 0, 10, 20, 30, so on a 300 px
        // view the bands span 0-100, 100-200 and 200-300 px.
        float[] bounds = {0, parts.getMaxThinValue(), parts.getMaxNormalValue(), parts.getMaxNormalValue() * 1.5f};
        float max = bounds[3];
        float w = getWidth();
        // The bar runs from one third to one half of the height, leaving the lower part for the
        // labels.
        float barTop = getHeight() / 3f;
        float barBottom = barTop + getHeight() / 6f;
        for (int i = 0; i < 3; i++) {
            mPaint.setColor(COLORS[i]);
            float left = w * bounds[i] / max;
            float right = w * bounds[i + 1] / max;
            canvas.drawRect(left, barTop, right, barBottom, mPaint);
            // The baseline is raised by the descent so descenders stay inside the view.
            canvas.drawText(mLabels[i], (left + right) / 2, getHeight() - mTextPaint.descent(), mTextPaint);
        }
        // The -1 default, like any negative value, hides the pointer.
        if (mCurFatValue >= 0) {
            float x = w * Math.min(mCurFatValue, max) / max;
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(4);
            // The pointer runs from the top of the view to 6 px below the bar.
            canvas.drawLine(x, 0, x, barBottom + 6, mPaint);
        }
    }
}
