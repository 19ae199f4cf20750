// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: the chart's
// content area (the part inside the axes' offsets), in pixels of the chart view.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    /** Inside the content area, with one pixel of tolerance for points drawn on its edge. */
    public boolean isInBounds(float x, float y) {
        return x >= mContentRect.left - 1 && x <= mContentRect.right + 1
                && y >= mContentRect.top - 1 && y <= mContentRect.bottom + 1;
    }
}
