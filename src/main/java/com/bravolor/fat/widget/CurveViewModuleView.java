/*
 * Draws a rounded card with three text labels: a body-location name, a large numeric value, and a
 * date label aligned to the top right. The constructor sets defaults through initView, then reads
 * the card colour and corner radius from layout attributes. setPosition maps a position code to a
 * localized location string, stores the value, and turns a yyyy-MM-dd date into today, yesterday,
 * month/day or full-date text before invalidating. onDraw then paints everything from those fields
 * at positions proportional to the view size.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.bravolor.fat.R;
import com.bravolor.fat.utils.DateUtil;
import com.bravolor.fat.utils.DensityUtil;

public class CurveViewModuleView extends View {

    TextPaint mPaint;
    private static final String TAG = "CurveViewModuleView";
    private String location;
    private String value;
    private String time;
    /**
     * The initial 30 is always overwritten in the constructor, where a missing curve_corner_size
     * attribute gives 0, meaning square corners.
     */
    private float mCornerSize = 30;
    private int background;

    public CurveViewModuleView(Context context) {
        this(context, null);
    }

    public CurveViewModuleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurveViewModuleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs before the attributes are read; the drawing fields start as the first location
        // string, value "0" and an empty date.
        initView();
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CurveViewModuleView, defStyleAttr, 0);
        background = typedArray.getColor(R.styleable.CurveViewModuleView_curve_background,Color.WHITE);
        mCornerSize = typedArray.getDimension(R.styleable.CurveViewModuleView_curve_corner_size,0);
        if (typedArray != null) {
            typedArray.recycle();
        }
    }

    public void initView() {
        mPaint = new TextPaint();
        // Opaque near-white text colour shared by all three labels; only the text size changes
        // between them in onDraw.
        mPaint.setColor(0xFFFDFEFF);
        mPaint.setAntiAlias(true);
        location = getContext().getString(R.string.yao_text);
        value = "0";
        time = "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);
        p.setColor(background);
        // The background covers the whole measured size, with mCornerSize used for both the x and
        // y radii.
        RectF oval = new RectF(0,0,getMeasuredWidth(),getMeasuredHeight());

        canvas.drawRoundRect(oval, mCornerSize, mCornerSize, p);

        // Text sizes are given in dp and converted by DensityUtil, so labels scale with screen
        // density while their positions scale with the view size.
        mPaint.setTextSize(DensityUtil.dip2px(getContext(), 13.96f));
        Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();

        // Each label's y is a fraction of the height minus the font ascent, which is negative, so
        // the fraction marks the top of the text rather than its baseline; for example, height 200
        // and ascent -13 give a baseline at 24 + 13 = 37.
        canvas.drawText(location, getWidth() * 0.066f, getHeight() * 0.12f - fontMetrics.ascent, mPaint);

        mPaint.setTextSize(DensityUtil.dip2px(getContext(), 26.59f));
        Paint.FontMetricsInt fontMetricsValue = mPaint.getFontMetricsInt();
        canvas.drawText(value, getWidth() * 0.09925f,
                getHeight() * 0.47560975f - fontMetricsValue.ascent,
                mPaint);

        mPaint.setTextSize(DensityUtil.dip2px(getContext(), 7.98f));
        Paint.FontMetricsInt fontMetricsTime = mPaint.getFontMetricsInt();
        Rect bounds = new Rect();
        // getTextBounds measures the drawn glyph extent of the date string; an empty string gives
        // zero width.
        mPaint.getTextBounds(time, 0, time.length(), bounds);
        // Subtracting this width and a right margin of about 11.5% of the view width keeps the
        // label's right edge fixed; with width 400 and a 40-pixel label, x is 400 - 45.8 - 40 =
        // 314.2.
        int timeWidth = bounds.right - bounds.left;

        // right-aligned time label
        canvas.drawText(time, getWidth() - getWidth() * 0.1145625f - timeWidth, getHeight() * 0.16670732f - fontMetricsTime.ascent, mPaint);
    }

    public void setPosition(String position,String value,String time) {
        // Codes "0" to "6" select a location string; any other code leaves the previous location
        // in place, while value and date are still updated.
        switch (position){
            case "0":
                location = getContext().getString(R.string.yao_text);
                break;
            case "1":
                location = getContext().getString(R.string.lian_text);
                break;
            case "2":
                location = getContext().getString(R.string.shou_text);
                break;
            case "3":
                location = getContext().getString(R.string.tui_text);
                break;
            case "4":
                location = getContext().getString(R.string.xiong_text);
                break;
            case "5":
                location = getContext().getString(R.string.xiaotui_text);
                break;
            case "6":
                location = getContext().getString(R.string.fubu_text);
                break;
        }
        this.value = value;

        // time must be non-null and in yyyy-MM-dd form; it is compared as a string with
        // DateUtil.getOldDate(0) and getOldDate(-1), and a match shows the today or yesterday
        // resource text instead.
        if (time.equals(DateUtil.getOldDate(0))){
            this.time = getContext().getString(R.string.main_curve_today);
        }else if (time.equals(DateUtil.getOldDate(-1))){
            this.time = getContext().getString(R.string.main_curve_yesterday);
        }else {
            String currentYear = DateUtil.formatDate(DateUtil.getOldDate(0),"yyyy-MM-dd","yyyy");
            String yearTime = DateUtil.formatDate(time,"yyyy-MM-dd","yyyy");
            // For other dates only the year is compared: a date in the current year drops the year
            // and shows as MM/dd, while any other year keeps it as yyyy/MM/dd.
            if (currentYear.equals(yearTime)){
                this.time = DateUtil.formatDate(time,"yyyy-MM-dd","MM/dd");
            }else {
                this.time = DateUtil.formatDate(time,"yyyy-MM-dd","yyyy/MM/dd");
            }
        }
        // Only schedules a redraw with the new fields; the view's measured size does not depend on
        // them.
        invalidate();
    }
}
