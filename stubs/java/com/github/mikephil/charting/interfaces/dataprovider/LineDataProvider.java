// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: the chart as the
// fill formatter sees it.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

public interface LineDataProvider {

    LineData getLineData();
}
