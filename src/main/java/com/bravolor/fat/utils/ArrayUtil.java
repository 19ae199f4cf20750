package com.bravolor.fat.utils;

/**
 * 数组处理工具类
 */
public class ArrayUtil {

    /**
     * 根据传输的字符串和间隔符 转换成int数组
     */
    public static int[] getArrayByStr(String str, String separator) {
        if (str == null) {
            return null;
        }
        // split treats separator as a regular expression and drops trailing empty pieces. Other
        // empty pieces stay 0; non-numeric pieces throw NumberFormatException.
        String[] split = str.split(separator);
        int[] result = new int[split.length];
        for (int i = -1; ; ) {
            if (++i >= result.length) {
                return result;
            }
            if (!"".equalsIgnoreCase(split[i])) {
                result[i] = Integer.parseInt(split[i]);
            }
        }
    }

    public static int[] getAvgArray(int[] data) {
        // data[1] holds the item count. If the last two counted items are both 0, they are left
        // out.
        int dataNum = data[1];
        int value = data[(dataNum - 1)];
        if (value == 0) {
            int i = (dataNum - 2);
            value = data[i];
            if (value == 0)
                dataNum = i;
        }
        // Keeps the first two of every 26 items, starting at index 4. For a count of 52 the result
        // has length 4: data[4], data[5], data[30], data[31].
        int avgNum = (int) Math.ceil(dataNum / 26.0F);
        int result[] = new int[avgNum * 2];
        int index = 0;
        int lastInedx = 0;

        // 每26个数据只取前两个
        for (index = 4; index < dataNum; ) {

            result[lastInedx++] = data[(index++)];
            result[lastInedx++] = data[(index++)];
            index += 24;
        }
        return result;
    }

    public static float avgValue(int[] data) {
        float sum = 0;
        int count = 0;
        for (int index = -1; ; ) {
            if (++index >= data.length - 1) {
                // Only odd positions are read; a last value without a pair is left out. If none is
                // positive, count stays 0 and the result is NaN.
                return sum / count;
            }
            if (data[(++index)] > 0) {
                sum += data[index];
                count += 1;
            }
        }
    }

    public static int getMaxValue(int data[]) {
        if (data == null || data.length <= 1) {
            return 0;
        }
        int max = 0;
        for (int i = -1; ; ) {
            if (++i >= data.length - 1) {
                break;
            }
            // Only odd positions are compared; a last value without a pair is left out. Because the
            // scan starts from 0, the result is never negative.
            if (data[(++i)] > max) {
                max = data[i];
            }
        }
        return max;
    }

    public static int getMinValue(int data[]) {
        if (data == null || data.length <= 1) {
            return 0;
        }
        // Starts from data[1] and only accepts positive odd-position values below it.
        int min = data[1];
        for (int i = -1; ; ) {
            if (++i >= data.length - 1) {
                break;
            }
            if ((data[(++i)] > 0) && (data[i] < min)) {
                min = data[i];
            }
        }
        return min;
    }
}
