package com.bravolor.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The date in the given pattern, or "" for no date.
     */
    public static String date2Str(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The time as yyyyMMddHHmmss, used at the head of object names.
     */
    public static String getDateStrByLong(long time) {
        return date2Str(new Date(time), "yyyyMMddHHmmss");
    }

    /**
     * The time to the millisecond as yyyyMMddHHmmssSSS, used for file names.
     */
    public static String date2LongStr(Date date) {
        return date2Str(date, "yyyyMMddHHmmssSSS");
    }
}
