package com.bravolor.fat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.BitmapUtil;

/**
 * Depth ruler beside the ultrasound image: a tick each mm, a longer one with its label each 5 mm,
 * over the depth the image of this ocxo and depth setting shows.
 */
public class MeasureDividingRuleView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mOcxo;
    private int mBitmapHeight;
    private int mImageHeight;
    private float mDepthMm;

    public MeasureDividingRuleView(Context context) {
        this(context, null);
    }

    public MeasureDividingRuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
        mPaint.setTextSize(20);
    }

    public void setOcxo(int ocxo, int bitmapHeight) {
        mOcxo = ocxo;
        mBitmapHeight = bitmapHeight;
        invalidate();
    }

    public void setOcxo(int ocxo) {
        setOcxo(ocxo, BitmapUtil.sBitmapHight);
    }

    public int getOcxo() {
        return mOcxo;
    }

    public void setInit(int width, int height, int depth) {
        mImageHeight = height;
        mDepthMm = FatConfigManager.getInstance().getAlgoDepth(mOcxo, depth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // the image is drawn over the height the last setInit gave, or over this view
        float height = mImageHeight > 0 ? mImageHeight : getHeight();
        if (mDepthMm <= 0 || mBitmapHeight <= 0) {
            return;
        }
        float pxPerMm = height / mDepthMm;
        for (int mm = 0; mm <= mDepthMm; mm++) {
            float y = mm * pxPerMm;
            boolean major = mm % 5 == 0;
            canvas.drawLine(0, y, major ? 24 : 12, y, mPaint);
            if (major && mm > 0) {
                canvas.drawText(String.valueOf(mm), 28, y + mPaint.getTextSize() / 3, mPaint);
            }
        }
    }
}
