// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: the entries of a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /** Index of the entry in this set, -1 if it is not in it. */
    int getEntryIndex(Entry e);

    String getLabel();
}
