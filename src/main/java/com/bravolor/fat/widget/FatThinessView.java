/*
 * Draws a fat-value scale: a bitmap stretched across the width inside fixed side margins, a
 * vertical black line marking mFatValue on a 10–40 range, and seven tick labels below. Under those
 * sits a legend row of three coloured squares, each followed by a distribution string, plus a unit
 * string. initView, called from every constructor, loads the bitmap, paints and strings once, so
 * onDraw only measures and draws. setFatValue stores the value and invalidates.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.bravolor.fat.R;
import com.bravolor.fat.utils.DensityUtil;
import org.xutils.common.util.LogUtil;

public class FatThinessView extends View {

    private Bitmap mSrcBitmap;

    private Paint mPaint;

    /**
     * The default of 10 places the marker line at the left end of the scale.
     */
    private float mFatValue = 10;

    /**
     * Horizontal margin in pixels on each side of the scale.
     */
    private static final int sBound = 20;

    private TextPaint mTextPaint;

    private TextPaint mBottomTextPaint;

    private Paint mBottomRectPaint;

    /**
     * Side length of each legend square, 10dp converted to pixels.
     */
    private float rectSide;




    private String distribution1;

    private String distribution2;

    private String distribution3;

    private String unit;

    public FatThinessView(Context context) {
        super(context);
        initView();
    }

    public FatThinessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FatThinessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public FatThinessView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        mSrcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_measure_result_shape_girl);
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(2);
        mPaint.setAntiAlias(true);

        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(30);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(0xFF848383);
        mTextPaint.setTextAlign(Align.CENTER);

        mBottomTextPaint = new TextPaint();
        mBottomTextPaint.setTextSize(30);
        mBottomTextPaint.setAntiAlias(true);
        mBottomTextPaint.setColor(0xFF848383);
        mBottomTextPaint.setTextAlign(Align.LEFT);

        mBottomRectPaint = new Paint();
        mBottomRectPaint.setColor(0xFF6CCB67);
        mBottomRectPaint.setAntiAlias(true);

        rectSide = DensityUtil.dip2px(getContext(), 10);

        distribution1 = getContext().getString(R.string.app_measure_resule_distribution1);
        distribution2 = getContext().getString(R.string.app_measure_resule_distribution2);
        distribution3 = getContext().getString(R.string.app_measure_resule_distribution3);
        unit = getContext().getString(R.string.app_measure_resule_unit);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is stretched to the view width but keeps its own pixel height. Every vertical
        // position below is measured from that height.
        RectF draw = new RectF(sBound, 0, getWidth() - sBound, mSrcBitmap.getHeight());
        canvas.drawBitmap(mSrcBitmap, null, draw, null);
        int realWidth = getWidth() - sBound * 2;

        // Maps 10..40 linearly across realWidth. With realWidth 600, a value of 25 gives 600*15/30
        // = 300, so x = 320. Values outside 10..40 fall beyond the scale ends.
        canvas.drawLine(realWidth * (mFatValue - 10) / 30 + sBound, 0, realWidth * (mFatValue - 10) / 30 + sBound, mSrcBitmap.getHeight(), mPaint);

        int count = 7;
        Rect rect = new Rect();
        mTextPaint.setTextAlign(Align.CENTER);

        // Only "10" is measured. Its top offset positions the baseline of every tick label just
        // below the bitmap.
        mTextPaint.getTextBounds(10 + "", 0, (10 + "").length(), rect);
        // Labels 10, 15 … 40 are spaced evenly using integer division. With realWidth 600, i=3
        // lands at x = 20+300 and reads 25.
        for (int i = 0; i < count; i++) {
            canvas.drawText(10 + 5 * i + "", sBound + realWidth * i / (count - 1), mSrcBitmap.getHeight() + mTextPaint.descent() - rect.top, mTextPaint);
        }


        mBottomRectPaint.setColor(0xFF6CCB67);
        // The legend row's vertical position scales with the text descent. Squares start 10.5
        // descents below the bitmap, and legend text is aligned to 10 descents minus the measured
        // top.
        canvas.drawRect(sBound, mSrcBitmap.getHeight() + mTextPaint.descent() * 10.5f,
                sBound + rectSide, mSrcBitmap.getHeight() + mTextPaint.descent() * 10.5f + rectSide, mBottomRectPaint);

        mBottomTextPaint.getTextBounds(distribution1, 0, distribution1.length(), rect);
        canvas.drawText(distribution1, sBound + rectSide * 2, mSrcBitmap.getHeight() + mTextPaint.descent() * 10 - rect.top, mBottomTextPaint);

        // rect.right is the measured width of the first legend text, so pos marks where that text
        // ends.
        float pos = rectSide * 2 + sBound + rect.right;
        LogUtil.i("onDraw: " + rect.right);

        mBottomRectPaint.setColor(0xFFFDB70E);
        // Each later square starts two square-widths after the previous text and is one square
        // wide.
        canvas.drawRect(pos + rectSide * 2, mSrcBitmap.getHeight() + mTextPaint.descent() * 10.5f,
                pos + rectSide * 3, mSrcBitmap.getHeight() + mTextPaint.descent() * 10.5f + rectSide, mBottomRectPaint);

        mBottomTextPaint.getTextBounds(distribution2, 0, distribution2.length(), rect);
        canvas.drawText(distribution2, pos + rectSide * 4, mSrcBitmap.getHeight() + mTextPaint.descent() * 10 - rect.top, mBottomTextPaint);


        // Advances pos past the second text, which started 4 square-widths after the old pos.
        pos += rectSide * 4 + rect.right;
        LogUtil.i("onDraw: " + rect.right);

        mBottomRectPaint.setColor(0xFFE54506);
        canvas.drawRect(pos + rectSide * 2, mSrcBitmap.getHeight() + mTextPaint.descent() * 10.5f,
                pos + rectSide * 3, mSrcBitmap.getHeight() + mTextPaint.descent() * 10.5f + rectSide, mBottomRectPaint);


        mBottomTextPaint.getTextBounds(distribution3, 0, distribution3.length(), rect);
        // Same spacing as the second label: 4 square-widths after pos.
        canvas.drawText(distribution3, pos + rectSide * 2 + rectSide * 2, mSrcBitmap.getHeight() + mTextPaint.descent() * 10 - rect.top, mBottomTextPaint);

        LogUtil.i("onDraw: " + rect.right);

        // Placed at three quarters of the scale width. Its vertical offset reuses the bounds
        // measured for the third label.
        canvas.drawText(unit, sBound + (realWidth * 3 / 4), mSrcBitmap.getHeight() + mTextPaint.descent() * 10 - rect.top, mBottomTextPaint);
    }

    /**
     * Expected to fall in 10..40 to stay on the scale.
     */
    public void setFatValue(float fatValue) {
        this.mFatValue = fatValue;
        invalidate();
    }
}
