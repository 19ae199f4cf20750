// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: what both axes
// have: range (fixed or from the data), grid, axis line, labels and their formatter, limit lines.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

    private int mGridColor = Color.GRAY;
    private boolean mDrawGridLines = true, mDrawAxisLine = true, mDrawLabels = true;
    private DashPathEffect mGridDashPathEffect;
    private boolean mCustomMinimum, mCustomMaximum;
    private float mAxisMinimum, mAxisMaximum;
    private float mGranularity;
    private ValueFormatter mValueFormatter;
    private final List<LimitLine> mLimitLines = new ArrayList<>();

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setGridDashedLine(DashPathEffect effect) {
        mGridDashPathEffect = effect;
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDashPathEffect;
    }

    public void setAxisMinimum(float min) {
        mCustomMinimum = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomMaximum = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /** Takes the range of the data where no fixed minimum or maximum was set. */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomMinimum) mAxisMinimum = dataMin;
        if (!mCustomMaximum) mAxisMaximum = dataMax;
        // The library widens a zero range by 1 on both sides, while this stub moves only one end
        // by 1 and also catches a maximum below the minimum.
        if (mAxisMaximum <= mAxisMinimum) {
            if (mCustomMaximum) mAxisMinimum = mAxisMaximum - 1;
            else mAxisMaximum = mAxisMinimum + 1;
        }
    }

    /** The smallest step between two labels (0: any). */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * The library never returns null here and makes its default formatter when none is set, but
     * this stub returns null until one is set.
     */
    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}
