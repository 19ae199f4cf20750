// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a data set drawn as a line.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet extends IDataSet {
}
