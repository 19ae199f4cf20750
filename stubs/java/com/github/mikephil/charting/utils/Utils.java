// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: number formatting.
package com.github.mikephil.charting.utils;

import java.util.Locale;

public abstract class Utils {

    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        return String.format(Locale.getDefault(), separateThousands ? "%,." + digitCount + "f" : "%." + digitCount + "f", number);
    }
}
