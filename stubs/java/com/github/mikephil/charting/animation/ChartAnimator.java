// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: the
// animation phase the chart's drawing reads. The chart is never animated, so the phase stays 1.
package com.github.mikephil.charting.animation;

public class ChartAnimator {

    public float getPhaseX() {
        return 1f;
    }
}
