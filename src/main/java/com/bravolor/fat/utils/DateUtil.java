/*
 * Date helpers built on SimpleDateFormat with the default locale and on Calendar in the default
 * time zone; each call makes its own formatter.
 */
package com.bravolor.fat.utils;

import android.content.Context;

import com.bravolor.fat.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String getDate2String(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    // 今天加上 days 天的日期 (负数为之前), "yyyy-MM-dd"
    public static String getOldDate(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries into the month and year, so a negative days value that crosses the
        // start of a month gives a day of the previous month.
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
    }

    // 日期格式转换; 不能解析时原样返回
    public static String formatDate(String date, String fromPattern, String toPattern) {
        try {
            Date d = new SimpleDateFormat(fromPattern, Locale.getDefault()).parse(date);
            return new SimpleDateFormat(toPattern, Locale.getDefault()).format(d);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    public static Date str2Date(String str) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(str);
        } catch (ParseException e) {
            // null when str does not begin with a value in the form "yyyy-MM-dd HH:mm:ss".
            return null;
        }
    }

    // 星期几
    public static String dateToWeek(Date date, Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String[] weeks = context.getResources().getStringArray(R.array.week_days);
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so week_days must list seven names starting
        // with Sunday.
        return weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
