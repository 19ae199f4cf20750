/*
 * Draws up to five rows of texts around the current index and changes that index by touch. Every
 * change goes through setValueInternal, which clamps the index into minValue..maxValue and into
 * the texts' index range. Touch changes notify the listener; setter changes don't. A drag steps
 * one row each time the finger passes a full row height, and a short tap steps by one toward the
 * tapped side.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical picker over a list of texts: the value is the index of the chosen text. Shows the
 * chosen text with its neighbours; dragging moves it a row at a time, tapping above or below the
 * middle row steps by one.
 */
public class NumberPickerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    private static final int SHOWN_ROWS = 5;

    private String[] displayedValues = new String[0];
    private int minValue = 0;
    /**
     * Below 0, so an empty picker has no valid index: with no texts, setValueInternal clamps to -1
     * and then back up to minValue 0.
     */
    private int maxValue = -1;
    private int value = 0;
    private OnValueChangeListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;
    private float downY;
    private float lastY;
    private boolean dragged;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setValueInternal(value, false);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValueInternal(value, false);
    }

    public void setValue(int value) {
        setValueInternal(value, false);
    }

    public int getValue() {
        return value;
    }

    public int getRawContentSize() {
        return displayedValues.length;
    }

    // 换新的显示内容, the range becomes 0..length-1
    public void refreshByNewDisplayedValues(String[] newDisplayedValues) {
        // Keeps the old index, clamped to the new range, and tells no listener: index 7 with five
        // new texts becomes 4.
        displayedValues = newDisplayedValues == null ? new String[0] : newDisplayedValues;
        minValue = 0;
        maxValue = displayedValues.length - 1;
        setValueInternal(value, false);
    }

    public String getContentByCurrValue() {
        if (value < 0 || value >= displayedValues.length) {
            return null;
        }
        return displayedValues[value];
    }

    private void setValueInternal(int newValue, boolean notify) {
        // A maxValue past the last text is cut down to it; the minValue check comes second, so it
        // wins when the range is empty.
        int max = Math.min(maxValue, displayedValues.length - 1);
        if (newValue > max) {
            newValue = max;
        }
        if (newValue < minValue) {
            newValue = minValue;
        }
        int old = value;
        value = newValue;
        invalidate();
        if (notify && old != newValue && listener != null) {
            listener.onValueChange(this, old, newValue);
        }
    }

    private float rowHeight() {
        // Twice the text size: 18 sp at a scale of 2 is 36 px, so each row is 72 px.
        return textSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five rows of height and four text sizes of width; resolveSize gives way to
        // exact or at-most parent limits.
        int h = resolveSize((int) (rowHeight() * SHOWN_ROWS), heightMeasureSpec);
        int w = resolveSize((int) (textSize * 4), widthMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowH = rowHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        int half = SHOWN_ROWS / 2;
        for (int i = -half; i <= half; i++) {
            int index = value + i;
            // Indices past either end are skipped, which leaves blank rows at the start and end of
            // the list.
            if (index < minValue || index >= displayedValues.length || index > maxValue) {
                continue;
            }
            paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            paint.setTextSize(i == 0 ? textSize * 1.2f : textSize);
            // ascent is negative, so subtracting half of descent plus ascent lowers the baseline
            // until the text is centred on its row.
            float y = centerY + i * rowH - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(displayedValues[index], centerX, y, paint);
        }
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centerY - rowH / 2, getWidth(), centerY - rowH / 2, paint);
        canvas.drawLine(0, centerY + rowH / 2, getWidth(), centerY + rowH / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                downY = lastY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                // Truncates toward zero, so partial rows wait: with 72 px rows, a 160 px drag
                // steps 2 rows and moves lastY by 144, leaving 16 px for the next move.
                int rows = (int) (dy / rowHeight());
                if (rows != 0) {
                    dragged = true;
                    lastY += rows * rowHeight();
                    // dragging down brings the earlier texts into the middle
                    setValueInternal(value - rows, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap: no row step happened and the finger ended less than half a row from where
                // it went down.
                if (!dragged && Math.abs(event.getY() - downY) < rowHeight() / 2) {
                    float centerY = getHeight() / 2f;
                    // Only taps outside the middle row step; a tap on the middle row changes
                    // nothing but still counts as a click.
                    if (event.getY() < centerY - rowHeight() / 2) {
                        setValueInternal(value - 1, true);
                    } else if (event.getY() > centerY + rowHeight() / 2) {
                        setValueInternal(value + 1, true);
                    }
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
