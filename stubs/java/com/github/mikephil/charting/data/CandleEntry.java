// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a value with a
// high and a low (y is their middle).
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    private final float high;

    public CandleEntry(float x, float high, float low) {
        super(x, (high + low) / 2f);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}
