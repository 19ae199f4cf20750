package com.bravolor.sdk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtil {

    /**
     * The value rounded half up to the given number of decimals, e.g. (59.876, 2) gives "59.88".
     */
    public static String decimalPointStr(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }
}
