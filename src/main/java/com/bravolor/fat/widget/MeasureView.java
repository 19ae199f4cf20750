/*
 * Draws a white line with a handle at a depth in mm over the image, plus dots for the found rows
 * of the interleaved (column, row) pairs, and lets the user drag both vertically. The drag is held
 * as a row offset and shown live. On release it is folded into the pairs and the mm position, and
 * then the callback gets the shifted copy.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.sdk.entity.FatRecord;

/**
 * Lies over the ultrasound image: the measure line at the result depth and the found boundary
 * (the (column, row) pairs of MeasureDepth, thinned by ArrayUtil.getAvgArray). Dragging the line
 * moves every row of the boundary by the same amount and reports the moved pairs.
 */
public class MeasureView extends View {
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] mArray;
    private float mPosition;
    private float mDepthMm;
    /**
     * Starts at 1 and setDepth keeps it at least 1, so rowToY and the touch maths never divide by
     * zero.
     */
    private int mBitmapHeight = 1;
    private boolean isShowUltrasoundImg = true;
    private float mDownY;
    /**
     * Drag distance in image rows, added to every drawn y; ACTION_UP folds it into mArray and
     * mPosition and then clears it, so the shift is not applied twice.
     */
    private int mOffsetRows;
    private MeasureCallBack mMeasureCallBack;

    public interface MeasureCallBack {
        void onMeasureChange(int[] arrays);
    }

    public MeasureView(Context context) {
        this(context, null);
    }

    public MeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(4);
        mTracePaint.setStrokeWidth(3);
    }

    public void setDepth(int depth, int ocxo, int bitmapHeight) {
        mDepthMm = FatConfigManager.getInstance().getAlgoDepth(ocxo, depth);
        mBitmapHeight = Math.max(1, bitmapHeight);
        invalidate();
    }

    /** Depth of the line in mm. */
    public void setPosition(float position) {
        mPosition = position;
        invalidate();
    }

    public float getPosition() {
        return mPosition;
    }

    /** Called from the measuring thread too. */
    public void setArray(int[] array, FatRecord.TYPE type) {
        mArray = array;
        mTracePaint.setColor(type == FatRecord.TYPE.MUSCLE ? 0xFFE54506 : 0xFFFDB70E);
        postInvalidate();
    }

    public void setShowUltrasoundImg(boolean show) {
        isShowUltrasoundImg = show;
        invalidate();
    }

    public void setMeasureCallBack(MeasureCallBack callBack) {
        mMeasureCallBack = callBack;
    }

    /**
     * Maps an image row to view pixels: 512 rows shown in a 1024 px tall view put row 100 at y
     * 200.
     */
    private float rowToY(float row) {
        return row * getHeight() / mBitmapHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPosition <= 0 || mDepthMm <= 0) {
            return;
        }
        float offset = rowToY(mOffsetRows);
        // The depth as a share of the span, in pixels: 15 mm of 60 mm on an 800 px view gives y
        // 200, plus any live drag offset.
        float y = mPosition / mDepthMm * getHeight() + offset;
        canvas.drawLine(0, y, getWidth(), y, mLinePaint);
        canvas.drawCircle(getWidth() / 2f, y, 12, mLinePaint);
        // Reads the field once, so a setArray from the measuring thread can't swap the array
        // between the null check and the loop.
        int[] array = mArray;
        if (!isShowUltrasoundImg || array == null) {
            return;
        }
        int pairs = array.length / 2;
        for (int i = 0; i < pairs; i++) {
            if (array[2 * i + 1] > 0) {
                // Each pair gets an equal slot across the width, with the dot at the slot's
                // centre: 4 pairs on 400 px give x 50, 150, 250 and 350.
                canvas.drawCircle((i + 0.5f) * getWidth() / pairs, rowToY(array[2 * i + 1]) + offset, 4, mTracePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mArray == null || getHeight() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Converts the pixel drag to rows: 100 px down on an 800 px view of a 512-row
                // image gives 64 rows.
                mOffsetRows = Math.round((event.getY() - mDownY) * mBitmapHeight / getHeight());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                mOffsetRows = Math.round((event.getY() - mDownY) * mBitmapHeight / getHeight());
                int[] moved = mArray.clone();
                for (int i = 1; i < moved.length; i += 2) {
                    if (moved[i] > 0) {
                        // Only found rows move, and a row pushed to 0 or above is held at 1 so it
                        // still counts as found.
                        moved[i] = Math.max(1, moved[i] + mOffsetRows);
                    }
                }
                mPosition += mOffsetRows * mDepthMm / mBitmapHeight;
                mOffsetRows = 0;
                mArray = moved;
                invalidate();
                if (mMeasureCallBack != null) {
                    mMeasureCallBack.onMeasureChange(moved);
                }
                return true;
            default:
                return true;
        }
    }
}
