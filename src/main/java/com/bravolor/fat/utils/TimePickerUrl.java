/*
 * Helpers for date picker wheels: setData sets a NumberPickerView's range and value, getNewDay
 * counts the days in a month, changeDay swaps the day wheel's labels to that count, and getWeiZhi
 * finds a label's position so a selection can be restored.
 */
package com.bravolor.fat.utils;

import android.content.Context;

import com.bravolor.fat.R;
import com.bravolor.fat.widget.NumberPickerView;

import java.util.Calendar;

public class TimePickerUrl {
    private Context context;

    public TimePickerUrl(Context context) {
        this.context = context;
    }

    public void setData(NumberPickerView pickerView, int minValue, int maxValue, int value) {
        pickerView.setMinValue(minValue);
        pickerView.setMaxValue(maxValue);
        pickerView.setValue(value);
    }



    //根据年月显示天
    public int getNewDay(int nowYear, int nowMonth) {
        // nowMonth is 1-based and is turned into Calendar's 0-based MONTH below; for example,
        // month 2 of a leap year becomes MONTH 1, and getActualMaximum gives 29.
        Calendar calendar = Calendar.getInstance();
        // from the 1st, so that today's day (the 31st, say) does not roll a short month over
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, nowYear);
        calendar.set(Calendar.MONTH, nowMonth - 1);
        int maxday = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return maxday;
    }

    public String[] changeDay(NumberPickerView pickerView,int nowYear, int nowMonth) {
        String[] displayDay = new String[0];

        int maxday = getNewDay(nowYear,nowMonth);
        // The day count picks one of four label arrays from resources; for any other count,
        // displayDay stays empty.
        switch (maxday) {
            case 31:
                displayDay = context.getResources().getStringArray(R.array.day_display);
                break;
            case 30:
                displayDay = context.getResources().getStringArray(R.array.day_display30);
                break;
            case 29:
                displayDay = context.getResources().getStringArray(R.array.day_display29);
                break;
            case 28:
                displayDay = context.getResources().getStringArray(R.array.day_display28);
                break;
        }
        //设置新的数量
        if (getNewDay(nowYear,nowMonth) != pickerView.getRawContentSize()){
            pickerView.refreshByNewDisplayedValues(displayDay);
        }
        return displayDay;
    }


    //重新确定显示数字选择的位置
    public int getWeiZhi(String str, String[] strings) {
        // Returns the first matching index, and 0 when nothing matches, the same result as a match
        // at index 0; str must not be null because equals is called on it.
        int num = 0;
        for (int i = 0; i < strings.length; i++) {
            if (str.equals(strings[i])) {
                num = i;
                break;
            }
        }
        return num;
    }

}
