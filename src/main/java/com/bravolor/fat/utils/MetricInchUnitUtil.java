package com.bravolor.fat.utils;

import com.bravolor.fat.manager.FatConfigManager;

import org.xutils.x;

import java.util.Locale;

/**
 * Thickness (given in mm) in the unit chosen in the settings (SPUtil "cur_unit_key": 0 cm,
 * 1 inch, 2 mm); height and weight between metric and imperial.
 */
public class MetricInchUnitUtil {

    private static final double CM_PER_INCH = 2.54;
    private static final double KG_PER_LB = 0.45359237;

    private static int unit() {
        return SPUtil.getInt(x.app(), "cur_unit_key", FatConfigManager.defaultUnit.value());
    }

    public static String getUnitStr() {
        switch (unit()) {
            case 0:
                return "cm";
            case 1:
                return "inch";
            default:
                return "mm";
        }
    }

    // mm in the chosen unit, rounded to 0.1 mm / 0.01 cm / 0.01 inch
    public static float getUnitValue(float mm) {
        switch (unit()) {
            case 0:
                return Math.round(mm * 10) / 100f;
            case 1:
                return Math.round(mm / CM_PER_INCH * 10) / 100f;
            default:
                return Math.round(mm * 10) / 10f;
        }
    }

    // e.g. 12.5 mm -> "12.5mm", "1.25cm" or "0.49inch"
    public static String getUnitStr(float mm) {
        String format = unit() == 2 ? "%.1f" : "%.2f";
        return String.format(Locale.US, format, getUnitValue(mm)) + getUnitStr();
    }

    public static double inToCm(double inch) {
        return inch * CM_PER_INCH;
    }

    // e.g. 172.72 -> "5ft8in"
    public static String cmToFtAndIn(double cm) {
        long inches = Math.round(cm / CM_PER_INCH);
        return inches / 12 + "ft" + inches % 12 + "in";
    }

    public static double libTokg(double lb) {
        return lb * KG_PER_LB;
    }

    public static double kgToLib(double kg) {
        return kg / KG_PER_LB;
    }
}
