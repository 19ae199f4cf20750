/*
 * Turns numeric chart axis values into text labels from a string array, using the value as an
 * index.
 */
package com.bravolor.fat.utils;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Collection;

public class StringAxisValueFormatter extends ValueFormatter {

    private String[] mValues = new String[]{};
    private int mValueCount = 0;

    public StringAxisValueFormatter() {

    }

    public StringAxisValueFormatter(Collection<String> values) {
        if (values != null) {
            setValues(values.toArray(new String[values.size()]));
        }
    }

    public StringAxisValueFormatter(String[] values) {
        if (values != null) {
            setValues(values);
        }
    }

    public String[] getValues() {
        return mValues;
    }

    /**
     * A null array becomes an empty one, so mValueCount is 0 and every value formats to an empty
     * string.
     */
    public void setValues(String[] values) {
        if (values == null) {
            values = new String[]{};
        }
        mValues = values;
        mValueCount = values.length;
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);

        // A value passes only when rounding and truncation agree: 1.4 gives round 1 and cast 1, so
        // label 1; 1.6 gives round 2 and cast 1, so "".
        if (index < 0 || index >= mValueCount || index != (int) value)
            return "";

        return mValues[index];
    }

}
